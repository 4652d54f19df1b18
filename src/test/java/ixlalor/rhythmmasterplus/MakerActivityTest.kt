/*
 * Exercises the chart maker activity through its UI under Robolectric: opening new, existing and
 * cached charts, the config dialog, media picking, test play, saving and sharing. Each test
 * launches the activity with MakerTestKit, reaches the editor state through rmpMaker and presses
 * views by id. It then checks maker fields, preferences, toasts, started intents or files under
 * filesDir and cacheDir. Results of a click that arrive later are waited for with idle() or await
 * before asserting. Dialogs are read and answered through ShadowAlertDialog.
 */
package ixlalor.rhythmmasterplus

import android.app.AlertDialog
import android.content.Intent
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.preference.PreferenceManager
import ixlalor.rhythmmasterplus.MakerTestKit.app
import ixlalor.rhythmmasterplus.MakerTestKit.await
import ixlalor.rhythmmasterplus.MakerTestKit.click
import ixlalor.rhythmmasterplus.MakerTestKit.file
import ixlalor.rhythmmasterplus.MakerTestKit.idle
import ixlalor.rhythmmasterplus.MakerTestKit.launch
import ixlalor.rhythmmasterplus.MakerTestKit.newChart
import ixlalor.rhythmmasterplus.MakerTestKit.pick
import ixlalor.rhythmmasterplus.MakerTestKit.times
import ixlalor.rhythmmasterplus.MakerTestKit.view
import ixlalor.rhythmmasterplus.MakerTestKit.writeChart
import ixlalor.rhythmmasterplus.data.LocalSongLoader
import ixlalor.rhythmmasterplus.util.RmpUtil
import ixlalor.rhythmmasterplus.util.cacheFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.zip.ZipFile

/** Issue 11: the maker activity, its config dialog, music and files, test play, save and share. */
@RunWith(RobolectricTestRunner::class)
class MakerActivityTest {

    @Test
    fun opensNewExistingAndCachedChartsAndBackAsksBeforeDiscarding() {
        // A new chart shows the config dialog; OK without prepared music is refused.
        val fresh = launch()
        // A launch with no song extras opens the config dialog straight away.
        assertTrue(fresh.rmpMaker.alertDialog.isShowing)
        fresh.rmpMaker.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(app.getString(StringIds.illegal_argument), ShadowToast.getTextOfLatestToast())
        // The refused OK leaves the chart with no tracks.
        assertTrue(fresh.rmpMaker.rmp.tracks.isEmpty())

        // The song dialog's edit button: chart, tempo, offset, tracks and fields of the song (5K HD).
        writeChart("abc", 7, 150.0, 0 to 1500, 1 to 1300, 2 to 1700, 3 to 1900, 4 to 2000)
        // The music file sits beside the chart and is named after the song path.
        File(app.filesDir, "song/abc/abc.mp3").writeBytes(ByteArray(64))
        val act = launch {
            putExtra("songId", 42).putExtra("songInfoPath", "abc").putExtra("songInfoLocal", true)
                .putExtra("songLevel", 9).putExtra("songName", "Song A").putExtra("artist", "Someone")
                .putExtra("chooseMode", 7).putExtra("songBpm", 100.0)
        }
        val maker = act.rmpMaker
        assertEquals(listOf(listOf(1500), listOf(1300), listOf(1700), listOf(1900), listOf(2000)), times(maker))
        // The tempo comes from the chart (150), not from the songBpm extra (100).
        assertEquals(150.0, maker.tempoValue, 0.0)
        // 1300 ms leaves 100 of a 400 ms beat: the grid starts 300 ms early.
        assertEquals(-300.0, maker.offsetTicks, 0.0)
        assertTrue(maker.loaded)
        assertEquals("Song A", view<EditText>(maker, ViewIds.rc_name).text.toString())
        // pendingPath and songId come from the songInfoPath and songId extras.
        assertEquals("abc", maker.pendingPath)
        assertEquals(42, maker.songId)
        assertTrue(view<RadioButton>(maker, ViewIds.rc_keynum_5).isChecked)
        assertTrue(view<RadioButton>(maker, ViewIds.rc_diff_hd).isChecked)

        // The cached draft a long press in the list reopens.
        writeChart("_rmpmaker_cache", 0, 120.0, 2 to 500)
        val cached = launch { putExtra("songInfoPath", "_rmpmaker_cache").putExtra("chooseMode", 0) }
        // chooseMode 0 gives four tracks, and the note at 500 stays in track 2.
        assertEquals(listOf(listOf(), listOf(), listOf(500), listOf()), times(cached.rmpMaker))

        // Back without edits shows the config dialog; after an edit it asks first (over the config
        // dialog): Cancel leaves the config dialog, whose OK returns to editing; OK exits.
        maker.alertDialog.dismiss()
        // With no edit yet, back goes straight to the config dialog, which is also the newest
        // dialog shown.
        act.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(maker.alertDialog.isShowing)
        assertEquals(maker.alertDialog, ShadowAlertDialog.getLatestAlertDialog())
        MakerTestKit.prepared(maker, 60000)
        maker.alertDialog.dismiss()
        // Mirroring the chart counts as an edit.
        click(maker, ViewIds.rc_edit_mirror)
        assertTrue(maker.isModified)
        maker.alertDialog.dismiss()
        act.onBackPressedDispatcher.onBackPressed()
        idle()
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        // After the edit, back opens the discard prompt instead.
        assertEquals(app.getString(R.string.maker_discard_confirm), shadowOf(ask).message.toString())
        MakerTestKit.confirm(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(maker.alertDialog.isShowing)
        // OK on the config dialog returns to the editor: no dialog is showing and the activity is
        // not finishing.
        maker.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(maker.alertDialog.isShowing || act.isFinishing)
        act.onBackPressedDispatcher.onBackPressed()
        idle()
        // Confirming the discard prompt finishes the activity.
        MakerTestKit.confirm()
        assertTrue(act.isFinishing)
    }

    @Test
    fun configDialogSetsKeysFieldsLevelFilterGridAndSwitches() {
        val act = newChart()
        val maker = act.rmpMaker
        // A new chart starts with four tracks.
        assertEquals(4, maker.rmp.tracks.size)
        view<RadioButton>(maker, ViewIds.rc_keynum_6).performClick()
        assertEquals(6, maker.rmp.tracks.size)
        maker.rmp.addNote(5, 1000)
        view<RadioButton>(maker, ViewIds.rc_keynum_5).performClick()
        // Switching to five keys rebuilds the tracks as numbers 3 to 7 and drops the note added in
        // track 5.
        assertEquals(listOf(3, 4, 5, 6, 7), maker.rmp.tracks.map { it.track })
        assertTrue(maker.rmp.tracks.all { it.note.isEmpty() })
        view<RadioButton>(maker, ViewIds.rc_diff_mx).performClick()
        // MX is difficulty index 3.
        assertEquals(3, maker.difficultyIndex)

        view<EditText>(maker, ViewIds.rc_song_id).setText("77")
        view<EditText>(maker, ViewIds.rc_name).setText("Title")
        view<EditText>(maker, ViewIds.rc_artist).setText("Artist")
        view<EditText>(maker, ViewIds.rc_song_level).setText("12")
        // Each field is copied into the maker as it is typed, before OK is pressed.
        assertEquals(listOf<Any>(77, "Title", "Artist", 12), listOf(maker.songId, maker.pendingTitle, maker.pendingArtist, maker.pendingLevel))
        val bpm = view<EditText>(maker, ViewIds.rc_bpm)
        bpm.setText("1500")
        // A tempo above 1000 is rewritten to 1000 both in the field and in the maker.
        assertEquals("1000", bpm.text.toString())
        assertEquals(1000.0, maker.tempoValue, 0.0)
        // The tempo goes back to 120, which the cell check below relies on.
        bpm.setText("120")

        // Auto level writes a level 1..35 into the level field.
        maker.rmp.addNote(0, 1000)
        maker.rmp.addNote(1, 1500)
        click(maker, ViewIds.rc_auto_level)
        // Two notes give the auto level something to rate. Only the range 1..35 is checked, not a
        // particular value.
        assertTrue(view<EditText>(maker, ViewIds.rc_song_level).text.toString().toInt() in 1..35)

        // Track filter: all, track 1, track 2 ...; a long press resets it.
        click(maker, ViewIds.rc_edit_track)
        // selectedIndex -1 stands for all tracks, and each click steps to the next track: 0, then
        // 1.
        assertEquals(0, maker.selectedIndex)
        click(maker, ViewIds.rc_edit_track)
        assertEquals(1, maker.selectedIndex)
        view<TextView>(maker, ViewIds.rc_edit_track).performLongClick()
        assertEquals(-1, maker.selectedIndex)

        // Quantize and cells per beat are saved; cells 0 keeps one cell per beat.
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        val quantize = view<SeekBar>(maker, ViewIds.rc_quantize_seek)
        quantize.progress = 6
        // Setting progress in code does not call onStopTrackingTouch, so the test calls it itself.
        // That is where the value is applied and saved.
        shadowOf(quantize).onSeekBarChangeListener.onStopTrackingTouch(quantize)
        // Seek position 6 maps to a quantize of 0.25, and the position itself is saved.
        assertEquals(0.25, maker.quantize, 0.0)
        assertEquals(6, prefs.getInt("rmpmakerQuantize", -1))
        val cells = view<SeekBar>(maker, ViewIds.rc_cell_seek)
        cells.progress = 0
        shadowOf(cells).onSeekBarChangeListener.onStopTrackingTouch(cells)
        assertEquals(1, maker.cellsPerBeat)
        // At 120 BPM, one cell per beat is 60000 / 120 = 500 ms.
        assertEquals(500.0, maker.cellMs, 0.0)
        assertEquals(0, prefs.getInt("rmpmakerBeatCell", -1))

        // The four switches are saved to their prefs.
        view<CheckBox>(maker, ViewIds.rc_touch_note).performClick()
        view<CheckBox>(maker, ViewIds.rc_adjust_delay_line).performClick()
        // Each checkbox click sets both the maker field and its preference.
        assertTrue(maker.touchToNote && prefs.getBoolean("rmpmakerTouch2Note", false))
        assertTrue(maker.showDelayLine && prefs.getBoolean("rmpmakerDelayLine", false))

        // Exit releases the player and finishes.
        maker.alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        // The negative button releases the player before the activity finishes.
        assertTrue(maker.released)
        assertTrue(act.isFinishing)
    }

    @Test
    fun quantizeIndexAboveTheTableIsCapped() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("rmpmakerQuantize", 12).apply()
        val maker = launch().rmpMaker
        // The stored index 12 lies above the table and is capped to 4.0.
        assertEquals(4.0, maker.quantize, 0.0)
    }

    @Test
    fun picksMusicBackgroundThumbnailAndWav() {
        val act = newChart()
        val maker = act.rmpMaker
        // The picked music is copied into the app and prepared; its length bounds the chart.
        assertTrue(maker.musicPath.startsWith(app.cacheDir.path))
        assertTrue(File(maker.musicPath).exists())
        assertEquals(60000, maker.rmp.durationTime)

        val image = File(app.cacheDir, "pick/bg.png")
        image.parentFile!!.mkdirs()
        // Writes a valid 8×8 PNG to pick as the background.
        image.outputStream().use { android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        pick(act, ViewIds.rc_bg, image)
        assertTrue(maker.bgPath.endsWith("bg.png"))
        click(maker, ViewIds.rc_thumb)
        // Item 0 of the thumbnail dialog reuses the background image.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        idle()
        assertEquals(maker.bgPath, maker.thumbPath)

        // Music as WAV: a cached conversion is used as it is; a failed conversion toasts.
        val cached = cacheFile(app, File(maker.musicPath).nameWithoutExtension, false)
        cached.writeBytes(ByteArray(100))
        click(maker, ViewIds.rc_wav)
        assertEquals(cached.path, maker.player.filePath)
        cached.delete()
        // With the cache file gone, the click tries a conversion. The failure toast arrives later,
        // so the test waits for it.
        click(maker, ViewIds.rc_wav)
        await { ShadowToast.getTextOfLatestToast() == app.getString(StringIds.audio_process_failed) }
        assertEquals(app.getString(StringIds.audio_process_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun testPlayWritesTheCacheFolderAndStartsTheGame() {
        val act = newChart()
        val maker = act.rmpMaker
        maker.rmp.addNote(1, 2000)
        // The test-play start time comes from this scroll position.
        maker.scrollPosition = 1500f
        click(maker, ViewIds.rc_test_current)
        val shadow = shadowOf(act)
        await { shadow.peekNextStartedActivity() != null }
        val game = shadow.nextStartedActivity
        assertEquals(GameActivity::class.java.name, game.component!!.className)
        // Test play uses the fixed _rmpmaker_cache folder, the same path the cached-draft case
        // reopens.
        assertEquals("_rmpmaker_cache", game.getStringExtra("songInfoPath"))
        assertEquals(1500, game.getIntExtra("startTime", -1))
        val dir = File(app.filesDir, "song/_rmpmaker_cache")
        assertTrue(File(dir, "_rmpmaker_cache.mp3").exists())
        // A new chart is 4K EZ, which gives the chart file its suffix.
        val chart = RmpUtil.loadRmp(File(dir, "_rmpmaker_cache_4k_ez.imd.json"))
        assertEquals(2000, chart.tracks[1].note.single().time)
    }

    @Test
    fun savesTheChartAndSavesItAsALocalSong() {
        val act = newChart("saved")
        val maker = act.rmpMaker
        view<EditText>(maker, ViewIds.rc_name).setText("Saved Song")
        maker.rmp.addNote(2, 3000)
        click(maker, ViewIds.rc_save)
        // The save finishes later, and isModified turning false marks it done.
        await { !maker.isModified }
        val chart = RmpUtil.loadRmp(File(app.filesDir, "song/saved/saved_4k_ez.imd.json"))
        assertEquals(3000, chart.tracks[2].note.single().time)
        assertTrue(File(app.filesDir, "song/saved/saved.mp3").exists())

        // Saving as a local song adds the folder to the local song list.
        click(maker, ViewIds.rc_save_local)
        await { LocalSongLoader.loadLocalSongs(app).isNotEmpty() }
        val song = LocalSongLoader.loadLocalSongs(app).single()
        assertEquals("Saved Song", song.name)
        assertEquals("saved", song.songPath)
        // The local song's combo count at index 0 is its single note.
        assertEquals(1, song.getAllCombo(0))
    }

    @Test
    fun sharesTheSongAsAZip() {
        val act = newChart("shared")
        val maker = act.rmpMaker
        maker.rmp.addNote(0, 1000)
        // Sharing writes the zip and then starts a chooser.
        click(maker, ViewIds.rc_share)
        val shadow = shadowOf(act)
        await { shadow.peekNextStartedActivity() != null }
        val chooser = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps an ACTION_SEND intent that carries a stream Uri.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java))
        // The zip holds the song folder with its music and the chart in three formats: .imd.json,
        // .imd and .rmp.
        ZipFile(File(app.cacheDir, "share/shared.zip")).use { zip ->
            val names = zip.entries().toList().map { it.name }.toSet()
            assertTrue(names.containsAll(listOf("shared/shared.mp3", "shared/shared_4k_ez.imd.json", "shared/shared_4k_ez.imd", "shared/shared_4k_ez.rmp")))
        }
        // Sharing leaves the chart in the editor intact.
        assertFalse(maker.rmp.tracks.isEmpty())
    }
}
