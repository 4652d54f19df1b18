/*
 * Long-press handler that reads the range editors through collectEditorValues and calls
 * nudgeByBeats on the owner, with -1 for mode 0 and 1 for any other mode.
 */
package ixlalor.rhythmmasterplus.rmpmaker

import android.view.View
import android.widget.CheckBox
import android.widget.EditText

class MakerLongClickListener(
    val owner: RmpMakerConfigDialog,
    val checkAll: CheckBox,
    val timeUnitCheck: CheckBox,
    val editFrom: EditText,
    val editTo: EditText,
    val editStep: EditText,
    val mode: Int,
) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        when (mode) {
            0 -> owner.nudgeByBeats(
                RmpMakerConfigDialog.collectEditorValues(checkAll, timeUnitCheck, editFrom, editTo, editStep),
                -1,
            )
            else -> owner.nudgeByBeats(
                RmpMakerConfigDialog.collectEditorValues(checkAll, timeUnitCheck, editFrom, editTo, editStep),
                1,
            )
        }
        // Returning true consumes the long press, so no regular click follows it.
        return true
    }
}
