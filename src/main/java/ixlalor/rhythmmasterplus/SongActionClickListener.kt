/*
 * Drives the song dialog's action buttons by kind. Kind 1 requests a pinned shortcut that encodes
 * the difficulty, options and sliders in its id. Kind 0 launches the game once the audio file
 * exists, fetching a cover image first when none is on disk. Any other kind toggles playback.
 */
package ixlalor.rhythmmasterplus

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import ixlalor.rhythmmasterplus.util.CallbackHolder
import java.io.File

class SongActionClickListener(
	val owner: SongInfoDialog,
	val kind: Int
): View.OnClickListener {

	override fun onClick(v: View) {
		when(kind) {
			// Outside 0..1, the button toggles play/pause and swaps its own icon. Resuming also
			// calls updateProgress.
			!in 0..1 -> if (owner.mediaPlayer.playing) {
				owner.mediaPlayer.pause()
				(v as ImageView).setImageResource(R.drawable.play)
			} else {
				owner.mediaPlayer.start()
				(v as ImageView).setImageResource(R.drawable.pause)
				owner.updateProgress()
			}
			1 -> {
				val thumbFile = owner.songInfo.getFile(owner.context, "_thumb.jpg")
				val shortcutManager = owner.context.getSystemService(ShortcutManager::class.java)
				if (shortcutManager!!.isRequestPinShortcutSupported) {
					val difficulty = owner.difficultyIndex

					val options = arrayOf(owner.noteMirrorCheck, owner.musicReverseCheck, owner.playStrictCheck, owner.autoPlayCheck)
					var j = 0
					val choiceValues: MutableList<Int> = ArrayList()
					for (cb in options) {
						// Each checked option sets one bit by its position: mirror 1, reverse 2,
						// strict 4, auto 8. The sum is then shifted left by 4.
						choiceValues.add(if (cb.isChecked) 1 shl j else 0)
						j++
					}

					var choices = 0
					for (value in choiceValues) choices += value
					choices = choices shl 4

					val noteSpeed = owner.noteSpeedSeek.progress
					val musicSpeed = owner.musicSpeedSeek.progress
					val musicPitch = owner.musicPitchSeek.progress

					// For example, with mirror and auto checked (1 + 8 = 9, shifted to 144) and
					// difficulty 2, choices becomes 146.
					choices += difficulty
					// Each slider (0-190) takes its own byte: note speed 0-7, pitch 8-15, music speed 16-23.
					val soundInfo = noteSpeed or (musicSpeed shl 16) or (musicPitch shl 8)
					// The id joins the song path, choices and soundInfo, so each distinct setup
					// gets its own shortcut id. The icon is the thumbnail bitmap when the file
					// exists and decodes; otherwise it is the no-cover resource.
					val shortcutId = owner.songInfo.songPath + "_" + choices + "_" + soundInfo
					val info = ShortcutInfo.Builder(owner.context, shortcutId)
						.setShortLabel(owner.name.text.toString())
						.setIcon(
							thumbFile.takeIf(File::exists)?.path
								?.let(BitmapFactory::decodeFile)?.let(Icon::createWithBitmap)
								?: Icon.createWithResource(owner.context, R.drawable.rm_no_cover)
						)
						.setIntent(owner.buildGameIntent().setAction(Intent.ACTION_VIEW))
						.build()

					owner.seeking = false
					// The result intent is wrapped in an immutable broadcast PendingIntent, and
					// its sender is passed as the pin callback.
					val requestAndMakeResult = shortcutManager.createShortcutResultIntent(info)
					val successCallback = PendingIntent.getBroadcast(
						owner.context, 0, requestAndMakeResult, PendingIntent.FLAG_IMMUTABLE
					)
					shortcutManager.requestPinShortcut(info, successCallback.intentSender)
				}
			}
			else -> {
				// When the audio is missing, a toast is shown and loadMp3 is started, and nothing
				// launches on this click.
				if (!owner.getAudioFile().exists()) {
					Toast.makeText(owner.context, R.string.audio_not_ready, Toast.LENGTH_SHORT).show()
					owner.loadMp3()
					return
				}
				// loadingDone lets the launch path run only once. The dialog is also made
				// non-cancelable and playback is paused.
				if (owner.loadingDone) return
				owner.loadingDone = true
				owner.dialog.setCancelable(false)
				owner.pauseButton.setImageResource(R.drawable.play)
				if (owner.mediaPlayer.playing) owner.mediaPlayer.pause()

				val songPath = owner.songInfo.songPath
				// The token is captured so download callbacks launch the game only if owner.token
				// still equals it when they run.
				val token = owner.token

				owner.context.handler.sendEmptyMessage(9026)
				val imageFile2 = owner.songInfo.getFile(owner.context, ".jpg")
				val imageFile = owner.songInfo.getFile(owner.context, "_ipad.jpg")
				// The game launches at once if either the .jpg or the _ipad.jpg image exists.
				// Otherwise, ixlalor songs download the _ipad image directly, official or legacy
				// songs use downloadRes, and all other songs launch without an image.
				if (imageFile.exists() || imageFile2.exists()) owner.launchGame()
				else if (owner.songInfo.isIxlalor) {
					fun launchIfCurrent() {
						if (owner.token == token) owner.launchGame()
					}
					owner.downloader.downloadFile("song/$songPath/${imageFile.name}", imageFile.path, CallbackHolder().apply {
						onComplete { if (owner.token == token) launchIfCurrent() }
					})
				} else if (owner.songInfo.isOfficial || owner.songInfo.isLegacy) {
					// Both downloadRes callbacks launch when the token still matches; the second
					// also returns true.
					owner.downloader.downloadRes(owner.songInfo, "_ipad.jpg", "image/jpeg"
						, { if (owner.token == token) owner.launchGame() }
						, { if (owner.token == token) owner.launchGame(); true }
					)
				} else owner.launchGame()
			}
		}
	}
}
