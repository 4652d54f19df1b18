/*
 * Fills the holder so that a received file goes to ParseUpdateInfoCallback and a failure goes to
 * UpdateFailedCallback.
 */
package ixlalor.rhythmmasterplus

import ixlalor.rhythmmasterplus.util.CallbackHolder

class CheckUpdateInit(private val activity: MainActivity) :
    (CallbackHolder) -> Unit
{
  override fun invoke(parameters: CallbackHolder) {
    parameters.onFile = ParseUpdateInfoCallback(activity)
    parameters.onFailure = UpdateFailedCallback(activity)
  }
}
