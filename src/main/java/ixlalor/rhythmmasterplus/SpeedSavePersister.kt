/*
 * Stores a seek bar's value, converted by progressToSpeed, in the config preferences under a key
 * chosen by the bar's id.
 */
package ixlalor.rhythmmasterplus

import android.widget.SeekBar

internal class SpeedSavePersister(dialog: SongInfoDialog, context: MainActivity) : (SeekBar) -> Unit {
   private val dialog = dialog
   private val context = context
   override fun invoke(p1: SeekBar) {
      // Only a music speed change clears the result text and requeries history.
      if (p1.id == R.id.wnd_music_speed_seek) {
         dialog.resultText.text = null
         dialog.queryHistory()
      }
      val editor = context.config.edit()
      editor.putFloat(
         when (p1.id) {
            R.id.wnd_note_speed_seek -> "noteSpeed"
            R.id.wnd_music_speed_seek -> "musicSpeed"
            else -> "musicPitch"
         }, SongInfoDialog.progressToSpeed(p1.progress).toFloat()
      )
      editor.apply()
   }
}
