/*
 * Adds a fixed delta to a note's time in place; a negative delta moves the note earlier, and the
 * result is not clamped.
 */
package ixlalor.rhythmmasterplus.rmpmaker

import ixlalor.rhythmmasterplus.data.Note

// moveSelectedNote：按 deltaTime 平移音符时间
internal class AdjustNoteTime(
    private val deltaTime: Int
) : (Note) -> Unit {
    override fun invoke(note: Note) {
        note.time += deltaTime
    }
}
