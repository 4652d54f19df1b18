/*
 * One dialog button listener serves three dialogs, and the constructor used sets mode. The six
 * untyped fields hold that constructor's arguments and are cast back in onClick, so each mode must
 * read the same slots its constructor filled. Mode 0 saves a text setting to preferences and to
 * the shown value. Mode 1 applies a batch edit of hold duration and note attribute to the selected
 * chart notes behind one undo step. Mode 2 selects a skin and saves its id for each preview slot
 * it provides.
 */
package ixlalor.rhythmmasterplus

import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import ixlalor.rhythmmasterplus.data.Note
import ixlalor.rhythmmasterplus.rmpmaker.RmpMakerConfigDialog
import ixlalor.rhythmmasterplus.rmpmaker.insertNote
import ixlalor.rhythmmasterplus.rmpmaker.pushUndo
import ixlalor.rhythmmasterplus.rmpmaker.showToast
import ixlalor.rhythmmasterplus.rmpmaker.sortNotesByTime
import ixlalor.rhythmmasterplus.skin.SkinDialog
import kotlin.jvm.internal.Ref
import kotlin.math.max

class DialogActionListener : DialogInterface.OnClickListener {

    /**
     * Chooses which of the three behaviours onClick runs, and is fixed by the constructor.
     */
    private val mode: Int
    /**
     * These fields are untyped, and their meaning depends on mode, so see each constructor for
     * what goes where.
     */
    private val holder: Any
    private val target: Any
    private val owner: Any
    private val arg: Any
    private val extra: Any

    /**
     * Mode 0. The entered text goes to currentSettingOut, to preferences under prefsKey and to
     * value.
     */
    constructor(
        currentSettingOut: Ref.ObjectRef<String>, 
        input: EditText, 
        page: SettingsPage, 
        prefsKey: String, 
        value: TextView
    ) {
        mode = 0
        holder = currentSettingOut
        target = input
        owner = page
        arg = prefsKey
        extra = value
    }

    /**
     * Mode 1. The duration field goes to target and the attr field to holder, the reverse of the
     * field order in the other constructors.
     */
    constructor(
        durationInput: EditText, 
        attrInput: EditText, 
        page: RmpMakerConfigDialog, 
        msCheckbox: CheckBox, 
        selectedNotes: ArrayList<Note>
    ) {
        mode = 1
        target = durationInput
        holder = attrInput
        owner = page
        arg = msCheckbox
        extra = selectedNotes
    }

    /**
     * Mode 2. skinName goes to arg and mainActivity to extra, the reverse of the parameter order.
     */
    constructor(
        skinContainer: RadioGroup, 
        currentItem: View, 
        skinDialog: SkinDialog, 
        mainActivity: MainActivity, 
        skinName: String
    ) {
        mode = 2
        holder = skinContainer
        target = currentItem
        owner = skinDialog
        arg = skinName
        extra = mainActivity
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (mode) {
            0 -> {
                val currentSettingOut = holder as Ref.ObjectRef<String>
                val input = target as EditText
                val page = owner as SettingsPage
                val prefsKey = arg as String
                val value = extra as TextView
                
                // The shared ref is updated first, so its holder sees the new value as well as
                // preferences.
                currentSettingOut.element = input.text.toString()
                page.prefs.edit().putString(prefsKey, currentSettingOut.element).apply()
                value.text = currentSettingOut.element
            }
            1 -> {
                val d = owner as RmpMakerConfigDialog
                val rawDuration = (target as EditText).text.toString().trim()
                val rawAttr = (holder as EditText).text.toString().trim()
                val useMs = (arg as CheckBox).isChecked
                val selectedNotes = extra as ArrayList<Note>

                // Both fields empty means nothing to apply. This returns before pushUndo, so no
                // undo snapshot is taken.
                if (rawDuration.isEmpty() && rawAttr.isEmpty()) {
                    d.showToast(StringIds.maker_batch_nothing)
                    return
                }

                // null leaves durations unchanged. An unparsable number aborts with a toast before
                // any note is touched.
                val duration = if (rawDuration.isNotEmpty()) {
                    val durationValue = rawDuration.toDoubleOrNull() ?: run {
                        d.showToast(StringIds.maker_need_params)
                        return
                    }
                    // Clamped to 0 or more. With milliseconds the value is truncated, e.g. "12.7"
                    // gives 12. Otherwise it goes through d.beatToTime.
                    max(0, if (useMs) durationValue.toInt() else d.beatToTime(durationValue))
                } else null

                // Only 0 and 3 are accepted. Any other number or non-number aborts before any
                // change.
                val targetAttr = if (rawAttr.isNotEmpty()) {
                    val attrValue = rawAttr.toIntOrNull()
                    if (attrValue == 0 || attrValue == 3) {
                        attrValue
                    } else {
                        d.showToast(StringIds.maker_batch_attr_invalid)
                        return
                    }
                } else null

                // Every early return happens before this line, so each pushUndo here is followed
                // by sortNotesByTime.
                d.pushUndo()
                var changed = 0
                var skipped = 0
                for (note in selectedNotes) {
                    // Notes with attr 4 are never changed by either field and are counted as
                    // skipped.
                    if (note.attr == 4) {
                        skipped++
                        continue
                    }

                    val rmp = d.rmp

                    // Changing to 0 makes a plain note. Changing to 3 sets isEnd to 1 and toTrack
                    // to track + 3, e.g. track 1 gets toTrack 4.
                    if (targetAttr != null && targetAttr != note.attr) {
                        if (targetAttr == 0) {
                            // Unlink the chained notes that follow, at most 4096 of them
                            var continuous = note.next
                            var count = 0
                            while (continuous != null && count < 4096) {
                                val nextContinuous = continuous.next
                                rmp.tracks.getOrNull(continuous.track)?.note?.remove(continuous)
                                // Clearing both links stops removed notes from still pointing into
                                // the chain.
                                continuous.next = null
                                continuous.prev = null
                                continuous = nextContinuous
                                count++
                            }
                            note.next = null
                            note.attr = 0
                            note.isEnd = 0
                            note.timeDur = 0
                            note.toTrack = 0
                        } else {
                            note.attr = 3
                            note.isEnd = 1
                            note.toTrack = note.track + 3
                        }
                        changed++
                    }

                    // This runs after the attribute change, so a note just switched to 3 also gets
                    // the new duration.
                    if (duration != null && note.attr == 3) {
                        val continuous = note.next
                        // A hold with no chained note just takes timeDur. If its only chained note
                        // has attr 4, that note also moves to time + duration, e.g. time 1000 with
                        // duration 500 gives 1500, and it is removed and reinserted through
                        // insertNote. Longer chains are skipped.
                        if (continuous == null) {
                            note.timeDur = duration
                            // A note changed by both fields counts twice in changed.
                            changed++
                        } else if (continuous.attr == 4 && continuous.next == null) {
                            note.timeDur = duration
                            val endTime = note.time + duration
                            rmp.tracks.getOrNull(continuous.track)?.note?.remove(continuous)
                            continuous.time = endTime
                            d.insertNote(continuous)
                            changed++
                        } else {
                            skipped++
                        }
                    }
                }
                d.sortNotesByTime()
                // skipped counts both attr-4 notes and holds whose chains were too long to retime.
                d.showToast(d.activity.getString(StringIds.maker_batch_done, changed, skipped))
            }
            else -> {
                val selectedId = (target as RadioButton).id
                (holder as RadioGroup).check(selectedId)
                
                val skinDialog = owner as SkinDialog
                val mainActivity = extra as MainActivity
                val skinName = arg as String
                
                // If no preview has that name, nothing is saved, though the button stays checked.
                val previewToSave = skinDialog.skinPreviews.firstOrNull { it.name == skinName }
                if (previewToSave != null) {
                    val editor = mainActivity.config.edit()
                    val selectedSkins = skinDialog.selectedSkinIds
                    
                    // For slots 0 to 4, each slot the preview provides gets its id, is redrawn and
                    // is stored as skin_<slot>. Other slots keep their previous choice.
                    for (key in 0 until 5) {
                        if (previewToSave.containsPreview(key)) {
                            selectedSkins[key] = previewToSave.id
                            SkinDialog.drawPreview(skinDialog, key, 2)
                            editor.putInt("skin_$key", selectedSkins[key])
                        }
                    }
                    editor.apply()
                }
            }
        }
    }
}
