/*
 * Calls loadSong with the held game session and the given file.
 */
package ixlalor.rhythmmasterplus.game

import java.io.File

internal class LoadSongAction(private val game: GameSession) : (File) -> Unit {
    override fun invoke(file: File) {
        loadSong(this@LoadSongAction.game, file)
    }
}
