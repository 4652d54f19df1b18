/*
 * Deletes all entries of the internal cache directory, then the external one, passing each name to
 * the label updater.
 */
package ixlalor.rhythmmasterplus

class CacheDeleteAction(private val activity: MainActivity) :
    ((String) -> Unit) -> Unit
{
  override fun invoke(updateLabel: (String) -> Unit) {
    activity.cacheDir.listFiles()?.forEach { file ->
      activity.deleteRecursively(file,
        CacheDeleteLabelCallback(updateLabel))
    }
    // A null external directory or listing skips this part.
    activity.externalCacheDir?.listFiles()?.forEach { file ->
      activity.deleteRecursively(file,
        ExternalCacheDeleteLabelCallback(updateLabel))
    }
  }
}
