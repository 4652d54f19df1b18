/*
 * Function object that asks for confirmation before restoring default settings. Invoking it shows
 * an AlertDialog whose OK button passes the container and page to SongInfoDialogListener with type
 * 3. Cancel does nothing.
 */
package ixlalor.rhythmmasterplus

import android.app.AlertDialog
import android.widget.LinearLayout

/**
 * 恢复默认设置按钮动作。
 *
 * 弹出确认对话框，用户确认后交由 [SongInfoDialogListener] 处理。
 */
internal class RestoreDefaultsAction(
    private val page: SettingsPage,
    private val container: LinearLayout
) : () -> Unit {

    override fun invoke() {
        AlertDialog.Builder(page.activity)
            .setTitle(StringIds.restore_defaults)
            .setMessage(StringIds.restore_defaults_confirm)
            .setPositiveButton(StringIds.ok, SongInfoDialogListener(3, container, page))
            .setNegativeButton(StringIds.cancel, null)
            .show()
    }
}
