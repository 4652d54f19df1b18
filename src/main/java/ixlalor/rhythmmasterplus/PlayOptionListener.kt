/*
 * Reacts to a play-option checkbox by clearing the result text, passing two callbacks to the
 * dialog's queryHistory, and saving the box's new state to config. The key is chosen from the
 * box's view id. The first callback snapshots the current checkboxes and seek bars into the
 * dialog's prev fields. The second writes those prev values back to the widgets.
 */
package ixlalor.rhythmmasterplus

import android.widget.CompoundButton

class PlayOptionListener(
	val owner: SongInfoDialog,
	val activity: MainActivity
): CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
		owner.resultText.text = null

		// The first callback copies the four checkboxes and three seek bar positions. The second
		// callback ignores its four arguments.
		owner.queryHistory({
			owner.prevNoteMirrorChecked = owner.noteMirrorCheck.isChecked
			owner.prevMusicReverseChecked = owner.musicReverseCheck.isChecked
			owner.prevPlayStrictChecked = owner.playStrictCheck.isChecked
			owner.prevAutoPlayChecked = owner.autoPlayCheck.isChecked
			owner.prevNoteSpeedPosition = owner.noteSpeedSeek.progress
			owner.prevMusicSpeedPosition = owner.musicSpeedSeek.progress
			owner.prevMusicPitchPosition = owner.musicPitchSeek.progress
		}, { _, _, _, _ ->
			if(owner.prevNoteSpeedPosition > owner.noteSpeedSeek.max) owner.prevNoteSpeedPosition = owner.noteSpeedSeek.progress
			// These checks replace any stored position above a seek bar's max with that bar's
			// current progress. For example, prev 200 with max 190 and progress 40 restores 40.
			if(owner.prevMusicSpeedPosition > owner.musicSpeedSeek.max) owner.prevMusicSpeedPosition = owner.musicSpeedSeek.progress
			if(owner.prevMusicPitchPosition > owner.musicPitchSeek.max) owner.prevMusicPitchPosition = owner.musicPitchSeek.progress
			// After 500 ms on the context's handler, the bars and boxes are set from the prev
			// fields. The note speed view, music speed and pitch are then updated with the same
			// positions.
			owner.context.handler.postDelayed({
				owner.noteSpeedSeek.progress = owner.prevNoteSpeedPosition
				owner.musicSpeedSeek.progress = owner.prevMusicSpeedPosition
				owner.musicPitchSeek.progress = owner.prevMusicPitchPosition
				owner.updateNoteSpeedView(owner.prevNoteSpeedPosition)
				owner.onMusicSpeedChanged(owner.prevMusicSpeedPosition)
				owner.onMusicPitchChanged(owner.prevMusicPitchPosition)
				owner.noteMirrorCheck.isChecked = owner.prevNoteMirrorChecked
				owner.musicReverseCheck.isChecked = owner.prevMusicReverseChecked
				owner.playStrictCheck.isChecked = owner.prevPlayStrictChecked
				owner.autoPlayCheck.isChecked = owner.prevAutoPlayChecked
				owner.resultText.text = null
			}, 500)
		})

		val id = buttonView.id

		// Any id other than the first three is treated as the auto-play box. Strict play and auto
		// play exclude each other: checking one unchecks the other.
		val key: String = if(id == R.id.wnd_note_mirror_check) "noteMirror"
		else if(id == R.id.wnd_music_reverse_check) "musicReverse"
		else if(id == R.id.wnd_play_strict_check) {
			if(isChecked) owner.autoPlayCheck.isChecked = false
			"playStrict"
		} else {
			if(isChecked) owner.playStrictCheck.isChecked = false
			"autoPlay";
		}
		// Only the changed box's key is written, with isChecked as its value.
		val editor = activity.config.edit()
		editor.putBoolean(key, isChecked)
		editor.apply()
    }
}
