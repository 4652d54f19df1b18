/*
 * Does the same thumbnail display as ThumbFileListener, but posts it to the handler and returns
 * Unit.
 */
package ixlalor.rhythmmasterplus

import androidx.core.content.FileProvider
import java.io.File

internal class ThumbSetter(context: MainActivity, dialog: SongInfoDialog) : (File) -> Unit {

   private val context = context
   private val dialog = dialog

   /**
    * The result of post is discarded.
    */
   override fun invoke(file: File) = context.handler.post {
      dialog.thumb.setImageDrawable(null)
      dialog.thumb.setImageURI(FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file))
      context.loadingView.setShowing(false)
   }.let { Unit }
}
