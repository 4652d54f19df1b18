/*
 * Logs a playback error's what and extra codes, posts a GameExitTask with code 2 to the UI handler
 * and returns true.
 */
package ixlalor.rhythmmasterplus.game

import ixlalor.rhythmmasterplus.util.logInfo

internal class PlaybackErrorHandler(private val game: GameSession) : (Int, Int) -> Boolean {
    override fun invoke(what: Int, extra: Int): Boolean {
        logInfo("播放错误: what=$what extra=$extra")
        this@PlaybackErrorHandler.game.uiHandler.post(GameExitTask(this@PlaybackErrorHandler.game, 2))
        return true
    }
}
