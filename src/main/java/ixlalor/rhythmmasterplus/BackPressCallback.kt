/*
 * Handles a back press: away from page 0 it returns to that page; on page 0 it asks with a dialog
 * whether to exit the app.
 */
package ixlalor.rhythmmasterplus

import android.app.AlertDialog
import androidx.activity.OnBackPressedCallback

class BackPressCallback(private val activity: MainActivity) :
    (OnBackPressedCallback) -> Unit
{
  override fun invoke(callback: OnBackPressedCallback) {
    if (activity.currentPage != 0) {
      activity.showPage(0)
    } else {
      // OK hands off to DialogClickListener with code 1, and Cancel has no listener.
      AlertDialog.Builder(activity)
        .setIcon(R.mipmap.ic_launcher)
        .setTitle(R.string.system_tip)
        .setMessage(R.string.exit_or_not)
        .setPositiveButton(R.string.ok,
          DialogClickListener(activity, 1))
        .setNegativeButton(R.string.cancel, null)
        .show()
    }
  }
}
