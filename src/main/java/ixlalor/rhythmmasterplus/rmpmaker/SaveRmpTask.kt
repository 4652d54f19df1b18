package ixlalor.rhythmmasterplus.rmpmaker

import app.util.SharedUtils

// saveRmpAsync 的后台任务
internal class SaveRmpTask(
    private val editor: RmpMakerConfigDialog
) : () -> Unit {
    override fun invoke() {
        // syncRmp runs on whatever thread invokes this task.
        SharedUtils.syncRmp(editor)
    }
}
