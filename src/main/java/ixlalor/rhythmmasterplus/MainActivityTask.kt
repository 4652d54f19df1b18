/*
 * Runnable that switches on an integer type. Type 0 dismisses a progress dialog, 1 applies an
 * update-check result to the version page, 2 reloads the song list and flags songs missing from
 * the previous list, and any other type writes the owner string into a TextView target. Both
 * constructors fill the same untyped fields, so each branch casts them to what it expects.
 */
package ixlalor.rhythmmasterplus

import android.app.AlertDialog
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import ixlalor.rhythmmasterplus.data.Song
import ixlalor.rhythmmasterplus.data.SongLoader
import ixlalor.rhythmmasterplus.data.UpdateInfo

class MainActivityTask : Runnable {
	private val type: Int
	private val target: Any?
	private val owner: Any?

	constructor(type: Int, view: KeyEvent.Callback, owner: Any?) {
		this.type = type
		this.target = view
		this.owner = owner
	}

	constructor(activity: MainActivity, value: Any?, type: Int) {
		this.type = type
		this.owner = activity
		this.target = value
	}

	override fun run() {
		when (type){
			0 -> MainActivity.dismissProgressDialog(target as AlertDialog, owner as MainActivity)
			1 -> {
				val activity = owner as MainActivity
				// The result is dropped when the activity is finishing or destroyed, because every
				// path below touches its views.
				if (activity.isFinishing || activity.isDestroyed) return
				val info = target as UpdateInfo?
				if (info == null) {
					activity.showVersionStatus(0xFFFF6B6B.toInt(), activity.getString(StringIds.update_check_failed))
				} else {
					activity.updateInfo = info
					activity.refreshVersionPage()
					val latestCode = info.versionCode
					val latestName = info.versionName
					val cur = activity.versionCode
					val curName = activity.versionName
					// Two positive version codes that differ decide directly. Otherwise the
					// version names are compared part by part; for example, "1.10.2" against
					// "1.9.5" is newer at the second part because 10 > 9.
					val hasUpdate = if (latestCode > 0 && cur > 0 && latestCode != cur) latestCode > cur else {
						// 版本号相同或无效时逐段比较版本名
						val newParts = latestName.split(".")
						val oldParts = curName.split(".")
						var newer = false
						for (index in 0 until minOf(newParts.size, oldParts.size)) {
							// A non-numeric part on either side stops the loop, so newer stays
							// false unless an earlier part was already greater.
							val nv = newParts[index].toIntOrNull() ?: break
							val ov = oldParts[index].toIntOrNull() ?: break
							if (nv > ov) {
								newer = true
								break
							}
							if (nv < ov) break
						}
						newer
					}
					activity.findViewById<View>(ViewIds.version_download_row).visibility = if (hasUpdate) View.VISIBLE else View.GONE
					activity.showVersionStatus(if (hasUpdate) 0xFFFFCC66.toInt() else 0xFF9FD8C5.toInt(), activity.getString(if (hasUpdate) StringIds.version_has_new else StringIds.version_is_latest))
				}
			}
			2 -> {  // SongList Task
				val activity = owner as MainActivity
				// 1. 计算新列表
				val oldList = target as Array<Song>
				val newList = SongLoader.loadIxlalorSongs(activity)
				
				// 2. 对比并标记 isNew
				if (oldList.isNotEmpty()) {
					for (song in newList) {
						if (song !in oldList) {
							song.newSong = true
						}
					}
				}
				
				// 3. 更新列表
				activity.updateSongs(newList)
			}
			else -> {
				(target as TextView).text = owner as String
			}
		}
	}
}
