/*
 * Eleven int ids held in public static, non-final fields. Their values run one apart from
 * 2131689472 to 2131689482, in the alphabetical order of the field names.
 */
package ixlalor.rhythmmasterplus;

public abstract class RawResIds {
    public static int button_01 = 2131689472;
    public static int button_02 = 2131689473;
    public static int mode_select_02 = 2131689474;
    public static int mrock_song_client_legacy = 2131689475;
    public static int music_select_02 = 2131689476;
    public static int music_start = 2131689477;
    public static int rmpmaker_fragment_shader = 2131689478;
    public static int rmpmaker_vertex_shader = 2131689479;
    public static int skin_fragment_shader = 2131689480;
    public static int skin_vertex_shader = 2131689481;
    public static int skins = 2131689482;
}
