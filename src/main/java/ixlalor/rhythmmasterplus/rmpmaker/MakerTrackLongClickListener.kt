/*
 * Long-pressing the track label clears the track filter by setting selectedIndex to -1 and showing
 * the all-tracks text; returning true consumes the press.
 */
package ixlalor.rhythmmasterplus.rmpmaker

import android.view.View

/**
 * RMP maker 轨道标签长按监听器：重置为全部轨道
 */
class MakerTrackLongClickListener(
    private val maker: RmpMakerConfigDialog
) : View.OnLongClickListener {

    override fun onLongClick(v: View): Boolean {
        maker.apply {
            selectedIndex = -1
            trackFilterButton.text = activity.getString(ixlalor.rhythmmasterplus.StringIds.maker_track_all)
        }
        return true
    }
}
