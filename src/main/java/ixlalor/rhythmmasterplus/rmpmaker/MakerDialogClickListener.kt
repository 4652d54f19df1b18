/*
 * Handles dialog clicks for the chart maker, with the action code choosing the behaviour: confirm
 * the song config, quit, choose a thumbnail source, or settle a song-folder conflict. Action 0
 * checks in order the player duration and music file, then the sanitised song path, then whether a
 * new song would land in an existing non-empty folder. Each failed check posts DialogShowRunnable
 * with its own code, and only a full pass calls SharedUtils.initTracks. Actions 3 and 4 are the
 * conflict dialog's OK and Cancel: OK goes on to initTracks, and Cancel posts DialogShowRunnable
 * with code 1.
 */
package ixlalor.rhythmmasterplus.rmpmaker

import app.util.SharedUtils

class MakerDialogClickListener(
    private val maker: RmpMakerConfigDialog,
    private val action: Int,
) : android.content.DialogInterface.OnClickListener {

    override fun onClick(dialog: android.content.DialogInterface, i: Int) {
        val s = maker
        when (action) {
            0 -> {
                val c = s.activity
                // A duration of zero or less, or a missing music file, rejects the config, and the
                // dialog for code 2 is shown again.
                if (s.player.duration <= 0 || !java.io.File(s.musicPath).exists()) {
                    android.widget.Toast.makeText(c, ixlalor.rhythmmasterplus.StringIds.illegal_argument, android.widget.Toast.LENGTH_SHORT).show()
                    s.handler.post(DialogShowRunnable(s, 2))
                    return
                }
                val songDir = with(ixlalor.rhythmmasterplus.util.RmpUtil) { s.pendingPath.sanitizePath() }
                // A null result from sanitizePath rejects pendingPath.
                if (songDir == null) {
                    android.widget.Toast.makeText(c, ixlalor.rhythmmasterplus.StringIds.illegal_song_path, android.widget.Toast.LENGTH_SHORT).show()
                    s.handler.post(DialogShowRunnable(s, 3))
                    return
                }
                val existing = java.io.File(c.filesDir, "song/" + s.pendingPath)
                // Only a new chart (song is null) treats an existing non-empty folder as a
                // conflict; if listFiles returns null, the folder counts as empty.
                if (s.song == null && existing.isDirectory &&
                    (existing.listFiles()?.isNotEmpty() == true)
                ) {
                    android.app.AlertDialog.Builder(c)
                        .setTitle(ixlalor.rhythmmasterplus.StringIds.path_conflict_title)
                        .setMessage(c.getString(ixlalor.rhythmmasterplus.StringIds.path_conflict_message, s.pendingPath))
                        .setPositiveButton(ixlalor.rhythmmasterplus.StringIds.ok, MakerDialogClickListener(s, 3))
                        .setNegativeButton(ixlalor.rhythmmasterplus.StringIds.cancel, MakerDialogClickListener(s, 4))
                        .show()
                    return
                }
                SharedUtils.initTracks(s)
            }
            1 -> {
                // loaded is cleared first, so MakerCancelListener does not show the config
                // dialog again while finishing.
                s.loaded = false
                SharedUtils.releasePlayer(s)
                s.activity.finish()
            }
            2 -> {
                val fm = s.activity
                // i is the thumbnail list index: 0 reuses bgPath when that file exists, and any
                // other index opens the image picker.
                if (i == 0) {
                    if (s.bgPath.isNotEmpty() && java.io.File(s.bgPath).exists()) {
                        s.thumbPath = s.bgPath
                        android.widget.Toast.makeText(fm, ixlalor.rhythmmasterplus.StringIds.maker_thumb_from_bg, android.widget.Toast.LENGTH_SHORT).show()
                    } else {
                        android.widget.Toast.makeText(fm, ixlalor.rhythmmasterplus.StringIds.maker_thumb_no_bg, android.widget.Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // The flag is set before the launch, so it is already in place when the picker
                    // result comes back.
                    s.thumbFromPicker = true
                    fm.filePicker.launch(arrayOf("image/*"))
                }
            }
            3 -> SharedUtils.initTracks(s)
            else -> s.handler.post(DialogShowRunnable(s, 1))
        }
    }
}
