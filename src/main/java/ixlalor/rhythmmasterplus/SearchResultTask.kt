package ixlalor.rhythmmasterplus

import android.view.View
import android.widget.ListView

/** Posted after a search (mode 1): shows the result, or song_empty when it is empty; reset scrolls to the top. */
class SearchResultTask(private val activity: MainActivity, private val reset: Boolean, private val mode: Int) : Runnable {
    override fun run() {
        activity.songsAdapter.notifyDataSetChanged()
        activity.findViewById<View>(R.id.song_empty).visibility =
            if (activity.songsAdapter.count == 0) View.VISIBLE else View.GONE
        if (reset && activity.songsAdapter.count > 0) activity.findViewById<ListView>(R.id.song_list).setSelection(0)
    }
}
