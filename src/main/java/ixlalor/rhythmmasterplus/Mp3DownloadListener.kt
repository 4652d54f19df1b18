/*
 * Posts playback of a downloaded mp3 to the handler and always returns false, without checking the
 * dialog's visibility.
 */
package ixlalor.rhythmmasterplus

import java.io.File

internal class Mp3DownloadListener(
   private val context: MainActivity,
   private val dialog: SongInfoDialog,
) : (File) -> Boolean {
   override fun invoke(file: File) = context.handler.post {
      dialog.playMp3(file)
   }.let { false }
}
