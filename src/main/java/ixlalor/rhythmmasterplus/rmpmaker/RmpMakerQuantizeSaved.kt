/*
 * Stores the quantize seek bar's final progress under "rmpmakerQuantize"; apply writes the
 * preference in the background.
 */
package ixlalor.rhythmmasterplus.rmpmaker

import android.widget.SeekBar

internal class RmpMakerQuantizeSaved(
    private val maker: RmpMakerConfigDialog,
) : (SeekBar) -> Unit {
    override fun invoke(it: SeekBar) {
        this.maker.prefs
            .edit()
            .putInt("rmpmakerQuantize", it.progress)
            .apply()
    }
}
