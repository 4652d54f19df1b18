/*
 * Posts the finished transcoded file to onReady on the UI handler after a 50 ms delay instead of
 * calling it directly.
 */
package ixlalor.rhythmmasterplus.game

import java.io.File

internal class TranscodeFinish(
    private val game: GameSession,
    private val onReady: (File) -> Unit,
) : (File) -> Unit {
    override fun invoke(file: File) {
        this@TranscodeFinish.game.uiHandler.postDelayed(
            { this@TranscodeFinish.onReady(file) },
            50L,
        )
    }
}
