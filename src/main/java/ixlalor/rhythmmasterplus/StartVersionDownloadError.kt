/*
 * On download failure, posts a UiTaskRunnable with code 5 to the activity's handler and returns
 * false.
 */
package ixlalor.rhythmmasterplus

import kotlin.jvm.internal.Lambda

class StartVersionDownloadError(private val activity: MainActivity) : Lambda<Boolean>(0), Function0<Boolean> {
    override fun invoke(): Boolean {
        activity.handler.post(UiTaskRunnable(activity, 5))
        return false
    }
}
