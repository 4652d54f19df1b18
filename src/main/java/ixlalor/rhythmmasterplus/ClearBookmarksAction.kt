/*
 * Empties the in-memory bookmarks, then saves that empty list.
 */
package ixlalor.rhythmmasterplus

class ClearBookmarksAction(private val activity: MainActivity) :
    () -> Unit
{
  override fun invoke() {
    activity.bookmarks.clear()
    activity.saveBookmarks()
  }
}
