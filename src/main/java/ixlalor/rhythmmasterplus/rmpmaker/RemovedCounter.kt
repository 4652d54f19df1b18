/*
 * Increments a shared Ref.IntRef once for each note passed in, so the caller reads the total after
 * iterating.
 */
package ixlalor.rhythmmasterplus.rmpmaker

import ixlalor.rhythmmasterplus.data.Note
import kotlin.jvm.internal.Ref

// removeNoteObjects：统计被移除音符数
internal class RemovedCounter(
    private val removed: Ref.IntRef
) : (Note) -> Unit {
    override fun invoke(note: Note) {
        removed.element++
    }
}
