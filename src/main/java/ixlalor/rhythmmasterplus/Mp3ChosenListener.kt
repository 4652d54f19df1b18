/*
 * Plays a chosen mp3 on the handler thread, but only while the dialog is showing; returns false.
 */
package ixlalor.rhythmmasterplus

import java.io.File

internal class Mp3ChosenListener(dialog: SongInfoDialog) : (File) -> Boolean {
   private val dialog = dialog

   override fun invoke(file: File): Boolean {
      if (dialog.dialog.isShowing)
         dialog.context.handler.post {
            dialog.playMp3(file)
         }
      return false
   }
}
