package ixlalor.rhythmmasterplus.game

import ixlalor.rhythmmasterplus.data.Note

internal class PanEarlyNote(private val game: GameSession) : (Note) -> Unit {
    override fun invoke(note: Note) {
        // Only notes starting before the start time are panned; later notes are left untouched.
        if (note.time >= this@PanEarlyNote.game.startPosition) {
            return
        }
        if (note.attr == 0 || note.dur == 0) {
            this@PanEarlyNote.game.rmpData.pan(note, -3, -1)
        } else {
            this@PanEarlyNote.game.rmpData.pan(note, -3, -1)
        }
    }
}
