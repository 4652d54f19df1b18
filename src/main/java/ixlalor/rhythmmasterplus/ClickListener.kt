/*
 * Forwards a click by type: 0 toggles the target as a SwitchCompat, and any other type calls the
 * target as a no-argument function.
 */
package ixlalor.rhythmmasterplus

import android.view.View
import androidx.appcompat.widget.SwitchCompat

class ClickListener(private val target: Any, private val type: Int) : View.OnClickListener {
	@Suppress("UNCHECKED_CAST")
	override fun onClick(v: View?) {
		when(type) {
			0 -> (target as SwitchCompat).toggle()
			else -> (target as () -> Unit)()
		}
	}
}
