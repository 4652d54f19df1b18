/*
 * Forwards each name deleted from the external cache to the label updater.
 */
package ixlalor.rhythmmasterplus

class ExternalCacheDeleteLabelCallback(private val updateLabel: (String) -> Unit) :
    (String) -> Unit
{
  override fun invoke(name: String) {
    updateLabel.invoke(name)
  }
}
