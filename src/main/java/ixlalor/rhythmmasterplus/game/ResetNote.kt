/*
 * Sets a note's pan to -1 and its key to 0.
 */
package ixlalor.rhythmmasterplus.game

import ixlalor.rhythmmasterplus.data.Note

internal object ResetNote : (Note) -> Unit {
    override fun invoke(note: Note) {
        note.pan = -1
        note.key = 0
    }
}
