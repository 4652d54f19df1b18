/*
 * Holds 186 int ids in public static, non-final fields of an uninstantiable class, all set from
 * literals. The values rise strictly down the listing from 2131230826 to 2131231415, following the
 * alphabetical order of the names. They lie below every literal in LayoutIds, MipmapIds, RawResIds
 * and StringIds. Several names recur in StringIds with different numbers, so the class name must
 * qualify each read.
 */
package ixlalor.rhythmmasterplus;

/**
 * Abstract with no abstract members: it cannot be created with new. Because the fields are not
 * final, each read fetches the current value and none can serve as a switch case label.
 */
public abstract class ViewIds {
    /**
     * Each category_n equals 2131230825 + n, and category_all follows category_7 at 2131230833.
     * For example, category_3 = 2131230825 + 3 = 2131230828. StringIds uses the same seven names
     * with values from 2131755082 up.
     */
    public static int category_1 = 2131230826;
    public static int category_2 = 2131230827;
    public static int category_3 = 2131230828;
    public static int category_4 = 2131230829;
    public static int category_5 = 2131230830;
    public static int category_6 = 2131230831;
    public static int category_7 = 2131230832;
    public static int category_all = 2131230833;
    public static int change_skin = 2131230842;
    /**
     * The seven diff_ fields run 2131230883 to 2131230889 in spelling order, so numeric order
     * among them carries no other ranking.
     */
    public static int diff_album = 2131230883;
    public static int diff_ez = 2131230884;
    public static int diff_floor = 2131230885;
    public static int diff_hd = 2131230886;
    public static int diff_mx = 2131230887;
    public static int diff_nm = 2131230888;
    public static int diff_sp = 2131230889;
    public static int left_bar = 2131230976;
    public static int main_root = 2131230987;
    /**
     * mode_select shares its name with StringIds.mode_select, which is 2131755340.
     */
    public static int mode_select = 2131231016;
    /**
     * The four nav_ fields run 2131231048 to 2131231051. nav_other also exists in StringIds as
     * 2131755408.
     */
    public static int nav_help = 2131231048;
    public static int nav_other = 2131231049;
    public static int nav_settings = 2131231050;
    public static int nav_version = 2131231051;
    /**
     * The seven page_ fields take 2131231091 through 2131231097 without a gap.
     */
    public static int page_container = 2131231091;
    public static int page_help = 2131231092;
    public static int page_other = 2131231093;
    public static int page_other_list = 2131231094;
    public static int page_settings = 2131231095;
    public static int page_settings_list = 2131231096;
    public static int page_version = 2131231097;
    /**
     * The 59 rc_ fields from rc_adjust_delay_line to rc_wav occupy 2131231119 to 2131231177 in one
     * unbroken run.
     */
    public static int rc_adjust_delay_line = 2131231119;
    public static int rc_adjust_speed = 2131231120;
    public static int rc_artist = 2131231121;
    public static int rc_auto_level = 2131231122;
    public static int rc_bg = 2131231123;
    public static int rc_bpm = 2131231124;
    /**
     * A _seek field sits one below its _text partner: rc_cell_seek is 2131231125 and rc_cell_text
     * is 2131231126. rc_quantize and the wnd_ music pitch, music speed and note speed pairs follow
     * the same pattern.
     */
    public static int rc_cell_seek = 2131231125;
    public static int rc_cell_text = 2131231126;
    /**
     * rc_diff is 2131231127, and its five suffixed fields follow at 2131231128 to 2131231132 in
     * spelling order.
     */
    public static int rc_diff = 2131231127;
    public static int rc_diff_ez = 2131231128;
    public static int rc_diff_hd = 2131231129;
    public static int rc_diff_mx = 2131231130;
    public static int rc_diff_nm = 2131231131;
    public static int rc_diff_sp = 2131231132;
    /**
     * The 25 rc_edit_ fields run one apart from 2131231133 to 2131231157.
     */
    public static int rc_edit_all = 2131231133;
    public static int rc_edit_batch = 2131231134;
    public static int rc_edit_clear = 2131231135;
    public static int rc_edit_copy = 2131231136;
    public static int rc_edit_cut = 2131231137;
    public static int rc_edit_delete = 2131231138;
    public static int rc_edit_fill = 2131231139;
    public static int rc_edit_from = 2131231140;
    public static int rc_edit_goto = 2131231141;
    public static int rc_edit_invert = 2131231142;
    public static int rc_edit_mirror = 2131231143;
    public static int rc_edit_ms = 2131231144;
    public static int rc_edit_next = 2131231145;
    public static int rc_edit_nudge_left = 2131231146;
    public static int rc_edit_nudge_right = 2131231147;
    public static int rc_edit_paste = 2131231148;
    public static int rc_edit_prev = 2131231149;
    public static int rc_edit_quantize = 2131231150;
    public static int rc_edit_redo = 2131231151;
    public static int rc_edit_select_all = 2131231152;
    public static int rc_edit_step = 2131231153;
    public static int rc_edit_to = 2131231154;
    public static int rc_edit_track = 2131231155;
    public static int rc_edit_undo = 2131231156;
    public static int rc_edit_unselect = 2131231157;
    /**
     * Each rc_keynum_n equals rc_keynum + n - 3. For example, rc_keynum_5 = 2131231158 + 2 =
     * 2131231160.
     */
    public static int rc_keynum = 2131231158;
    public static int rc_keynum_4 = 2131231159;
    public static int rc_keynum_5 = 2131231160;
    public static int rc_keynum_6 = 2131231161;
    public static int rc_music = 2131231162;
    public static int rc_name = 2131231163;
    public static int rc_path = 2131231164;
    public static int rc_quantize_seek = 2131231165;
    public static int rc_quantize_text = 2131231166;
    public static int rc_save = 2131231167;
    public static int rc_save_local = 2131231168;
    public static int rc_share = 2131231169;
    public static int rc_song_id = 2131231170;
    public static int rc_song_level = 2131231171;
    public static int rc_test = 2131231172;
    public static int rc_test_current = 2131231173;
    public static int rc_thumb = 2131231174;
    public static int rc_touch_note = 2131231175;
    public static int rc_vertical_scale = 2131231176;
    public static int rc_wav = 2131231177;
    /**
     * The five search_song_ fields take 2131231207 to 2131231211.
     */
    public static int search_song_clear = 2131231207;
    public static int search_song_close = 2131231208;
    public static int search_song_edittext = 2131231209;
    public static int search_song_reset = 2131231210;
    public static int search_song_search = 2131231211;
    /**
     * skin_group is 2131231227, its five suffixed fields follow at 2131231228 to 2131231232, and
     * skin_preview_layout closes the run at 2131231233.
     */
    public static int skin_choose = 2131231226;
    public static int skin_group = 2131231227;
    public static int skin_group_combo = 2131231228;
    public static int skin_group_judgement = 2131231229;
    public static int skin_group_note = 2131231230;
    public static int skin_group_notefx = 2131231231;
    public static int skin_group_panel = 2131231232;
    public static int skin_preview_layout = 2131231233;
    /**
     * The song_, sort_ and source_ fields form one continuous run of 26 values, 2131231241 to
     * 2131231266.
     */
    public static int song_artist = 2131231241;
    public static int song_bpt = 2131231242;
    public static int song_empty = 2131231243;
    public static int song_hard = 2131231244;
    public static int song_index = 2131231245;
    public static int song_list = 2131231246;
    /**
     * song_name here is 2131231247 and song_thumb is 2131231251, unrelated to the StringIds fields
     * of the same names.
     */
    public static int song_name = 2131231247;
    public static int song_random = 2131231248;
    public static int song_red_point = 2131231249;
    public static int song_search = 2131231250;
    public static int song_thumb = 2131231251;
    public static int sort_allcombo = 2131231252;
    public static int sort_artist = 2131231253;
    public static int sort_bpm = 2131231254;
    public static int sort_default = 2131231255;
    public static int sort_difficulty = 2131231256;
    public static int sort_group_1 = 2131231257;
    public static int sort_group_2 = 2131231258;
    public static int sort_id = 2131231259;
    public static int sort_name = 2131231260;
    public static int sort_time = 2131231261;
    public static int source_all = 2131231262;
    public static int source_bookmark = 2131231263;
    public static int source_ixlalor = 2131231264;
    public static int source_legacy = 2131231265;
    public static int source_official = 2131231266;
    /**
     * start_maker at 2131231285 sits directly below the eight state_ fields, which run 2131231286
     * to 2131231293.
     */
    public static int start_maker = 2131231285;
    public static int state_all = 2131231286;
    public static int state_all_combo = 2131231287;
    public static int state_all_perfect = 2131231288;
    public static int state_complete = 2131231289;
    public static int state_not_complete = 2131231290;
    public static int state_not_unlock = 2131231291;
    public static int state_sss = 2131231292;
    public static int state_unlock = 2131231293;
    public static int tbl = 2131231316;
    /**
     * The eleven version_ fields occupy 2131231354 to 2131231364 without a gap.
     */
    public static int version_check_button = 2131231354;
    public static int version_confirm_cancel = 2131231355;
    public static int version_confirm_ok = 2131231356;
    public static int version_confirm_row = 2131231357;
    public static int version_detail_text = 2131231358;
    public static int version_download_normal = 2131231359;
    public static int version_download_row = 2131231360;
    public static int version_download_skin = 2131231361;
    public static int version_progress = 2131231362;
    public static int version_progress_text = 2131231363;
    public static int version_update_text = 2131231364;
    /**
     * The 37 wnd_ fields from wnd_bottom to wnd_wav_toggle run one apart, 2131231379 to
     * 2131231415, the highest values in this class.
     */
    public static int wnd_bottom = 2131231379;
    public static int wnd_checks = 2131231380;
    public static int wnd_del_history = 2131231381;
    public static int wnd_del_local = 2131231382;
    public static int wnd_diff_choose_grid = 2131231383;
    public static int wnd_edit = 2131231384;
    public static int wnd_game_history_text = 2131231385;
    public static int wnd_game_result_text = 2131231386;
    public static int wnd_game_sp = 2131231387;
    public static int wnd_imd_prev = 2131231388;
    public static int wnd_imd_prev_scroll = 2131231389;
    public static int wnd_music_pause = 2131231390;
    /**
     * The wnd_music_pitch pair shows the seek-then-text pattern at 2131231391 and 2131231392, as
     * do the music speed pair at 2131231394 and 2131231395 and the note speed pair at 2131231397
     * and 2131231398.
     */
    public static int wnd_music_pitch_seek = 2131231391;
    public static int wnd_music_pitch_text = 2131231392;
    public static int wnd_music_reverse_check = 2131231393;
    public static int wnd_music_speed_seek = 2131231394;
    public static int wnd_music_speed_text = 2131231395;
    public static int wnd_note_mirror_check = 2131231396;
    public static int wnd_note_speed_seek = 2131231397;
    public static int wnd_note_speed_text = 2131231398;
    public static int wnd_pattern_designer = 2131231399;
    public static int wnd_play_auto_check = 2131231400;
    public static int wnd_play_strict_check = 2131231401;
    public static int wnd_redownload = 2131231402;
    public static int wnd_seek = 2131231403;
    public static int wnd_shortcut = 2131231404;
    public static int wnd_song_author_name = 2131231405;
    public static int wnd_song_cbt = 2131231406;
    public static int wnd_song_diff = 2131231407;
    public static int wnd_song_love = 2131231408;
    public static int wnd_song_name = 2131231409;
    public static int wnd_song_nk = 2131231410;
    public static int wnd_song_thumb = 2131231411;
    public static int wnd_split_line = 2131231412;
    public static int wnd_start = 2131231413;
    public static int wnd_start_from_current_check = 2131231414;
    public static int wnd_wav_toggle = 2131231415;
}
