/*
 * On download failure, if the rmp file is already on disk, enables starting with it on the handler
 * thread.
 */
package ixlalor.rhythmmasterplus

import android.view.View
import java.io.File

internal class DownloadRmpExistsCheck(rmpFile: File, dialog: SongInfoDialog) : () -> Boolean {
   private val rmpFile = rmpFile
   private val dialog = dialog

   override fun invoke(): Boolean {
      if (rmpFile.exists()) {
         dialog.context.handler.post {
            dialog.enableStartWith(rmpFile)
            // Scrolls the preview to the bottom as a separate message, posted 50 ms after
            // enabling.
            dialog.context.handler.postDelayed({
               dialog.imdPrevScroll.fullScroll(View.FOCUS_DOWN)
            }, 50L)
         }
      }
      // Returns false whether or not the file exists.
      return false
   }
}
