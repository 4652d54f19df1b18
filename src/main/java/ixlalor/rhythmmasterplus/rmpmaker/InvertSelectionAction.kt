/*
 * Toggles a note in the editor's selectedNotes, ignoring notes on tracks that isTrackVisible
 * rejects.
 */
package ixlalor.rhythmmasterplus.rmpmaker

import ixlalor.rhythmmasterplus.data.Note

// invertSelection：切换活动轨道上音符的选中状态
internal class InvertSelectionAction(
    private val editor: RmpMakerConfigDialog
) : (Note) -> Unit {
    override fun invoke(note: Note) {
        if (!editor.isTrackVisible(note.track)) return
        // If remove returns false, the note was not selected, so it is added instead.
        if (!editor.selectedNotes.remove(note)) {
            editor.selectedNotes.add(note)
        }
    }
}
