package ixlalor.rhythmmasterplus

import ixlalor.rhythmmasterplus.data.Song
import ixlalor.rhythmmasterplus.data.Version

class SongListReloadCallback(
  private val activity: MainActivity,
  private val oldVersion: Version,
  private val oldPlusSongs: Array<Song>) :
    (Boolean) -> Unit
{
  override fun invoke(updateSuccess: Boolean) {
    // A successful update reloads tables, on a new background thread; otherwise the saved table
    // read at start, if any, is shown.
    if (updateSuccess) {
      val tableLoadTask = TableLoadTask(activity, oldVersion, oldPlusSongs)
      Thread(tableLoadTask).start()
    } else if (oldPlusSongs.isNotEmpty()) {
      activity.handler.post(TableLoadTask(activity, oldPlusSongs, oldVersion))
    }
  }
}
