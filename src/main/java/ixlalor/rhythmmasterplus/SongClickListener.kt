/*
 * On tap, binds the song and its index into the activity's song info dialog, then sends message
 * 9025 to the activity handler.
 */
package ixlalor.rhythmmasterplus

import android.view.View
import ixlalor.rhythmmasterplus.data.Song

class SongClickListener(private val owner: SongsAdapter, private val index: Int, private val songInfo: Song) : View.OnClickListener {
    override fun onClick(v: View) {
        val activity = owner.activity
        activity.songInfoDialog.bindSong(index, songInfo)
        activity.handler.sendEmptyMessage(9025)
    }

}
