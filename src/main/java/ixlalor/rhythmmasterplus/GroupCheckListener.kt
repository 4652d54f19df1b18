/*
 * Keeps each filter group (source, category, state) consistent between its "all" box and its
 * individual boxes, then reruns the search. Kind picks the group and role: 0 all sources, 1 a
 * source, 2 all categories, 3 a category, 4 all states, and anything else a state. The owner's
 * initialized flag is cleared while this listener changes other boxes, so the nested callbacks
 * those changes fire return at once.
 */
package ixlalor.rhythmmasterplus

import android.widget.CompoundButton

class GroupCheckListener(
	val owner: SongSearchFilter,
	val kind: Int
) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
		when (kind) {
			1 -> if (owner.initialized) { // onCheckedChanged : source
				owner.initialized = false
				// If the last checked box is unchecked, the all box is rechecked. Checking any box
				// unchecks the all box, so an empty selection falls back to "all".
				if (!isChecked) {
					if (owner.sources.none { it.isChecked }) owner.sourceAll.isChecked = true
				} else owner.sourceAll.isChecked = false
				owner.initialized = true
				owner.search(true)
			}
			0 -> if (owner.initialized) { // onCheckedChanged : allSource
				// An all box can't be unchecked directly. It is set back to checked, and that
				// reentrant call, with isChecked true, clears the individual boxes and searches.
				if (isChecked) {
					owner.initialized = false
					for (box in owner.sources) box.isChecked = false
					owner.initialized = true
					owner.search(true)
				} else buttonView.isChecked = true
			}
			2 -> if (owner.initialized) { // onCheckedChanged : allCategory
				if (isChecked) {
					owner.initialized = false
					for (box in owner.categories) box.isChecked = false
					owner.initialized = true
					owner.search(true)
				} else buttonView.isChecked = true
			}
			3 -> if (owner.initialized) { // onCheckedChanged : category
				owner.initialized = false
				if (!isChecked) {
					if (owner.categories.none { it.isChecked }) owner.categoryAll.isChecked = true
				} else owner.categoryAll.isChecked = false
				owner.initialized = true
				owner.search(true)
			}
			4 -> if (owner.initialized) { // onCheckedChanged : allState
				if (isChecked) {
					owner.initialized = false
					for (box in owner.states) box.isChecked = false
					owner.initialized = true
					owner.search(true)
				} else buttonView.isChecked = true
			}
			else -> if (owner.initialized) { // onCheckedChanged : state
				owner.initialized = false
				if (!isChecked) {
					if (owner.states.none { it.isChecked }) owner.stateAll.isChecked = true
				} else owner.stateAll.isChecked = false
				owner.initialized = true
				owner.search(true)
			}
		}
    }
}
