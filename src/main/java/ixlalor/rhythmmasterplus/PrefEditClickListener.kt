/*
 * Opens an edit dialog for a numeric setting row. Each click builds a new EditText prefilled from
 * the shared ObjectRef, wraps it in a padded LinearLayout and shows an AlertDialog. The OK button
 * hands the same ObjectRef, the input, page, key and row text to DialogActionListener; Cancel only
 * dismisses the dialog.
 */
package ixlalor.rhythmmasterplus

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * 数值设置行的点击监听器。
 *
 * 点击后弹出带 EditText 的对话框编辑当前值，
 * 确认由 [DialogActionListener] 处理。
 *
 * ### 参数
 * - page：宿主 SettingsPage 实例
 * - selectedValue：当前值的 ObjectRef
 * - title：对话框标题
 * - key：SharedPreferences 键名
 * - valueText：行内显示值的 TextView
 */
internal class PrefEditClickListener (
    private val page: SettingsPage,
    private val selectedValue: Ref.ObjectRef<String>,
    private val title: String,
    private val key: String,
    private val valueText: TextView
) : View.OnClickListener {

    /**
     * 构建对话框，EditText 填入当前值，确认按钮绑定 [DialogActionListener]。
     */
    override fun onClick(view: View?) {
        // Built fresh on every click, so the field always shows what selectedValue.element holds
        // when the row is tapped.
        val input = EditText(page.activity).apply {
            setText(selectedValue.element)
            setSingleLine()
            // Allows digits and a decimal point; without the signed flag the keyboard offers no
            // minus sign.
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
            // Places the cursor after the prefilled text, so typing appends rather than inserting
            // at the start.
            setSelection(text.length)
        }
        val dRoot = LinearLayout(page.activity).apply {
            setPadding(page.dp(20), page.dp(4), page.dp(20), page.dp(4))
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the field spans the dialog width and
            // takes only its own height.
            addView(input, LinearLayout.LayoutParams(-1, -2))
        }
        AlertDialog.Builder(page.activity)
            .setTitle(title)
            .setView(dRoot)
            .setPositiveButton(StringIds.ok, DialogActionListener(selectedValue, input, page, key, valueText))
            .setNegativeButton(StringIds.cancel, null)
            .show()
    }
}
