/*
 * Fills the holder so that a received file goes to SongsFileCallback with the earlier songs, and a
 * failure goes to UiTaskFailedCallback.
 */
package ixlalor.rhythmmasterplus

import ixlalor.rhythmmasterplus.data.Song
import ixlalor.rhythmmasterplus.util.CallbackHolder

class SongListInitCallback(
  private val activity: MainActivity,
  private val oldIxlalorSongs: Array<Song>) :
    (CallbackHolder) -> Unit
{
  override fun invoke(parameters: CallbackHolder) {
    parameters.onFile = SongsFileCallback(activity, oldIxlalorSongs)
    parameters.onFailure = UiTaskFailedCallback(activity)
  }
}
