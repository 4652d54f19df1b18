/*
 * Runnable that closes the session's activity, first setting result 0 or showing a long toast
 * about an audio failure, depending on the action code.
 */
package ixlalor.rhythmmasterplus.game

import android.widget.Toast
import ixlalor.rhythmmasterplus.StringIds

class GameExitTask(private val session: GameSession, private val action: Int) : Runnable {
    override fun run() {
        val activity = session.activity
        when (action) {
            0 -> activity.finish()
            1 -> {
                activity.setResult(0)
                activity.finish()
            }
            2 -> {
                Toast.makeText(activity, StringIds.audio_play_failed, 1).show()
                activity.finish()
            }
            else -> {
                // Reached by any action other than 0, 1 or 2.
                Toast.makeText(activity, StringIds.audio_process_failed, 1).show()
                activity.finish()
            }
        }
    }
}
