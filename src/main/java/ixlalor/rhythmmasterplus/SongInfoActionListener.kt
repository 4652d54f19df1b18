/*
 * Handles four buttons of the song detail dialog, chosen by action: 0 closes the dialog and asks
 * to confirm deletion, 1 offers to clear one or all score history, 2 opens RmpMakerActivity for
 * the shown song and difficulty, and any other value offers a list of files to download again. The
 * choice dialogs hand the pick to SongInfoDialogListener, using its action 2 for the delete
 * confirm, 1 for history and 0 for downloads.
 */
package ixlalor.rhythmmasterplus

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.View
import ixlalor.rhythmmasterplus.data.SongInfoIxlalor

class SongInfoActionListener(songDetail: SongInfoDialog, context: MainActivity, action: Int) : View.OnClickListener {
	val context: MainActivity
	val songDetail: SongInfoDialog
	val action: Int

	/**
	 * Same as the primary constructor with the first two arguments swapped.
	 */
	constructor(context: MainActivity, songDetail: SongInfoDialog, action: Int) : this(songDetail, context, action)

	override fun onClick(view: View) {
		when (action) {
			0 -> {
				this.songDetail.dialog.cancel()
				val builder = AlertDialog.Builder(context)
				val file = this.songDetail.songInfo.getFile(context, "_thumb.jpg")
				// The song's thumbnail on disk is used as the dialog icon when present; otherwise
				// a built-in placeholder is shown.
				if (file.exists()) {
					builder.setIcon(Drawable.createFromPath(file.getPath()))
				} else {
					builder.setIcon(ResourceIds.rm_no_cover)
				}
				builder.setTitle(context.getString(StringIds.delete_confirm_title, this.songDetail.songInfo.name))
					.setPositiveButton(StringIds.ok, SongInfoDialogListener(2, context, this.songDetail))
					.setNegativeButton(StringIds.cancel, null).show()
			}
			1 -> {
				val builder = AlertDialog.Builder(context).setTitle(StringIds.detail_del_history)
				val items = arrayOf<CharSequence>(
					context.getString(StringIds.detail_del_one),
					context.getString(StringIds.detail_del_all)
				)
				// Item 0 reaches index 0 there, which deletes only the current play speed's
				// history; item 1 deletes every speed.
				builder.setItems(items, SongInfoDialogListener(1, context, this.songDetail))
					.setNegativeButton(StringIds.cancel, null).show()
			}
			2 -> {
				// Preview playback is paused before the maker activity opens, and the button icon
				// is switched to play to match.
				if (this.songDetail.mediaPlayer.playing) {
					this.songDetail.mediaPlayer.pause()
					this.songDetail.pauseButton.setImageResource(ResourceIds.play)
				}
				val songInfo = this.songDetail.songInfo
				val chooseMode = this.songDetail.difficultyIndex
				context.handler.sendEmptyMessage(9025)
				// The cast to SongInfoIxlalor is only reached when isIxlalor is true, because && stops
				// early; other song kinds send false for useMp4.
				context.startActivity(
					Intent(context, RmpMakerActivity::class.java).putExtra("songId", songInfo.ID)
						.putExtra("songInfoPath", songInfo.songPath).putExtra("songInfoOfficial", songInfo.isOfficial)
						.putExtra("songInfoLegacy", songInfo.isLegacy).putExtra("songInfoIxlalor", songInfo.isIxlalor)
						.putExtra("songInfoLocal", songInfo.isLocal).putExtra("songLevel", songInfo.getHard(chooseMode))
						.putExtra("songName", songInfo.name).putExtra("artist", songInfo.songArtist)
						.putExtra("chooseMode", chooseMode).putExtra("songBpm", songInfo.songBpm)
						.putExtra("useMp4", songInfo.isIxlalor && (songInfo as SongInfoIxlalor).useMp4)
				)
			}
			else -> {
				val builder = AlertDialog.Builder(context).setTitle(StringIds.detail_redownload)
				val items = arrayOf<CharSequence>(
					context.getString(StringIds.detail_dl_thumb),
					context.getString(StringIds.detail_dl_bg),
					context.getString(StringIds.detail_dl_music),
					context.getString(StringIds.detail_dl_chart),
					context.getString(StringIds.detail_dl_all_charts)
				)
				// The five items map in order to indices 0 to 4 of SongInfoDialogListener action
				// 0: thumbnail, background, music, current chart, all charts.
				builder.setItems(items, SongInfoDialogListener(0, context, this.songDetail))
					.setNegativeButton(StringIds.cancel, null).show()
			}
		}
	}

	init {
		this.songDetail = songDetail
		this.context = context
		this.action = action
	}
}
