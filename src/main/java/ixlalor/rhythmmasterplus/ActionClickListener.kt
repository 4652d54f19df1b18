/*
 * Runs a wrapped action on click in one of two modes: mode 0 wraps it in MainActivity handler
 * messages, and any other mode runs it on a SongSearchFilter with initialized cleared, then
 * searches again.
 */
package ixlalor.rhythmmasterplus

import android.view.View

class ActionClickListener(
    private val target: Any,
    private val action: () -> Unit,
    private val mode: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                val mainActivity = target as MainActivity
                mainActivity.handler.sendEmptyMessage(9022)
                action()
                // The UiTaskRunnable is posted 600 ms after the action rather than run at once.
                mainActivity.handler.postDelayed(UiTaskRunnable(mainActivity, 1), 600L)
            }
            else -> {
                val songSearchFilter = target as SongSearchFilter
                songSearchFilter.initialized = false
                action()
                songSearchFilter.initialized = true
                songSearchFilter.search(true)
            }
        }
    }
}
