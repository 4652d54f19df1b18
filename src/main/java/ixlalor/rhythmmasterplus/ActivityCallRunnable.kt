package ixlalor.rhythmmasterplus

import android.widget.ProgressBar
import android.widget.TextView

/**
 * Shows how much of the update APK has arrived on the version page; [total] is 0 or less when
 * the server does not tell the size.
 */
class ActivityCallRunnable(private val activity: MainActivity, private val done: Int, private val total: Int) : Runnable {
    override fun run() {
        activity.findViewById<ProgressBar>(ViewIds.version_progress)?.let {
            it.isIndeterminate = total <= 0
            it.max = total
            it.progress = done
        }
        activity.findViewById<TextView>(ViewIds.version_progress_text)?.text =
            activity.getString(StringIds.version_progress_format, done / 1024, total / 1024)
    }
}
