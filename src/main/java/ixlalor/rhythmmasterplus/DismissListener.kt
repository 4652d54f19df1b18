/*
 * When a dialog is dismissed, type 0 clears the GameActivity's ready flag, and any other type
 * marks the SongInfoDialog's session as neither open nor in the foreground.
 */
package ixlalor.rhythmmasterplus

import android.content.DialogInterface

class DismissListener(private val owner: Any, private val type: Int) : DialogInterface.OnDismissListener {
    override fun onDismiss(di: DialogInterface) {
    	when(type) {
    	    0 -> (owner as GameActivity).isReady = false
    	    else -> (owner as SongInfoDialog).sessionState.run {
                // 显式重置状态
                isOpen = false
                isForeground = false
            }
    	}
    }
}
