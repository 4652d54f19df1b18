/*
 * Label example: index 7 gives kIndex 1, so "5k_" plus Song.dfs[2].
 */
package ixlalor.rhythmmasterplus.data;

public final class KeyModeLabels {
    public static String label(int modeIndex) {
        int kIndex = modeIndex / 5;
        return (kIndex + 4) + "k_" + Song.dfs[modeIndex % 5];
    }
}
