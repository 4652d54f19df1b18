/*
 * Copies drawable resource ids from R.drawable into static int fields with the same names, so
 * callers can reach them through this class. The values are read when the class initializes. The
 * fields are public and not final, so any code can reassign one, and later readers then see the
 * new id rather than the R.drawable value. Being abstract, the class cannot be instantiated
 * directly.
 */
package ixlalor.rhythmmasterplus;

public abstract class ResourceIds {

    /**
     * Fields run in alphabetical order by name, which keeps the bg_, diff_, mode_ and wnd_ groups
     * together.
     */
    public static int bg_bpt = R.drawable.bg_bpt;
    public static int bg_detail_toggle = R.drawable.bg_detail_toggle;
    public static int bg_layout_search = R.drawable.bg_layout_search;
    public static int bg_maker_button = R.drawable.bg_maker_button;
    public static int bg_more_button = R.drawable.bg_more_button;
    public static int bg_random_song = R.drawable.bg_random_song;
    public static int bg_red_point = R.drawable.bg_red_point;
    public static int bg_search_song = R.drawable.bg_search_song;
    public static int bg_search_song_close = R.drawable.bg_search_song_close;
    public static int bg_search_song_edittext = R.drawable.bg_search_song_edittext;
    public static int bg_search_song_reset = R.drawable.bg_search_song_reset;
    public static int bg_settings_button = R.drawable.bg_settings_button;
    public static int bg_skin_button = R.drawable.bg_skin_button;
    public static int clear = R.drawable.clear;
    /**
     * diff_choose_ has the suffixes ez, hd, mx, nm and sp of the diff_ group, plus album, floor
     * and un.
     */
    public static int diff_choose_album = R.drawable.diff_choose_album;
    public static int diff_choose_ez = R.drawable.diff_choose_ez;
    public static int diff_choose_floor = R.drawable.diff_choose_floor;
    public static int diff_choose_hd = R.drawable.diff_choose_hd;
    public static int diff_choose_mx = R.drawable.diff_choose_mx;
    public static int diff_choose_nm = R.drawable.diff_choose_nm;
    public static int diff_choose_sp = R.drawable.diff_choose_sp;
    public static int diff_choose_un = R.drawable.diff_choose_un;
    public static int diff_ez = R.drawable.diff_ez;
    public static int diff_hd = R.drawable.diff_hd;
    public static int diff_mx = R.drawable.diff_mx;
    public static int diff_nm = R.drawable.diff_nm;
    public static int diff_sp = R.drawable.diff_sp;
    /**
     * mode_ and wnd_song_ each come in 4k, 5k and 6k, and wnd_diff_ repeats the five diff_
     * suffixes.
     */
    public static int mode_4k = R.drawable.mode_4k;
    public static int mode_5k = R.drawable.mode_5k;
    public static int mode_6k = R.drawable.mode_6k;
    public static int pause = R.drawable.pause;
    public static int pbg = R.drawable.pbg;
    public static int play = R.drawable.play;
    public static int rm_no_cover = R.drawable.rm_no_cover;
    public static int search = R.drawable.search;
    public static int song_panel = R.drawable.song_panel;
    public static int start_game_bg = R.drawable.start_game_bg;
    public static int start_game_text = R.drawable.start_game_text;
    public static int wnd_diff_ez = R.drawable.wnd_diff_ez;
    public static int wnd_diff_hd = R.drawable.wnd_diff_hd;
    public static int wnd_diff_mx = R.drawable.wnd_diff_mx;
    public static int wnd_diff_nm = R.drawable.wnd_diff_nm;
    public static int wnd_diff_sp = R.drawable.wnd_diff_sp;
    public static int wnd_song_4k = R.drawable.wnd_song_4k;
    public static int wnd_song_5k = R.drawable.wnd_song_5k;
    public static int wnd_song_6k = R.drawable.wnd_song_6k;
}
