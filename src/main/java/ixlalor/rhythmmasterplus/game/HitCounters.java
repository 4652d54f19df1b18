package ixlalor.rhythmmasterplus.game;

/**
 * Mutable public counters with no checks; fields start at zero and false.
 */
public final class HitCounters {
    public int combo;
    public int maxCombo;
    public int judgedCount;
    public int step;
    public boolean active;
}
