/*
 * Mutable public fields and no constructor, so all start 0/false.
 */
package ixlalor.rhythmmasterplus.game;

public final class HitCounters {
    public int time;
    public int key;
    public int track;
    public int previousTrack;
    public boolean holding;
}
