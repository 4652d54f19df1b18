/*
 * On a check change, marks the owning filter dirty and, when it is initialized, clears sortGroup1
 * (action 0) or sortGroup2 (any other action) and reruns the search.
 */
package ixlalor.rhythmmasterplus

import android.widget.RadioGroup

class SortGroupCheckListener : RadioGroup.OnCheckedChangeListener {
	val owner: SongSearchFilter
	val action: Int
	override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
		when (action) {
			0 -> {
				owner.dirty = true
				if (owner.initialized) {
					// initialized is false around clearCheck so the change event it fires is
					// ignored here instead of clearing and searching again.
					owner.initialized = false
					owner.sortGroup1.clearCheck()
					owner.initialized = true
					owner.search(true)
				}
			}
			else -> {
				owner.dirty = true
				if (owner.initialized) {
					owner.initialized = false
					owner.sortGroup2.clearCheck()
					owner.initialized = true
					owner.search(true)
				}
			}
		}
	}

	constructor(songSearchFilter: SongSearchFilter, i: Int) {
		action = i
		owner = songSearchFilter
	}
}
