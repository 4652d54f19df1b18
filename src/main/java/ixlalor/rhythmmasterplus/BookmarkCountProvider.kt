/*
 * Reports the bookmark count as text, counting each 4 bytes of bookmark.sib as one entry.
 */
package ixlalor.rhythmmasterplus

import ixlalor.rhythmmasterplus.util.logError
import java.io.File

class BookmarkCountProvider(private val activity: MainActivity) :
    () -> String
{
  override fun invoke(): String {
    return activity.run {
      try {
        val file = File(filesDir, "bookmark.sib")
        // A missing file gives "0", and a 40-byte file gives "10".
        if (file.exists()) (file.length() / 4).toString() else "0"
      } catch (ex: Exception) {
        // Any error yields "--" instead.
        logError(ex)
        "--"
      }
    }
  }
}
