package ixlalor.rhythmmasterplus.rmpmaker

class DialogShowRunnable(
    val owner: RmpMakerConfigDialog,
    val caseIndex: Int
) : Runnable {
    override fun run() {
        // Every case shows the same dialog, so caseIndex does not change the result.
        when (caseIndex) {
            0 -> owner.dialog.show()
            1 -> owner.dialog.show()
            2 -> owner.dialog.show()
            else -> owner.dialog.show()
        }
    }
}
