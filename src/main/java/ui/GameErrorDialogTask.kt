package ui

import android.app.AlertDialog
import ixlalor.rhythmmasterplus.DialogClickListener
import ixlalor.rhythmmasterplus.R
import ixlalor.rhythmmasterplus.game.GameSession
import ixlalor.rhythmmasterplus.game.RendererBase

/**
 * A UI-thread task picked by mode. Mode 8 (target a GameSession) and mode 9 (target its renderer)
 * show arg, an error message, in a dialog whose button ends the game.
 */
class GameErrorDialogTask(private val mode: Int, private val target: Any, private val arg: Any?) : Runnable {
    override fun run() {
        when (mode) {
            8, 9 -> {
                val session = if (mode == 8) target as GameSession else (target as RendererBase).game
                val activity = session.activity
                AlertDialog.Builder(activity)
                    .setTitle(R.string.system_tip)
                    .setMessage(arg as String)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, DialogClickListener(activity, 0))
                    .show()
            }
        }
    }
}
