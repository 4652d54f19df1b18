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
    // Only a successful update reloads tables, on a new background thread; failure does nothing.
    if (updateSuccess) {
      val tableLoadTask = TableLoadTask(activity, oldVersion, oldPlusSongs)
      Thread(tableLoadTask).start()
    }
  }
}
