/*
 * Maps names to int ids through public static fields of an uninstantiable class. All but the last
 * three fields take integer literals from 2131755035 to 2131755519. These values rise strictly
 * down the listing and largely follow the alphabetical order of the names, with gaps where numbers
 * are skipped. The last three copy their values from R.string during class initialization, so the
 * range and ordering facts exclude them. No literal here falls in the ranges used by ViewIds,
 * LayoutIds, MipmapIds or RawResIds, so a value from this group identifies its table.
 */
package ixlalor.rhythmmasterplus;

/**
 * Abstract with no abstract members: it cannot be created with new, and every member is static, so
 * fields are reached through the class name.
 */
public abstract class StringIds {
    /**
     * No field is final, so none is a compile-time constant. Every read fetches the current value,
     * any code may reassign it, and a field cannot be used as a switch case label, because those
     * need constant expressions.
     */
    public static int adjust_delay_line = 2131755035;
    public static int adjust_speed = 2131755036;
    public static int album = 2131755037;
    public static int all = 2131755038;
    /**
     * all_combo, all_combo_toast and all_perfect take 2131755039 to 2131755041, and the next field
     * jumps to 2131755043. Adjacent names do not imply adjacent values.
     */
    public static int all_combo = 2131755039;
    public static int all_combo_toast = 2131755040;
    public static int all_perfect = 2131755041;
    /**
     * The six apk_ fields fill 2131755043 to 2131755048 without a gap; the five ending in
     * _mismatch take 2131755044 through 2131755048.
     */
    public static int apk_confirm_install = 2131755043;
    public static int apk_md5_mismatch = 2131755044;
    public static int apk_metadata_mismatch = 2131755045;
    public static int apk_sha256_mismatch = 2131755046;
    public static int apk_signature_mismatch = 2131755047;
    public static int apk_size_mismatch = 2131755048;
    public static int app_info = 2131755049;
    public static int app_name = 2131755050;
    /**
     * artist is 2131755052, two above app_name at 2131755050, so 2131755051 is unused in this
     * table.
     */
    public static int artist = 2131755052;
    public static int audio_not_ready = 2131755053;
    public static int audio_play_failed = 2131755054;
    public static int audio_process_failed = 2131755055;
    public static int auto_difficulty_result = 2131755056;
    /**
     * summary_off, summary_on and title come in that order, one apart: 2131755057, 2131755058,
     * 2131755059. The same off, on, title triple recurs for detail_auto_play and high_refresh. In
     * all three triples the on value is the off value plus one, and the title is one more again.
     */
    public static int auto_fever_summary_off = 2131755057;
    public static int auto_fever_summary_on = 2131755058;
    public static int auto_fever_title = 2131755059;
    public static int automatic = 2131755060;
    public static int background = 2131755061;
    public static int bg_choose_file = 2131755062;
    public static int bookmark = 2131755063;
    /**
     * bpm at 2131755070 follows bookmark at 2131755063, a gap of seven.
     */
    public static int bpm = 2131755070;
    public static int cancel = 2131755078;
    public static int cannot_create_cache_dir = 2131755079;
    public static int cannot_start_installer = 2131755080;
    public static int category = 2131755081;
    /**
     * Each category_n equals category plus n. For example, category_5 = 2131755081 + 5 =
     * 2131755086. ViewIds declares category_1 to category_7 too, with unrelated values such as
     * 2131230826 for category_1, so the class qualifier decides which number is read.
     */
    public static int category_1 = 2131755082;
    public static int category_2 = 2131755083;
    public static int category_3 = 2131755084;
    public static int category_4 = 2131755085;
    public static int category_5 = 2131755086;
    public static int category_6 = 2131755087;
    public static int category_7 = 2131755088;
    public static int cbt_format = 2131755089;
    /**
     * cbt_format is 2131755089 and check_update is 2131755093; the three values between are unused
     * here.
     */
    public static int check_update = 2131755093;
    public static int chinese = 2131755094;
    public static int classical = 2131755095;
    /**
     * clear through clear_song_folder form an unbroken run of seven values, 2131755096 to
     * 2131755102.
     */
    public static int clear = 2131755096;
    public static int clear_all_confirm = 2131755097;
    public static int clear_bookmarks = 2131755098;
    public static int clear_cache = 2131755099;
    public static int clear_history = 2131755100;
    public static int clear_history_confirm = 2131755101;
    public static int clear_song_folder = 2131755102;
    public static int close = 2131755104;
    public static int combo = 2131755105;
    /**
     * complete jumps from combo at 2131755105 to 2131755124, a step of 19.
     */
    public static int complete = 2131755124;
    public static int cpb = 2131755126;
    public static int crazy = 2131755127;
    public static int delete_confirm_title = 2131755128;
    public static int delete_outdated_songs = 2131755129;
    /**
     * The 23 detail_ fields here occupy 2131755130 to 2131755152 without a gap.
     * detail_dl_done_reload and detail_dl_failed are not part of this run; they sit at the end of
     * the class with values taken from R.string.
     */
    public static int detail_auto_play_summary_off = 2131755130;
    public static int detail_auto_play_summary_on = 2131755131;
    public static int detail_auto_play_title = 2131755132;
    public static int detail_del_all = 2131755133;
    public static int detail_del_done = 2131755134;
    public static int detail_del_history = 2131755135;
    public static int detail_del_one = 2131755136;
    public static int detail_dl_all_charts = 2131755137;
    public static int detail_dl_all_done = 2131755138;
    public static int detail_dl_all_none = 2131755139;
    public static int detail_dl_bg = 2131755140;
    public static int detail_dl_chart = 2131755141;
    public static int detail_dl_music = 2131755142;
    public static int detail_dl_thumb = 2131755143;
    public static int detail_edit = 2131755144;
    public static int detail_redownload = 2131755145;
    public static int detail_redownload_done = 2131755146;
    public static int detail_settings_header = 2131755147;
    public static int detail_shortcut = 2131755148;
    /**
     * A base name is followed by its _on variant one higher: detail_start_from_current is
     * 2131755149 and its _on is 2131755150. detail_wav and detail_wav_on repeat the pattern at
     * 2131755151 and 2131755152.
     */
    public static int detail_start_from_current = 2131755149;
    public static int detail_start_from_current_on = 2131755150;
    public static int detail_wav = 2131755151;
    public static int detail_wav_on = 2131755152;
    public static int difficulty = 2131755153;
    public static int display_settings_header = 2131755154;
    public static int download_empty_file = 2131755155;
    public static int download_failed = 2131755156;
    public static int download_normal = 2131755157;
    public static int download_skin = 2131755158;
    public static int downloading = 2131755159;
    /**
     * easy (2131755160), hard (2131755185) and normal (2131755411) lie far apart. Their numeric
     * order, easy below hard below normal, is spelling order, not any order the words suggest, so
     * comparing these values ranks nothing.
     */
    public static int easy = 2131755160;
    public static int electro = 2131755161;
    public static int europe_america = 2131755164;
    public static int exit = 2131755165;
    public static int exit_or_not = 2131755166;
    public static int fill_too_many = 2131755180;
    public static int filter = 2131755181;
    public static int game = 2131755182;
    public static int game_settings_header = 2131755183;
    /**
     * ixlalor breaks the name order: its value 2131755184 sits between game_settings_header at
     * 2131755183 and hard at 2131755185.
     */
    public static int ixlalor = 2131755184;
    public static int hard = 2131755185;
    public static int heart_red = 2131755186;
    public static int heart_white = 2131755187;
    public static int help = 2131755188;
    public static int help_text = 2131755189;
    public static int help_title = 2131755190;
    /**
     * high_refresh repeats the off, on, title triple at 2131755192, 2131755193 and 2131755194,
     * after a skipped 2131755191.
     */
    public static int high_refresh_summary_off = 2131755192;
    public static int high_refresh_summary_on = 2131755193;
    public static int high_refresh_title = 2131755194;
    public static int hiphop = 2131755195;
    public static int history_detail = 2131755196;
    public static int id = 2131755198;
    public static int illegal_argument = 2131755199;
    public static int illegal_song_path = 2131755200;
    public static int importing_file = 2131755201;
    public static int japan_korea = 2131755203;
    public static int judgement = 2131755204;
    /**
     * Each key_n equals 2131755201 + n. For example, key_5 = 2131755201 + 5 = 2131755206.
     */
    public static int key_4 = 2131755205;
    public static int key_5 = 2131755206;
    public static int key_6 = 2131755207;
    public static int legacy = 2131755208;
    public static int level = 2131755209;
    public static int level_index_title = 2131755210;
    public static int level_suffix = 2131755211;
    public static int library_not_ready = 2131755212;
    /**
     * The 87 maker_ fields from maker_all to maker_wav_button run one apart, 2131755229 to
     * 2131755315, in alphabetical order of their suffixes.
     */
    public static int maker_all = 2131755229;
    public static int maker_batch = 2131755230;
    public static int maker_batch_attr_hint = 2131755231;
    public static int maker_batch_attr_invalid = 2131755232;
    public static int maker_batch_done = 2131755233;
    public static int maker_batch_dur_hint = 2131755234;
    public static int maker_batch_ms = 2131755235;
    public static int maker_batch_nothing = 2131755236;
    public static int maker_batch_title = 2131755237;
    public static int maker_beat = 2131755238;
    public static int maker_clear_range_btn = 2131755239;
    public static int maker_clear_range_confirm = 2131755240;
    public static int maker_clipboard_empty = 2131755241;
    public static int maker_cmd_clear = 2131755242;
    public static int maker_cmd_copy = 2131755243;
    public static int maker_cmd_fill = 2131755244;
    public static int maker_cmd_move = 2131755245;
    public static int maker_cmd_quantize = 2131755246;
    public static int maker_copied_toast = 2131755247;
    public static int maker_copy_sel = 2131755248;
    public static int maker_cut = 2131755249;
    public static int maker_cut_confirm = 2131755250;
    public static int maker_delete_sel = 2131755251;
    public static int maker_delete_sel_confirm = 2131755252;
    public static int maker_deleted_toast = 2131755253;
    public static int maker_edit_title = 2131755254;
    public static int maker_fill_btn = 2131755255;
    public static int maker_filled_toast = 2131755256;
    public static int maker_from = 2131755257;
    public static int maker_goto = 2131755258;
    public static int maker_goto_beat_hint = 2131755259;
    public static int maker_goto_failed = 2131755260;
    public static int maker_goto_time_hint = 2131755261;
    public static int maker_goto_title = 2131755262;
    public static int maker_goto_toast = 2131755263;
    public static int maker_group_edit = 2131755264;
    public static int maker_group_range = 2131755265;
    public static int maker_group_select = 2131755266;
    public static int maker_into = 2131755267;
    public static int maker_invert_select = 2131755268;
    public static int maker_jump_toast = 2131755269;
    public static int maker_mirror = 2131755270;
    public static int maker_mirror_sel = 2131755271;
    public static int maker_mirrored_toast = 2131755272;
    public static int maker_need_params = 2131755273;
    public static int maker_next_note = 2131755274;
    public static int maker_no_next_note = 2131755275;
    public static int maker_no_notes_in_range = 2131755276;
    public static int maker_no_prev_note = 2131755277;
    public static int maker_no_selection = 2131755278;
    public static int maker_nothing_to_redo = 2131755279;
    public static int maker_nothing_to_undo = 2131755280;
    public static int maker_nudge_edge = 2131755281;
    public static int maker_nudge_left = 2131755282;
    public static int maker_nudge_right = 2131755283;
    public static int maker_nudge_tick = 2131755284;
    public static int maker_nudged_toast = 2131755285;
    public static int maker_offset = 2131755286;
    public static int maker_paste = 2131755287;
    public static int maker_pasted_toast = 2131755288;
    public static int maker_prev_note = 2131755289;
    public static int maker_quantize_off_toast = 2131755290;
    public static int maker_quantize_sel = 2131755291;
    public static int maker_quantized_toast = 2131755292;
    public static int maker_range_invalid = 2131755293;
    public static int maker_redo = 2131755294;
    public static int maker_redo_toast = 2131755295;
    public static int maker_run = 2131755296;
    public static int maker_select_all = 2131755297;
    public static int maker_selected_toast = 2131755298;
    public static int maker_step = 2131755299;
    public static int maker_test_current = 2131755300;
    public static int maker_thumb_button = 2131755301;
    public static int maker_thumb_from_bg = 2131755302;
    public static int maker_thumb_generate = 2131755303;
    public static int maker_thumb_no_bg = 2131755304;
    public static int maker_thumb_pick = 2131755305;
    public static int maker_thumb_picked = 2131755306;
    public static int maker_thumb_title = 2131755307;
    public static int maker_to = 2131755308;
    public static int maker_track_all = 2131755309;
    public static int maker_track_index = 2131755310;
    public static int maker_undo = 2131755311;
    public static int maker_undo_toast = 2131755312;
    public static int maker_unselect = 2131755313;
    public static int maker_unselect_toast = 2131755314;
    public static int maker_wav_button = 2131755315;
    /**
     * max_health_title at 2131755338 follows maker_wav_button at 2131755315, a gap of 23.
     */
    public static int max_health_title = 2131755338;
    public static int mirror = 2131755339;
    public static int mode_select = 2131755340;
    public static int more = 2131755341;
    /**
     * music_choose_file at 2131755404 comes 63 above more at 2131755341, the widest gap between
     * neighbouring literals in this class.
     */
    public static int music_choose_file = 2131755404;
    public static int music_pitch_label = 2131755405;
    public static int music_speed_label = 2131755406;
    public static int name = 2131755407;
    public static int nav_other = 2131755408;
    public static int no_song = 2131755409;
    public static int no_song_hint = 2131755410;
    public static int normal = 2131755411;
    public static int not_complete = 2131755412;
    /**
     * not_unlock is 2131755414, skipping 2131755413 after not_complete.
     */
    public static int not_unlock = 2131755414;
    public static int note = 2131755415;
    public static int note_fx = 2131755416;
    public static int note_speed_label = 2131755417;
    public static int official = 2131755418;
    public static int ok = 2131755419;
    public static int open = 2131755420;
    public static int original = 2131755421;
    public static int other = 2131755422;
    public static int other_action_clean = 2131755423;
    public static int other_action_clear = 2131755424;
    public static int other_action_delete = 2131755425;
    public static int other_row_format = 2131755426;
    public static int panel = 2131755427;
    /**
     * papa_easy, papa_hard and papa_normal take 2131755428 to 2131755430 in spelling order, so
     * papa_hard sits between the other two.
     */
    public static int papa_easy = 2131755428;
    public static int papa_hard = 2131755429;
    public static int papa_normal = 2131755430;
    public static int path_conflict_message = 2131755432;
    public static int path_conflict_title = 2131755433;
    public static int pattern_designer_prefix = 2131755438;
    public static int pause_or_play = 2131755439;
    public static int pick_file_failed = 2131755440;
    public static int pop = 2131755441;
    /**
     * quantize, quantize_off and quantize_value take three consecutive values, 2131755443 to
     * 2131755445.
     */
    public static int quantize = 2131755443;
    public static int quantize_off = 2131755444;
    public static int quantize_value = 2131755445;
    public static int quit_game_confirm = 2131755446;
    public static int random = 2131755447;
    public static int random_song = 2131755448;
    public static int rc_config_set = 2131755449;
    public static int reset = 2131755450;
    /**
     * The four restore_defaults fields run 2131755451 to 2131755454.
     */
    public static int restore_defaults = 2131755451;
    public static int restore_defaults_confirm = 2131755452;
    public static int restore_defaults_done = 2131755453;
    public static int restore_defaults_summary = 2131755454;
    public static int result_detail = 2131755455;
    public static int reverse = 2131755456;
    public static int rmp_maker = 2131755457;
    public static int rmp_prev = 2131755458;
    public static int rock = 2131755459;
    public static int save = 2131755460;
    public static int save_failed_param = 2131755461;
    public static int save_local = 2131755462;
    /**
     * search is 2131755463 and search_song is 2131755465; 2131755464 is skipped.
     */
    public static int search = 2131755463;
    public static int search_song = 2131755465;
    public static int search_song_hint = 2131755466;
    public static int settings = 2131755470;
    public static int share = 2131755471;
    /**
     * skin and its three suffixed names occupy 2131755474 to 2131755477.
     */
    public static int skin = 2131755474;
    public static int skin_apply_all_confirm = 2131755475;
    public static int skin_apply_all_title = 2131755476;
    public static int skin_random_confirm = 2131755477;
    /**
     * The eight song_ fields run 2131755478 to 2131755485. song_name and song_thumb also exist in
     * ViewIds with different values, 2131231247 and 2131231251.
     */
    public static int song_file_broken = 2131755478;
    public static int song_load_failed = 2131755479;
    public static int song_load_failed_short = 2131755480;
    public static int song_local_del = 2131755481;
    public static int song_name = 2131755482;
    public static int song_path = 2131755483;
    public static int song_state = 2131755484;
    public static int song_thumb = 2131755485;
    public static int sort = 2131755486;
    public static int source = 2131755487;
    public static int split_line_dashes = 2131755488;
    public static int sss = 2131755489;
    public static int start_game = 2131755490;
    /**
     * str_default (2131755492) comes before str_id and strict because an underscore sorts before
     * letters in character order.
     */
    public static int str_default = 2131755492;
    public static int str_id = 2131755493;
    public static int strict = 2131755494;
    public static int super_level = 2131755496;
    public static int system_tip = 2131755497;
    public static int test = 2131755498;
    public static int time = 2131755499;
    public static int touch2note = 2131755500;
    public static int unlock = 2131755501;
    /**
     * update and its three suffixed names take 2131755502 to 2131755505.
     */
    public static int update = 2131755502;
    public static int update_check_failed = 2131755503;
    public static int update_checking = 2131755504;
    public static int update_info = 2131755505;
    /**
     * The eleven version_ fields run one apart from 2131755508 to 2131755518.
     */
    public static int version_detail = 2131755508;
    public static int version_download_normal_size = 2131755509;
    public static int version_download_preparing = 2131755510;
    public static int version_download_skin_size = 2131755511;
    public static int version_has_new = 2131755512;
    public static int version_install_anyway = 2131755513;
    public static int version_is_latest = 2131755514;
    public static int version_progress_format = 2131755515;
    public static int version_update_info = 2131755516;
    public static int version_verified = 2131755517;
    public static int version_verifying = 2131755518;
    public static int vertical_scale = 2131755519;
    /**
     * These three assignments run during StringIds initialization, after every literal assignment
     * above. Their numbers come from R.string rather than from this file, so they are outside the
     * listed range and order.
     */
    public static int detail_dl_done_reload = R.string.detail_dl_done_reload;
    public static int detail_dl_failed = R.string.detail_dl_failed;
    public static int song_info_new_record = R.string.song_info_new_record;
}
