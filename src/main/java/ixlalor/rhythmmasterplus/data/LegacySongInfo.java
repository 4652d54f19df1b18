/*
 * Song data with per-difficulty tables held in two int arrays. getHard and getAllCombo map a
 * difficulty index to an array slot, using three slots per key mode. Any difficulty whose
 * remainder mod 5 is 3 or 4 returns 0 without reading an array. The four is... methods are fixed
 * constants, with isLegacy always true.
 */
package ixlalor.rhythmmasterplus.data;

public final class LegacySongInfo extends Song {
    public final short songId;
    public final String name;
    public final String songPath;
    public final String artist;
    public final double bpm;
    public final int time;
    public final int region;
    public final int style;
    /**
     * The array is kept as passed, so a caller that later changes it also changes what getHard
     * returns.
     */
    public final int[] hardArray;
    public final int[] allComboArray;

    public LegacySongInfo(short songId, String name, String songPath, String artist, double bpm, int time, int region, int style, int[] hardArray, int[] allComboArray) {
        this.songId = songId;
        this.name = name;
        this.songPath = songPath;
        this.artist = artist;
        this.bpm = bpm;
        this.time = time;
        this.region = region;
        this.style = style;
        this.hardArray = hardArray;
        this.allComboArray = allComboArray;
    }

    @Override
    public int getID() {
        // The short id is widened to int here, so ids stored above 32767 come back negative.
        return this.songId;
    }
    @Override
    public String getName() {
        return this.name;
    }
    @Override
    public String getSongPath() {
        return this.songPath;
    }
    @Override
    public String getSongArtist() {
        return this.artist;
    }
    @Override
    public double getSongBpm() {
        return this.bpm;
    }
    @Override
    public int getTime() {
        return this.time;
    }
    @Override
    public int getRegion() {
        return this.region;
    }
    @Override
    public int getStyle() {
        return this.style;
    }
    // only the first three charts of each key mode are stored
    @Override
    public int getAllCombo(int difficulty) {
        // Example: difficulty 7 gives df 2 and slot 7 / 5 * 3 + 2 = 5. Difficulty 8 gives df 3, so
        // the method returns 0.
        int df = difficulty % 5;
        return df < 3 ? this.allComboArray[difficulty / 5 * 3 + df] : 0;
    }
    @Override
    public int getHard(int difficulty) {
        int df = difficulty % 5;
        // Uses the same slot mapping as getAllCombo, so both arrays need three entries per key
        // mode.
        return df < 3 ? hardArray[difficulty / 5 * 3 + df] : 0;
    }
    @Override
    public boolean isOfficial() {
        return false;
    }
    @Override
    public boolean isLegacy() {
        return true;
    }
    @Override
    public boolean isIxlalor() {
        return false;
    }
    @Override
    public boolean isLocal() {
        return false;
    }
}
