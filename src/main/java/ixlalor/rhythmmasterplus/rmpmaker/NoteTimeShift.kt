/*
 * Moves a note in place by a fixed time offset each time it is invoked.
 */
package ixlalor.rhythmmasterplus.rmpmaker

import ixlalor.rhythmmasterplus.data.Note

internal class NoteTimeShift(
    private val deltaTime: Int,
) : (Note) -> Unit {
    override fun invoke(it: Note) {
        it.time += this.deltaTime
    }
}
