// Stand-ins for classes of other areas that are not in their builds yet (SettingsPage: branch
// settings). The shared listeners and the main screen need them to
// compile and run. Delete each when its branch brings the real class in.
package ixlalor.rhythmmasterplus

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.appcompat.app.AppCompatActivity

class SettingsPage(val activity: Activity) {
    val context: Context get() = activity
    val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
    fun populate(container: LinearLayout) {}

    companion object {
        // Read by InputTextWatcher's mode 0.
        @JvmStatic
        fun updateFormulaHint(field: EditText, hint: TextView) {}
    }
}
