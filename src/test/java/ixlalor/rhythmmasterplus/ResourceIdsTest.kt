/*
 * Checks that the numeric ids in StringIds and LayoutIds point at the generated resources: the
 * app-name id equals R's and resolves to its text, and item_select inflates to a TextView.
 */
package ixlalor.rhythmmasterplus

import android.view.LayoutInflater
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourceIdsTest {
    @Test
    fun numericIdsNameTheLinkedResources() {
        val ctx = RuntimeEnvironment.getApplication()
        assertEquals(R.string.app_name, StringIds.app_name)
        assertEquals("Rhythm Master Plus", ctx.getString(StringIds.app_name))
        val view = LayoutInflater.from(ctx).inflate(LayoutIds.item_select, null)
        assertTrue(view is TextView)
    }
}
