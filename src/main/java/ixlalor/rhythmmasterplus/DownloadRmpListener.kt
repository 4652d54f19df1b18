/*
 * Verifies a finished rmp download and enables starting with it, then scrolls the preview, only
 * while the dialog shows.
 */
package ixlalor.rhythmmasterplus

import android.view.View
import java.io.File

internal class DownloadRmpListener(dialog: SongInfoDialog) : (File) -> Boolean {
   private val dialog = dialog

   override fun invoke(file: File): Boolean {
      // Matches by file name against the rmp file for the current chooseMode, so other modes'
      // downloads are ignored.
      if (dialog.dialog.isShowing && (file.name == dialog.song.getFile(dialog.context, dialog.song.getRmpExt(dialog.chooseMode)).name))
         dialog.context.handler.post {
            dialog.enableStartWith(file)
            dialog.context.handler.postDelayed({
               dialog.imdPrevScroll.fullScroll(View.FOCUS_DOWN)
            }, 50L)
         }
      return false
   }
}
