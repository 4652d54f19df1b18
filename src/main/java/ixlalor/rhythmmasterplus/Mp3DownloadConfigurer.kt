/*
 * Sets a verifier on an mp3 download listener so the downloaded file is played in the dialog.
 */
package ixlalor.rhythmmasterplus

import ixlalor.rhythmmasterplus.util.ResDownloader

internal class Mp3DownloadConfigurer (context: MainActivity, dialog: SongInfoDialog) : (ResDownloader.DownloadListener) -> Unit {
   private val context = context
   private val dialog = dialog
   override fun invoke(p1: ResDownloader.DownloadListener) {
      p1.setVerifier(Mp3DownloadListener(context, dialog))
   }
}
