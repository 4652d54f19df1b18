/*
 * Robolectric tests that run GameActivity from a written song to its result. writeSong puts a
 * chart and a silent WAV under the app's files, then startGame builds the activity, hands the
 * renderer a do-nothing GL10 on a 1000 x 600 surface and draws frames until the game state reaches
 * 64. The helpers then dispatch MotionEvents to gameView while frame, playUntil and playToEnd keep
 * idling the main looper and drawing. Each test checks rmpGame fields, saved preferences, toasts
 * or the activity's result; SlowCodec and the transcode test exercise drainCodec on its own.
 */
package ixlalor.rhythmmasterplus

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import ixlalor.rhythmmasterplus.data.ChartSongInfo
import ixlalor.rhythmmasterplus.data.Rmp
import ixlalor.rhythmmasterplus.data.Track
import androidx.preference.PreferenceManager
import ixlalor.rhythmmasterplus.game.PlayfieldRenderer
import ixlalor.rhythmmasterplus.util.cacheFile
import ixlalor.rhythmmasterplus.util.drainCodec
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.ref.WeakReference
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/**
 * The proxy handler returns null for every GL10 method, so this only fills the GL parameter of the
 * renderer's surface and draw callbacks.
 */
val testGl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10
/**
 * An empty EGLConfig subclass, used here only as the onSurfaceCreated argument.
 */
val testEglConfig = object : EGLConfig() {}

/** Writes a 4-lane chart (difficulty 0 of song <name>) and a silent mono 8 kHz WAV as its music. */
fun writeSong(name: String, ms: Int, build: Rmp.() -> Unit) {
    val dir = File(RuntimeEnvironment.getApplication().filesDir, "song/$name").apply { mkdirs() }
    // tempo and the four tracks are set before build, so its addNote calls have tracks to fill;
    // time2tick runs after build has added every note.
    val rmp = Rmp().apply {
        tempo = 120.0
        tracks = arrayListOf(Track(3), Track(4), Track(5), Track(6))
        build()
        time2tick()
    }
    val song = ChartSongInfo(0, name, false, false, true, false, 0, 120.0)
    // The chart goes into the file getRmpFile gives for difficulty 0, written with writeImdJson.
    song.getRmpFile(RuntimeEnvironment.getApplication(), 0).outputStream().use { rmp.writeImdJson(it) }
    // At 8000 Hz each millisecond is 8 samples: 3000 ms gives 24000 samples, or 48000 data bytes
    // at 2 bytes each.
    val samples = 8 * ms
    // A 44-byte header plus the data; ByteBuffer.allocate zero-fills, so every sample is silence.
    // WAV fields are little-endian.
    val wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
    // RIFF size is 36 plus the data size (48036 for 3000 ms), then a 16-byte fmt chunk: PCM format
    // 1, one channel, 8000 Hz, 16000 bytes per second, 2-byte blocks, 16 bits.
    wav.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(samples * 2)
    // The WAV bytes go under the .mp3 name; several tests later delete, overwrite, rename or copy
    // this file to vary the music.
    File(dir, "$name.mp3").writeBytes(wav.array())
}

/**
 * The base extras: chooseMode 0 and note speed, music speed and pitch of 1.0; tests add options
 * such as autoPlay or musicReverse on top.
 */
fun gameIntent(name: String) = Intent(RuntimeEnvironment.getApplication(), GameActivity::class.java)
    .putExtra("songInfoPath", name).putExtra("songInfoIxlalor", true).putExtra("chooseMode", 0)
    .putExtra("noteSpeed", 1.0).putExtra("musicSpeed", 1.0).putExtra("musicPitch", 1.0)

fun startGame(intent: Intent): GameActivity {
    val activity = Robolectric.buildActivity(GameActivity::class.java, intent).setup().get()
    val renderer = activity.gameView.renderer
    renderer.onSurfaceCreated(testGl, testEglConfig)
    // laneX and every touch coordinate in these tests are relative to this 1000 x 600 surface.
    renderer.onSurfaceChanged(testGl, 1000, 600)
    var n = 0
    // The first loop draws up to 300 frames with 20 ms sleeps until state reaches 2, the second
    // continues with default frames until 64; both share n, so at most about 400 frames run and a
    // game that never gets there still returns.
    while (activity.rmpGame.state < 2 && n++ < 300) frame(renderer, 20)
    while (activity.rmpGame.state != 64 && n++ < 400) frame(renderer)
    return activity
}

/** Centres of the four lanes at the bottom of a 1000 x 600 surface. */
val laneX = floatArrayOf(150f, 385f, 615f, 850f)

/**
 * Down then up at one point; each touch sleeps 30 ms, but no frame is drawn between them.
 */
fun tap(activity: GameActivity, x: Float, y: Float) {
    touch(activity, MotionEvent.ACTION_DOWN, x, y)
    touch(activity, MotionEvent.ACTION_UP, x, y)
}

/**
 * Draws frames until playPosition reaches time, giving up after 1000 frames; tests pass a time
 * just before a note, e.g. 980 for a note at 1000.
 */
fun playUntil(activity: GameActivity, time: Int) {
    var n = 0
    while (activity.rmpGame.playPosition < time && n++ < 1000) frame(activity.gameView.renderer)
}

/**
 * Draws frames until the activity finishes, capped at 1000 frames so a game that never ends cannot
 * hang the test.
 */
fun playToEnd(activity: GameActivity) {
    var n = 0
    while (!activity.isFinishing && n++ < 1000) frame(activity.gameView.renderer)
}

/** The host's codec, giving its first output only at the third poll, as a busy decoder may. */
@Implements(MediaCodec::class)
class SlowCodec : ShadowMediaCodec() {
    /**
     * Counts dequeue calls on this shadow instance.
     */
    private var polls = 0

    /**
     * The first two polls return INFO_TRY_AGAIN_LATER; from the third on, ShadowMediaCodec
     * answers.
     */
    @Implementation
    override fun native_dequeueOutputBuffer(info: MediaCodec.BufferInfo, timeoutUs: Long): Int =
        if (polls++ < 2) MediaCodec.INFO_TRY_AGAIN_LATER else super.native_dequeueOutputBuffer(info, timeoutUs)
}

@RunWith(RobolectricTestRunner::class)
class GameActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Tests write maxHealth and judgeTime0 here before starting a game and read back gameDelay and
     * panelX afterwards.
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * The result code and result intent the activity set, read through its shadow.
     */
    private fun result(activity: GameActivity) = shadowOf(activity).let { it.resultCode to it.resultIntent }

    @Test
    fun touchesJudgedToTheResult() {
        // Two notes, at 1000 ms and 1500 ms, tapped below at laneX[0] and laneX[1].
        writeSong("play", 3000) { addNote(0, 1000); addNote(1, 1500) }
        val activity = startGame(gameIntent("play"))
        val game = activity.rmpGame
        assertEquals(2, activity.gameView.renderer.notes.size)
        // Every play test makes this tap at the bottom centre before the notes come.
        tap(activity, 500f, 590f)
        assertEquals(65, game.state)
        // Each tap lands 20 ms before its note, inside the default judgeTime0 of 34 ms; the result
        // counts both as sPerfect.
        playUntil(activity, 980)
        tap(activity, laneX[0], 590f)
        playUntil(activity, 1480)
        tap(activity, laneX[1], 590f)
        playToEnd(activity)
        val (code, data) = result(activity)
        assertEquals(Activity.RESULT_OK, code)
        assertEquals("SSS", data!!.getStringExtra("judgment"))
        // Each extra defaults to -1, so a missing one fails the comparison instead of passing as
        // 0.
        assertEquals(listOf(2, 0, 0, 0, 400, 2), listOf("sPerfect", "perfect", "good", "miss", "score", "maxCombo").map { data.getIntExtra(it, -1) })
    }

    @Test
    fun holdScoresWhileHeld() {
        writeSong("hold", 3000) { addNote(2, 800, 3, 500, isEnd = 1) }
        val activity = startGame(gameIntent("hold"))
        val game = activity.rmpGame
        tap(activity, 500f, 590f)
        playUntil(activity, 790)
        // Pressed 10 ms before the note and held through playUntil; only the later ACTION_UP
        // releases it.
        touch(activity, MotionEvent.ACTION_DOWN, laneX[2], 590f)
        assertTrue(game.hitFlags[2])
        playUntil(activity, 1400)
        touch(activity, MotionEvent.ACTION_UP, laneX[2], 590f)
        // Holding to 1400 leaves the combo at the chart's full calcAllCombo and judgeCounts[5] at
        // 0.
        assertEquals(listOf(game.rmpData.calcAllCombo(), 0), listOf(game.combo, game.judgeCounts[5]))
    }

    @Test
    fun emptyLifeEndsTheGame() {
        // commit writes synchronously, so the lowered maxHealth is stored before the activity is
        // built.
        prefs.edit().putString("maxHealth", "5").commit()
        // Neither note is tapped; the first one's miss at 500 ms is enough to end the game before
        // the second.
        writeSong("life", 3000) { addNote(0, 500); addNote(0, 2000) }
        val activity = startGame(gameIntent("life"))
        tap(activity, 500f, 590f)
        playUntil(activity, 800)
        val game = activity.rmpGame
        assertEquals(64, game.state)
        assertEquals(0f, game.life)
        // The result still comes back RESULT_OK, with the one miss and judgment D.
        val (code, data) = result(activity)
        assertEquals(Activity.RESULT_OK, code)
        assertEquals(1, data!!.getIntExtra("miss", -1))
        assertEquals("D", data.getStringExtra("judgment"))
    }

    @Test
    fun autoPlayJudgesHoldsAndSlides() {
        writeSong("auto", 3000) {
            addNote(0, 600)
            addNote(1, 800, 3, 500, isEnd = 1)
            addNote(2, 1600, 3, 0, 6, isEnd = 1)
        }
        // With autoPlay nothing but the opening tap is sent, yet every combo point must come back
        // as sPerfect with no miss.
        val activity = startGame(gameIntent("auto").putExtra("autoPlay", true))
        val combo = activity.rmpGame.rmpData.calcAllCombo()
        tap(activity, 500f, 590f)
        playToEnd(activity)
        val (_, data) = result(activity)
        assertEquals(listOf(combo, 0, combo), listOf("sPerfect", "miss", "maxCombo").map { data!!.getIntExtra(it, -1) })
    }

    @Test
    fun topStripAndCalibration() {
        // A single note late at 2500 ms keeps the game running while the top strip is tested.
        writeSong("strip", 3000) { addNote(0, 2500) }
        val activity = startGame(gameIntent("strip"))
        val game = activity.rmpGame
        tap(activity, 500f, 590f)
        playUntil(activity, 300)
        // The top-right tap switches state 65 to 64 and back; the third tap leaves it at 64 for
        // the drag below.
        tap(activity, 990f, 10f)
        assertEquals(64, game.state)
        tap(activity, 990f, 10f)
        assertEquals(65, game.state)
        tap(activity, 990f, 10f)
        // While paused a vertical drag moves the delay, saved on release; a double tap resets it.
        drag(activity, 500f, 300f, 500f, 200f)
        // Dragging 100 px upward, from y 300 to 200, saves gameDelay 100.
        assertEquals(100, prefs.getInt("gameDelay", 0))
        tap(activity, 500f, 300f)
        // Idling 100 ms between the taps lets the pair register as a double tap, which writes
        // gameDelay 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        tap(activity, 500f, 300f)
        assertEquals(0, prefs.getInt("gameDelay", -1))
        pinch(activity)
        // The two-finger spread saves panelX 500.
        assertEquals(500, prefs.getInt("panelX", 0))
        tap(activity, 500f, 10f)
        // The restart's seek sets state 2, which fades in to 64 again.
        var n = 0
        while (game.state == 64 && n++ < 100) frame(activity.gameView.renderer, 10)
        while (game.state != 64 && n++ < 300) frame(activity.gameView.renderer)
        assertEquals(0, game.playPosition)
        // After the top-left tap the game runs on until the activity finishes with RESULT_OK.
        tap(activity, 10f, 10f)
        playToEnd(activity)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, result(activity).first)
    }

    @Test
    fun mirrorStartTimeSpeedAndStrict() {
        // Set to 10, yet the assertion below finds 34 in config.judgeTimes[0] with playStrict on.
        prefs.edit().putInt("judgeTime0", 10).commit()
        writeSong("opts", 3000) { addNote(0, 1000); addNote(0, 2000) }
        val activity = startGame(gameIntent("opts").putExtra("noteMirror", true).putExtra("startTime", 1200)
            .putExtra("musicSpeed", 1.5).putExtra("musicPitch", 1.2).putExtra("playStrict", true))
        val game = activity.rmpGame
        // With noteMirror the lane-0 notes end up in tracks[3], times unchanged and pans -3 and
        // -1.
        val notes = game.rmpData.tracks[3].note
        assertEquals(listOf(1000, 2000), notes.map { it.time })
        assertEquals(listOf(-3, -1), notes.map { it.pan })
        assertEquals(1.5f, game.musicPlayer.player.playbackParameters.speed)
        assertEquals(34, game.config.judgeTimes[0])
        tap(activity, 500f, 590f)
        frame(activity.gameView.renderer)
        // startTime 1200 puts playback past the second note's 1000 ms start after the opening tap
        // and one frame.
        assertTrue(game.playPosition >= 1200)
    }

    @Test
    fun reverseMusicPlaysTheCachedWavBackwards() {
        writeSong("rev", 3000) { addNote(0, 1000) }
        // The plain WAV is copied to the cacheFile slot for rev so the reverse path finds a cached
        // file.
        File(app.filesDir, "song/rev/rev.mp3").copyTo(cacheFile(app, "rev", true))
        val activity = startGame(gameIntent("rev").putExtra("musicReverse", true))
        // Reversed, the note at 1000 ms in the 3000 ms song moves to 3000 - 1000 = 2000 ms.
        assertEquals(2000, activity.rmpGame.rmpData.tracks[0].note[0].time)
        assertEquals(1f, activity.rmpGame.progress)
    }

    @Test
    @Config(shadows = [SlowCodec::class])
    fun transcodingKeepsWhatTheDecoderGivesAfterTheInputEnds() {
        // Eight bytes 0 to 7; the fake decoder copies input to output unchanged, so drainCodec
        // must return exactly these bytes.
        val pcm = ByteArray(8) { it.toByte() }
        val format = MediaFormat.createAudioFormat("audio/slow", 8000, 1)
        ShadowMediaCodec.addDecoder("audio/slow", ShadowMediaCodec.CodecConfig(8, 8) { input, output -> output.put(input) })
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("slow"), format, pcm)
        val extractor = MediaExtractor().apply { setDataSource("slow"); selectTrack(0) }
        val codec = MediaCodec.createDecoderByType("audio/slow").apply { configure(format, null, null, 0); start() }
        val out = ByteArrayOutputStream()
        // SlowCodec withholds output for two polls, so drainCodec must keep polling after the
        // input ends to get any bytes.
        drainCodec(extractor, codec, out)
        assertArrayEquals(pcm, out.toByteArray())
    }

    @Test
    fun missingChartCancels() {
        // No chart was written for "none", so setup alone must finish the activity with
        // RESULT_CANCELED and the load-failure toast.
        val activity = Robolectric.buildActivity(GameActivity::class.java, gameIntent("none")).setup().get()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, result(activity).first)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not load the song"))
    }

    @Test
    fun missingMusicShowsTheDialogThatEndsTheGame() {
        writeSong("nomusic", 3000) { addNote(0, 1000) }
        // With the chart present but its music deleted, the failure appears only after
        // onSurfaceCreated and an idle main looper, as a dialog.
        File(app.filesDir, "song/nomusic/nomusic.mp3").delete()
        val activity = Robolectric.buildActivity(GameActivity::class.java, gameIntent("nomusic")).setup().get()
        activity.gameView.renderer.onSurfaceCreated(testGl, testEglConfig)
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, result(activity).first)
    }

    @Test
    fun playbackAndTranscodeFailuresEndWithTheirToast() {
        writeSong("bad", 3000) { addNote(0, 1000) }
        // 4000 bytes of 7 replace the WAV, so playback fails and startGame returns an activity
        // already finishing.
        File(app.filesDir, "song/bad/bad.mp3").writeBytes(ByteArray(4000) { 7 })
        val bad = startGame(gameIntent("bad"))
        assertTrue(bad.isFinishing)
        assertEquals(app.getString(R.string.audio_play_failed), ShadowToast.getTextOfLatestToast())
        writeSong("norev", 3000) { addNote(0, 1000) }
        // Unlike the rev test, nothing is copied to cacheFile first, and the run ends with the
        // audio_process_failed toast.
        val norev = startGame(gameIntent("norev").putExtra("musicReverse", true))
        assertTrue(norev.isFinishing)
        assertEquals(app.getString(R.string.audio_process_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun videoBackgroundTakesFramesFromTheSurfaceTexture() {
        writeSong("video", 3000) { addNote(0, 1000) }
        // The same WAV bytes are renamed to video.mp4 for useMp4.
        File(app.filesDir, "song/video/video.mp3").renameTo(File(app.filesDir, "song/video/video.mp4"))
        val activity = startGame(gameIntent("video").putExtra("useMp4", true))
        val renderer = activity.gameView.renderer
        val texture = renderer.surfaceTexture!!
        // postEventFromNative is what reports a new frame; calling it by reflection and idling the
        // main looper delivers onFrameAvailable, which should set surfaceTextureReady.
        val post = SurfaceTexture::class.java.getDeclaredMethod("postEventFromNative", WeakReference::class.java)
        post.isAccessible = true
        post.invoke(null, WeakReference(texture))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(renderer.surfaceTextureReady)
        frame(renderer)
    }
}

/**
 * Down, one move at the midpoint, one at the end, then up; each step sleeps 30 ms.
 */
fun drag(activity: GameActivity, x0: Float, y0: Float, x1: Float, y1: Float) {
    touch(activity, MotionEvent.ACTION_DOWN, x0, y0)
    touch(activity, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2)
    touch(activity, MotionEvent.ACTION_MOVE, x1, y1)
    touch(activity, MotionEvent.ACTION_UP, x1, y1)
}

/** Two fingers spreading apart horizontally. */
fun pinch(activity: GameActivity) {
    // Every event in the gesture shares one down and event time.
    val t = SystemClock.uptimeMillis()
    fun event(action: Int, vararg xs: Float): MotionEvent {
        // Pointer ids follow the index: 0 for the first finger, 1 for the second.
        val props = Array(xs.size) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(xs.size) { MotionEvent.PointerCoords().apply { x = xs[it]; y = 300f } }
        return MotionEvent.obtain(t, t, action, xs.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
    }
    val view = activity.gameView
    view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 400f))
    // The second finger, at pointer index 1, goes down at x 600.
    view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400f, 600f))
    // Four moves spread the fingers 100 px each way per step, from 400 and 600 out to 0 and 1000,
    // so the span grows from 200 to 1000.
    for (d in 1..4) view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 400f - 100 * d, 600f + 100 * d))
    view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0f, 1000f))
    view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 0f))
    Thread.sleep(100)
}

/** One 16 ms frame; the sleep lets the player's own thread catch up. */
fun frame(renderer: PlayfieldRenderer, sleep: Long = 2) {
    // Advances the main looper by 16 ms before drawing, so posted work and timers run first.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    Thread.sleep(sleep)
    renderer.onDrawFrame(testGl)
}

fun touch(activity: GameActivity, action: Int, x: Float, y: Float) {
    val t = SystemClock.uptimeMillis()
    // Down and event time are the same instant, with meta state 0.
    activity.gameView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
    Thread.sleep(30)
}
