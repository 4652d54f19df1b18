/*
 * Seven int ids held in public static, non-final fields. activity_main is 2131427356 and the other
 * six run one apart from 2131427377 to 2131427382.
 */
package ixlalor.rhythmmasterplus;

public abstract class LayoutIds {
    public static int activity_main = 2131427356;
    public static int item_select = 2131427377;
    public static int layout_rmpmaker_config_dialog = 2131427378;
    public static int layout_search = 2131427379;
    public static int layout_skin = 2131427380;
    public static int layout_song_view = 2131427381;
    public static int layout_start_dialog = 2131427382;
}
