/*
 * Hosts the preference screen. The activity inflates its layout, adds SettingsFragment only on
 * first creation, turns the toolbar into the action bar with an up button, and on newer Android
 * versions attaches an insets listener to the content view. The fragment loads preferences from
 * XML, then looks up preferences by key, casts them to their concrete types, and attaches
 * listeners.
 */
package ixlalor.rhythmmasterplus

import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SeekBarPreference

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.settings, SettingsFragment())
                .commit()
        }
        val toolbar= findViewById<Toolbar>(R.id.settings_action_bar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The insets listener is registered only on API level 35 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(android.R.id.content)!!, SettingsScreenListener(6))
        }
    }
    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey)
            val edits= arrayOf("maxHealth","comboHealth","missHealth","feverTime")
            val editPrefs= edits.map {
                // The cast throws if a key is missing from the XML or holds another preference
                // type.
                findPreference<Preference>(it) as EditTextPreference
            }
            // One listener instance is shared by all four text fields.
            val numberInput = SettingsScreenListener(7)
            editPrefs.forEach {
                it.setOnBindEditTextListener(numberInput)
            }

            val gameFallType=findPreference<Preference>("gameFallType") as SeekBarPreference
            gameFallType.showSeekBarValue=true
            gameFallType.setOnPreferenceChangeListener(SettingsScreenListener(8))
            // The change listener reacts only to later changes, so the stored value is shown once
            // here.
            gameFallType.let{
                SettingsScreenListener.showFallType(gameFallType,it.value)
            }

            val gameBgAlpha=findPreference<Preference>("gameBgAlpha") as SeekBarPreference
            gameBgAlpha.setOnPreferenceChangeListener(SettingsScreenListener(9))

            // one listener per judge time slider, identified by its index
            val judgeTimes= (0..4).map {
                "judgeTime${it}"
            }.map {
                findPreference<Preference>(it) as SeekBarPreference
            }

            // The index matches the key suffix, so judgeTime3 gets listener index 3.
            judgeTimes.forEachIndexed { index, it ->
                it.setOnPreferenceChangeListener(JudgeTimeChangeListener(index))
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow closes this activity and returns to the previous screen.
        return if(item.itemId == android.R.id.home){
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }
}
