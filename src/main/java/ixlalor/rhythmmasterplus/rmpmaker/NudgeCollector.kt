/*
 * Appends every note it receives to the shared chain list, unfiltered and in call order.
 */
package ixlalor.rhythmmasterplus.rmpmaker

import ixlalor.rhythmmasterplus.data.Note

// nudgeNotes：把音符加入链表
internal class NudgeCollector(
    private val chain: ArrayList<Note>
) : (Note) -> Unit {
    override fun invoke(note: Note) {
        chain.add(note)
    }
}
