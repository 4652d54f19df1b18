package ixlalor.rhythmmasterplus.rmpmaker

import android.widget.SeekBar

internal class RmpMakerBeatCellSaved(
    private val maker: RmpMaker,
) : (SeekBar) -> Unit {
    /**
     * Persists the raw seek bar position; apply writes asynchronously.
     */
    override fun invoke(it: SeekBar) {
        RmpMaker.getPrefs(this.maker)
            .edit()
            .putInt("rmpmakerBeatCell", it.progress)
            .apply()
    }
}
