package ixlalor.rhythmmasterplus.rmpmaker

import android.widget.SeekBar

internal class RmpMakerQuantizeSaved(
    private val maker: RmpMaker,
) : (SeekBar) -> Unit {
    /**
     * Stores the seek bar position, not the grid size; apply writes asynchronously.
     */
    override fun invoke(it: SeekBar) {
        RmpMaker.getPrefs(this.maker)
            .edit()
            .putInt("rmpmakerQuantize", it.progress)
            .apply()
    }
}
