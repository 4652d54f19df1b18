package ixlalor.rhythmmasterplus

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import ixlalor.rhythmmasterplus.data.KeyModeLabels
import ixlalor.rhythmmasterplus.data.Rmp
import ixlalor.rhythmmasterplus.data.Track
import ixlalor.rhythmmasterplus.rmpmaker.RmpMakerConfigDialog
import ixlalor.rhythmmasterplus.util.MusicPlayer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.time.Duration

/** Files, launch and input for the maker tests. */
object MakerTestKit {
    val app get() = RuntimeEnvironment.getApplication()

    /** Writes song/<path>/<path>_<mode label>.imd.json with one tap per (track, time). */
    fun writeChart(path: String, mode: Int, tempo: Double, vararg notes: Pair<Int, Int>): File {
        val rmp = Rmp()
        rmp.tempo = tempo
        rmp.durationTime = 60000
        for (i in 0 until mode / 5 + 4) rmp.tracks.add(Track(i + 3))
        for ((track, time) in notes) rmp.addNote(track, time)
        val file = File(app.filesDir, "song/$path/${path}_${KeyModeLabels.label(mode)}.imd.json")
        file.parentFile!!.mkdirs()
        file.outputStream().use { rmp.writeImdJson(it) }
        return file
    }

    fun file(name: String, bytes: Int = 64): File =
        File(app.cacheDir, name).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(bytes) { it.toByte() }) }

    /** Launches the maker as the main screen does (song extras optional) with a 1080x1920 surface. */
    fun launch(configure: Intent.() -> Unit = {}): RmpMakerActivity {
        // Frames run only when a test draws one (the draw loop reposts itself every frame).
        ShadowChoreographer.setPaused(true)
        val intent = Intent(app, RmpMakerActivity::class.java).apply(configure)
        val act = Robolectric.buildActivity(RmpMakerActivity::class.java, intent).setup().get()
        val view = act.rmpMakerView
        view.surfaceCreated(view.holder)
        view.surfaceChanged(view.holder, 0, 1080, 1920)
        idle()
        return act
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** Waits for work the maker runs on other threads, running what it posts back. */
    fun await(done: () -> Boolean) {
        repeat(300) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
        idle()
    }

    /** The music as the player reports it once prepared (playback does not prepare here). */
    fun prepared(maker: RmpMakerConfigDialog, durationMs: Int) {
        MusicPlayer::class.java.getDeclaredField("duration").apply { isAccessible = true }.setInt(maker.player, durationMs)
        maker.player.onPrepared!!.invoke()
    }

    fun setPlaying(maker: RmpMakerConfigDialog, playing: Boolean) =
        MusicPlayer::class.java.getDeclaredField("playing").apply { isAccessible = true }.setBoolean(maker.player, playing)

    /** A view of the config dialog (shown first, as the maker shows it). */
    fun <T : View> view(maker: RmpMakerConfigDialog, id: Int): T {
        if (!maker.alertDialog.isShowing) maker.alertDialog.show()
        return maker.alertDialog.findViewById(id)!!
    }

    fun click(maker: RmpMakerConfigDialog, id: Int) {
        view<View>(maker, id).performClick()
        idle()
    }

    /** Clicks a button of the newest dialog (a confirmation or an input dialog). */
    fun confirm(which: Int = AlertDialog.BUTTON_POSITIVE) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
        idle()
    }

    /** A new chart opened and set up through the config dialog: music picked and prepared, OK. */
    fun newChart(path: String = "mysong", durationMs: Int = 60000): RmpMakerActivity {
        val act = launch()
        val maker = act.rmpMaker
        pick(act, ViewIds.rc_music, file("pick/music.mp3"))
        check(File(maker.musicPath).exists()) { "music not picked: " + maker.musicPath + " toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() }
        prepared(maker, durationMs)
        view<android.widget.EditText>(maker, ViewIds.rc_path).setText(path)
        view<android.widget.EditText>(maker, ViewIds.rc_bpm).setText("120")
        maker.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        check(maker.rmp.tracks.isNotEmpty()) { "OK refused: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " dur " + maker.player.duration + " path " + maker.pendingPath + " loaded " + maker.loaded }
        return act
    }

    /** Clicks a file field and answers the document picker with [source]. */
    fun pick(act: RmpMakerActivity, fieldId: Int, source: File) {
        val field = view<android.widget.TextView>(act.rmpMaker, fieldId)
        val before = field.text.toString()
        field.performClick()
        val shadow = shadowOf(act)
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(source)))
        await { field.text.toString() != before }
    }

    private var downTime = 0L

    fun touch(act: RmpMakerActivity, action: Int, x: Int, y: Int) {
        val now = SystemClock.uptimeMillis()
        if (action == MotionEvent.ACTION_DOWN) downTime = now
        val e = MotionEvent.obtain(downTime, now, action, x.toFloat(), y.toFloat(), 0)
        act.rmpMakerView.onTouchEvent(e)
        e.recycle()
    }

    fun pause(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun tap(act: RmpMakerActivity, x: Int, y: Int) {
        touch(act, MotionEvent.ACTION_DOWN, x, y)
        pause(50)
        touch(act, MotionEvent.ACTION_UP, x, y)
        pause(400)
    }

    fun doubleTap(act: RmpMakerActivity, x: Int, y: Int) {
        touch(act, MotionEvent.ACTION_DOWN, x, y)
        pause(30)
        touch(act, MotionEvent.ACTION_UP, x, y)
        pause(60)
        touch(act, MotionEvent.ACTION_DOWN, x, y)
        pause(30)
        touch(act, MotionEvent.ACTION_UP, x, y)
        pause(400)
    }

    /** Press, hold until the long press starts, drag through the points, release. */
    fun longPressDrag(act: RmpMakerActivity, x: Int, y: Int, vararg to: Pair<Int, Int>) {
        touch(act, MotionEvent.ACTION_DOWN, x, y)
        pause(700)
        for ((tx, ty) in to) {
            touch(act, MotionEvent.ACTION_MOVE, tx, ty)
            pause(20)
        }
        val last = to.lastOrNull() ?: (x to y)
        touch(act, MotionEvent.ACTION_UP, last.first, last.second)
        pause(50)
    }

    fun drag(act: RmpMakerActivity, x: Int, y: Int, tx: Int, ty: Int) {
        touch(act, MotionEvent.ACTION_DOWN, x, y)
        for (i in 1..5) {
            pause(10)
            touch(act, MotionEvent.ACTION_MOVE, x + (tx - x) * i / 5, y + (ty - y) * i / 5)
        }
        touch(act, MotionEvent.ACTION_UP, tx, ty)
        pause(50)
    }

    /** Screen y of a chart time at the current scroll position (zoom 1). */
    fun yOf(maker: RmpMakerConfigDialog, time: Int) = maker.baseHeight - (time - maker.scrollPosition.toInt())

    /** Screen x of a lane's centre. */
    fun xOf(maker: RmpMakerConfigDialog, lane: Int) = maker.viewWidth * lane / maker.lanes + maker.viewWidth / maker.lanes / 2

    fun times(maker: RmpMakerConfigDialog) = maker.rmp.tracks.map { t -> t.note.map { it.time } }
}
