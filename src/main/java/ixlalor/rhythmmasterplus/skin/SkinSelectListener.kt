/*
 * Handles both radio groups of SkinDialog, with mode choosing the role and target's type. In mode
 * 0, target is the skin list, and a group tab change updates selectedGroup, enables matching skins
 * and checks the saved one. Otherwise target is the activity, and a skin choice is stored in
 * selectedSkinIds, saved to config and drawn.
 */
package ixlalor.rhythmmasterplus.skin

import android.view.KeyEvent
import android.widget.RadioButton
import android.widget.RadioGroup
import ixlalor.rhythmmasterplus.MainActivity
import ixlalor.rhythmmasterplus.R

class SkinSelectListener(
    private val owner: SkinDialog, private val target: KeyEvent.Callback, private val mode: Int
) : RadioGroup.OnCheckedChangeListener {

    override fun onCheckedChanged(group: RadioGroup, id: Int) {
        owner.run {
            when (mode) {
                0 -> {
                    // Any id other than the four named tabs, including -1 for a cleared check,
                    // selects group 4.
                    selectedGroup = when (id) {
                        R.id.skin_group_panel -> 0
                        R.id.skin_group_note -> 1
                        R.id.skin_group_notefx -> 2
                        R.id.skin_group_combo -> 3
                        else -> 4
                    }
                    val names = target as RadioGroup
                    val count = names.childCount

                    // 按当前分组启用拥有预览的皮肤
                    for (i in 0 until count) {
                        // Here buttons are matched to skins through skinIdToRadioId by view id,
                        // not by text as in show.
                        val b = names.getChildAt(i)
                        val c = skinPreviews
                            .firstOrNull { j -> skinIdToRadioId[j.id] == b.id }
                            ?.containsPreview(selectedGroup)
                            ?: false
                        b.isEnabled = c
                    }
                    // Checking a different button fires the skin list's mode 1 listener, which
                    // redraws the preview for the new group; if that button is already checked,
                    // nothing is redrawn.
                    skinIdToRadioId[selectedSkinIds[selectedGroup]]?.let(names::check)
                }
                else -> {
                    val activity = target as MainActivity
                    try {
                        // A missing button (such as id -1) or a name with no skin throws before
                        // anything is stored, and the empty catch leaves the id, preview and
                        // preference unchanged.
                        selectedSkinIds[selectedGroup] = skinPreviews
                            .firstOrNull {
                                it.name == group.findViewById<RadioButton>(id).text.toString()
                            }!!.id
                        // Flag 3 has bit 0 set, so the group argument 0 is ignored and
                        // selectedGroup is redrawn.
                        SkinDialog.drawPreview(this, 0, 3)
                        val editor = activity.config.edit()
                        editor.putInt("skin_$selectedGroup", selectedSkinIds[selectedGroup])
                        editor.apply()
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }
}
