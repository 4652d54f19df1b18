/*
 * Handles filter button clicks by kind. Kind 2 hides the keyboard and searches, 1 clears the query
 * and searches, 0 hides the dialog, and any other kind toggles the second row.
 */
package ixlalor.rhythmmasterplus

import android.view.View
import ixlalor.rhythmmasterplus.util.AudioUtil

class SearchClickListener(
	val owner: SongSearchFilter,
	val kind: Int
): View.OnClickListener {

	override fun onClick(v: View) {
		when (kind) {
			2 -> {
				AudioUtil.hideKeyboard(owner.searchText)
				owner.search(true)
			}
			1 -> {
				owner.searchText.text = null
				owner.search(true)
			}
			0 -> owner.dialog.hide()
			else -> {
				// A set dirty flag absorbs one click; it is cleared instead of the row being
				// toggled.
				if(owner.dirty) owner.dirty = false
				else {
					owner.hasSecondRow = !owner.hasSecondRow
					owner.search(true)
				}
			}
		}
	}
}
