package ixlalor.rhythmmasterplus.game

import androidx.emoji2.text.n_2
import java.io.File

internal class TranscodeFinish(
    private val game: GameSession,
    private val onReady: (File) -> Unit,
) : (File) -> Unit {
    override fun invoke(file: File) {
        // The file is handed on via uiHandler after a 50 ms delay, not inline.
        this@TranscodeFinish.game.uiHandler.postDelayed(
            n_2(this@TranscodeFinish.game, 5, this@TranscodeFinish.onReady, file),
            50L,
        )
    }
}
