/*
 * Handles a long press on a song row: if the maker cache file for the activity's current mode
 * exists, it opens RmpMakerActivity on that cache and consumes the press.
 */
package ixlalor.rhythmmasterplus

import android.content.Intent
import android.view.View
import ixlalor.rhythmmasterplus.data.SongInfoIxlalor

//长按事件
class SongLongClickListener(val activity: MainActivity) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        val songInfoIxlalorCache = SongInfoIxlalor("_rmpmaker_cache")
        val cacheFile = songInfoIxlalorCache.getRmpFile(activity, activity.currentMode)
        if (cacheFile.exists()) {
            activity.startActivity(
                Intent(activity, RmpMakerActivity::class.java)
                    .putExtra("songInfoPath", "_rmpmaker_cache")
                    .putExtra("chooseMode", activity.currentMode)
            )
            return true
        }
        // Without the cache file the press is not consumed, so other long-press handling can still
        // run.
        return false
    }

}
