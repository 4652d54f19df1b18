/*
 * Resets one of a SongInfoDialog's seek bars, chosen by action, then calls the given
 * SeekBarListener's onStopTrackingTouch on that bar so it handles the new value as it would after
 * a drag.
 */
package ixlalor.rhythmmasterplus

import android.view.View
import ixlalor.rhythmmasterplus.util.SeekBarListener

class SeekResetClickListener(songDetail: SongInfoDialog, seekListener: SeekBarListener, action: Int) : View.OnClickListener {
	val songDetail: SongInfoDialog
	val action: Int
	val seekListener: SeekBarListener
	override fun onClick(view: View) {
		when (action) {
			0 -> {
				songDetail.noteSpeedSeek.setProgress(110)
				seekListener.onStopTrackingTouch(songDetail.noteSpeedSeek)
			}
			1 -> {
				songDetail.musicSpeedSeek.setProgress(100)
				seekListener.onStopTrackingTouch(songDetail.musicSpeedSeek)
			}
			else -> {
				// Any action other than 0 or 1 copies the speed bar's current progress onto the
				// pitch bar.
				songDetail.musicPitchSeek.setProgress(songDetail.musicSpeedSeek.getProgress())
				seekListener.onStopTrackingTouch(songDetail.musicPitchSeek)
			}
		}
	}

	init {
		this.action = action
		this.songDetail = songDetail
		this.seekListener = seekListener
	}
}
