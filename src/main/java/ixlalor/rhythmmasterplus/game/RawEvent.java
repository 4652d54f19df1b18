package ixlalor.rhythmmasterplus.game;

/**
 * Event that keeps the given value as is, with no processing.
 */
public final class RawEvent implements GameEvent {
    public final com.google.common.base.n_2 wrapped;

    public RawEvent(com.google.common.base.n_2 wrapped) {
        this.wrapped = wrapped;
    }
}
