/*
 * Shows the owner's alertDialog when run, for any caseIndex, since every branch makes the same
 * show call.
 */
package ixlalor.rhythmmasterplus.rmpmaker

class DialogShowRunnable(
    val owner: RmpMakerConfigDialog,
    val caseIndex: Int
) : Runnable {
    override fun run() {
        when (caseIndex) {
            0 -> owner.alertDialog.show()
            1 -> owner.alertDialog.show()
            2 -> owner.alertDialog.show()
            else -> owner.alertDialog.show()
        }
    }
}
