/*
 * Refreshes a seek bar's label as it moves, showing its progress converted by progressToSpeed and
 * formatted by formatSpeed.
 */
package ixlalor.rhythmmasterplus

import android.widget.SeekBar

internal class SpeedTextUpdater (dialog: SongInfoDialog) : (SeekBar, Int, Boolean) -> Unit {
   private val dialog = dialog
   override fun invoke(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
      // The label is picked by bar id; any other bar counts as pitch. The prefixes mean key speed,
      // music speed and pitch.
      when (seekBar.id) {
         R.id.wnd_note_speed_seek -> dialog.noteSpeedText.text = "键速 " + SongInfoDialog.formatSpeed(SongInfoDialog.progressToSpeed(progress))
         R.id.wnd_music_speed_seek -> dialog.musicSpeedText.text = "曲速 " + SongInfoDialog.formatSpeed(SongInfoDialog.progressToSpeed(progress))
         else -> dialog.musicPitchText.text = "曲调 " + SongInfoDialog.formatSpeed(SongInfoDialog.progressToSpeed(progress))
      }
   }
}
