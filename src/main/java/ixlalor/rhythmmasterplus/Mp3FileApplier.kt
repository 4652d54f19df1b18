/*
 * Posts playback of the given mp3 file to the activity's handler, with no visibility check.
 */
package ixlalor.rhythmmasterplus

import java.io.File

internal class Mp3FileApplier(context: MainActivity, dialog: SongInfoDialog) : (File) -> Unit {
   private val context = context
   private val dialog = dialog
   override fun invoke(p1: File) {
      context.handler.post {
         dialog.playMp3(p1)
      }
   }
}
