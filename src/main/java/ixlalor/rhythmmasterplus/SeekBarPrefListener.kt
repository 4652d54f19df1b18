package ixlalor.rhythmmasterplus

import android.widget.SeekBar
import android.widget.TextView

/**
 * Preference slider listener: on user changes it shows the progress plus [offset] and
 * stores that value under [prefKey].
 */
class SeekBarPrefListener(
    val offset: Int,
    val valueView: TextView,
    val page: SettingsPage,
    val prefKey: String
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
        // Programmatic changes are ignored, so setting the slider from the stored value does not
        // write it back.
        if (!fromUser) return
        // Progress 5 with offset -10 shows and stores -5.
        val newVal = progress + offset
        valueView.setText(newVal.toString())
        page.prefs.edit().putInt(prefKey, newVal).apply()
    }

    override fun onStartTrackingTouch(sb: SeekBar) {}
    override fun onStopTrackingTouch(sb: SeekBar) {}
}
