/*
 * Handles switch changes in the chart maker. Action 0 picks one of four maker settings by the
 * switch's view id, applies it and saves it to prefs under a matching key. Any other action only
 * relabels the switch between "ms" and the localised beat label.
 */
package ixlalor.rhythmmasterplus.rmpmaker

class MakerToggleListener(
    private val maker: RmpMakerConfigDialog,
    private val action: Int,
) : android.widget.CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: android.widget.CompoundButton, isChecked: Boolean) {
        when (action) {
            // One listener serves all four switches; any id not matched is treated as touchToNote.
            0 -> {
                val key: String
                if (buttonView.id == ixlalor.rhythmmasterplus.ViewIds.rc_vertical_scale) {
                    maker.verticalScale = isChecked
                    key = "rmpmakerVerticalScale"
                } else if (buttonView.id == ixlalor.rhythmmasterplus.ViewIds.rc_adjust_delay_line) {
                    maker.showDelayLine = isChecked
                    key = "rmpmakerDelayLine"
                } else if (buttonView.id == ixlalor.rhythmmasterplus.ViewIds.rc_adjust_speed) {
                    maker.adjustSpeed = isChecked
                    // Turning speed off plays at 1x but keeps zoomScale for when it is enabled
                    // again.
                    if (isChecked) maker.setSpeed(maker.zoomScale) else maker.setSpeed(1f)
                    key = "rmpmakerAdjustSpeed"
                } else {
                    maker.touchToNote = isChecked
                    key = "rmpmakerTouch2Note"
                }
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so the click handler is not blocked.
                maker.prefs.edit().putBoolean(key, isChecked).apply()
            }
            else -> {
                // Checked shows milliseconds; unchecked shows the beat label.
                val label = if (isChecked) "ms" else maker.activity.getString(ixlalor.rhythmmasterplus.StringIds.maker_beat)
                buttonView.text = label
            }
        }
    }
}
