/*
 * Persists a switch row's state. Every toggle writes the boolean under key to page.prefs through
 * apply(), which finishes the write in the background. It then sets the row's summary to onText or
 * offText; when the row has no summary, only the preference is saved.
 */
package ixlalor.rhythmmasterplus

import android.widget.CompoundButton
import android.widget.TextView

/**
 * 开关设置行的状态切换监听器。
 *
 * ### 功能
 * 状态改变时：
 * 1. 将新布尔值写入 SharedPreferences。
 * 2. 设置描述文本（ON / OFF）。
 */
internal class PrefSwitchListener (
    private val page: SettingsPage,
    private val key: String,
    private val item: SettingsPage.Row,
    private val onText: String,
    private val offText: String
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        page.prefs.edit().putBoolean(key, isChecked).apply()
        (item.summary as TextView?)?.text = if (isChecked) onText else offText
    }
}
