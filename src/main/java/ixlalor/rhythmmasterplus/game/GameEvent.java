/*
 * Marker interface with no methods; RawEvent and TimedEvent implement it.
 */
package ixlalor.rhythmmasterplus.game;

public interface GameEvent {
}
