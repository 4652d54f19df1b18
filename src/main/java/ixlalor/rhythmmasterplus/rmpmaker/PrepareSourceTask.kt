/*
 * Points the maker's shared player at a prepared audio file and then closes the progress dialog.
 * Mode 0 starts asynchronous preparation and remembers the origin file in preferences. Any other
 * mode prepares synchronously and falls back to the origin path if that fails.
 */
package ixlalor.rhythmmasterplus.rmpmaker

import android.app.AlertDialog
import android.widget.Toast
import ixlalor.rhythmmasterplus.R
import ixlalor.rhythmmasterplus.util.logError
import java.io.File

internal class PrepareSourceTask(
    private val maker: RmpMakerConfigDialog,
    private val source: File,
    private val origin: File,
    private val dialog: AlertDialog,
    private val mode: Int
) : Runnable {
    override fun run() {
        // Only 0 selects the asynchronous branch; every other value takes the blocking branch
        // below.
        when (mode) {
            0 -> {
                try {
                    maker.player.reset()
                    maker.player.filePath = source.path
                    maker.player.ready = false
                    // prepareAsync returns before preparation ends, so the catch only sees errors
                    // raised while starting it.
                    maker.player.prepareAsync()
                } catch (e: Exception) {
                    logError(e)
                }
                // These preferences are written even when the reset or prepare above threw.
                // lastWav stores the origin's name without its extension.
                maker.prefs.edit()
                    .putString("lastWav", origin.nameWithoutExtension)
                    .putBoolean("lastWavReverse", false)
                    .putBoolean("useWav", true)
                    .apply()
                // Checking isShowing avoids dismissing a dialog that is already closed.
                if (dialog.isShowing) dialog.dismiss()
            }

            else -> {
                try {
                    maker.player.reset()
                    maker.player.filePath = source.path
                    maker.player.ready = false
                    // prepare blocks whichever thread runs this Runnable until the file is ready
                    // or fails.
                    maker.player.prepare()
                } catch (e: Exception) {
                    logError(e)
                    // On failure the user is told, and musicPath is cleared and then set back to
                    // the unprocessed origin file.
                    Toast.makeText(maker.activity, R.string.audio_process_failed, Toast.LENGTH_SHORT).show()
                    maker.musicPath = ""
                    maker.musicPath = origin.path
                }
                if (dialog.isShowing) dialog.dismiss()
            }
        }
    }
}
