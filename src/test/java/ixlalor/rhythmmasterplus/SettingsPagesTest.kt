/*
 * Opens the main screen's settings and other pages, and the separate settings screen, under
 * Robolectric, acts on their rows through clicks and dialogs, and checks shared preferences, files
 * and toasts. open() taps a navigation item and returns the list layout for that page. row() finds
 * a row by its title text, whether the title is the row's first child or nested one level down.
 * Dialog steps go through latest() and ok(), and idle() runs the main looper's posted work before
 * each assertion.
 */
package ixlalor.rhythmmasterplus

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.preference.SeekBarPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsPagesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every read goes to the application's current default preferences.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * nav_settings maps to the settings list. Any other page id is taken to open the other list.
     */
    private fun open(page: Int): Pair<MainActivity, LinearLayout> {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        a.findViewById<View>(page).performClick()
        idle()
        val list = if (page == R.id.nav_settings) R.id.page_settings_list else R.id.page_other_list
        return a to a.findViewById(list)
    }

    /** The row whose first text is [title]. */
    private fun row(list: LinearLayout, title: String): LinearLayout = (0 until list.childCount)
        .map { list.getChildAt(it) }.filterIsInstance<LinearLayout>()
        .first { ((it.getChildAt(0) as? ViewGroup)?.getChildAt(0) as? TextView)?.text == title || (it.getChildAt(0) as? TextView)?.text == title }

    /**
     * The cast fails the test if the newest dialog is not an AlertDialog.
     */
    private fun latest() = ShadowAlertDialog.getLatestDialog() as AlertDialog

    private fun ok() {
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun settingsRowsWriteWhatTheGameReads() {
        val (a, list) = open(R.id.nav_settings)
        row(list, a.getString(StringIds.auto_fever_title)).performClick()
        // The key's default is false, so one click on the row turns it on.
        assertTrue(prefs.getBoolean("autoFever", false))

        row(list, a.getString(StringIds.max_health_title)).performClick()
        (latest().findViewById<View>(android.R.id.custom) as ViewGroup).let { root ->
            ((root.getChildAt(0) as ViewGroup).getChildAt(0) as EditText).setText("150")
        }
        ok()
        // The value is stored as the text "150", not as a number.
        assertEquals("150", prefs.getString("maxHealth", null))

        val judge = row(list, "判定时间 1（毫秒）")
        val bar = judge.getChildAt(1) as SeekBar
        // The listener is called directly with progress 59 and fromUser true. The stored 60 shows
        // the saved value is offset from the bar position.
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 59, true)
        assertEquals(60, prefs.getInt("judgeTime0", 0))

        row(list, "音符下落类型").performClick()
        // Picking list item 1 stores 1 under the fall-type key.
        latest().listView.performItemClick(null, 1, 1)
        idle()
        assertEquals(1, prefs.getInt("gameFallType", 0))
    }

    @Test
    fun aFormulaThatDoesNotCompileShowsItsErrorAndIsNotSaved() {
        val (_, list) = open(R.id.nav_settings)
        row(list, "自定义下落公式").performClick()
        idle()
        val box = (latest().findViewById<View>(android.R.id.custom) as ViewGroup).getChildAt(0) as LinearLayout
        val input = box.getChildAt(0) as EditText
        input.setText("t * (")
        ok()
        // Child 1 of the box is the error line under the input. It shows the compile error after
        // the failed OK.
        assertTrue((box.getChildAt(1) as TextView).text.startsWith("公式有误"))
        // The dialog stays open on a bad formula, so the same field can be edited and confirmed
        // again.
        assertTrue(latest().isShowing)
        assertEquals("", prefs.getString("gameFallFormula", ""))
        input.setText("t * s")
        ok()
        assertEquals("t * s", prefs.getString("gameFallFormula", ""))
        assertFalse(latest().isShowing)
    }

    @Test
    fun restoreDefaultsWritesEveryDefault() {
        // Both keys are set away from their defaults first, so the restore has something to
        // overwrite.
        prefs.edit().putBoolean("detailAutoPlay", false).putInt("gameBgAlpha", 5).apply()
        val (a, list) = open(R.id.nav_settings)
        row(list, a.getString(StringIds.restore_defaults)).performClick()
        ok()
        assertTrue(prefs.getBoolean("detailAutoPlay", false))
        assertEquals(90, prefs.getInt("gameBgAlpha", 0))
        assertEquals(a.getString(StringIds.restore_defaults_done), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun settingsScreenShowsTheFallTypeAndTakesItsPreferences() {
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        idle()
        val fragment = a.supportFragmentManager.findFragmentById(R.id.settings) as SettingsActivity.SettingsFragment
        val fall = fragment.findPreference<SeekBarPreference>("gameFallType")!!
        assertTrue(fall.summary.toString().startsWith("双曲线"))
        // callChangeListener runs the preference's change listener with 2, which rewrites the
        // summary.
        fall.callChangeListener(2)
        assertTrue(fall.summary.toString().startsWith("自定义公式"))
    }

    @Test
    fun otherPageClearsBookmarksAndCache() {
        // The bookmark file starts at 8 bytes and the cache file at 100 bytes.
        File(app.filesDir, "bookmark.sib").writeBytes(ByteArray(8))
        val cached = File(app.cacheDir, "junk.bin").apply { writeBytes(ByteArray(100)) }
        val (a, list) = open(R.id.nav_other)
        fun button(label: Int) = (0 until list.childCount).map { (list.getChildAt(it) as ViewGroup).getChildAt(1) as Button }
            .first { it.text == a.getString(label) }
        // The fifth row's first text reads 2 before clearing and is checked again at the end.
        assertEquals("2", ((list.getChildAt(4) as ViewGroup).getChildAt(0) as TextView).text)

        button(StringIds.clear_bookmarks).performClick()
        ok()
        assertEquals(0L, File(app.filesDir, "bookmark.sib").length())
        // Clearing bookmarks truncates the file to 0 bytes and also empties the activity's
        // in-memory list.
        assertTrue(a.bookmarks.isEmpty())

        button(StringIds.clear_cache).performClick()
        ok()
        // The cache file is not yet gone when ok() returns, so the loop polls for up to about a
        // second (50 × 20 ms).
        for (i in 0 until 50) { if (!cached.exists()) break; Thread.sleep(20) }
        idle()
        assertFalse(cached.exists())
        // The 700 ms idle lets the row's text update to 0 after the deletion.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700))
        assertEquals("0", ((list.getChildAt(4) as ViewGroup).getChildAt(0) as TextView).text)
    }
}
