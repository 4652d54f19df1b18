/*
 * Sets the dialog's seeking flag when a seek bar is touched; SeekStopped clears it.
 */
package ixlalor.rhythmmasterplus

import android.widget.SeekBar

internal class NoteSeekStarted(dialog: SongInfoDialog) : (SeekBar) -> Unit {
   private val dialog = dialog
   override fun invoke(p1: SeekBar) {
      dialog.seeking = true
   }
}
