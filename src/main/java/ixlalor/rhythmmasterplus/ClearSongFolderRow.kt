/*
 * Runs the action keyed by the clear_song_folder string, or does nothing and returns null if that
 * key is absent.
 */
package ixlalor.rhythmmasterplus

class ClearSongFolderRow(
  private val actions: Map<String, () -> Unit>,
  private val activity: MainActivity) :
    () -> Unit?
{
  override fun invoke() = actions[activity
    .getString(R.string.clear_song_folder)]?.invoke()
}
