package ixlalor.rhythmmasterplus

import androidx.preference.Preference

/**
 * Change listener of the judge time slider judgeTime[index]. Every change is taken: the game keeps
 * the five windows at least 1 ms and non-decreasing when it reads them (GameSettings.judgeTimes).
 */
class JudgeTimeChangeListener(private val index: Int) : Preference.OnPreferenceChangeListener {
    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean = true
}
