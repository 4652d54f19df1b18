/*
 * Deletes every entry of the song folder without any filter, reporting each name to the label
 * updater; a missing folder deletes nothing.
 */
package ixlalor.rhythmmasterplus

import java.io.File

class SongFolderDeleteAction(private val activity: MainActivity) :
    ((String) -> Unit) -> Unit
{
  override fun invoke(updateLabel: (String) -> Unit) {
    File(activity.filesDir, "song").listFiles()?.forEach { file ->
      activity.deleteRecursively(file,
        SongFolderLabelCallback(updateLabel))
    }
  }
}
