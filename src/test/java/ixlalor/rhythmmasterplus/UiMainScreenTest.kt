/*
 * Runs MainActivity under Robolectric on a local song list of two songs, Beta (id 2) and Alpha (id
 * 1), written before launch. The tests then work the main screen and check its state: the song
 * list, key count and difficulty buttons, search and sort, shuffle, page navigation, bookmarks and
 * the maker entry. launch, click and idle run the main looper after every action, so posted work
 * is done before a view or field is read. rows asks the list adapter for each row view and
 * collects the song names. Tests that set the rmp.server system property rely on stop to clear it
 * afterwards.
 */
package ixlalor.rhythmmasterplus

import android.app.AlertDialog
import android.content.DialogInterface
import android.media.SoundPool
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import ixlalor.rhythmmasterplus.data.Version
import ixlalor.rhythmmasterplus.data.tableLine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.DataOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class UiMainScreenTest {
    private val files get() = RuntimeEnvironment.getApplication().filesDir

    /**
     * Builds one JSON entry of the local song list. Only id, name and level vary; the level string
     * is passed through as given.
     */
    private fun song(id: Int, name: String, level: String) =
        """{"songID":$id,"songName":"$name","path":"p$id","artist":"a$id","songTime":90,"bpm":120.0,"level":"$level","noteNumber":"100,200"}"""

    @After
    fun stop() {
        // Clears the property after every test, so a dead address set by one test does not carry
        // into later tests in the same JVM.
        System.clearProperty("rmp.server")
    }

    /** Writes the local song list and starts the program as the launcher does, in touch mode as on a phone. */
    private fun launch(): MainActivity {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        // Beta comes before Alpha in the file, so the file order differs from name order.
        File(files, "mrock_song_local.json").writeText("[" + song(2, "Beta", "3000055555") + "," + song(1, "Alpha", "5500055555") + "]")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun click(a: MainActivity, id: Int) {
        a.findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Asks the adapter for every row, not only the rows laid out on screen, and reads each row's
     * name text.
     */
    private fun rows(a: MainActivity): List<String> {
        val list = a.findViewById<ListView>(R.id.song_list)
        return (0 until list.adapter.count).map {
            list.adapter.getView(it, null, list).findViewById<TextView>(R.id.song_name).text.toString()
        }
    }

    /**
     * The search and sort controls sit in the newest dialog, which the song_search button opens.
     */
    private fun searchView(id: Int): View = ShadowDialog.getLatestDialog().findViewById(id)

    @Test
    fun startShowsLegacyOfficialAndLocalSongsAndPlaysTheButtonSounds() {
        // The saved official table, with one floor, while the server is down.
        System.setProperty("rmp.server", "http://127.0.0.1:1")
        // The saved version's hash h1 is the same one Version.tablePass is computed from below.
        // The zip entries are therefore encoded with the pass that belongs to this version.
        File(files, "version.json").writeText("""{"version":3,"hash":"h1","current":3}""")
        val pass = Version().apply { hash = "h1" }.tablePass
        // The zip has two entries: the song table with song 12, and the floor table placing song
        // 12 on one node.
        ZipOutputStream(File(files, "TableEncV2.zip").outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("mrock_song_client.json"))
            zip.write(tableLine("""[{"m_ushSongID":"12","m_szSongName":"Official","m_szPath":"demo"}]""", pass).toByteArray())
            zip.putNextEntry(ZipEntry("mrock.floor_client.json"))
            zip.write(tableLine("""[{"m_ushSongID":12,"m_iLevel":0,"m_iNodeID":1}]""", pass).toByteArray())
        }
        val a = launch()
        // The official tables load off the main thread. The loop polls up to 250 times, sleeping
        // 20 ms and running posted work each time, which is about 5 s, and stops once a floor
        // entry appears.
        for (i in 0 until 250) {
            if (a.songsAdapter.levelInfoList.isNotEmpty()) break
            Thread.sleep(20)
            idle()
        }
        val shown = rows(a)
        assertTrue(shown.containsAll(listOf("Alpha", "Beta", "Official")))
        // single() also asserts that the one floor row produced exactly one level entry.
        assertEquals("Official", a.songsAdapter.levelInfoList.single().second.name)
        assertTrue(a.songsAdapter.songInfoList.any { it.isLegacy && it.name in shown })
        assertEquals(View.GONE, a.findViewById<View>(R.id.song_empty).visibility)

        // Reads Handler's private mCallback field by reflection to reach the MainMessageHandler
        // and, through it, the SoundPool it plays on.
        val callback = Handler::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(a.handler) as MainMessageHandler
        // Sends the five codes 9022 to 9026. All five raw sounds checked below must then have been
        // played.
        for (what in 9022..9026) a.handler.sendEmptyMessage(what)
        idle()
        val sounds = shadowOf(callback.soundPool)
        for (raw in intArrayOf(RawResIds.button_01, RawResIds.button_02, RawResIds.mode_select_02, RawResIds.music_select_02, RawResIds.music_start))
            assertTrue(sounds.wasResourcePlayed(raw))
    }

    @Test
    fun communityListArrivesWithItsNewSongsMarked() {
        val a = launch()
        val listFile = File(files, "mrock_song_ixlalor_v2.json")
        // At first the file holds only song 11. Loading it gives the list that was known before
        // the refresh.
        listFile.writeText("[" + song(11, "Cached", "1") + "]")
        val cached = ixlalor.rhythmmasterplus.data.SongLoader.loadIxlalorSongs(a)
        // The rewrite adds song 12. The callback then runs with the earlier list, so only song 12
        // counts as new.
        listFile.writeText("[" + song(11, "Cached", "1") + "," + song(12, "Fresh", "1") + "]")
        SongsFileCallback(a, cached)(listFile)
        idle()
        val list = a.findViewById<ListView>(R.id.song_list)
        // Maps each row's name to the visibility of its red point. A known song is INVISIBLE, not
        // GONE.
        val dots = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }.associate {
            it.findViewById<TextView>(R.id.song_name).text.toString() to it.findViewById<View>(R.id.song_red_point).visibility
        }
        assertEquals(View.VISIBLE, dots["Fresh"])
        assertEquals(View.INVISIBLE, dots["Cached"])
    }

    @Test
    fun keyCountDifficultyAndFloorListsSwitchTheList() {
        val a = launch()
        // Switching the key count and then picking the hard difficulty leaves currentMode at 7.
        click(a, R.id.mode_select)
        click(a, R.id.diff_hd)
        assertEquals(7, a.currentMode)
        val list = a.findViewById<ListView>(R.id.song_list)
        val alpha = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
            .first { it.findViewById<TextView>(R.id.song_name).text == "Alpha" }
        // Alpha's level string "5500055555": index 7 is '5'
        assertEquals(a.getString(StringIds.level_suffix, 5), alpha.findViewById<TextView>(R.id.song_hard).text.toString())
        // This test writes no floor table, so the floor list is empty: the empty view shows and
        // the hard button loses its selection.
        click(a, R.id.diff_floor)
        assertEquals(1, a.songsAdapter.mode)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.song_empty).visibility)
        assertTrue(!a.findViewById<View>(R.id.diff_hd).isSelected)
        // Going back to the easy difficulty returns the adapter to mode 0 and currentMode to 5,
        // and the empty view hides again.
        click(a, R.id.diff_ez)
        assertEquals(0, a.songsAdapter.mode)
        assertTrue(a.findViewById<View>(R.id.diff_ez).isSelected)
        assertEquals(5, a.currentMode)
        assertEquals(View.GONE, a.findViewById<View>(R.id.song_empty).visibility)
    }

    @Test
    fun searchFiltersTheListAndShowsEmpty() {
        val a = launch()
        click(a, R.id.song_search)
        (searchView(R.id.search_song_edittext) as EditText).setText("alp")
        searchView(R.id.search_song_search).performClick()
        idle()
        assertEquals(listOf("Alpha"), rows(a))
        (searchView(R.id.search_song_edittext) as EditText).setText("zzz")
        searchView(R.id.search_song_search).performClick()
        idle()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.song_empty).visibility)
        // Reset brings back more than the two local songs, because the legacy songs are listed as
        // well.
        searchView(R.id.search_song_reset).performClick()
        idle()
        assertTrue(rows(a).size > 2)
    }

    @Test
    fun sortByNameAndSourceFilterKeepTheirSongs() {
        val a = launch()
        click(a, R.id.song_search)
        // These are the rows in the list's starting order, before any sort is chosen.
        val byId = rows(a)
        searchView(R.id.sort_name).performClick()
        idle()
        assertTrue(byId != rows(a))
        // The name sort must equal the natural String order of the same rows.
        assertEquals(byId.sorted(), rows(a))
        searchView(R.id.source_legacy).performClick()
        idle()
        // searchResult holds indices into songInfoList, so every index is looked up there to check
        // isLegacy.
        assertTrue(rows(a).isNotEmpty() && a.songsAdapter.searchResult.all { a.songsAdapter.songInfoList[it].isLegacy })
    }

    @Test
    fun randomShufflesTheSameSongsOnce() {
        val a = launch()
        val before = rows(a)
        // The shuffle keeps the same set of songs, and shuffleSeed reads -1 once the click has
        // been handled.
        click(a, R.id.song_random)
        assertEquals(before.sorted(), rows(a).sorted())
        assertEquals(-1, a.shuffleSeed)
    }

    @Test
    fun navButtonsSwitchPagesAndBackReturnsThenAsksToExit() {
        val a = launch()
        click(a, R.id.nav_help)
        assertEquals(3, a.currentPage)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.page_help).visibility)
        assertEquals(a.getString(StringIds.help_text), (a.findViewById<android.view.ViewGroup>(R.id.page_help).getChildAt(0) as TextView).text.toString())
        // The song list's grandparent is the container that is hidden while another page shows.
        assertEquals(View.GONE, a.findViewById<View>(R.id.song_list).rootView.findViewById<View>(R.id.song_list).let { (it.parent.parent as View).visibility })
        click(a, R.id.nav_other)
        assertEquals(4, a.currentPage)
        // The first back press returns from page 4 to page 0. The second, pressed on page 0, opens
        // the exit confirmation, and its positive button finishes the activity.
        a.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(0, a.currentPage)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.song_list).visibility)
        a.onBackPressedDispatcher.onBackPressed()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(a.isFinishing)
    }

    @Test
    fun bookmarksLoadFromTheFileAndFilterTheList() {
        // DataOutputStream writes one 4-byte big-endian int, the bookmark id 2, which is Beta.
        DataOutputStream(File(files, "bookmark.sib").outputStream()).use { it.writeInt(2) }
        val a = launch()
        assertEquals(setOf(2), a.bookmarks)
        click(a, R.id.song_search)
        searchView(R.id.source_bookmark).performClick()
        idle()
        assertEquals(listOf("Beta"), rows(a))
        a.bookmarks.add(-5)
        a.saveBookmarks()
        // After -5 is added the file holds two 4-byte ints, so a negative id is stored like any
        // other.
        assertEquals(8L, File(files, "bookmark.sib").length())
    }

    @Test
    fun makerOpensNewAndTheCachedDraftOnLongPress() {
        val a = launch()
        // A plain click starts the maker with no songInfoPath extra.
        click(a, R.id.start_maker)
        val started = shadowOf(a).nextStartedActivity
        assertEquals(RmpMakerActivity::class.java.name, started.component!!.className)
        assertEquals(null, started.getStringExtra("songInfoPath"))
        // getChildAt(0) is the first row laid out; which song it shows does not matter here.
        val row = a.findViewById<ListView>(R.id.song_list).getChildAt(0)
        // With no cached draft on disk, the long press is not consumed.
        assertTrue(!row.performLongClick())
        // The draft path is song/_rmpmaker_cache/ followed by the same name and the extension that
        // getRmpExt(0) returns.
        val draft = File(files, "song/_rmpmaker_cache/_rmpmaker_cache" + ixlalor.rhythmmasterplus.data.SongInfoIxlalor("_rmpmaker_cache").getRmpExt(0))
        draft.parentFile!!.mkdirs()
        draft.writeText("{}")
        // Once the draft exists, the same long press is consumed and starts the maker with the
        // cache name as songInfoPath.
        assertTrue(row.performLongClick())
        assertEquals("_rmpmaker_cache", shadowOf(a).nextStartedActivity.getStringExtra("songInfoPath"))
    }
}
