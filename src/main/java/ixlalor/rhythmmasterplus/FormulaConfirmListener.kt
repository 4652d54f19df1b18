/*
 * Validates a formula typed in the settings dialog and saves it under gameFallFormula only when
 * parseFormula accepts it. On a rejected formula the dialog stays open and shows the error.
 */
package ixlalor.rhythmmasterplus

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import ixlalor.rhythmmasterplus.game.RawEvent
import ixlalor.rhythmmasterplus.game.parseFormula
import kotlin.jvm.internal.Ref

class FormulaConfirmListener(
    private val dialog: AlertDialog,
    private val edit: EditText,
    private val hint: TextView,
    private val valueView: TextView,
    private val owner: SettingsPage,
    private val current: Ref.ObjectRef<String>
) : View.OnClickListener {

    override fun onClick(v: View) {
        val rawExpr = edit.text.toString()
        val compileResult = parseFormula(rawExpr)
        // A RawEvent result carries the parse error. Its message is shown in hint and nothing is
        // saved.
        if (compileResult is RawEvent) {
            hint.text = "公式有误：${compileResult.wrapped.message}"
            hint.setTextColor(-38037)
            return
        }

        current.element = rawExpr
        owner.prefs.edit().putString("gameFallFormula", current.element).apply()
        // A blank formula is still saved, and a placeholder label is shown in its place.
        valueView.text = if (rawExpr.isBlank()) "（未设置）" else rawExpr
        dialog.dismiss()
    }
}
