package ixlalor.rhythmmasterplus.rmpmaker

import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText

/**
 * "All" checked hides the range inputs (from, to and the ms/beat switch); unchecked shows them.
 */
class CheckEnableListener(
    private val checkAll: CheckBox,
    private val editFrom: EditText,
    private val editTo: EditText,
    private val timeUnitCheck: CheckBox
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        val visibility = if (checkAll.isChecked) View.GONE else View.VISIBLE
        editFrom.visibility = visibility
        editTo.visibility = visibility
        timeUnitCheck.visibility = visibility
    }
}
