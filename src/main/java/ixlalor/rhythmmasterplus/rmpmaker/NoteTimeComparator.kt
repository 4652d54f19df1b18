/*
 * Orders notes by ascending time, so sorting puts earlier notes first.
 */
package ixlalor.rhythmmasterplus.rmpmaker

import ixlalor.rhythmmasterplus.data.Note

internal class NoteTimeComparator : Comparator<Note> {
    override fun compare(first: Note, second: Note): Int {
        return compareValues(first.time, second.time)
    }
}
