/*
 * Posts the name and TextView to the activity's handler as task 3.
 */
package ixlalor.rhythmmasterplus

import android.widget.TextView

class ProgressLabelUpdater(
  private val activity: MainActivity,
  private val tv: TextView) :
    (String) -> Unit
{
  override fun invoke(name: String) {
    activity.handler.post(MainActivityTask(3, tv, name))
  }
}
