/*
 * Seek bar change callback that looks up the grid size and its label at the progress index in the
 * maker's two quantize tables.
 */
package ixlalor.rhythmmasterplus.rmpmaker

import android.widget.SeekBar
import android.widget.TextView

internal class RmpMakerQuantizeChanged(
    private val maker: RmpMaker,
    private val quaText: TextView,
) : (SeekBar, Int, Boolean) -> Unit {
    override fun invoke(bar: SeekBar, i: Int, fromUser: Boolean) {
        // The progress must be a valid index into both tables.
        maker.gridSize = RmpMaker.quantizeValues[i]
        this.quaText.text = "量化: " + RmpMaker.quantizeLabels[i]
    }
}
