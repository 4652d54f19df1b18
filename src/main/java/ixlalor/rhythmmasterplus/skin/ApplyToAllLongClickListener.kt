/*
 * Handles a long press on a skin radio button by asking the user to confirm applying that skin
 * everywhere. The button's label is shown in the message, and the confirm action goes to a
 * DialogActionListener.
 */
package ixlalor.rhythmmasterplus.skin

import android.app.AlertDialog
import android.view.View
import android.widget.RadioGroup
import ixlalor.rhythmmasterplus.DialogActionListener
import ixlalor.rhythmmasterplus.MainActivity
import ixlalor.rhythmmasterplus.R

internal class ApplyToAllLongClickListener(
    private val context: MainActivity,
    private val names: RadioGroup,
    private val skinDialog: SkinDialog
) : (View) -> Boolean {
    override fun invoke(view: android.view.View): Boolean {
        // The cast assumes the long-pressed view is a RadioButton; any other view throws
        // ClassCastException.
        val skinName = (view as android.widget.RadioButton).text.toString()
        AlertDialog.Builder(context)
            .setTitle(R.string.skin_apply_all_title)
            .setMessage(context.getString(R.string.skin_apply_all_confirm, skinName))
            .setPositiveButton(R.string.ok, DialogActionListener(names, view, skinDialog, context, skinName))
            .setNegativeButton(R.string.cancel, null)
            .show()
        // Returning true consumes the long click, so the confirmation dialog is its only effect.
        return true
    }
}
