/*
 * Builds a song search dialog and turns every change made in it into one call of the stored
 * callback. createDialog inflates the layout, wires the search field, two sort radio groups and
 * three checkbox filter groups, then applies the defaults with listeners muted. Each listener path
 * ends in notifySearchListener, which packs the text, a sort code, three filter bitmasks and a
 * reset flag into that call. The shared reactToChanges flag is cleared around programmatic check
 * changes so that the listeners they trigger do nothing. It starts false, so notifications before
 * createDialog finishes are dropped, and show needs createDialog first because dialog is lateinit.
 */
package ixlalor.rhythmmasterplus

import android.app.Activity
import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView

import ixlalor.rhythmmasterplus.util.hideKeyboard
import ixlalor.rhythmmasterplus.view.MaxSizeLinearLayout

class SearchDialog {

    private lateinit var dialog: AlertDialog
    private lateinit var searchText: EditText
    /**
     * Arguments in order are the search text, the sort code, the source, category and state masks,
     * and the reset flag, as built in notifySearchListener.
     */
    private lateinit var searchListener: (String, Int, Int, Int, Int, Boolean) -> Unit

    /**
     * The sorts are split across two groups, and checking one group clears the other, so at most
     * one group holds a check after a user change.
     */
    private lateinit var sortGroup1: RadioGroup
    private lateinit var sortGroup2: RadioGroup

    private lateinit var sourceAll: CheckBox
    private lateinit var categoryAll: CheckBox
    private lateinit var stateAll: CheckBox

    /**
     * Array order fixes the bit positions in the masks, so reordering these arrays changes what
     * the callback receives.
     */
    private lateinit var sources: Array<out CheckBox>
    private lateinit var categories: Array<out CheckBox>
    private lateinit var states: Array<out CheckBox>

    private var reactToChanges = false

    /**
     * reverseOrder is changed only by resetAll and by a click on the already selected sort, so it
     * carries over when another sort is chosen.
     */
    private var reverseOrder = false
    private var sortJustChanged = false

    fun createDialog(context: Activity, searchListener: (String, Int, Int, Int, Int, Boolean) -> Unit) {
        this.searchListener = searchListener

        val root =
            LayoutInflater.from(context)
                .inflate(R.layout.layout_search, context.findViewById(R.id.main_root), false) as MaxSizeLinearLayout
        root.setMaxHeightDp(393)

        searchText = root.findViewById(R.id.search_song_edittext)
        val searchClear = root.findViewById<ImageView>(R.id.search_song_clear)
        val searchSearch = root.findViewById<ImageView>(R.id.search_song_search)

        sortGroup1 = root.findViewById(R.id.sort_group_1)
        sortGroup2 = root.findViewById(R.id.sort_group_2)

        sourceAll = root.findViewById(R.id.source_all)
        val sourceBookmark = root.findViewById<CheckBox>(R.id.source_bookmark)
        val sourceOfficial = root.findViewById<CheckBox>(R.id.source_official)
        val sourceLegacy = root.findViewById<CheckBox>(R.id.source_legacy)
        val sourceIxlalor = root.findViewById<CheckBox>(R.id.source_ixlalor)

        categoryAll = root.findViewById(R.id.category_all)
        val category1 = root.findViewById<CheckBox>(R.id.category_1)
        val category2 = root.findViewById<CheckBox>(R.id.category_2)
        val category3 = root.findViewById<CheckBox>(R.id.category_3)
        val category4 = root.findViewById<CheckBox>(R.id.category_4)
        val category5 = root.findViewById<CheckBox>(R.id.category_5)
        val category6 = root.findViewById<CheckBox>(R.id.category_6)
        val category7 = root.findViewById<CheckBox>(R.id.category_7)

        stateAll = root.findViewById(R.id.state_all)
        val stateAllCombo = root.findViewById<CheckBox>(R.id.state_all_combo)
        val stateAllPerfect = root.findViewById<CheckBox>(R.id.state_all_perfect)
        val stateSSS = root.findViewById<CheckBox>(R.id.state_sss)
        val stateNotUnlock = root.findViewById<CheckBox>(R.id.state_not_unlock)
        val stateUnlock = root.findViewById<CheckBox>(R.id.state_unlock)
        val stateNotComplete = root.findViewById<CheckBox>(R.id.state_not_complete)
        val stateComplete = root.findViewById<CheckBox>(R.id.state_complete)

        val searchReset = root.findViewById<TextView>(R.id.search_song_reset)
        val searchClose = root.findViewById<TextView>(R.id.search_song_close)

        sources = arrayOf(sourceBookmark, sourceOfficial, sourceLegacy, sourceIxlalor)
        categories = arrayOf(category1, category2, category3, category4, category5, category6, category7)
        states = arrayOf(
            stateAllCombo, stateAllPerfect, stateSSS,
            stateNotUnlock, stateUnlock, stateNotComplete, stateComplete
        )

        // resetAll does not mute listeners itself; callers clear reactToChanges around it, or each
        // setter below would fire listeners and searches.
        val resetAll = {
            searchText.text = null
            sortGroup1.check(R.id.sort_default)
            sortGroup2.clearCheck()

            sources.forEach { it.isChecked = false }
            sourceAll.isChecked = true
            categories.forEach { it.isChecked = false }
            categoryAll.isChecked = true
            states.forEach { it.isChecked = false }
            stateAll.isChecked = true
            // The default order, and no pending check change, so a click on the checked sort flips it.
            reverseOrder = false
            sortJustChanged = false
        }

        // Returning true consumes every editor action, but only the IME search action hides the
        // keyboard and sends a search.
        searchText.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                v.clearFocus()
                hideKeyboard(v)
                notifySearchListener()
            }
            true
        }

        searchClear.setOnClickListener {
            // Clearing the text has no watcher attached, so the search is sent explicitly.
            searchText.text = null
            notifySearchListener()
        }
        searchSearch.setOnClickListener {
            hideKeyboard(searchText)
            notifySearchListener()
        }

        // A click right after a check change only selects the sort; a click on the already selected one flips the order
        val sortItemClickCallback = { v: View ->
            if (sortJustChanged) sortJustChanged = false
            else {
                reverseOrder = !reverseOrder
                notifySearchListener()
            }
        }
        val sortItemCheckedChangeListener = RadioGroup.OnCheckedChangeListener { _, _ ->
            sortJustChanged = true
            // Every listener acts only while reactToChanges is true. It is cleared around
            // programmatic changes so that the listeners they trigger do not cascade or notify,
            // then set again so that exactly one notification is sent.
            if (reactToChanges) {
                reactToChanges = false
                // Clearing the other group keeps a single sort active; its own listener is muted
                // and does not notify.
                sortGroup2.clearCheck()

                reactToChanges = true
                notifySearchListener()
            }
        }
        sortGroup1.run {
            for (i in 0 until childCount)
                getChildAt(i).setOnClickListener(sortItemClickCallback)
            setOnCheckedChangeListener(sortItemCheckedChangeListener)
        }
        sortGroup2.run {
            for (i in 0 until childCount)
                getChildAt(i).setOnClickListener(sortItemClickCallback)
            setOnCheckedChangeListener { _, _ ->
                sortJustChanged = true
                if (reactToChanges) {
                    reactToChanges = false
                    sortGroup1.clearCheck()

                    reactToChanges = true
                    notifySearchListener()
                }
            }
        }

        // Checking All unchecks every source in one muted pass. Unchecking All directly re-checks
        // it, which reenters this listener with b true, so the user cannot leave the group with no
        // box and one search is still sent.
        sourceAll.setOnCheckedChangeListener { checkBox, b ->
            if (reactToChanges) {
                if (b) {
                    reactToChanges = false
                    sources.forEach { it.isChecked = false }

                    reactToChanges = true
                    notifySearchListener()
                } else checkBox.isChecked = true
            }
        }
        // Together with the All listener, this keeps All checked exactly when no single source is
        // checked. For example, unchecking the last checked source re-checks All while muted and
        // then sends one search.
        sources.forEach {
            it.setOnCheckedChangeListener { _, b ->
                if (reactToChanges) {
                    reactToChanges = false
                    if (b) sourceAll.isChecked = false
                    else if (sources.none { sourceState -> sourceState.isChecked }) sourceAll.isChecked = true

                    reactToChanges = true
                    notifySearchListener()
                }
            }
        }

        // Same pattern as the source group, applied to categories.
        categoryAll.setOnCheckedChangeListener { checkBox, b ->
            if (reactToChanges) {
                if (b) {
                    reactToChanges = false
                    categories.forEach { it.isChecked = false }

                    reactToChanges = true
                    notifySearchListener()
                } else checkBox.isChecked = true
            }
        }
        // Checking any category clears All; unchecking the last one restores it.
        categories.forEach {
            it.setOnCheckedChangeListener { _, b ->
                if (reactToChanges) {
                    reactToChanges = false
                    if (b) categoryAll.isChecked = false
                    else if (categories.none { categoryState -> categoryState.isChecked }) categoryAll.isChecked = true

                    reactToChanges = true
                    notifySearchListener()
                }
            }
        }

        // Same pattern as the source group, applied to states.
        stateAll.setOnCheckedChangeListener { checkBox, b ->
            if (reactToChanges) {
                if (b) {
                    reactToChanges = false
                    states.forEach { it.isChecked = false }

                    reactToChanges = true
                    notifySearchListener()
                } else checkBox.isChecked = true
            }
        }
        // Checking any state clears All; unchecking the last one restores it.
        states.forEach {
            it.setOnCheckedChangeListener { _, b ->
                if (reactToChanges) {
                    reactToChanges = false
                    if (b) stateAll.isChecked = false
                    else if (states.none { stateState -> stateState.isChecked }) stateAll.isChecked = true

                    reactToChanges = true
                    notifySearchListener()
                }
            }
        }

        searchReset.setOnClickListener {
            // Muting around resetAll turns the whole reset into one search instead of one per
            // changed control.
            reactToChanges = false
            resetAll()
            reactToChanges = true
            notifySearchListener()
        }
        // hide keeps the dialog and its current selections, so a later show reopens it as the user
        // left it.
        searchClose.setOnClickListener { dialog.hide() }

        dialog =
            AlertDialog.Builder(context)
                .setView(root)
                .setOnCancelListener { searchText.clearFocus() }
                .create()

        // The initial defaults are applied with listeners muted. Setting reactToChanges to true
        // afterwards enables the listeners, but no search is sent until the user acts or
        // performSearch is called.
        reactToChanges = false
        resetAll()
        reactToChanges = true
    }

    /**
     * reset is passed through to the callback; as with every other path, nothing is sent while
     * reactToChanges is false.
     */
    fun performSearch(reset: Boolean) = notifySearchListener(reset)

    /** The song list has loaded (false): the current search is run on it. */
    fun setLoading(loading: Boolean) {
        if (!loading) notifySearchListener()
    }

    /**
     * Nothing is sent while reactToChanges is false, so batch updates made with it cleared produce
     * no callbacks. The sort code is 0 to 7 plus REVERSE_FLAG, so sort_name reversed gives 2 + 8 =
     * 10. A filter of -1 means its "All" box is checked; otherwise bit i is set for checked box i.
     * For example, sources checked as [false, true, false, true] give 2 + 8 = 10.
     */
    private fun notifySearchListener(reset: Boolean = true) {
        if (reactToChanges) {
            searchListener(
                searchText.text.toString(),
                when {
                    // A check in sortGroup1 wins over sortGroup2, and sort_default has no branch
                    // of its own, so it gives 0 through else, the same as no check at all.
                    sortGroup1.checkedRadioButtonId != -1 -> when (sortGroup1.checkedRadioButtonId) {
                        R.id.sort_id -> 1
                        R.id.sort_name -> 2
                        R.id.sort_difficulty -> 3
                        else -> 0
                    }

                    sortGroup2.checkedRadioButtonId != -1 -> when (sortGroup2.checkedRadioButtonId) {
                        R.id.sort_allcombo -> 4
                        R.id.sort_time -> 5
                        R.id.sort_artist -> 6
                        R.id.sort_bpm -> 7
                        else -> 0
                    }

                    else -> 0
                } + if (reverseOrder) REVERSE_FLAG else 0,
                if (sourceAll.isChecked) -1 else sources.map { it.isChecked }.toBooleanArray().toBitmask(),
                if (categoryAll.isChecked) -1 else categories.map { it.isChecked }.toBooleanArray().toBitmask(),
                if (stateAll.isChecked) -1 else states.map { it.isChecked }.toBooleanArray().toBitmask(),
                reset
            )
        }
    }

    fun show(): Unit = dialog.show()

    /**
     * Each true entry at index i adds 1 shl i. For example, [true, false, true] gives 1 + 4 = 5,
     * and at most seven boxes per group stay far inside Int.
     */
    private fun BooleanArray.toBitmask() = foldIndexed(0) { i, a, bit -> a + if (bit) 1 shl i else 0 }
}

/**
 * Bit 3 lies above the sort codes 0 to 7, which use only bits 0 to 2, so the flag never overlaps a
 * code.
 */
private const val REVERSE_FLAG = 0b1000
