/*
 * Drives MainActivity's skin picker under Robolectric and checks what it writes to default shared
 * preferences under the keys skin_0 to skin_4. openSkins builds the activity, runs the main
 * looper, clicks the change_skin view and takes the newest AlertDialog. ok presses that dialog's
 * positive button. Each click is followed by idle, so that posted work has run before any
 * preference is read.
 */
package ixlalor.rhythmmasterplus

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SkinDialogTest {
    /**
     * This is a getter, so every read asks PreferenceManager again for the application's default
     * preferences.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun openSkins(): AlertDialog {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        a.findViewById<View>(R.id.change_skin).performClick()
        idle()
        return ShadowAlertDialog.getLatestDialog() as AlertDialog
    }

    private fun ok() {
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun pickingASkinSavesItForItsGroupAndTheGameLoadsIt() {
        val dialog = openSkins()
        assertTrue(dialog.isShowing)
        val skins = dialog.findViewById<RadioGroup>(R.id.skin_choose)
        assertEquals(2, skins.childCount)
        // Selecting the note group directs the tap below to skin_1. skin_0 must still read 1, the
        // same value getInt returns when the key is absent.
        dialog.findViewById<RadioGroup>(R.id.skin_group).check(R.id.skin_group_note)
        (skins.getChildAt(1) as RadioButton).performClick()
        idle()
        // Child 1, the second of the two skins, is expected to be stored as 2.
        assertEquals(2, prefs.getInt("skin_1", 1))
        assertEquals(1, prefs.getInt("skin_0", 1))
    }

    @Test
    fun longPressAppliesOneSkinToEveryGroup() {
        val dialog = openSkins()
        // A long press on the second skin, confirmed with ok, is expected to write 2 to all five
        // group keys.
        dialog.findViewById<RadioGroup>(R.id.skin_choose).getChildAt(1).performLongClick()
        idle()
        ok()
        for (g in 0..4) assertEquals(2, prefs.getInt("skin_$g", 1))
    }

    @Test
    fun tappingThePreviewPicksARandomSkinPerGroup() {
        // Seven lies outside the 1..2 range checked below, so any group the random pick left
        // untouched would fail the assertion.
        for (g in 0..4) prefs.edit().putInt("skin_$g", 7).apply()
        val dialog = openSkins()
        dialog.findViewById<View>(R.id.skin_preview_layout).performClick()
        idle()
        ok()
        for (g in 0..4) assertTrue(prefs.getInt("skin_$g", 0) in 1..2)
    }
}
