/*
 * Deletes the song folder entries that KeepFilenameFilter, built from the adapter's song path set,
 * accepts, reporting each name.
 */
package ixlalor.rhythmmasterplus

import android.widget.Toast
import java.io.File

class SongFilesDeleteAction(private val activity: MainActivity) :
    ((String) -> Unit) -> Unit
{
  override fun invoke(updateLabel: (String) -> Unit) {
    val adapter = activity.songsAdapter
    val pathSet = adapter.songPathSet
    // With an empty path set it shows library_not_ready and deletes nothing.
    if (pathSet.isEmpty()) {
      Toast.makeText(activity,
        R.string.library_not_ready, Toast.LENGTH_SHORT).show()
      return
    }
    // A missing song folder gives a null listing, so nothing is deleted.
    File(activity.filesDir, "song")
      .listFiles(KeepFilenameFilter(pathSet))
      ?.forEach { file ->
          activity.deleteRecursively(file,
            SongFilesLabelCallback(updateLabel))}
  }
}
