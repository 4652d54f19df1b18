/*
 * Handles a dialog's positive click by dispatching on an integer action code fixed at
 * construction, casting owner and data to the types that code expects. Code 0 stores the result of
 * copyNotes on the editor's clipboard, records the notes' earliest time, removes the notes and
 * reports the count. Codes 1 and 2 only remove and report. Any other code picks random skins for
 * five preview slots and writes each choice to the skin dialog's config.
 */
package ixlalor.rhythmmasterplus.rmpmaker

import android.content.DialogInterface
import android.widget.RadioGroup
import ixlalor.rhythmmasterplus.R
import ixlalor.rhythmmasterplus.data.Note
import ixlalor.rhythmmasterplus.skin.SkinDialog
import java.util.ArrayList
import java.util.NoSuchElementException

/**
 * Nothing checks owner and data against action, so a wrong pairing fails with ClassCastException
 * inside onClick.
 */
class DialogActionListener(
    val action: Int,
    val owner: Any,
    val data: Any
) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        when (action) {
            0 -> {
                val maker = owner as RmpMakerConfigDialog
                val notes = data as ArrayList<Note>
                maker.clipboardNotes = copyNotes(notes)
                // An empty list throws here, after clipboardNotes was already replaced but before
                // any note is removed.
                val minTime = notes.minOfOrNull { it.time }
                if (minTime == null) {
                    throw NoSuchElementException()
                } else {
                    maker.clipboardOffset = minTime
                }
                val count = maker.removeNoteObjects(notes)
                maker.showToast(maker.activity.getString(R.string.maker_copied_toast, count))
                return
            }
            1 -> {
                val maker = owner as RmpMakerConfigDialog
                val notes = data as ArrayList<Note>
                val count = maker.removeNoteObjects(notes)
                maker.showToast(maker.activity.getString(R.string.maker_deleted_toast, count))
                return
            }
            2 -> {
                val maker = owner as RmpMakerConfigDialog
                val notes = data as ArrayList<Note>
                val count = maker.removeNoteObjects(notes)
                maker.showToast(maker.activity.getString(R.string.maker_deleted_toast, count))
                return
            }
            else -> {
                val skinDialog = owner as SkinDialog
                val names = data as RadioGroup
                val context = skinDialog.context
                val edit = context.config.edit()
                // Picks a random skin that has a preview for each slot.
                for (id in 0 until 5) {
                    // A slot where no skin has a preview is skipped, so its previous selection and
                    // stored value stay unchanged.
                    val entry = skinDialog.skinPreviews.filter { it.containsPreview(id) }
                    if (entry.isEmpty()) continue
                    // Math.random is below 1, so with 3 candidates the index is 0, 1 or 2.
                    val index = (Math.random() * entry.size).toInt()
                    val skinId = entry[index].id
                    skinDialog.selectedSkinIds[id] = skinId
                    SkinDialog.drawPreview(skinDialog, id, 2)
                    // Only the slot currently shown in the radio group moves its checked button.
                    if (id == skinDialog.selectedGroup) {
                        skinDialog.skinIdToRadioId[skinDialog.selectedSkinIds[id]]?.let { names.check(it) }
                    }
                    edit.putInt("skin_$id", skinDialog.selectedSkinIds[id])
                }
                edit.apply()
                return
            }
        }
    }
}
