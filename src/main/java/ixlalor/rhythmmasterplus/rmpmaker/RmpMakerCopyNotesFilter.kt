/*
 * Collects every note whose attr is not 4 into the given list and skips notes with attr 4.
 */
package ixlalor.rhythmmasterplus.rmpmaker

import ixlalor.rhythmmasterplus.data.Note

internal class RmpMakerCopyNotesFilter(
    private val copyNotes: ArrayList<Note>,
) : (Note) -> Unit {
    override fun invoke(it: Note) {
        if (it.attr != 4) {
            this.copyNotes.add(it)
        }
    }
}
