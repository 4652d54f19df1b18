package ixlalor.rhythmmasterplus

import android.text.InputType
import android.view.View
import android.widget.EditText
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.preference.EditTextPreference
import androidx.preference.Preference

/**
 * The settings screen's listeners, one class for several jobs picked by [mode]:
 * 6 pads the content by the system bars, 7 makes a number field take decimals,
 * 8 shows the picked fall type, 9 accepts the background opacity.
 */
class SettingsScreenListener(private val mode: Int) : OnApplyWindowInsetsListener, EditTextPreference.OnBindEditTextListener,
    Preference.OnPreferenceChangeListener {

    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        return insets
    }

    override fun onBindEditText(editText: EditText) {
        editText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        editText.setSelection(editText.text.length)
    }

    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        if (mode == 8) showFallType(preference, newValue)
        return true
    }

    companion object {
        /** Sets the fall-type preference's summary to the label and curve of [value]. */
        @JvmStatic
        fun showFallType(pref: Preference, value: Any?) {
            val option = SettingsPage.findOptionById(value as Int, FallTypeOption.all)
            pref.summary = "${option.label}：${option.hint}"
        }
    }
}
