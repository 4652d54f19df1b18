/*
 * Seek bar change callback that sets the maker's beat division to the bar's progress and shows it
 * in the label.
 */
package ixlalor.rhythmmasterplus.rmpmaker

import android.widget.SeekBar
import android.widget.TextView

internal class RmpMakerBeatCellChanged(
    private val maker: RmpMaker,
    private val cellText: TextView,
) : (SeekBar, Int, Boolean) -> Unit {
    override fun invoke(bar: SeekBar, i: Int, fromUser: Boolean) {
        // fromUser is not checked, so changes made in code update the division too.
        this.maker.setBeatDivision(i)
        this.cellText.text = "CPB: $i"
    }
}
