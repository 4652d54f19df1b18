/*
 * On failure, posts UI task 2 to the handler and returns false.
 */
package ixlalor.rhythmmasterplus

class UpdateFailedCallback(private val activity: MainActivity) :
    () -> Boolean
{
  override fun invoke(): Boolean {
    activity.handler.post(UiTaskRunnable(activity, 2))
    return false
  }
}
