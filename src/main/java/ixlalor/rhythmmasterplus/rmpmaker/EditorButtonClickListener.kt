/*
 * Turns editor button presses into note edits over a time range: toggling the selection, copying,
 * cutting, mirroring tracks, batch editing, quantizing, clearing, filling and nudging. Each branch
 * reads the range fields with collectEditorValues and turns them into a range with
 * rangeFromParams. It then gathers the notes in that range, with targetNotes or notesInRange, and
 * changes editor state. Branches that change notes here call pushUndo before the first change;
 * mirror, batch edit and quantize then call sortNotesByTime. Cut and clear only ask for
 * confirmation, and DialogActionListener makes the change.
 */
package ixlalor.rhythmmasterplus.rmpmaker

import android.app.AlertDialog
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import ixlalor.rhythmmasterplus.R

/**
 * One listener serves every editor button; action selects the operation (0-9, any other value
 * selects by time range). Each click rebuilds the toggler from the current fields, so the latest
 * input is always used. A null range from rangeFromParams leaves everything untouched.
 */
class EditorButtonClickListener(
    val editor: RmpMakerConfigDialog,
    val checkAll: CheckBox,
    val timeUnitCheck: CheckBox,
    val editFrom: EditText,
    val editTo: EditText,
    val editStep: EditText,
    val action: Int
) : View.OnClickListener {

    /**
     * The clicked view is ignored; the behaviour depends only on the action value fixed at
     * construction.
     */
    override fun onClick(v: View?) {
        when (action) {
            // invert selection in range
            0 -> {
                val range = editor.rangeFromParams(RmpMakerConfigDialog.collectEditorValues(checkAll, timeUnitCheck, editFrom, editTo, editStep))
                if (range != null) {
                    val (start, end) = range
                    // remove returns true only when the note was selected, so a selected note is
                    // dropped and any other is added, toggling each note in the range in one pass.
                    editor.rmp.forEachInTime(start, end) { note ->
                        if (!editor.selectedNotes.remove(note)) editor.selectedNotes.add(note)
                    }
                    // The toast shows the size of the whole selection, not the number of notes
                    // toggled.
                    editor.showToast(editor.activity.getString(R.string.maker_selected_toast, editor.selectedNotes.size))
                }
            }
            // copy
            1 -> {
                val range = editor.rangeFromParams(RmpMakerConfigDialog.collectEditorValues(checkAll, timeUnitCheck, editFrom, editTo, editStep))
                if (range != null) {
                    // Copy, cut, mirror, batch edit and quantize gather notes with targetNotes,
                    // while clear and select-all use notesInRange.
                    val notes = editor.targetNotes(range)

                    if (notes.isEmpty()) {
                        editor.showToast(R.string.maker_no_notes_in_range)
                    } else {
                        editor.clipboardNotes = copyNotes(notes)
                        // The earliest time is kept as clipboardOffset; for copied notes at 1200
                        // and 1500 the offset is 1200.
                        val earliest = notes.minOf { it.time }
                        editor.clipboardOffset = earliest
                        editor.showToast(editor.activity.getString(R.string.maker_copied_toast, notes.size))
                    }
                }
            }
            // cut
            2 -> {
                val range = editor.rangeFromParams(RmpMakerConfigDialog.collectEditorValues(checkAll, timeUnitCheck, editFrom, editTo, editStep))
                if (range != null) {
                    val notes = editor.targetNotes(range)
                    if (notes.isEmpty()) {
                        editor.showToast(R.string.maker_no_selection)
                    } else {
                        val act = editor.activity
                        AlertDialog.Builder(act)
                                .setTitle(R.string.maker_cut)
                                .setMessage(act.getString(R.string.maker_cut_confirm, notes.size))
                                .setPositiveButton(R.string.ok, DialogActionListener(0, editor, notes))
                                .setNegativeButton(R.string.cancel, null)
                                .show()
                    }
                }
            }
            // mirror tracks
            3 -> {
                val range = editor.rangeFromParams(RmpMakerConfigDialog.collectEditorValues(checkAll, timeUnitCheck, editFrom, editTo, editStep))
                if (range != null) {
                    val notes = editor.targetNotes(range)

                    if (notes.isEmpty()) {
                        editor.showToast(R.string.maker_no_notes_in_range)
                    } else if (editor.lanes<=1) {
                    } else {
                        // pushUndo runs once, before any note leaves its track, so the state saved
                        // is the one before mirroring.
                        editor.pushUndo()
                        // Every note is first taken off its current track's list; a track index at
                        // or past the track count is skipped, and a negative one is never indexed.
                        for (note in notes) {
                            val t = note.track
                            val rt = editor.rmp.tracks
                            if (t >= rt.size) continue
                            if (t >= 0) rt[note.track].note.remove(note)
                        }
                        // Reinsertion starts only after every note has been removed from its old
                        // track.
                        for (note in notes) {
                            if (note.attr>0) {
                                // Only notes with positive attr and a nonzero toTrack have toTrack
                                // mirrored, inside 3..lanes+2; with 4 lanes, 3 becomes 6 and 6
                                // becomes 3.
                                if (note.toTrack!=0) note.toTrack = (editor.lanes+5-note.toTrack).coerceIn(3,editor.lanes+2)
                            }
                            // Tracks are mirrored as lanes-1-track; with 4 lanes, 0 becomes 3 and
                            // 1 becomes 2, and an out-of-range 5 gives -2, clamped to 0.
                            note.track = (editor.lanes-1-note.track).coerceIn(0,editor.lanes-1)
                            editor.insertNote(note)
                        }
                        editor.sortNotesByTime()
                        // The selection is cleared after the notes have moved.
                        editor.selectedNotes.clear()
                        editor.showToast(editor.activity.getString(R.string.maker_mirrored_toast, notes.size))
                    }
                }
            }
            // batch edit duration / attr
            4 -> {
                // The toggler is kept because its inMs flag sets the starting state of the
                // dialog's ms checkbox.
                val toggler = RmpMakerConfigDialog.collectEditorValues(checkAll, timeUnitCheck, editFrom, editTo, editStep)
                val range = editor.rangeFromParams(toggler)
                if (range != null) {
                    val notes = editor.targetNotes(range)

                    if (notes.isEmpty()) {
                        editor.showToast(R.string.maker_no_notes_in_range)
                    } else {
                        val act = editor.activity
                        // 8 density-independent units are converted to pixels, so density 2.0
                        // gives 16 px.
                        val dp = (8 * act.resources.displayMetrics.density).toInt()
                        val wrap = LinearLayout(act).apply {
                            orientation = LinearLayout.VERTICAL
                            setPadding(dp, dp, dp, 0)
                        }
                        val durationView = EditText(act).apply {
                            hint = act.getString(R.string.maker_batch_dur_hint)
                            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
                            textSize = 14f
                        }
                        val attrView = EditText(act).apply {
                            hint = act.getString(R.string.maker_batch_attr_hint)
                            inputType = android.text.InputType.TYPE_CLASS_NUMBER
                            textSize = 14f
                        }
                        val msCB = CheckBox(act).apply {
                            text = act.getString(R.string.maker_batch_ms)
                            isChecked = toggler.inMs
                        }
                        wrap.addView(durationView); wrap.addView(attrView); wrap.addView(msCB)
                        AlertDialog.Builder(act)
                            .setTitle(act.getString(R.string.maker_batch_title, notes.size))
                            .setView(wrap)
                            .setPositiveButton(R.string.ok) {
                                _, _ ->
                                run {
                                    // The checkbox chosen in the dialog decides the unit of the
                                    // duration; a null result counts as no duration given.
                                    val b = editor.parseTime(durationView.text.toString(), msCB.isChecked)
                                    val a = attrView.text.toString().trim().toIntOrNull()
                                    // With both fields blank or unreadable, no undo point is
                                    // pushed and no note changes.
                                    if (b == null && a == null) {
                                        editor.showToast(R.string.need_duration_or_attr)
                                    } else {
                                        editor.pushUndo()
                                        for (it in notes) {
                                            // The duration goes only to notes whose attr is
                                            // nonzero, and this test reads attr before the
                                            // assignment below, so setting both fields at once
                                            // uses each note's old attr.
                                            if (b != null && it.attr != 0) {
                                                it.timeDur = b
                                            }
                                            if (a != null) {
                                                it.attr = a
                                            }
                                        }
                                        editor.sortNotesByTime()
                                        // The second format argument is always 0.
                                        editor.showToast(act.getString(R.string.maker_batch_done, notes.size, 0))
                                    }
                                }
                            }
                            .setNegativeButton(R.string.cancel, null)
                            .show()
                    }
                }
            }
            // quantize
            5 -> {
                val toggler = RmpMakerConfigDialog.collectEditorValues(checkAll, timeUnitCheck, editFrom, editTo, editStep)
                // A quantize value of 0.0 means snapping is off, and no note is touched.
                if (editor.quantize == 0.0) {
                    editor.showToast(R.string.maker_quantize_off_toast)
                } else {
                    val rangeAll = editor.rangeFromParams(toggler)

                    if (rangeAll != null) {
                        val notes = editor.targetNotes(rangeAll)
                        if (notes.isEmpty()) {
                            editor.showToast(R.string.maker_no_notes_in_range)
                        } else {
                            editor.pushUndo()
                            for (note in notes) {
                                // For a zero-length note with positive attr, the previous note's
                                // duration is made to end at q, and the next note starts at q with
                                // its end unchanged: next at 1000 with length 200 and q 980 gets
                                // length 220 and time 980, still ending at 1200.
                                if (note.timeDur == 0) {
                                    val q = editor.snapToGrid(note.time)
                                    if (note.time != q) {
                                        if (note.attr > 0) {
                                            if (note.prev != null) {
                                                note.prev!!.timeDur = q - note.prev!!.time
                                            }
                                            if (note.next != null) {
                                                note.next!!.timeDur = note.next!!.time + note.next!!.timeDur - q
                                                note.next!!.time = q
                                            }
                                        }
                                        note.time = q
                                    }
                                } else {
                                    // For a note with length, its start is snapped and the
                                    // previous note moves to the new start; that note's own
                                    // previous note is stretched to reach it.
                                    val q1 = editor.snapToGrid(note.time)
                                    if (note.time != q1) {
                                        if (note.prev != null) {
                                            note.prev!!.time = q1
                                            if (note.prev!!.prev != null) {
                                                note.prev!!.prev!!.timeDur = q1 - note.prev!!.prev!!.time
                                            }
                                        }
                                        note.time = q1
                                    }
                                    // The end is measured from the already snapped start: if
                                    // snapToGrid maps 1010 to 1000 and 1490 to 1500, a note at
                                    // 1010 with length 490 ends up at 1000 with length 500.
                                    val dd = editor.snapToGrid(note.time + note.timeDur)
                                    if (note.time + note.timeDur != dd) {
                                        if (note.next != null) {
                                            note.next!!.time = dd
                                            if (note.next!!.next != null) {
                                                // The note after next keeps its end: at 1520 with
                                                // length 100 and dd 1500, it becomes length 120 at
                                                // 1500, still ending at 1620.
                                                note.next!!.next!!.timeDur += note.next!!.next!!.time - dd
                                                note.next!!.next!!.time = dd
                                            }
                                        }
                                        note.timeDur = dd - note.time
                                    }
                                }
                            }
                            editor.sortNotesByTime()
                            // indexOf needs an exact Double match in NOTE_DIVISIONS; an index
                            // outside 0..11 shows the raw quantize value instead of a label.
                            val idx = RmpMakerConfigDialog.NOTE_DIVISIONS.indexOf(editor.quantize)
                            val label = if (idx in 0 until 12) RmpMakerConfigDialog.NOTE_LABELS[idx] else editor.quantize.toString()
                            editor.showToast(editor.activity.getString(R.string.maker_quantized_toast, notes.size, label))
                        }
                    }
                }
            }
            // clear time range
            6 -> {
                val range = editor.rangeFromParams(RmpMakerConfigDialog.collectEditorValues(checkAll, timeUnitCheck, editFrom, editTo, editStep))

                if (range != null) {
                    // Clearing gathers notes with notesInRange, not targetNotes.
                    val notes = editor.notesInRange(range)

                    if (notes.isEmpty()) {
                        editor.showToast(R.string.maker_no_notes_in_range)
                    } else {
                        val act = editor.activity
                        AlertDialog.Builder(act)
                                .setTitle(R.string.maker_clear_range_btn)
                                .setMessage(act.getString(R.string.maker_clear_range_confirm, notes.size))
                                .setPositiveButton(R.string.ok, DialogActionListener(2, editor, notes))
                                .setNegativeButton(R.string.cancel, null)
                                .show()
                    }
                }
            }
            // fill visible tracks at a fixed interval
            7 -> {
                val toggler = RmpMakerConfigDialog.collectEditorValues(checkAll, timeUnitCheck, editFrom, editTo, editStep)
                val rangeAll = editor.rangeFromParams(toggler)
                if (rangeAll != null) {
                    // The step field gives the fill interval; blank or non-numeric text shows the
                    // missing-parameter toast.
                    val intervalRaw = toggler.step.trim().toDoubleOrNull()
                    if (intervalRaw == null) {
                        editor.showToast(R.string.maker_need_params)
                    } else {
                        // If toggler.inMs is set, the interval is in ms; otherwise it is in
                        // beats. For example, 0.5 beats at beatMs 500 gives 250 ms.
                        val interval = if (toggler.inMs) intervalRaw else intervalRaw * editor.beatMs

                        if (interval <= 0.0) {
                            editor.showToast(R.string.illegal_argument)
                        } else {
                            val visibleTracks = editor.rmp.tracks.indices.filter { editor.isTrackVisible(it) }
                            // With no visible track, the click ends silently.
                            if (visibleTracks.isEmpty()) return
                            // This estimates how many notes will be added: from 0 to 1000 every
                            // 250 gives 5 times per track, so 3 tracks give 15; a very small
                            // interval can make it infinite, and the cap is 20000.
                            val est = ((rangeAll.second - rangeAll.first) / interval + 1) * visibleTracks.size
                            val act = editor.activity
                            if (est.isInfinite() || est.isNaN() || est > 20000.0) {
                                Toast.makeText(act, act.getString(R.string.fill_too_many, 20000), Toast.LENGTH_LONG).show()
                            } else {
                                editor.pushUndo()
                                // t builds up as a Double and is cut to Int at each step, so
                                // fractional intervals do not drift: 250.5 from 0 gives 0, 250,
                                // 501, 751.
                                var t = rangeAll.first.toDouble()
                                var filled = 0
                                // The end of the range is included, and added notes are not
                                // re-sorted here.
                                while (t <= rangeAll.second) {
                                    val tt = t.toInt()
                                    for (tk in visibleTracks) {
                                        editor.rmp.addNote(tk, tt)
                                        filled++
                                    }
                                    t += interval
                                }
                                editor.showToast(act.getString(R.string.maker_filled_toast, filled))
                            }
                        }
                    }
                }
            }
            // shift left / right
            8 -> editor.nudgeNotes(RmpMakerConfigDialog.collectEditorValues(checkAll, timeUnitCheck, editFrom, editTo, editStep), -10)
            9 -> editor.nudgeNotes(RmpMakerConfigDialog.collectEditorValues(checkAll, timeUnitCheck, editFrom, editTo, editStep), 10)
            // select all notes in time range
            else -> {
                // Unlike the toggle action, this replaces the selection with exactly the notes in
                // the range.
                val range = editor.rangeFromParams(RmpMakerConfigDialog.collectEditorValues(checkAll, timeUnitCheck, editFrom, editTo, editStep))
                if (range != null) {
                    val notes = editor.notesInRange(range)
                    editor.selectedNotes.clear()
                    editor.selectedNotes.addAll(notes)
                    // The selection is cleared even when the range holds no notes.
                    if (notes.isEmpty()) {
                        editor.showToast(R.string.maker_no_notes_in_range)
                    } else {
                        editor.showToast(editor.activity.getString(R.string.maker_selected_toast, notes.size))
                    }
                }
            }
        }
    }
}
