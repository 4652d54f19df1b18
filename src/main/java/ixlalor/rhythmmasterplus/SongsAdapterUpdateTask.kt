package ixlalor.rhythmmasterplus

import ixlalor.rhythmmasterplus.data.Song

/** Mode 1: puts the floor and mission lists read from the table into the adapter and shows them. */
class SongsAdapterUpdateTask(
    private val adapter: SongsAdapter,
    private val floors: List<Triple<Int, Song, String>>,
    private val courses: List<Triple<Pair<String, String>, Int, Song>>,
    private val mode: Int
) : Runnable {
    override fun run() {
        adapter.levelInfoList.clear()
        adapter.levelInfoList.addAll(floors)
        adapter.courseInfoList.clear()
        adapter.courseInfoList.addAll(courses)
        adapter.activity.searchDialog.performSearch(false)
    }
}
