/*
 * Adapts a chart's song data to the Song type. The identifying fields and flags are fixed by the
 * constructor. Name and artist start as empty strings and can be assigned later, since they are
 * public and not final. The region, style, all-combo and time getters always return 0, and getHard
 * returns the single stored level whatever difficulty is asked for.
 */
package ixlalor.rhythmmasterplus.data;

public final class ChartSongInfo extends Song {

    public final int songId;
    public final String songPath;
    public final boolean official;
    public final boolean legacy;
    public final boolean ixlalor;
    public final boolean local;
    public final int hardLevel;
    public final double bpm;
    /**
     * Not final: it reads as an empty string until a caller assigns it, and getName returns
     * whatever was last assigned, null included.
     */
    public String name;
    public String artist;

    public ChartSongInfo(int songId, String songPath, boolean official, boolean legacy, boolean ixlalor, boolean local, int hardLevel, double bpm) {
        this.songId = songId;
        this.songPath = songPath;
        this.official = official;
        this.legacy = legacy;
        this.ixlalor = ixlalor;
        this.local = local;
        this.hardLevel = hardLevel;
        this.bpm = bpm;
        this.name = "";
        this.artist = "";
    }

    @Override
    public boolean isOfficial() {
        return this.official;
    }
    @Override
    public boolean isLegacy() {
        return this.legacy;
    }
    @Override
    public boolean isIxlalor() {
        return this.ixlalor;
    }
    @Override
    public boolean isLocal() {
        return this.local;
    }
    @Override
    public String getName() {
        return name;
    }
    @Override
    public String getSongArtist() {
        return artist;
    }
    @Override
    public int getID() {
        return this.songId;
    }
    @Override
    public String getSongPath() {
        return this.songPath;
    }
    @Override
    public double getSongBpm() {
        return this.bpm;
    }
    @Override
    public int getRegion() {
        return 0;
    }
    @Override
    public int getStyle() {
        return 0;
    }
    @Override
    public int getAllCombo(int difficulty) {
        return 0;
    }
    @Override
    public int getHard(int difficulty) {
        return this.hardLevel;
    }
    @Override
    public int getTime() {
        return 0;
    }

}
