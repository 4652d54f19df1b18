/*
 * A no-argument function object: invoking it clears maker.isModified, then shows the maker_saved
 * toast.
 */
package ixlalor.rhythmmasterplus.rmpmaker

import ixlalor.rhythmmasterplus.R

// saveRmp 完成后的回调：谱面已写入，清除未保存标记
internal class SavedCallback(
    private val maker: RmpMakerConfigDialog
) : () -> Unit {
    override fun invoke() {
        maker.isModified = false
        maker.showToast(R.string.maker_saved)
    }
}
