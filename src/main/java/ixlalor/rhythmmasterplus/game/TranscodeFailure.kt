/*
 * Logs a failed audio transcode and posts a GameExitTask with code 3 to the UI handler.
 */
package ixlalor.rhythmmasterplus.game

import ixlalor.rhythmmasterplus.util.logInfo

internal class TranscodeFailure(private val game: GameSession) : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        logInfo("音频转码失败: ${e.message}")
        this@TranscodeFailure.game.uiHandler.post(GameExitTask(this@TranscodeFailure.game, 3))
    }
}
