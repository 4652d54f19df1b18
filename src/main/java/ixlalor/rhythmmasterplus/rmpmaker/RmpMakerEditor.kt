/*
 * Editing helpers for the chart editor dialog: range and selection lookup, nudging and moving
 * notes, building long notes from a helper note, hit testing, undo snapshots and navigation. Long
 * notes are chains linked through prev and next, so most operations first walk back to the chain
 * head and then visit the chain with rmp.forEachLongNote. nudgeNotes and removeNoteObjects call
 * pushUndo before changing anything. Changes to note times are followed by sortNotesByTime,
 * because findNoteAt and insertNote expect each track's list to be in time order.
 */
package ixlalor.rhythmmasterplus.rmpmaker

import android.util.ArrayMap
import android.widget.Toast
import ixlalor.rhythmmasterplus.R
import ixlalor.rhythmmasterplus.data.Note
import ixlalor.rhythmmasterplus.data.Track
import java.util.IdentityHashMap
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Keeps only the notes that rmp.forEachInTime reports between the two bounds and that lie on a
 * visible track.
 */
fun RmpMakerConfigDialog.notesInRange(range: Pair<Int, Int>): ArrayList<Note> {
    val found = ArrayList<Note>()
    rmp.forEachInTime(range.first, range.second) { note ->
        if (isTrackVisible(note.track)) found.add(note)
    }
    return found
}

/**
 * Shifts whole long-note chains by i ms. The chains are taken from the current selection or, when
 * nothing is selected, from the notes in the range.
 */
fun RmpMakerConfigDialog.nudgeNotes(params: VisibilityToggler, i: Int) {
    val range = rangeFromParams(params) ?: return
    val targets = targetNotes(range)
    if (targets.isEmpty()) {
        showToast(R.string.maker_no_notes_in_range)
        return
    }
    val chains = ArrayList<ArrayList<Note>>()
    val seen = IdentityHashMap<Note, Boolean>()
    for (note in targets) {
        var head = note
        var guard = 0
        // Walks back to the chain head. The guard caps the walk at 4096 steps, so a prev cycle
        // cannot hang the loop.
        while (head.prev != null && guard < 4096) {
            head = head.prev!!
            guard++
        }
        // Because the map compares by identity, put returns null only for a head not seen before.
        // A chain reached through several of its segments is therefore collected once.
        if (seen.put(head, true) == null) {
            val chain = ArrayList<Note>()
            rmp.forEachLongNote(head) { chain.add(it) }
            if (chain.isNotEmpty()) {
                chains.add(chain)
            }
        }
    }
    if (chains.isEmpty()) return
    // All chains share one delta, so the tightest chain limits the others. With i = -500 and one
    // chain starting at 200, every chain moves by -200.
    var delta = i
    for (chain in chains) {
        val minTime = chain.minOfOrNull { it.time } ?: continue
        val maxTime = chain.maxOfOrNull { it.time } ?: continue
        val floor = -minTime
        val ceiling = rmp.durationTime - maxTime
        if (delta < floor) {
            delta = floor
        }
        if (delta > ceiling) {
            delta = ceiling
        }
    }
    // A zero delta means some chain already touches an edge, so nothing is pushed to undo.
    if (delta == 0) {
        showToast(R.string.maker_nudge_edge)
        return
    }
    pushUndo()
    var total = 0
    for (chain in chains) {
        for (n in chain) {
            n.time += delta
        }
        total += chain.size
    }
    // Shifted notes can pass unmoved neighbours, so each track is re-sorted.
    sortNotesByTime()
    showToast(activity.getString(R.string.maker_nudged_toast, total, delta))
}

/**
 * The step is rint(1250 / tempo), at least 1, or 10 when tempo is not positive. With a tempo of
 * 125 the step is 10, so i = 3 nudges by 30 ms.
 */
fun RmpMakerConfigDialog.nudgeByBeats(params: VisibilityToggler, i: Int) {
    val step = if (rmp.tempo > 0.0) {
        max(1, Math.rint(1250 / rmp.tempo).toInt())
    } else {
        10
    }
    nudgeNotes(params, i * step)
}

// 通过辅助音符设置音符的长度
fun RmpMakerConfigDialog.adjustNoteEnd(track: Int, time: Int) {
    // selectedNote is the note being shaped, and selectedTrack is the track the helper touched
    // last. The first branch handles a helper that stays on the same track as last time. Otherwise
    // the helper has moved to another track.
    val note0 = selectedNote ?: return
    val track0 = selectedTrack
    val note1: Note
    when {
        track0 == track -> {
            when {
                track == note0.track -> {
                    when {
                        // A later time on the note's own track sets the length. A note at 1000
                        // touched at 1600 gets timeDur 600, and a plain note becomes attr 3.
                        time > note0.time -> {
                            when {
                                note0.attr == 0 -> {
                                    note0.attr = 3
                                    note0.isEnd = 1
                                    note0.toTrack = note0.track + 3
                                }
                                note0.attr == 3 -> {
                                    if (note0.toTrack != note0.track + 3) {
                                        note0.toTrack = note0.track + 3
                                        note0.isEnd = 1
                                    }
                                }
                            }
                            note0.timeDur = time - note0.time
                        }
                        // A time at or before the note clears an attr 3 length, or drops an attr 4
                        // segment.
                        note0.attr == 3 -> {
                            note0.attr = 0
                            note0.timeDur = 0
                            note0.isEnd = 0
                            note0.toTrack = 0
                        }
                        note0.attr == 4 -> {
                            // The predecessor becomes both the selection and the end of the chain
                            // before the segment is removed.
                            selectedNote = note0.prev
                            selectedNote?.let {
                                it.next = null
                                it.isEnd = 1
                            }
                            rmp.removeNote(note0)
                        }
                    }
                }
                time > note0.time -> {
                    note0.isEnd = 0
                    // The helper stays on another track. A new attr 4 segment starts where note0
                    // ends (time + timeDur) and becomes the selection, so note0 is no longer the
                    // chain end.
                    note1 = rmp.addNote(
                        selectedTrack,
                        note0.time + note0.timeDur,
                        4, 0, selectedTrack + 3, 1
                    )
                    note0.next = note1
                    selectedNote = note1
                    note1.prev = note0
                }
            }
        }
        // Moved back to the note's own track: the length is cleared or this segment is dropped; a
        // plain note stays as it is.
        track == note0.track -> {
            if (note0.attr == 3) {
                note0.attr = 0
                note0.timeDur = 0
                note0.toTrack = note0.track + 3
                note0.isEnd = 0
            } else if (note0.attr == 4) {
                selectedNote = note0.prev
                selectedNote?.let {
                    it.next = null
                    it.isEnd = 1
                }
                rmp.removeNote(note0)
            }
        }
        // The helper moves to a new track later in time. note0 now points at the previous helper
        // track, and the new segment points at the new one.
        time > note0.time -> {
            note0.isEnd = 0
            note1 = rmp.addNote(
                selectedTrack,
                note0.time + note0.timeDur,
                4, 0, track + 3, 1
            )
            selectedNote = note1
            note0.toTrack = selectedTrack + 3
            note0.next = note1
            note1.prev = note0
        }
        else -> {
            // The helper moves to a new track at or before the note. Only the target track
            // changes, and a plain note becomes attr 3.
            if (note0.attr == 0) {
                note0.attr = 3
                note0.isEnd = 1
            }
            note0.toTrack = track + 3
        }
    }
    // The next call compares against this track to tell whether the helper stayed put.
    selectedTrack = track
}

fun RmpMakerConfigDialog.currentSelection(): ArrayList<Note> {
    val out = ArrayList<Note>()
    if (selectedNotes.isNotEmpty()) {
        out.addAll(selectedNotes)
    } else {
        selectedNote?.let { out.add(it) }
    }
    out.removeAll { !isTrackVisible(it.track) }
    return out
}

/**
 * Copies every listed field but not prev or next; copyNotes and copyTracks relink the copies.
 */
fun copyNote(note: Note): Note {
    return Note().apply {
        tick = note.tick
        key = note.key
        dur = note.dur
        isEnd = note.isEnd
        toTrack = note.toTrack
        volume = note.volume
        pan = note.pan
        attr = note.attr
        time = note.time
        timeDur = note.timeDur
        idx = note.idx
        track = note.track
    }
}

fun copyNotes(list: List<Note>): ArrayList<Note> {
    // Uses two passes. The first copies every note, and the second points prev and next at the
    // copies. A link to a note outside the list becomes null.
    val map = IdentityHashMap<Note, Note>()
    val out = ArrayList<Note>(list.size)
    for (note in list) {
        val copy = copyNote(note)
        map[note] = copy
        out.add(copy)
    }
    for (note in list) {
        val copy = map[note] ?: continue
        copy.prev = note.prev?.let { map[it] }
        copy.next = note.next?.let { map[it] }
    }
    return out
}

fun copyTracks(list: ArrayList<Track>): ArrayList<Track> {
    // The map spans all tracks, so chain links that cross tracks survive in the snapshot.
    val map = IdentityHashMap<Note, Note>()
    val out = ArrayList<Track>(list.size)
    for (track in list) {
        val copy = Track(track.track)
        for (note in track.note) {
            val noteCopy = copyNote(note)
            map[note] = noteCopy
            copy.note.add(noteCopy)
        }
        out.add(copy)
    }
    for (track in list) {
        for (note in track.note) {
            val copy = map[note] ?: continue
            copy.prev = note.prev?.let { map[it] }
            copy.next = note.next?.let { map[it] }
        }
    }
    return out
}

/**
 * Snapshots the tracks before a change. At most 10 snapshots are kept, with the oldest dropped
 * first. A new edit clears redo and marks the chart modified. With no tracks, nothing is recorded.
 */
fun RmpMakerConfigDialog.pushUndo() {
    if (rmp.tracks.isEmpty()) return
    val snapshot = copyTracks(rmp.tracks)
    undoStack.addLast(snapshot)
    while (undoStack.size > 10) {
        undoStack.removeFirst()
    }
    redoStack.clear()
    isModified = true
}

fun RmpMakerConfigDialog.removeNoteObjects(list: List<Note>): Int {
    // Collects the chain heads in a LinkedHashSet, so a chain selected through several segments is
    // removed and counted once.
    val roots = LinkedHashSet<Note>()
    for (note in list) {
        var head = note
        var guard = 0
        while (head.prev != null && guard < 4096) {
            head = head.prev!!
            guard++
        }
        roots.add(head)
    }
    pushUndo()
    val removed = Ref.IntRef()
    for (root in roots) {
        // Skips a head that is no longer in its track's list. The chain is counted with
        // forEachLongNote before removeNote runs.
        if (root !in rmp.tracks.getOrNull(root.track)?.note.orEmpty()) continue
        rmp.forEachLongNote(root) { removed.element++ }
        rmp.removeNote(root)
    }
    selectedNotes.clear()
    // The single selection is cleared when its chain was removed (from any of its segments).
    selectedNote?.let { if (it !in rmp.tracks.getOrNull(it.track)?.note.orEmpty()) selectedNote = null }
    return removed.element
}

fun RmpMakerConfigDialog.sortNotesByTime() {
    for (track in rmp.tracks) {
        if (track.note.size > 1) {
            track.note.sortWith(NoteTimeComparator())
        }
    }
}

// 辅助音符最近一次所在的轨道
@JvmField
var selectedTrack = -1

@JvmField
val pointerNotes = ArrayMap<Int, Note?>()

// 获取在最大可视时间范围内的音符
fun RmpMakerConfigDialog.findNoteAt(
    trackIndex: Int,
    y: Int,
    includeLong: Boolean
): Note? {
    // Hit-tests in three passes, each with a 40 px tolerance: note heads on the track, then body
    // ends of notes on the track, then notes on other tracks whose toTrack - 3 is this track.
    // getTick(viewHeight) and getTick(0) give the earliest and latest visible times. The break
    // relies on time order.
    val minTime = getTick(viewHeight)
    val maxTime = getTick(0)
    for (note in rmp.tracks[trackIndex].note) {
        if (note.time < minTime) continue
        if (note.time > maxTime) break
        // Later times sit higher on screen. With baseHeight 1000, scrollPosition 2000 and zoom
        // 0.5, a note at 2400 is drawn at y = 800.
        val noteY = baseHeight - ((note.time - scrollPosition) * zoom).toInt()
        if (!includeLong && note.attr == 4) continue
        if (abs(noteY - y) < 40) return note
    }
    for (note in rmp.tracks[trackIndex].note) {
        if (note.isEnd > 0 && note.timeDur > 0) {
            if (note.time < minTime) continue
            if (note.time > maxTime) break
            val noteY = baseHeight - ((note.time - scrollPosition) * zoom).toInt()
            val bodyTail = if (note.timeDur > 0)
                (note.timeDur * zoom).toFloat().roundToInt() else 0
            // The body's far end lies timeDur * zoom pixels above the head.
            if (abs(noteY - bodyTail - y) < 40) return note
        }
    }
    for (track0 in rmp.tracks) {
        for (note in track0.note) {
            if (note.isEnd > 0 && note.time >= minTime) {
                if (note.time > maxTime) break
                // Notes whose toTrack points at their own track are skipped; they were already
                // tested on their own track.
                if (note.toTrack - 3 == trackIndex && note.toTrack != note.track + 3) {
                    val noteY = baseHeight - ((note.time - scrollPosition) * zoom).toInt()
                    if (!includeLong && note.attr == 4) continue
                    if (abs(noteY - y) < 40) return note
                }
            }
        }
    }
    return null
}

fun RmpMakerConfigDialog.isTrackVisible(i: Int): Boolean {
    // A negative selectedIndex shows every track.
    return selectedIndex < 0 || selectedIndex == i
}

fun RmpMakerConfigDialog.jumpToNote(forward: Boolean) {
    // Uses strict comparisons, so a note exactly at the current position is skipped. On equal
    // times, the note found first (lowest track index) wins.
    val from = scrollPosition.toInt()
    var bestTime = if (forward) Int.MAX_VALUE else Int.MIN_VALUE
    var bestNote: Note? = null
    for ((trackIndex, track) in rmp.tracks.withIndex()) {
        if (!isTrackVisible(trackIndex)) continue
        for (note in track.note) {
            val t = note.time
            val ok = if (forward) t > from && t < bestTime else t < from && t > bestTime
            if (!ok) continue
            bestTime = t
            bestNote = note
        }
    }
    val target = bestNote
    if (target == null) {
        showToast(if (forward) R.string.maker_no_next_note else R.string.maker_no_prev_note)
        return
    }
    // The found note becomes the only selection as well as the single selected note.
    scrollPosition = target.time.toFloat()
    selectedNotes.clear()
    selectedNotes.add(target)
    selectedNote = target
    val dir = if (forward) "\u4e0b\u4e00\u4e2a" else "\u4e0a\u4e00\u4e2a"
    showToast(activity.getString(R.string.maker_jump_toast, dir, makerTimeText(target.time)))
}

fun makerTimeText(i: Int): String {
    // The input is in milliseconds, and totalSeconds holds whole seconds. 90500 gives "1: 30: 500".
    val totalSeconds = i / 1000
    val m = totalSeconds / 60
    val s = totalSeconds % 60
    val ms = i % 1000
    return String.format("%d: %02d: %03d", m, s, ms)
}

fun RmpMakerConfigDialog.rangeFromParams(params: VisibilityToggler): Pair<Int, Int>? {
    // allChecked selects the whole song. Otherwise inMs decides whether the fields are truncated raw
    // integers or go through beatToTime. A start equal to the end is accepted.
    if (params.allChecked) {
        return Pair(0, rmp.durationTime)
    }
    val start = params.from.trim().toDoubleOrNull()
    val end = params.to.trim().toDoubleOrNull()
    if (start == null || end == null) {
        showToast(R.string.maker_need_params)
        return null
    }
    val s = if (params.inMs) start.toInt() else beatToTime(start)
    val e = if (params.inMs) end.toInt() else beatToTime(end)
    if (e < s) {
        showToast(R.string.maker_range_invalid)
        return null
    }
    return Pair(s, e)
}

/**
 * A time or length typed in ms (truncated) or in beats; blank or non-numeric text gives null.
 */
fun RmpMakerConfigDialog.parseTime(text: String, ms: Boolean): Int? {
    // Negative input is clamped to 0. With beatMs 500, 1.5 beats gives rint(750.0) = 750.
    val value = text.trim().toDoubleOrNull() ?: return null
    return max(0, if (ms) value.toInt() else Math.rint(value * beatMs).toInt())
}

fun RmpMakerConfigDialog.targetNotes(range: Pair<Int, Int>): ArrayList<Note> {
    // A visible selection takes priority, and the range is then ignored.
    val sel = currentSelection()
    return if (sel.isNotEmpty()) sel else notesInRange(range)
}

fun RmpMakerConfigDialog.showToast(value: Int) {
    Toast.makeText(
        activity,
        value,
        Toast.LENGTH_SHORT,
    ).show()
}

fun RmpMakerConfigDialog.showToast(value: String) {
    Toast.makeText(
        activity,
        value,
        Toast.LENGTH_SHORT,
    ).show()
}

fun RmpMakerConfigDialog.insertNote(note: Note) {
    // A note whose track index has no track is silently dropped.
    val track = rmp.tracks.getOrNull(note.track) ?: return
    val items = track.note
    // 按照插入排序的方式，插入音符
    val pos = items.count { it.time < note.time }
    items.add(pos, note)
}

// 将选中的音符移动到指定时间
fun RmpMakerConfigDialog.moveSelectedNote(i: Int) {
    // i is the target time. An attr 4 selection moves only the joint between segments; any other
    // note shifts every note that forEachLongNote visits from it.
    val anchor = selectedNote ?: return
    val delta = i - anchor.time
    if (delta == 0) return
    if (anchor.attr == 4) {
        // A segment with a length resolves to its predecessor, which is the joint being moved.
        val head = if (anchor.timeDur > 0) anchor.prev ?: anchor else anchor
        val lowerBound = if (head.attr == 3) {
            1
        } else {
            (head.prev?.time ?: 0) + 1
        }
        val nextBound = head.next?.let { it.time + it.timeDur } ?: rmp.durationTime
        // The joint must stay after the previous note (or at least at 1) and before the end of the
        // next segment.
        if (i < lowerBound || i >= nextBound) return
        head.time = i
        head.prev?.timeDur = head.time - head.prev!!.time
        head.next?.let {
            // The next segment keeps its end. If it starts at 1000 with timeDur 400 and i is 1200,
            // it becomes 1200 with a timeDur of 200.
            it.timeDur += it.time - head.time
            it.time = i
        }
        sortNotesByTime()
        return
    }
    rmp.forEachLongNote(anchor) { it.time += delta }
    // Moved notes may pass their neighbours, so each track is put back in time order (as the
    // joint above is).
    sortNotesByTime()
}
