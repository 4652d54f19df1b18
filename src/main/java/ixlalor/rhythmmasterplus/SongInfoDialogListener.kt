/*
 * Carries out choices made in the song detail and settings dialogs, chosen first by action and
 * then by the clicked item index. Action 0 downloads a song's files again, action 1 deletes score
 * history rows, action 2 removes the song from the local song list file and refreshes the list,
 * and any other value restores settings defaults. host and target are cast per action:
 * MainActivity and SongInfoDialog for actions 0 to 2, LinearLayout and SettingsPage otherwise.
 * Each download callback compares the dialog's token and song path with values captured at the
 * start, so toasts and control changes only happen if the dialog still shows that song.
 */
package ixlalor.rhythmmasterplus

import android.content.DialogInterface
import android.database.sqlite.SQLiteDatabase
import android.view.KeyEvent
import android.widget.LinearLayout
import android.widget.Toast
import com.google.gson.Gson
import ixlalor.rhythmmasterplus.data.LocalSongLoader
import ixlalor.rhythmmasterplus.util.CallbackHolder
import ixlalor.rhythmmasterplus.util.DefaultSettings
import ixlalor.rhythmmasterplus.util.SettingsDefaults
import ixlalor.rhythmmasterplus.util.logError
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger

class SongInfoDialogListener(action: Int, host: KeyEvent.Callback, target: Any) : DialogInterface.OnClickListener {
	val action: Int
	val target: Any
	val host: KeyEvent.Callback
	override fun onClick(dialog: DialogInterface, index: Int) {
		when (action) {
			0 -> {
				val songDetail = target as SongInfoDialog
				val context = host as MainActivity
				when (index) {
					0 -> {
						// Captured before the download so callbacks can skip their UI work when
						// the dialog's token or song path has changed in the meantime.
						val token = songDetail.token
						val songPath = songDetail.songInfo.songPath
						val file = songDetail.songInfo.getFile(songDetail.context, "_thumb.jpg")
						if (songDetail.songInfo.isIxlalor) {
							// Ixlalor downloads go to a .download file beside the target, deleted
							// first so a leftover from an earlier try is not taken for success;
							// only on success is it renamed over the thumbnail.
							val temp: File = File(file.getPath() + ".download")
							temp.delete()
							val configure: CallbackHolder.() -> Unit = {
								onSuccess {
									// A reported success counts only if the temp file exists and
									// renameTo moves it; otherwise the failure toast is shown.
									val moved = temp.exists() && temp.renameTo(file)
									if (songDetail.token == token && songDetail.songInfo.songPath == songPath) {
										Toast.makeText(
											songDetail.context,
											if (moved) StringIds.detail_dl_done_reload else StringIds.detail_dl_failed,
											Toast.LENGTH_SHORT
										).show()
									}
								}
								onFailure {
									temp.delete()
									if (songDetail.token == token && songDetail.songInfo.songPath == songPath) {
										Toast.makeText(songDetail.context, StringIds.detail_dl_failed, Toast.LENGTH_SHORT).show()
									}
								}
							}
							// The configure lambda registers both handlers on a fresh
							// CallbackHolder before it is handed to downloadFile.
							val callbacks = CallbackHolder()
							configure(callbacks)
							// The remote path is song/, the song path, then the local file's name;
							// for path p and file name x.jpg it is song/p/x.jpg.
							songDetail.downloader.downloadFile(
								"song/" + songPath + "/" + file.getName(),
								temp.getPath(),
								callbacks
							)
						} else {
							// The non-Ixlalor path moves the old thumbnail aside first; a failed download
							// puts it back and is toasted.
							val old: File = File(file.getPath() + ".old")
							// With no thumbnail present nothing is moved, so the failure
							// callback's renameTo has no .old file to restore.
							if (file.exists()) file.renameTo(old)
							songDetail.downloader.downloadRes(
								songDetail.songInfo, "_thumb.jpg", "image/jpeg",
								{
									old.delete()
									if (songDetail.token == token && songDetail.songInfo.songPath == songPath) {
										Toast.makeText(songDetail.context, StringIds.detail_dl_done_reload, Toast.LENGTH_SHORT).show()
									}
								},
								{
									old.renameTo(file)
									if (songDetail.token == token && songDetail.songInfo.songPath == songPath) {
										Toast.makeText(songDetail.context, StringIds.detail_dl_failed, Toast.LENGTH_SHORT).show()
									}
									true
								}
							)
						}
					}
					1 -> {
						val token = songDetail.token
						val songPath = songDetail.songInfo.songPath
						// Same flow as the thumbnail, for the _ipad.jpg image, except the
						// non-Ixlalor path keeps no .old copy to restore on failure.
						val file = songDetail.songInfo.getFile(songDetail.context, "_ipad.jpg")
						if (songDetail.songInfo.isIxlalor) {
							val temp: File = File(file.getPath() + ".download")
							temp.delete()
							val configure: CallbackHolder.() -> Unit = {
								onSuccess {
									val moved = temp.exists() && temp.renameTo(file)
									if (songDetail.token == token && songDetail.songInfo.songPath == songPath) {
										Toast.makeText(
											songDetail.context,
											if (moved) StringIds.detail_dl_done_reload else StringIds.detail_dl_failed,
											Toast.LENGTH_SHORT
										).show()
									}
								}
								onFailure {
									temp.delete()
									if (songDetail.token == token && songDetail.songInfo.songPath == songPath) {
										Toast.makeText(songDetail.context, StringIds.detail_dl_failed, Toast.LENGTH_SHORT).show()
									}
								}
							}
							val callbacks = CallbackHolder()
							configure(callbacks)
							songDetail.downloader.downloadFile(
								"song/" + songPath + "/" + file.getName(),
								temp.getPath(),
								callbacks
							)
						} else {
							songDetail.downloader.downloadRes(
								songDetail.songInfo, "_ipad.jpg", "image/jpeg",
								{
									if (songDetail.token == token && songDetail.songInfo.songPath == songPath) {
										Toast.makeText(songDetail.context, StringIds.detail_dl_done_reload, Toast.LENGTH_SHORT).show()
									}
								},
								{
									if (songDetail.token == token && songDetail.songInfo.songPath == songPath) {
										Toast.makeText(songDetail.context, StringIds.detail_dl_failed, Toast.LENGTH_SHORT).show()
									}
									true
								}
							)
						}
					}
					2 -> {
						val token = songDetail.token
						val songPath = songDetail.songInfo.songPath
						// Playback is paused and the controls are disabled while the audio file is
						// replaced; the success and failure callbacks enable both again.
						if (songDetail.mediaPlayer.playing) {
							songDetail.mediaPlayer.pause()
							songDetail.pauseButton.setImageResource(ResourceIds.play)
							// The pause button is disabled only when playback was running, while
							// mpBar on the next line is disabled in every case.
							songDetail.pauseButton.setEnabled(false)
						}
						songDetail.mpBar.setEnabled(false)
						// getAudioFile gives the local file that the Ixlalor download overwrites
						// and whose name forms the remote path.
						val audioFile = songDetail.getAudioFile()
						if (songDetail.songInfo.isIxlalor) {
							val configure: CallbackHolder.() -> Unit = {
								onSuccess {
									// Controls are enabled again only if the dialog still shows
									// the same token and song; otherwise they are left untouched.
									if (songDetail.token == token && songDetail.songInfo.songPath == songPath) {
										songDetail.mpBar.setEnabled(true)
										songDetail.pauseButton.setEnabled(true)
										Toast.makeText(songDetail.context, StringIds.detail_dl_done_reload, Toast.LENGTH_SHORT).show()
									}
								}
								onFailure {
									if (songDetail.token == token && songDetail.songInfo.songPath == songPath) {
										songDetail.mpBar.setEnabled(true)
										songDetail.pauseButton.setEnabled(true)
										Toast.makeText(songDetail.context, StringIds.detail_dl_failed, Toast.LENGTH_SHORT).show()
									}
								}
							}
							val callbacks = CallbackHolder()
							configure(callbacks)
							// Ixlalor audio is written straight over audioFile, with no temp file.
							songDetail.downloader.downloadFile(
								"song/" + songPath + "/" + audioFile.getName(),
								audioFile.getPath(),
								callbacks
							)
						} else {
							// Non-Ixlalor songs fetch the .mp3 resource by suffix and mime type
							// through downloadRes instead of a built remote path.
							songDetail.downloader.downloadRes(
								songDetail.songInfo,
								".mp3",
								"audio/mpeg",
								{
									if (songDetail.token == token && songDetail.songInfo.songPath == songPath) {
										songDetail.mpBar.setEnabled(true)
										songDetail.pauseButton.setEnabled(true)
										Toast.makeText(songDetail.context, StringIds.detail_dl_done_reload, Toast.LENGTH_SHORT).show()
									}
								},
								{
									if (songDetail.token == token && songDetail.songInfo.songPath == songPath) {
										songDetail.mpBar.setEnabled(true)
										songDetail.pauseButton.setEnabled(true)
										Toast.makeText(songDetail.context, StringIds.detail_dl_failed, Toast.LENGTH_SHORT).show()
									}
									true
								}
							)
						}
					}
					// Item 3 downloads only the chart for the difficulty currently chosen in the
					// dialog, through the dialog's own downloadRmp.
					3 -> songDetail.downloadRmp(
						songDetail.songInfo.getRmpFile(
							context,
							songDetail.difficultyIndex
						)
					)
					else -> {
						val token = songDetail.token
						val songPath = songDetail.songInfo.songPath
						// Difficulty slots 0 to 14 are kept when getHard returns more than 0; e.g.
						// levels 3, 0, 7 in slots 0 to 2 keep slots 0 and 2.
						val difficulties = (0 until 15).filter { songDetail.songInfo.getHard(it) > 0 }
						// Local songs and songs with no rated difficulty only get the
						// nothing-to-download toast.
						if (!songDetail.songInfo.isLocal && !difficulties.isEmpty()) {
							val size = difficulties.size
							// Atomic counters let the per-chart callbacks tally results in
							// whatever order they finish.
							val successCount = AtomicInteger(0)
							val finishedCount = AtomicInteger(0)
							// When the last of size callbacks reports, one failure toast is shown
							// if any chart failed; e.g. with 3 charts and 2 successes, the third
							// report brings finishedCount to 3 and 2 < 3 triggers it. All
							// successes give no toast here.
							val onOneFinished: (Boolean) -> Unit = { success ->
								if (success) successCount.incrementAndGet()
								if (finishedCount.incrementAndGet() == size && successCount.get() < size &&
									songDetail.token == token && songDetail.songInfo.songPath == songPath
								) {
									Toast.makeText(songDetail.context, StringIds.detail_dl_failed, Toast.LENGTH_SHORT).show()
								}
							}
							// Only the chart of the difficulty shown in the dialog triggers the
							// reload toast.
							val refreshPreview: () -> Unit = {
								if (songDetail.token == token && songDetail.songInfo.songPath == songPath) {
									Toast.makeText(songDetail.context, StringIds.detail_dl_done_reload, Toast.LENGTH_SHORT).show()
								}
							}
							for (difficulty in difficulties) {
								val rmpFile = songDetail.songInfo.getRmpFile(songDetail.context, difficulty)
								if (songDetail.songInfo.isIxlalor) {
									val configure: CallbackHolder.() -> Unit = {
										onSuccess {
											if (difficulty == songDetail.difficultyIndex) refreshPreview()
											onOneFinished(true)
										}
										onFailure {
											onOneFinished(false)
										}
									}
									val callbacks = CallbackHolder()
									configure(callbacks)
									// Ixlalor charts are written straight to their rmp file with
									// no temp copy.
									songDetail.downloader.downloadFile(
										"song/" + songPath + "/" + rmpFile.getName(),
										rmpFile.getPath(),
										callbacks
									)
									// Skips the downloadRes path, which serves non-Ixlalor songs.
									continue
								}
								val info = songDetail.songInfo
								// getRmpExt gives the per-difficulty resource suffix and rmpMime
								// its mime type for the download.
								songDetail.downloader.downloadRes(
									info, info.getRmpExt(difficulty), info.rmpMime,
									{
										if (difficulty == songDetail.difficultyIndex) refreshPreview()
										onOneFinished(true)
									},
									{
										onOneFinished(false)
										true
									}
								)
							}
						} else {
							Toast.makeText(songDetail.context, StringIds.detail_dl_all_none, Toast.LENGTH_SHORT).show()
						}
					}
				}
			}
			1 -> {
				val songDetail = target as SongInfoDialog
				val context = host as MainActivity
				val writableDatabase: SQLiteDatabase = songDetail.sqLiteOpenHelper.getWritableDatabase()
				// Index 0 matches the current play speed through buildQueryArgs; index 1 removes
				// every speed for this song id, path and score type.
				if (index == 0) {
					writableDatabase.delete(
						"scoreHistory",
						"song_id = ? and path = ? and type = ? and play_speed = ?",
						songDetail.buildQueryArgs()
					)
				} else {
					// getFlag(songInfo) supplies the score type, passed as a string like the other
					// arguments.
					writableDatabase.delete(
						"scoreHistory",
						"song_id = ? and path = ? and type = ?",
						arrayOf(
							songDetail.songInfo.ID.toString(),
							songDetail.songInfo.songPath,
							songDetail.getFlag(songDetail.songInfo).toString()
						)
					)
				}
				// Both text fields are cleared and the done toast shown whatever number of rows
				// the delete removed.
				songDetail.historyText.setText(null)
				songDetail.resultText.setText(null)
				Toast.makeText(context, StringIds.detail_del_done, Toast.LENGTH_SHORT).show()
			}
			2 -> {
				val songDetail = target as SongInfoDialog
				val context = host as MainActivity
				val temp: MutableList<Any> = ArrayList<Any>()
				// The current local list is loaded, this song removed by equals, and the rest
				// written back as JSON to mrock_song_local.json in the app's files directory,
				// replacing its contents.
				temp.addAll(LocalSongLoader.loadLocalSongs(songDetail.context))
				temp.remove(songDetail.songInfo)
				val json: String = Gson().toJson(temp)
				val file: File = File(songDetail.context.getFilesDir(), "mrock_song_local.json")
				// The stream is opened outside the try, so only write and flush errors are caught
				// and logged; finally closes it either way.
				val fos: FileOutputStream = FileOutputStream(file)
				try {
					fos.write(json.toByteArray(Charsets.UTF_8))
					fos.flush()
				} catch (e: IOException) {
					logError(e)
				} finally {
					fos.close()
				}
				// Reached after a write error too, since that error is only logged.
				context.refreshSongList()
			}
			else -> {
				val settings = target as SettingsPage
				val container = host as LinearLayout
				val editor = settings.prefs.edit()
				// Each default is written with the put call chosen by its kind, casting value to
				// that type.
				for (entry in DefaultSettings.all) {
					when (entry.kind) {
						SettingsDefaults.Kind.BOOL -> editor.putBoolean(entry.key, entry.value as Boolean)
						SettingsDefaults.Kind.STRING -> editor.putString(entry.key, entry.value as String)
						SettingsDefaults.Kind.INT -> editor.putInt(entry.key, entry.value as Int)
					}
				}
				// apply updates the in-memory preferences at once and writes to disk in the
				// background, so reads through prefs right after already see the defaults.
				editor.apply()
				settings.populate(container)
				Toast.makeText(settings.activity, StringIds.restore_defaults_done, Toast.LENGTH_SHORT).show()
			}
		}
	}

	init {
		this.action = action
		this.target = target
		this.host = host
	}
}
