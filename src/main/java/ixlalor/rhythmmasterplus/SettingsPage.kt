/*
 * Builds the settings list in code inside a vertical layout that the caller supplies. populate
 * clears the layout, then adds section headers and rows in screen order. Every row is a horizontal
 * line holding a title over a summary, with a switch, seek bar or value label added at its right
 * end. Each row reads its starting value from prefs, falls back to the DefaultSettings entry for
 * its key, and hands a listener object this page, the key and the summary view. Values that a
 * dialog may change later live in Ref holders shared between the row and its listener.
 */
package ixlalor.rhythmmasterplus

import android.app.Activity
import android.content.SharedPreferences
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.preference.PreferenceManager
import ixlalor.rhythmmasterplus.game.RawEvent
import ixlalor.rhythmmasterplus.game.parseFormula
import ixlalor.rhythmmasterplus.util.DefaultSettings
import kotlin.jvm.internal.Ref

/**
 * The settings page of the main screen: one row per setting, each writing the default shared
 * preferences that the game reads.
 */
class SettingsPage(val activity: Activity) {
    val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)

    /** A settings row; [summary] is its summary text. */
    class Row(val summary: View?)

    /**
     * Converts dp to pixels, rounding half up: with density 1.5, 5 dp gives 7.5 + 0.5 = 8.
     */
    fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density + 0.5f).toInt()

    fun populate(container: LinearLayout) {
        // Clearing first lets populate run again without duplicating rows.
        container.removeAllViews()
        header(container, StringIds.game_settings_header)
        switchRow(container, "autoFever", StringIds.auto_fever_summary_off)
        editRow(container, "maxHealth", activity.getString(StringIds.max_health_title))
        editRow(container, "comboHealth", "连击回血")
        editRow(container, "missHealth", "失误扣血")
        editRow(container, "feverTime", "Fever 时长（秒）")
        // The keys run from judgeTime0 to judgeTime4, while the titles count from 1 to 5.
        for (i in 0..4) sliderRow(container, "judgeTime$i", "判定时间 ${i + 1}（毫秒）")
        header(container, StringIds.display_settings_header)
        switchRow(container, "highRefreshRate", StringIds.high_refresh_summary_off)
        // Built by hand because its title is literal text, not a string-resource trio; bindSwitch
        // then adds the switch.
        val speedType = row(container, "音符速度随音乐速度", "")
        bindSwitch(container, speedType, "noteSpeedType", "音符速度除以音乐速度", "音符速度不随音乐速度变化")
        fallTypeRow(container)
        formulaRow(container)
        sliderRow(container, "gameBgAlpha", "背景不透明度（%）")
        header(container, StringIds.detail_settings_header)
        switchRow(container, "detailAutoPlay", StringIds.detail_auto_play_summary_off)
        val restore = row(container, activity.getString(StringIds.restore_defaults), activity.getString(StringIds.restore_defaults_summary))
        restore.first.setOnClickListener(ClickListener(RestoreDefaultsAction(this, container), 1))
    }

    private fun header(container: LinearLayout, title: Int) {
        container.addView(TextView(activity).apply {
            setText(title)
            textSize = 14f
            setTextColor(0xFF80CBC4.toInt())
            setPadding(dp(16), dp(16), dp(16), dp(4))
        })
    }

    /** A row with a title and a summary; returns the row and its summary view. */
    private fun row(container: LinearLayout, title: String, summary: String): Pair<LinearLayout, Row> {
        // Kept in a variable so the returned Row can reach it for later summary updates.
        val summaryView = TextView(activity).apply { text = summary; textSize = 12f; setTextColor(0xFFB0B0B0.toInt()) }
        val texts = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(activity).apply { text = title; textSize = 16f; setTextColor(-1) })
            addView(summaryView)
        }
        val line = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(16), dp(8), dp(16), dp(8))
            // Width 0 with weight 1 lets the texts fill the leftover space, which pushes any view
            // added afterwards to the right edge; -2 is WRAP_CONTENT.
            addView(texts, LinearLayout.LayoutParams(0, -2, 1f))
        }
        container.addView(line)
        return line to Row(summaryView)
    }

    /** A switch row whose title and on/off summaries are the string trio starting at [summaryOff]. */
    private fun switchRow(container: LinearLayout, key: String, summaryOff: Int) {
        // The resources must hold the off summary, the on summary and the title at consecutive
        // ids: summaryOff, summaryOff + 1 and summaryOff + 2.
        val title = activity.getString(summaryOff + 2)
        bindSwitch(container, row(container, title, ""), key, activity.getString(summaryOff + 1), activity.getString(summaryOff))
    }

    private fun bindSwitch(container: LinearLayout, line: Pair<LinearLayout, Row>, key: String, onText: String, offText: String) {
        // The default entry for this key must hold a Boolean, or the cast throws.
        val checked = prefs.getBoolean(key, DefaultSettings.of(key).value as Boolean)
        val switch = SwitchCompat(activity).apply { isChecked = checked }
        (line.second.summary as TextView).text = if (checked) onText else offText
        switch.setOnCheckedChangeListener(PrefSwitchListener(this, key, line.second, onText, offText))
        line.first.addView(switch)
        line.first.setOnClickListener(ClickListener(switch, 0))
    }

    private fun editRow(container: LinearLayout, key: String, title: String) {
        val current = Ref.ObjectRef<String>()
        // The default entry must hold a String; the ref lets the listener see and replace the
        // shown value.
        current.element = prefs.getString(key, DefaultSettings.of(key).value as String)
        val line = row(container, title, "")
        val valueView = line.second.summary as TextView
        valueView.text = current.element
        line.first.setOnClickListener(PrefEditClickListener(this, current, title, key, valueView))
    }

    private fun sliderRow(container: LinearLayout, key: String, title: String) {
        val entry = DefaultSettings.of(key)
        val min = entry.min ?: 0
        val value = prefs.getInt(key, entry.value as Int)
        val line = row(container, title, value.toString())
        val valueView = line.second.summary as TextView
        val bar = SeekBar(activity).apply {
            // The seek bar starts at 0, so its range is shifted by min: with min 20, max 200 and
            // value 50, max becomes 180 and progress 30, and the listener gets min to add back.
            // Missing bounds default to 0 and 100.
            max = (entry.max ?: 100) - min
            progress = value - min
            setOnSeekBarChangeListener(SeekBarPrefListener(min, valueView, this@SettingsPage, key))
        }
        // Weight 1 here and on the texts splits the line evenly between them.
        line.first.addView(bar, LinearLayout.LayoutParams(0, -2, 1f))
    }

    private fun fallTypeRow(container: LinearLayout) {
        val current = Ref.IntRef()
        current.element = prefs.getInt("gameFallType", 0)
        // A stored value that matches no option falls back to the first option.
        val option = findOptionById(current.element, FallTypeOption.all)
        val line = row(container, "音符下落类型", option.hint)
        val valueView = TextView(activity).apply { text = option.label; textSize = 14f; setTextColor(-1) }
        line.first.addView(valueView)
        line.first.setOnClickListener(ChoiceClickListener(valueView, line.second, this, FallTypeOption.all, current))
    }

    private fun formulaRow(container: LinearLayout) {
        val current = Ref.ObjectRef<String>()
        // A stored null reads as empty, and a blank formula shows the unset placeholder.
        current.element = prefs.getString("gameFallFormula", "") ?: ""
        val line = row(container, "自定义下落公式", if (current.element.isBlank()) "（未设置）" else current.element)
        line.first.setOnClickListener(FormulaEditClickListener(this, current, line.second.summary as TextView))
    }

    /**
     * Static so that SettingsScreenListener can reuse findOptionById without a page.
     */
    companion object {
        /** Shows whether the formula in [input] compiles, and its error when it does not. */
        @JvmStatic
        fun updateFormulaHint(input: EditText, hint: TextView) {
            val result = parseFormula(input.text.toString())
            // parseFormula returns null for blank text, a RawEvent wrapping the error message on
            // failure, and another event when the formula compiles.
            if (result is RawEvent) {
                hint.text = "公式有误：${result.wrapped.message}"
                hint.setTextColor(-38037)
            } else {
                hint.text = if (result == null) "（未设置）使用默认曲线" else "公式可用"
                hint.setTextColor(0xFFB0B0B0.toInt())
            }
        }

        /** The option whose value is [id], or the first one when none has it. */
        fun findOptionById(id: Int, options: List<FallTypeOption>): FallTypeOption =
            options.firstOrNull { it.value == id } ?: options[0]
    }
}
