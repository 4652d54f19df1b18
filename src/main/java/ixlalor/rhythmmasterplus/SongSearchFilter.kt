/*
 * Turns the filter panel's state into search arguments. search() maps the checked button of either
 * sort group to a sort code. It turns each checkbox group into a bitmask, or -1 when that group's
 * "all" box is checked. It then passes these with the query text and rnd to searchListener. Every
 * lateinit control and the listener must be assigned before initialized becomes true, because
 * search() reads them all without checks.
 */
package ixlalor.rhythmmasterplus

import android.app.AlertDialog
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioGroup

/**
 * 搜索与筛选控制器：读取排序、来源、分类和状态控件，并通过 [searchListener] 回调搜索条件。
 */
internal class SongSearchFilter {
    var dirty = false
    /**
     * When true, search() adds 8 to the sort code.
     */
    var hasSecondRow = false
    var dialog: AlertDialog? = null
    // 为 false 时 search() 直接返回
    var initialized = false
    // 筛选面板控件
    lateinit var searchText: EditText
    lateinit var sortGroup1: RadioGroup
    lateinit var sortGroup2: RadioGroup
    lateinit var sources: Array<CheckBox>
    lateinit var categories: Array<CheckBox>
    lateinit var states: Array<CheckBox>
    lateinit var sourceAll: CheckBox
    lateinit var categoryAll: CheckBox
    lateinit var stateAll: CheckBox
    lateinit var searchListener: (String, Int, Int, Int, Int, Boolean) -> Unit

    /** 收集当前搜索条件并回调 [searchListener]。
     * @param rnd 原样作为 searchListener 的最后一个参数传递。 */
    fun search(rnd: Boolean) {
        // 筛选面板控件未初始化前不执行
        if (!initialized) return
        // ① 排序：按 RadioGroup 选中项取排序方式
        //    group1 = 编号 / 名称 / 难度；group2 = AC / 时间 / 作者 / BPM
        val sortSong = when {
            // group1 is checked first, so when both groups have a selection, group2 is ignored. A
            // checked id not listed here gives 0.
            sortGroup1.checkedRadioButtonId != -1 -> when (sortGroup1.checkedRadioButtonId) {
                ViewIds.sort_id -> 1
                ViewIds.sort_name -> 2
                ViewIds.sort_difficulty -> 3
                else -> 0
            }
            // Codes here continue from group1's, running 4 to 7.
            sortGroup2.checkedRadioButtonId != -1 -> when (sortGroup2.checkedRadioButtonId) {
                ViewIds.sort_allcombo -> 4
                ViewIds.sort_time -> 5
                ViewIds.sort_artist -> 6
                ViewIds.sort_bpm -> 7
                else -> 0
            }
            else -> 0
        }
        // ② 筛选位掩码：全选时为 -1，否则按勾选项逐位编码
        val songSource = if (sourceAll.isChecked) -1 else toBitmask(sources.map { it.isChecked }.toBooleanArray())
        val songCategory = if (categoryAll.isChecked) -1 else toBitmask(
            categories.map { it.isChecked }.toBooleanArray())
        val songLevel = if (stateAll.isChecked) -1 else toBitmask(states.map { it.isChecked }.toBooleanArray())
        // For example, sorting by name (2) with hasSecondRow true sends 10.
        searchListener.invoke(searchText.text.toString(), sortSong + (if (hasSecondRow) 8 else 0), songSource, songCategory, songLevel, rnd)
    }

    companion object {
        /**
         * An empty array, or one with nothing checked, gives 0, which differs from the -1 sent for
         * "all".
         */
        fun toBitmask(list: BooleanArray): Int = list.foldIndexed(0) { index, acc, b -> if (b) acc + (1 shl index) else acc }
    }
}
