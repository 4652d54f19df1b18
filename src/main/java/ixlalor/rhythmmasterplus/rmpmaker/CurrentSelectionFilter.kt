/*
 * A predicate that is true for a note whose track index falls outside editor.rmp.tracks, or whose
 * track's note list no longer contains it; the bounds checks come first so the list lookup cannot
 * throw.
 */
package ixlalor.rhythmmasterplus.rmpmaker

import ixlalor.rhythmmasterplus.data.Note

// currentSelection 的谓词：音符所在轨道无效或已不在该轨道上时为 true
internal class CurrentSelectionFilter(
    private val editor: RmpMakerConfigDialog
) : (Note) -> Boolean {
    override fun invoke(note: Note): Boolean {
        val track = note.track
        return track < 0 || track >= editor.rmp.tracks.size || !editor.rmp.tracks[track].note.contains(note)
    }
}
