/*
 * A GameEvent carrying one Exception, stored exactly as passed.
 */
package ixlalor.rhythmmasterplus.game;

public final class RawEvent implements GameEvent {
    public final Exception wrapped;

    public RawEvent(Exception wrapped) {
        this.wrapped = wrapped;
    }
}
