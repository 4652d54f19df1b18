/*
 * Shows a single-choice dialog of fall-type options when the view is tapped. The current value
 * lives in a shared IntRef, and the chosen option goes to OptionPickListener together with the
 * value view, row and owner page.
 */
package ixlalor.rhythmmasterplus

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

class ChoiceClickListener(private val valueView: TextView, private val row: SettingsPage.Row, private val owner: SettingsPage, private val options: List<FallTypeOption>, private val current: Ref.IntRef) : View.OnClickListener {
    override fun onClick(v: View) {
        val labels = options.map { it.label }.toTypedArray<CharSequence>()
        // The preselected entry is the option whose value equals current.element; when none
        // matches, indexOfFirst gives -1 and the first entry is checked.
        val selected = options.indexOfFirst { it.value == current.element }.takeIf { it >= 0 } ?: 0
        AlertDialog.Builder(owner.activity).setTitle("音符下落类型").setSingleChoiceItems(labels, selected, OptionPickListener(valueView, row, owner, options, current)).setNegativeButton(StringIds.cancel, null).show()
    }

}
