/*
 * Tests the song detail dialog that opens when a song row is tapped. openSong writes one local
 * song, Gamma, with a PNG background, a 3 s WAV stored as its music and one 4K EZ chart, then
 * launches MainActivity and taps the row. The tests read the dialog's views and fields: the
 * preview player, the play options saved to preferences, the score history in its SQLite database,
 * bookmarks, shortcuts and the redownload menu. Work on the player and download threads is awaited
 * with until, which advances the main looper's clock and sleeps in turn. Network paths are steered
 * through the rmp.server system property: port 1 on localhost refuses connections, and a
 * MockWebServer serves chosen files.
 */
package ixlalor.rhythmmasterplus

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ShortcutManager
import android.database.DatabaseUtils
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.preference.PreferenceManager
import ixlalor.rhythmmasterplus.data.SongInfoIxlalor
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UiSongDialogTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set again in openSong before every test, and d again in each call to open.
     */
    private lateinit var a: MainActivity
    private lateinit var d: SongInfoDialog

    /** One local song with its background, music (3 s of silence) and 4K EZ chart on disk; its row tapped. */
    @Before
    fun openSong() {
        val files = app.filesDir
        // One song: id 7, path g7, songTime 125 s and bpm 127.6, which feed the cbt line checked
        // later.
        File(files, "mrock_song_local.json").writeText(
            """[{"songID":7,"songName":"Gamma","path":"g7","artist":"Trio","songTime":125,"bpm":127.6,"level":"40000000000000A","noteNumber":"3"}]""")
        val dir = File(files, "song/g7").apply { mkdirs() }
        // A 4x4 PNG written under the .jpg name used for the song's background.
        val png = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        File(dir, "g7_ipad.jpg").writeBytes(png)
        // A 44-byte WAV header followed by 48000 bytes of silence: mono, 16-bit, 8000 Hz, byte
        // rate 16000. That gives 48000 / 16000 = 3 s, saved under the .mp3 name.
        val wav = ByteBuffer.allocate(44 + 48000).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + 48000)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(48000)
        File(dir, "g7.mp3").writeBytes(wav.array())
        // Ticks 0 and 960 on track 3 and tick 480 on track 4 give the chart three notes; tracks 5
        // and 6 are empty.
        File(dir, "g7_4k_ez.imd.json").writeText(
            """{"tempo":120.0,"durationtime":4000,"tracks":[{"track":3,"note":[{"tick":0,"attr":0},{"tick":960,"attr":0}]},{"track":4,"note":[{"tick":480,"attr":0}]},{"track":5,"note":[]},{"track":6,"note":[]}]}""")
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        open()
    }

    private fun open() {
        // Searches the laid-out children, so Gamma's row must be on screen after setup.
        val list = a.findViewById<ListView>(R.id.song_list)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.song_name).text == "Gamma" }.performClick()
        idle()
        // The dialog object is read back from the activity after each tap.
        d = a.songInfoDialog
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done], giving the player's and the download client's threads time. */
    private fun until(done: () -> Boolean) {
        // Each round moves the looper clock 20 ms and runs due tasks, then sleeps 20 ms of real
        // time. After 250 rounds it returns without failing, and the caller's assertion reports
        // the result.
        for (i in 0 until 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            Thread.sleep(20)
        }
    }

    private fun view(id: Int): View = d.contentView.findViewById(id)

    private fun click(id: Int) {
        view(id).performClick()
        idle()
    }

    /** Community song x8 (4K EZ and NM charts, only its music on disk) shown, its files fetched from [server]. */
    private fun openCommunitySong(server: String) {
        // The address is set before bindSong, whose fetches use it.
        System.setProperty("rmp.server", server)
        // Only the music is copied. The background and charts have to come from the server.
        File(app.filesDir, "song/g7/g7.mp3").copyTo(File(app.filesDir, "song/x8/x8.mp3"), true)
        d.bindSong(0, SongInfoIxlalor("x8").apply { songID = 8; songName = "Xi"; level = "11" })
    }

    /**
     * Counts the rows of the scoreHistory table in the dialog's database.
     */
    private fun historyRows() = DatabaseUtils.queryNumEntries(d.sqLiteOpenHelper.readableDatabase, "scoreHistory")

    @Test
    fun showsTheSongItsGridChartPreviewAndBestResult() {
        assertTrue(d.dialog.isShowing)
        assertEquals("Gamma", (view(R.id.wnd_song_name) as TextView).text)
        assertEquals("Trio", (view(R.id.wnd_song_author_name) as TextView).text)
        // The expected values are 3 notes, bpm 127.6 rounded to 128, and 125 s written as 2 and 5.
        assertEquals(a.getString(StringIds.cbt_format, 3, 128, 2, 5), (view(R.id.wnd_song_cbt) as TextView).text)
        // Only positions 0 and 14 of the level string are non-zero, and only buttons 0 and 14 are
        // expected to be enabled.
        assertEquals(listOf(0, 14), d.difficultyButtons.indices.filter { d.difficultyButtons[it].isEnabled })
        assertNotNull(d.imdPrev.drawable)
        // Two results are stored for the chart. The best one, score 900, is shown once difficulty
        // 0 is picked.
        d.insertHistory("A", 500, 2)
        d.insertHistory("S", 900, 3)
        d.difficultyButtons[0].performClick()
        idle()
        assertEquals("900 / 3 / S", d.resultText.text.toString())
    }

    @Test
    fun previewAutoPlaysOverTheSongsLengthPausesSeeksAndPlaysAgainAfterBack() {
        // Auto-play (the default) plays once prepared; the bar spans the song.
        until { d.mediaPlayer.playing }
        assertTrue(d.mediaPlayer.playing)
        // 3000 ms matches the WAV's 3 s.
        assertEquals(3000, d.mpBar.max)
        // Back releases the player; the next open plays again.
        d.dialog.onBackPressed()
        idle()
        open()
        until { d.mediaPlayer.playing }
        assertTrue(d.mediaPlayer.playing)
        // commit writes synchronously, so auto-play is already off for the next call.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("detailAutoPlay", false).commit()
        // Handing the same audio file over again with auto-play off leaves the player stopped, so
        // the button shows the play icon.
        d.onAudioFileReady(d.getAudioFile())
        assertEquals(R.drawable.play, shadowOf(d.pauseButton.drawable).createdFromResId)
        // A tap starts playback, and the icon changes to pause.
        click(R.id.wnd_music_pause)
        assertEquals(R.drawable.pause, shadowOf(d.pauseButton.drawable).createdFromResId)
        val seek = shadowOf(d.mpBar).onSeekBarChangeListener
        // The seeking flag is true only between start and stop of a touch on the bar.
        seek.onStartTrackingTouch(d.mpBar)
        assertTrue(d.seeking)
        seek.onStopTrackingTouch(d.mpBar)
        assertFalse(d.seeking)
    }

    @Test
    fun playOptionsAreSavedUnderTheKeysTheGameReads() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // Progress is set directly and the stop-tracking callback is invoked by hand, as after a
        // drag. Progress 130 is expected to save noteSpeed 4.0.
        d.noteSpeedSeek.progress = 130
        shadowOf(d.noteSpeedSeek).onSeekBarChangeListener.onStopTrackingTouch(d.noteSpeedSeek)
        assertEquals(4.0f, prefs.getFloat("noteSpeed", 0f))
        click(R.id.wnd_music_speed_seek_reset)
        assertEquals(1.0f, prefs.getFloat("musicSpeed", 0f))
        click(R.id.wnd_note_mirror_check)
        click(R.id.wnd_play_strict_check)
        // Auto play is turned on after strict, and the strict box is expected to end up unchecked.
        click(R.id.wnd_play_auto_check)
        assertTrue(prefs.getBoolean("noteMirror", false))
        assertTrue(prefs.getBoolean("autoPlay", false))
        assertFalse((view(R.id.wnd_play_strict_check) as CheckBox).isChecked)
        click(R.id.wnd_start_from_current_check)
        assertEquals(a.getString(StringIds.detail_start_from_current_on), (view(R.id.wnd_start_from_current_check) as TextView).text)
        // The toggle stores useWav as true.
        click(R.id.wnd_wav_toggle)
        assertTrue(prefs.getBoolean("useWav", false))
    }

    @Test
    fun playLaunchesTheGameAndTheResultGoesToTheHistory() {
        // Mirror is turned on before start, so the intent's noteMirror extra is expected to be
        // true.
        click(R.id.wnd_note_mirror_check)
        click(R.id.wnd_start)
        val game = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(GameActivity::class.java.name, game.component!!.className)
        assertEquals("g7", game.getStringExtra("songInfoPath"))
        assertTrue(game.getBooleanExtra("songInfoLocal", false))
        assertFalse(game.getBooleanExtra("songInfoIxlalor", true))
        assertEquals(0, game.getIntExtra("chooseMode", -1))
        // The default note speed, since this test never moves the seek bar.
        assertEquals(2.0, game.getDoubleExtra("noteSpeed", 0.0), 0.0)
        assertTrue(game.getBooleanExtra("noteMirror", false))
        assertEquals(0, game.getIntExtra("startTime", -1))

        // A game result as GameActivity would return it: score, max combo, judgment and the count
        // for each judgment.
        val result = Intent().putExtra("score", 700).putExtra("maxCombo", 3).putExtra("judgment", "S")
            .putExtra("sPerfect", 2).putExtra("perfect", 1).putExtra("good", 0).putExtra("miss", 0)
        // receiveResult delivers the result to the activity as an answer to the request that
        // started the game.
        shadowOf(a).receiveResult(game, Activity.RESULT_OK, result)
        idle()
        assertEquals(a.getString(StringIds.result_detail, "S", 700, 3, 2, 1, 0, 0), d.resultText.text.toString())
        assertEquals(1L, historyRows())
        // A copy with score 800 beats 700, so a new-record toast shows and a second history row is
        // written.
        shadowOf(a).receiveResult(game, Activity.RESULT_OK, Intent(result).putExtra("score", 800))
        idle()
        assertEquals(a.getString(StringIds.song_info_new_record), ShadowToast.getTextOfLatestToast())
        assertEquals(2L, historyRows())
    }

    @Test
    fun heartBookmarksTheSongAndSavesIt() {
        click(R.id.wnd_song_love)
        assertEquals(a.getString(R.string.heart_red), (view(R.id.wnd_song_love) as TextView).text)
        assertEquals(setOf(7), a.bookmarks)
        // One 4-byte int, for the single bookmark 7.
        assertEquals(4L, File(app.filesDir, "bookmark.sib").length())
    }

    @Test
    fun pinsAShortcutThatPlaysTheSong() {
        click(R.id.wnd_shortcut)
        val pinned = app.getSystemService(ShortcutManager::class.java).pinnedShortcuts.single()
        // The shortcut id starts with the song path and an underscore.
        assertTrue(pinned.id.startsWith("g7_"))
        assertEquals(GameActivity::class.java.name, pinned.intent!!.component!!.className)
        // Another music speed makes a second shortcut.
        d.musicSpeedSeek.progress += 32
        click(R.id.wnd_shortcut)
        assertEquals(2, app.getSystemService(ShortcutManager::class.java).pinnedShortcuts.size)
    }

    @Test
    fun deletesHistoryAndTheLocalSongAndOpensTheMaker() {
        d.insertHistory("A", 500, 2)
        click(R.id.wnd_del_history)
        // Item 1 of the delete menu removes the stored row, and the table is left empty.
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(1)
        idle()
        assertEquals(0L, historyRows())

        // Edit starts the maker with the song's path and name as extras.
        click(R.id.wnd_edit)
        val maker = shadowOf(a).nextStartedActivity
        assertEquals(RmpMakerActivity::class.java.name, maker.component!!.className)
        assertEquals("g7", maker.getStringExtra("songInfoPath"))
        assertEquals("Gamma", maker.getStringExtra("songName"))

        click(R.id.wnd_del_local)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(a.songsAdapter.songInfoList.any { it.isLocal })
        // The saved local list is rewritten as an empty JSON array.
        assertEquals("[]", File(app.filesDir, "mrock_song_local.json").readText())
    }

    @Test
    fun redownloadMenuOffersTheFilesAndToastsTheResults() {
        click(R.id.wnd_redownload)
        val menu = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(5, menu.listView.adapter.count)
        // Item 4 of the menu answers with the detail_dl_all_none toast.
        shadowOf(menu).clickOnItem(4)
        idle()
        assertEquals(a.getString(StringIds.detail_dl_all_none), ShadowToast.getTextOfLatestToast())
        // The background from a server that refuses: the failure is toasted.
        System.setProperty("rmp.server", "http://127.0.0.1:1")
        shadowOf(menu).clickOnItem(1)
        System.clearProperty("rmp.server")
        val failed = a.getString(StringIds.detail_dl_failed)
        // The failure toast is posted from the download thread, so the test waits for it.
        until { ShadowToast.getTextOfLatestToast() == failed }
        assertEquals(failed, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aCommunitySongWhoseBackgroundFailsCanStillStart() {
        try {
            // The background fetch fails against the refusing port.
            openCommunitySong("http://127.0.0.1:1")
            until { d.imageReady }
        } finally { System.clearProperty("rmp.server") }
        // imageReady turns true even though the fetch failed.
        assertTrue(d.imageReady)
    }

    @Test
    fun aChartArrivingAfterAnotherDifficultyWasPickedIsNotShownForIt() {
        val chart = File(app.filesDir, "song/g7/g7_4k_ez.imd.json").readText()
        // Serves only x8's EZ chart, a copy of Gamma's, and answers 404 for every other path.
        val server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = if (request.path!!.endsWith("x8_4k_ez.imd.json"))
                    MockResponse().setBody(chart) else MockResponse().setResponseCode(404)
            }
            start()
        }
        try {
            // 4K EZ's chart is fetched; 4K NM (not on the server) is picked before it arrives.
            openCommunitySong(server.url("/").toString())
            // Button 1 is picked while the EZ fetch is still in flight.
            d.difficultyButtons[1].performClick()
            // Waits until the downloader has no active keys, that is, until both fetches have
            // ended.
            until { d.downloader.activeKeys.isEmpty() }
            idle()
        } finally { System.clearProperty("rmp.server"); server.shutdown() }
        // The EZ chart is saved to disk, but the preview stays empty and rmpReady stays false,
        // because another difficulty was chosen by then.
        assertTrue(File(app.filesDir, "song/x8/x8_4k_ez.imd.json").isFile)
        assertNull(d.imdPrev.drawable)
        assertFalse(d.rmpReady)
    }

    @Test
    fun aFailedMusicRedownloadGivesThePlayerBack() {
        val failed = a.getString(StringIds.detail_dl_failed)
        // Waits for playback, picks item 2 of the redownload menu, then waits until the pause
        // button is enabled again.
        fun redownloadMusic() {
            until { d.mediaPlayer.playing }
            click(R.id.wnd_redownload)
            shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(2)
            until { d.pauseButton.isEnabled }
        }
        // Every fetch in this test goes to the refusing port.
        System.setProperty("rmp.server", "http://127.0.0.1:1")
        try {
            // The local song's music comes from the official host, then a community song's.
            redownloadMusic()
            // After the failed download the seek bar and the pause button are usable again, and
            // the failure is toasted.
            assertTrue(d.mpBar.isEnabled && d.pauseButton.isEnabled)
            assertEquals(failed, ShadowToast.getTextOfLatestToast())
            // The same check repeats for a community song, whose music comes from the address
            // given here.
            openCommunitySong("http://127.0.0.1:1")
            redownloadMusic()
            assertTrue(d.mpBar.isEnabled && d.pauseButton.isEnabled)
        } finally { System.clearProperty("rmp.server") }
    }
}
