package ixlalor.rhythmmasterplus

import android.view.View
import ixlalor.rhythmmasterplus.data.SongLoader
import ixlalor.rhythmmasterplus.util.CallbackHolder
import java.io.File

/**
 * Runnable that performs one of several small UI tasks on [target], chosen by [taskId]:
 * 0 starts the update check, 1 re-runs the page setup when page 4 is shown, 2 shows the
 * update-check failure, 3 reloads the Ixlalor song list, 4 shows the verifying message,
 * 5 shows the download failure; any other id refreshes a [SongsAdapter].
 */
class UiTaskRunnable(val target: Any, val taskId: Int) : Runnable {

    override fun run() {
        when (taskId) {
            0 -> {
                // Ids 0 to 5 expect a MainActivity target.
                val c = target as MainActivity
                val updatePath = File(c.getFilesDir(), "update.json").path
                c.downloader.downloadFile("files/update.json", updatePath, CallbackHolder(CheckUpdateInit(c)))
            }
            1 -> {
                val c = target as MainActivity
                if (c.currentPage == 4) {
                    c.setupOtherPage()
                }
            }
            2 -> {
                val c = target as MainActivity
                // The task may run after the activity has started closing, so the status is shown
                // only while it is still alive.
                if (!c.isFinishing && !c.isDestroyed) {
                    c.showVersionStatus(-38037, c.getString(StringIds.update_check_failed))
                }
            }
            3 -> {
                val c = target as MainActivity
                // Without the cached file the song list is left unchanged.
                if (File(c.getFilesDir(), "mrock_song_ixlalor_v2.json").exists()) {
                    c.updateSongs(SongLoader.loadIxlalorSongs(c))
                }
            }
            4 -> {
                val c = target as MainActivity
                c.showVersionStatus(-6301499, c.getString(StringIds.version_verifying))
            }
            5 -> {
                val c = target as MainActivity
                c.findViewById<View>(ViewIds.version_progress).setVisibility(View.GONE)
                c.showVersionStatus(-38037, c.getString(StringIds.download_failed))
                c.resetDownloadState()
            }
            else -> {
                // Any other id needs a SongsAdapter target; another type throws
                // ClassCastException.
                val adapter = target as SongsAdapter
                adapter.refreshPending = false
                adapter.notifyDataSetChanged()
            }
        }
    }
}
