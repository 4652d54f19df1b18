/*
 * Deletes notes from the chart. With clearAll it deletes every note in every track. Otherwise it
 * deletes only the notes that forEachInTime reports between the converted start and end.
 */
package ixlalor.rhythmmasterplus.rmpmaker

import ixlalor.rhythmmasterplus.data.Note

internal class RmpMakerRemoveNotes(
    private val maker: RmpMaker,
) : (Boolean, Boolean, Double, Double) -> Unit {
    override fun invoke(clearAll: Boolean, rawTime: Boolean, startValue: Double, endValue: Double) {
        if (clearAll) {
            // This empties each track's note list but keeps the tracks themselves, and the range
            // values are ignored.
            for (track in this.maker.rmp.tracks) {
                track.note.clear()
            }
            return
        }
        val start = if (rawTime) startValue.toInt() else RmpMaker.beatToPixelStatic(maker, startValue)
        val end = if (rawTime) endValue.toInt() else RmpMaker.beatToPixelStatic(maker, endValue)
        // Matches are collected first and removed only after forEachInTime returns, so no note is
        // removed while the traversal is still running.
        val notesInRange = ArrayList<Note>()
        this.maker.rmp.forEachInTime(start, end) { notesInRange.add(it) }
        for (note in notesInRange) {
            this.maker.rmp.removeNote(note)
        }
    }
}
