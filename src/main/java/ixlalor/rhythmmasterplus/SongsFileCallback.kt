/*
 * When the songs file arrives, posts task 2 with the earlier songs to the activity's handler and
 * returns false; the file itself is not read here.
 */
package ixlalor.rhythmmasterplus

import ixlalor.rhythmmasterplus.data.Song
import java.io.File

class SongsFileCallback(
  private val activity: MainActivity,
  private val oldIxlalorSongs: Array<Song>) :
    (File) -> Boolean
{
  override fun invoke(songsFile: File): Boolean {
    activity.handler.post(MainActivityTask(activity,
      oldIxlalorSongs, 2))
    return false
  }
}
