/*
 * Forwards each SeekBar change event to an optional lambda, so callers set only the handlers they
 * need. Any handler left unset makes its event a no-op.
 */
package ixlalor.rhythmmasterplus.util

import android.widget.SeekBar

class SeekBarListener : SeekBar.OnSeekBarChangeListener {
    var onProgress: ((SeekBar, Int, Boolean) -> Unit)? = null
    var onStartTrackingTouch: ((SeekBar) -> Unit)? = null
    var onStopTrackingTouch: ((SeekBar) -> Unit)? = null

    override fun onProgressChanged(
        seekBar: SeekBar,
        progress: Int,
        fromUser: Boolean
    ) {
        onProgress?.invoke(seekBar, progress, fromUser)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        onStartTrackingTouch?.invoke(seekBar)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        onStopTrackingTouch?.invoke(seekBar)
    }
}
