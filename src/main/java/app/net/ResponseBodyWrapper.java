/*
 * Wraps a response body's buffered source, length and content type, and kind decides how the
 * stored content type is read. Kind 0 holds it as a String that is parsed on request, and any
 * other kind holds a q_2 directly. close shuts the source quietly through getSource.
 */
package app.net;

import java.io.Closeable;
import java.util.regex.Pattern;

import io.Closer;

import stream.BufferedSource;

import okhttp3.j_2;
import okhttp3.q_2;

public final class ResponseBodyWrapper implements Closeable {
    public final int kind;
    public final BufferedSource source;
    public final long contentLength;
    /**
     * This is a String when kind is 0 and a q_2 otherwise; maybeGetContentType casts by kind, so a
     * mismatch throws ClassCastException.
     */
    public final Object value;

    public ResponseBodyWrapper(Object contentType, long length, BufferedSource bufferedSource, int type) {
        super();
        this.kind = type;
        this.value = contentType;
        this.contentLength = length;
        this.source = bufferedSource;
    }

    public final long getContentLength() {
        switch (this.kind) {
            default: {
                return this.contentLength;
            }
            case 0: {
                return this.contentLength;
            }
        }
    }

    @Override
    public final void close() {
        Closer.closeQuietly(this.getSource());
    }

    public final q_2 maybeGetContentType() {
        switch (this.kind) {
            default: {
                return (q_2)this.value;
            }
            case 0: {
                // The string is parsed again on every call, and a null string, or one that j_2.e
                // rejects with IllegalArgumentException, yields null instead of an exception.
                final String s = (String)this.value;
                q_2 contentType = null;
                if (s != null) {
                    final Pattern d = q_2.d;
                    try {
                        contentType = j_2.e(s);
                    }
                    catch (IllegalArgumentException ex) {
                        contentType = null;
                    }
                }
                return contentType;
            }
        }
    }

    public final BufferedSource getSource() {
        switch (this.kind) {
            default: {
                return this.source;
            }
            case 0: {
                return this.source;
            }
        }
    }
}
