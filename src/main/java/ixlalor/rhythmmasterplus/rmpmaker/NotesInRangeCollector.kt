/*
 * Appends each note whose track passes isTrackVisible to the caller-owned out list, in the order
 * the notes arrive.
 */
package ixlalor.rhythmmasterplus.rmpmaker

import ixlalor.rhythmmasterplus.data.Note

// notesInRange：收集活动轨道上的音符
internal class NotesInRangeCollector(
    private val editor: RmpMakerConfigDialog,
    private val out: ArrayList<Note>
) : (Note) -> Unit {
    override fun invoke(note: Note) {
        if (editor.isTrackVisible(note.track)) {
            out.add(note)
        }
    }
}
