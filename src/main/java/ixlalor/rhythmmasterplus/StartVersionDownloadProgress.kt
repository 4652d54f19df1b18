/*
 * Forwards each downloaded/total progress report to the activity by posting an
 * ActivityCallRunnable on its handler.
 */
package ixlalor.rhythmmasterplus

import kotlin.jvm.internal.Lambda

class StartVersionDownloadProgress(private val activity: MainActivity) : Lambda<Unit>(2), Function2<Int, Int, Unit> {
    override fun invoke(downloaded: Int, total: Int) {
        activity.handler.post(ActivityCallRunnable(activity, downloaded, total))
    }
}
