/*
 * On failure, ignores the throwable and posts MakerDialogTask with code 13 and the dialog to the
 * editor's handler, so the follow-up runs on that handler's thread.
 */
package ixlalor.rhythmmasterplus.rmpmaker

import tasks.MakerDialogTask
import android.app.AlertDialog

// openMusicAsWav 的失败回调
internal class OpenMusicErrorHandler(
    private val editor: RmpMakerConfigDialog,
    private val dlg: AlertDialog
) : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        editor.handler.post(MakerDialogTask(13, dlg, editor))
    }
}
