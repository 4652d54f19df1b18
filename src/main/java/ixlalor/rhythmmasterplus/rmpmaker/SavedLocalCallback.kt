/*
 * A no-argument function object that stores the maker's chart as a local song entry with its
 * calcAllCombo total, then clears isModified and shows the saved toast.
 */
package ixlalor.rhythmmasterplus.rmpmaker

import app.util.SharedUtils
import ixlalor.rhythmmasterplus.R

// 保存为本地曲目的回调：写入本地曲库，使曲目出现在列表中
internal class SavedLocalCallback(
    private val maker: RmpMakerConfigDialog
) : () -> Unit {
    override fun invoke() {
        SharedUtils.saveLocalSongEntry(maker, maker.rmp.calcAllCombo())
        maker.isModified = false
        maker.showToast(R.string.maker_saved)
    }
}
