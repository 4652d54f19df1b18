/*
 * Runs the cache deletion under the activity's progress dialog.
 */
package ixlalor.rhythmmasterplus

class CacheClearAction(private val activity: MainActivity) :
    () -> Unit
{
  override fun invoke() {
    activity.runWithProgressDialog(CacheDeleteAction(activity))
  }
}
