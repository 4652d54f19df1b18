/*
 * On success, trims the activity's cache on the calling thread first, then posts PrepareSourceTask
 * to the editor's handler with the new wav, the source mp3, the dialog and 0.
 */
package ixlalor.rhythmmasterplus.rmpmaker

import android.app.AlertDialog
import ixlalor.rhythmmasterplus.util.trimCache
import java.io.File

// openMusicAsWav 的成功回调
internal class OpenMusicWavHandler(
    private val editor: RmpMakerConfigDialog,
    private val mp3File: File,
    private val dlg: AlertDialog
) : (File) -> Unit {
    override fun invoke(wav: File) {
        trimCache(editor.activity)
        editor.handler.post(PrepareSourceTask(editor, wav, mp3File, dlg, 0))
    }
}
