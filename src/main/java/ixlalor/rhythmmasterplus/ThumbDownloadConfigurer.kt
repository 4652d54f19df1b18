/*
 * Sets a verifier on a thumbnail download listener so the downloaded image is shown in the dialog.
 */
package ixlalor.rhythmmasterplus

import ixlalor.rhythmmasterplus.util.ResDownloader

internal class ThumbDownloadConfigurer(dialog: SongInfoDialog, context: MainActivity) : (ResDownloader.DownloadListener) -> Unit {
   private val dialog = dialog
   private val context = context

   override fun invoke(p1: ResDownloader.DownloadListener) {
      p1.setVerifier(ThumbFileListener(dialog, context))
   }
}
