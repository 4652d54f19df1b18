/*
 * Handles cancellation of two kinds of dialog, chosen by kind. Kind 0 clears focus from the
 * filter's search text. Any other kind closes the session and stops and releases the media player.
 */
package ixlalor.rhythmmasterplus

import android.content.DialogInterface
import android.view.View

class DialogCancelListener(
	val owner: Any,
	val kind: Int
) : DialogInterface.OnCancelListener {

	override fun onCancel(dialog: DialogInterface) {
		if (kind == 0) {
			val view: View = (owner as SongSearchFilter).searchText
			view.clearFocus()
		} else {
			(owner as SongInfoDialog).sessionState.let {
				it.isOpen = false
				it.isForeground = false
			}
			// Stopping or releasing the player can throw, and any such exception is ignored, so
			// cancellation still completes.
			try {
				if (owner.mediaPlayer.playing) owner.mediaPlayer.stop()
				owner.mediaPlayer.release()
			} catch (e: Exception) {}
		}
	}
}
