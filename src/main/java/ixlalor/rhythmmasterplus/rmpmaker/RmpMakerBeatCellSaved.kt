/*
 * Stores the seek bar's final progress under "rmpmakerBeatCell"; apply writes the preference in
 * the background.
 */
package ixlalor.rhythmmasterplus.rmpmaker

import android.widget.SeekBar

internal class RmpMakerBeatCellSaved(
    private val maker: RmpMakerConfigDialog,
) : (SeekBar) -> Unit {
    override fun invoke(it: SeekBar) {
        this.maker.prefs
            .edit()
            .putInt("rmpmakerBeatCell", it.progress)
            .apply()
    }
}
