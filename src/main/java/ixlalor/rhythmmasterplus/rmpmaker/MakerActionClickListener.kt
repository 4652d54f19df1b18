/*
 * Routes the chart maker's buttons to one of sixteen behaviours chosen by the action code given at
 * construction, with all state read from and written to the shared RmpMakerConfigDialog. Save and
 * share actions first run rmp.time2tick and then hand a task to SharedUtils.showProgressAndRun.
 * Paste, undo and redo change rmp.tracks through undoStack and redoStack, and they reset the
 * selection so it does not point at notes from the replaced track set. Other branches open small
 * AlertDialogs whose buttons are handled by GotoDialogListener, DialogActionListener or
 * MakerDialogClickListener.
 */
package ixlalor.rhythmmasterplus.rmpmaker

import android.view.View
import app.util.SharedUtils
import ixlalor.rhythmmasterplus.data.Note

/**
 * RMP maker 通用点击监听器
 * 根据 action 分发不同的行为
 */
class MakerActionClickListener(
    private val maker: RmpMakerConfigDialog,
    private val action: Int,
) : View.OnClickListener {

    override fun onClick(v: View) {
        val dialog = maker
        when (action) {
            0 -> { // openMusicAsWav: reuse the cached wav or convert the song
                val source = java.io.File(dialog.musicPath)
                // A missing source stops here with a toast, before the config dialog is hidden or a
                // progress dialog is shown.
                if (!source.exists()) {
                    android.widget.Toast.makeText(
                        dialog.activity,
                        ixlalor.rhythmmasterplus.StringIds.illegal_argument,
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                dialog.alertDialog.hide()
                // The progress dialog cannot be cancelled and nothing in this branch dismisses it;
                // it is passed on to PrepareSourceTask or to the wav and error handlers.
                val progress = android.app.AlertDialog.Builder(dialog.activity)
                    .setView(android.widget.ProgressBar(dialog.activity))
                    .setCancelable(false)
                    .create()
                progress.show()
                // A cached wav for this source skips conversion; cacheFile below gets the same
                // name key and false flag.
                val cached = ixlalor.rhythmmasterplus.util.existingCacheFile(dialog.activity, source.nameWithoutExtension, false)
                if (cached != null) {
                    // This goes through the handler, so PrepareSourceTask runs later rather than
                    // inside this click; flag 1 marks this cached-file path.
                    dialog.handler.post(PrepareSourceTask(dialog, cached, source, progress, 1))
                } else {
                    val wav = ixlalor.rhythmmasterplus.util.cacheFile(
                        dialog.activity, source.nameWithoutExtension, false
                    )
                    // Conversion runs on the io executor, off the UI thread; the finish callback
                    // also receives the source file.
                    ixlalor.rhythmmasterplus.util.ioExecutor.execute(
                        ixlalor.rhythmmasterplus.util.AudioToWavTask(
                            source.path,
                            false,
                            wav.path,
                            OpenMusicWavHandler(dialog, source, progress),
                            OpenMusicErrorHandler(dialog, progress),
                        )
                    )
                }
                // This is set as soon as loading has started, not when it finishes, because both
                // paths above only post or queue their work.
                dialog.waveformLoaded = true
            }
            1 -> { // save2Cache
                // Note times are turned into ticks before every save or share task is started, in
                // actions 1 through 5.
                dialog.rmp.time2tick()
                // Actions 1 and 2 differ only in the flag passed to SaveCacheTask.
                SharedUtils.showProgressAndRun(dialog, null, SaveCacheTask(dialog, false))
            }
            2 -> { // save2Cache (flag set)
                dialog.rmp.time2tick()
                SharedUtils.showProgressAndRun(dialog, null, SaveCacheTask(dialog, true))
            }
            3 -> { // saveRmp
                val callback = SavedCallback(dialog)
                dialog.rmp.time2tick()
                SharedUtils.showProgressAndRun(dialog, callback, SaveRmpTask(dialog))
            }
            // This differs from action 3 only in the callback: SavedLocalCallback instead of
            // SavedCallback.
            4 -> { // saveRmp
                val callback = SavedLocalCallback(dialog)
                dialog.rmp.time2tick()
                SharedUtils.showProgressAndRun(dialog, callback, SaveRmpTask(dialog))
            }
            5 -> { // shareRmp
                dialog.rmp.time2tick()
                SharedUtils.showProgressAndRun(dialog, null, ShareRmpTask(dialog))
            }
            6 -> { // unselectAll
                with(dialog) {
                    // Both the multi-selection and the single selectedNote are cleared.
                    selectedNotes.clear()
                    selectedNote = null
                    showToast(ixlalor.rhythmmasterplus.StringIds.maker_unselect_toast)
                }
            }
            7 -> {
                dialog.jumpToNote(false)
            }
            8 -> {
                dialog.jumpToNote(true)
            }
            9 -> { // gotoPosition
                val fm = dialog.activity
                // 8 dp becomes whole pixels by truncation; for example, a density of 1.33 gives
                // 10.64, which becomes 10.
                val dpValue = (8 * fm.resources.displayMetrics.density).toInt()
                val layout = android.widget.LinearLayout(fm).apply {
                    orientation = android.widget.LinearLayout.VERTICAL
                    setPadding(dpValue, dpValue, dpValue, 0)
                }
                val timeInput = android.widget.EditText(fm).apply {
                    hint = fm.getString(ixlalor.rhythmmasterplus.StringIds.maker_goto_time_hint)
                    // Decimal digits are allowed but the signed flag is not set, so a minus sign
                    // cannot be typed.
                    inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
                    textSize = 14f
                }
                val beatInput = android.widget.EditText(fm).apply {
                    hint = fm.getString(ixlalor.rhythmmasterplus.StringIds.maker_goto_beat_hint)
                    inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
                    textSize = 14f
                }
                layout.addView(timeInput)
                layout.addView(beatInput)
                // Both inputs go to GotoDialogListener, which decides which value to use once OK
                // is pressed.
                android.app.AlertDialog.Builder(fm)
                    .setTitle(ixlalor.rhythmmasterplus.StringIds.maker_goto_title)
                    .setView(layout)
                    .setPositiveButton(ixlalor.rhythmmasterplus.StringIds.ok, GotoDialogListener(beatInput, dialog, timeInput))
                    .setNegativeButton(ixlalor.rhythmmasterplus.StringIds.cancel, null)
                    .show()
            }
            10 -> { // pasteClipboard
                val fm = dialog.activity
                if (dialog.clipboardNotes.isEmpty()) {
                    dialog.showToast(ixlalor.rhythmmasterplus.StringIds.maker_clipboard_empty)
                } else {
                    // The undo snapshot is taken before any note is inserted, so one undo removes
                    // the whole paste.
                    dialog.pushUndo()
                    val at = dialog.scrollPosition.toInt()
                    // Clipboard times are shifted so that clipboardOffset lands on the current
                    // scroll position; for example, with an offset of 1000 at position 5000 the
                    // base is 4000, and a note at 1200 is pasted at 5200.
                    val base = at - dialog.clipboardOffset
                    // The map is keyed by reference, so two clipboard notes that are equal by
                    // value still map to their own copies.
                    val oldToNew = java.util.IdentityHashMap<Note, Note>()
                    val pasted = java.util.ArrayList<Note>(dialog.clipboardNotes.size)
                    for (note in dialog.clipboardNotes) {
                        val copy = copyNote(note)
                        // Times that would fall before zero are clamped; for example, offset 1000
                        // at position 200 gives base -800, so a note at 600 lands at 0.
                        copy.time = maxOf(0, note.time + base)
                        // A track beyond the current lane count is moved to the last lane; for
                        // example, track 5 with 4 lanes becomes 3. lanes must be at least 1 for
                        // coerceIn to accept the range.
                        copy.track = note.track.coerceIn(0, dialog.lanes - 1)
                        // The links are cleared first so that no copy keeps pointing at a
                        // clipboard note.
                        copy.prev = null
                        copy.next = null
                        oldToNew[note] = copy
                        pasted.add(copy)
                    }
                    // rebuild the prev/next links between the pasted copies
                    for (note in dialog.clipboardNotes) {
                        // The second pass runs only after every copy exists, so links can point
                        // forward as well as back.
                        val copy = oldToNew[note] ?: continue
                        // A neighbour that was not on the clipboard has no entry in the map, so
                        // that link stays null.
                        copy.prev = note.prev?.let { oldToNew[it] }
                        copy.next = note.next?.let { oldToNew[it] }
                    }
                    for (newNote in pasted) {
                        dialog.insertNote(newNote)
                    }
                    dialog.selectedNotes.clear()
                    // The pasted copies replace the current selection, which lets them be moved or
                    // deleted as one group right away.
                    dialog.selectedNotes.addAll(pasted)
                    dialog.selectedNote = null
                    dialog.showToast(
                        fm.getString(
                            ixlalor.rhythmmasterplus.StringIds.maker_pasted_toast,
                            pasted.size, makerTimeText(at)
                        )
                    )
                }
            }
            11 -> { // deleteSelected
                // If the selection is empty, a toast is shown. Otherwise deletion waits for the
                // confirmation dialog, and the list captured here goes to DialogActionListener
                // with code 1.
                val selected = dialog.currentSelection()
                if (selected.isEmpty()) {
                    dialog.showToast(ixlalor.rhythmmasterplus.StringIds.maker_no_selection)
                } else {
                    val fm = dialog.activity
                    android.app.AlertDialog.Builder(fm)
                        .setTitle(ixlalor.rhythmmasterplus.StringIds.maker_delete_sel)
                        .setMessage(fm.getString(ixlalor.rhythmmasterplus.StringIds.maker_delete_sel_confirm, selected.size))
                        .setPositiveButton(
                            ixlalor.rhythmmasterplus.StringIds.ok,
                            DialogActionListener(1, dialog, selected)
                        )
                        .setNegativeButton(ixlalor.rhythmmasterplus.StringIds.cancel, null)
                        .show()
                }
            }
            12 -> { // undo
                val fm = dialog.activity
                // removeLast takes the most recent snapshot; the empty check comes first because
                // removeLast would fail on an empty stack.
                val previous = if (dialog.undoStack.isEmpty()) null else dialog.undoStack.removeLast()
                if (previous == null) {
                    dialog.showToast(ixlalor.rhythmmasterplus.StringIds.maker_nothing_to_undo)
                } else {
                    // The current tracks go onto redoStack through copyTracks before being
                    // replaced, so redo can come back to this state.
                    dialog.redoStack.addLast(copyTracks(dialog.rmp.tracks))
                    dialog.rmp.tracks = previous
                    // Selection and gesture flags are reset because they refer to notes and drags
                    // from the track set that was just swapped out.
                    dialog.selectedNotes.clear()
                    dialog.selectedNote = null
                    dialog.isDragging = false
                    dialog.isSelecting = false
                    dialog.isAdjustingEnd = false
                    // The toast reports how many undo steps remain after this one.
                    dialog.showToast(fm.getString(ixlalor.rhythmmasterplus.StringIds.maker_undo_toast, dialog.undoStack.size))
                }
            }
            13 -> { // redo
                val fm = dialog.activity
                val next = if (dialog.redoStack.isEmpty()) null else dialog.redoStack.removeLast()
                if (next == null) {
                    dialog.showToast(ixlalor.rhythmmasterplus.StringIds.maker_nothing_to_redo)
                } else {
                    // This mirrors undo: the current tracks are stored on undoStack before the
                    // redo snapshot replaces them.
                    dialog.undoStack.addLast(copyTracks(dialog.rmp.tracks))
                    dialog.rmp.tracks = next
                    dialog.selectedNotes.clear()
                    dialog.selectedNote = null
                    dialog.isDragging = false
                    dialog.isSelecting = false
                    dialog.isAdjustingEnd = false
                    dialog.showToast(fm.getString(ixlalor.rhythmmasterplus.StringIds.maker_redo_toast, dialog.redoStack.size))
                }
            }
            14 -> {
                // Action 14 only shows a toast and changes no maker state.
                android.widget.Toast.makeText(
                    dialog.activity,
                    ixlalor.rhythmmasterplus.StringIds.cpb,
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            }
            else -> { // thumbnail
                val fm = dialog.activity
                // List item 0 means "generate" and item 1 means "pick"; MakerDialogClickListener
                // action 2 receives that index as i.
                android.app.AlertDialog.Builder(fm)
                    .setTitle(ixlalor.rhythmmasterplus.StringIds.maker_thumb_title)
                    .setItems(
                        arrayOf(
                            fm.getString(ixlalor.rhythmmasterplus.StringIds.maker_thumb_generate),
                            fm.getString(ixlalor.rhythmmasterplus.StringIds.maker_thumb_pick)
                        ),
                        MakerDialogClickListener(dialog, 2)
                    )
                    .setNegativeButton(ixlalor.rhythmmasterplus.StringIds.cancel, null)
                    .show()
            }
        }
    }
}
