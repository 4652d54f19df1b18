/*
 * Wires up an rmp download listener: if the download fails, an existing local file is used, and a
 * finished download is checked before the dialog uses it.
 */
package ixlalor.rhythmmasterplus

import ixlalor.rhythmmasterplus.util.ResDownloader
import java.io.File

internal class DownloadRmpConfigurer(rmpFile: File, dialog: SongInfoDialog) : (ResDownloader.DownloadListener) -> Unit {
   private val rmpFile = rmpFile
   private val dialog = dialog

   override fun invoke(p1: ResDownloader.DownloadListener) {
      p1.setFailureListener(DownloadRmpExistsCheck(rmpFile, dialog))
      p1.setVerifier(DownloadRmpListener(dialog))
   }
}
