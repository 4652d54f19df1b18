/*
 * On the keyboard's search action, drops the field's focus, hides the keyboard and runs
 * owner.search(true).
 */
package ixlalor.rhythmmasterplus

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import ixlalor.rhythmmasterplus.util.AudioUtil

class SearchEditorActionListener(owner: SongSearchFilter) : TextView.OnEditorActionListener {
	val owner: SongSearchFilter
	override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			v!!.clearFocus()
			AudioUtil.hideKeyboard(v)
			owner.search(true)
		}
		// True is returned for every action id, not just search.
		return true
	}

	init {
		this.owner = owner
	}
}
