package ixlalor.rhythmmasterplus.rmpmaker

import android.app.AlertDialog
import ixlalor.rhythmmasterplus.R

/**
 * Asks whether unsaved edits may be discarded; OK exits the maker as the config dialog's Exit does.
 * Posted, so the question shows over the config dialog that Back shows right after it.
 */
class DiscardConfirm(private val maker: RmpMakerConfigDialog) {
    fun perform() = maker.handler.post {
        AlertDialog.Builder(maker.activity)
            .setMessage(R.string.maker_discard_confirm)
            .setPositiveButton(R.string.ok, MakerDialogClickListener(maker, 1))
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
