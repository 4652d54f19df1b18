/*
 * Once the dialog is shown, replaces its positive button's handler with a FormulaConfirmListener
 * that shares the same views, page and value ref. getButton only returns the button after showing,
 * and the replacement stops the dialog from closing on its own.
 */
package ixlalor.rhythmmasterplus

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

class DialogShowListener(
    private val dialog: AlertDialog,
    private val edit: EditText,
    private val hint: TextView,
    private val valueView: TextView,
    private val owner: SettingsPage,
    private val current: Ref.ObjectRef<String>
) : DialogInterface.OnShowListener {

    override fun onShow(v: DialogInterface) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
            FormulaConfirmListener(dialog, edit, hint, valueView, owner, current)
        )
    }
}
