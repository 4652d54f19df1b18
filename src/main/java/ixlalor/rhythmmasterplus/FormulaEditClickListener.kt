/*
 * Builds and shows a dialog for editing a formula string held in a shared ObjectRef. The dialog
 * has a single-line input above a hint line, and InputTextWatcher refreshes the hint on every
 * edit.
 */
package ixlalor.rhythmmasterplus

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

class FormulaEditClickListener(private val owner: SettingsPage, private val current: Ref.ObjectRef<String>, private val valueView: TextView) : View.OnClickListener {
    override fun onClick(it: View) {
        val ctx = owner.activity
        val input = android.widget.EditText(ctx).apply { setText(current.element); setSingleLine(); inputType = android.text.InputType.TYPE_CLASS_TEXT; textSize = 14f; setSelection(text.length) }
        val hintView = android.widget.TextView(ctx).apply { textSize = 12f; setTextColor(0xFFB0B0B0.toInt()) }
        val container = android.widget.LinearLayout(ctx).apply { orientation = android.widget.LinearLayout.VERTICAL; setPadding(owner.dp(20), owner.dp(4), owner.dp(20), owner.dp(4)); addView(input); addView(hintView) }
        // The positive button is created with a null listener. The dialog, input, hint, value
        // view, owner and shared ref are handed to DialogShowListener, which is attached before
        // show().
        val dialog = AlertDialog.Builder(ctx).setTitle("自定义下落公式").setView(container).setPositiveButton(StringIds.ok, null).setNegativeButton(StringIds.cancel, null).create()
        input.addTextChangedListener(InputTextWatcher(input, hintView))
        // Called once directly so the hint already matches the prefilled text before any edit
        // triggers the watcher.
        SettingsPage.updateFormulaHint(input, hintView)
        dialog.setOnShowListener(DialogShowListener(dialog, input, hintView, valueView, owner, current))
        dialog.show()
    }

}
