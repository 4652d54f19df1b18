/*
 * Three int ids with consecutive values, 2131558400 through 2131558402.
 */
package ixlalor.rhythmmasterplus;

public abstract class MipmapIds {
    public static int ic_launcher = 2131558400;
    public static int ic_launcher_foreground = 2131558401;
    public static int ic_launcher_round = 2131558402;
}
