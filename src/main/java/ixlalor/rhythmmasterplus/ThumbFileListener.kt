/*
 * Shows a downloaded thumbnail through a FileProvider content URI and hides the loading view,
 * running directly on the calling thread.
 */
package ixlalor.rhythmmasterplus

import androidx.core.content.FileProvider
import java.io.File

internal class ThumbFileListener(dialog: SongInfoDialog, context: MainActivity) : (File) -> Boolean {
   private val dialog = dialog
   private val context = context
   override fun invoke(file: File): Boolean {
      // Clearing first makes setImageURI reload even when the URI is unchanged.
      dialog.thumb.setImageDrawable(null)
      dialog.thumb.setImageURI(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file))
      context.loadingView.setShowing(false)
      return false
   }
}
