/*
 * Callback that receives a loaded audio file. It resets the maker's player, sets the file as the
 * data source and prepares it synchronously. It then posts a step to the maker's handler that
 * saves preferences and closes the dialog.
 */
package ixlalor.rhythmmasterplus.rmpmaker

import android.app.AlertDialog
import java.io.File

internal class RmpMakerWavLoaded(
    private val maker: RmpMaker,
    private val mp3File: File,
    private val dlg: AlertDialog,
) : (File) -> Unit {
    override fun invoke(it: File) {
        val player = RmpMaker.getPlayer(this.maker)
        player.reset()
        this.maker.player.setDataSource(it.path)
        this.maker.player.prepare()
        val handler = this.maker.handler
        // The preference write and the dismiss run later on the handler's thread, after prepare
        // has returned.
        handler.post { RmpMakerWavLoaded.saveLastWavLater(this.maker, mp3File, dlg) }
    }

    companion object {
        private fun saveLastWavLater(maker: RmpMaker, file: File, dialog: AlertDialog) {
            // Saves a value taken from mp3File, not from the file passed to invoke, under
            // "lastWav", and sets "lastWavReverse" to false.
            RmpMaker.getPrefs(maker)
                .edit()
                .putString("lastWav", file.a0())
                .putBoolean("lastWavReverse", false)
                .apply()
            dialog.dismiss()
        }
    }
}
