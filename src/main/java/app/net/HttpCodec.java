/*
 * Declares the calls a codec for one HTTP exchange must provide: writing and finishing the
 * request, reading response headers and body, reporting content length, exposing the connection
 * and cancelling.
 */
package app.net;

import http.Request;

import stream.Sink;
import stream.Source;

import okhttp3.internal.connection.k_2;
import okhttp3.u_2;
import okhttp3.v_2;

public interface HttpCodec {
    void cancel();

    Sink createRequestBody(Request request, long contentLength);

    void finishRequest();

    void flushRequest();

    k_2 getConnection();

    Source openResponseBody(v_2 response);

    long reportedContentLength(v_2 response);

    u_2 readResponseHeaders(boolean expectContinue);

    void writeRequestHeaders(Request request);
}
