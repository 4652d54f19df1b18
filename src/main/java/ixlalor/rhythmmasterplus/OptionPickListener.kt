/*
 * Applies a chosen fall type option. It stores the value in the shared ref and under gameFallType,
 * updates the value and summary texts, then closes the dialog.
 */
package ixlalor.rhythmmasterplus

import android.content.DialogInterface
import android.widget.TextView
import kotlin.jvm.internal.Ref

class OptionPickListener(
    private val valueView: TextView,
    private val row: SettingsPage.Row,
    private val owner: SettingsPage,
    private val options: List<FallTypeOption>,
    private val current: Ref.IntRef
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // which indexes options, so the list must match the order the dialog shows.
        current.element = options[which].value
        owner.prefs.edit().putInt("gameFallType", current.element).apply()
        valueView.text = SettingsPage.findOptionById(current.element, options).label
        (row.summary as TextView?)?.text = SettingsPage.findOptionById(current.element, options).hint
        dialog.dismiss()
    }
}
