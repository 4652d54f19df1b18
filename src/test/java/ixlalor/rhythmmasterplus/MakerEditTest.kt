/*
 * Drives the chart maker under Robolectric, through its touch canvas and through the edit buttons
 * of its config dialog, and checks note times, selection, scroll state and toasts. Each test
 * builds a 4-lane, 120 BPM chart with newChart, using the private chart helper, then feeds it
 * synthetic touches or button clicks and reads the results back from the maker's Rmp tracks.
 * Controls are fetched with view(), which shows the config dialog again, so a test that goes back
 * to the canvas dismisses the dialog first. xOf and yOf turn lanes and times into pixels using the
 * current scrollPosition, so each coordinate is computed at the moment of its gesture.
 */
package ixlalor.rhythmmasterplus

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import ixlalor.rhythmmasterplus.MakerTestKit.app
import ixlalor.rhythmmasterplus.MakerTestKit.click
import ixlalor.rhythmmasterplus.MakerTestKit.confirm
import ixlalor.rhythmmasterplus.MakerTestKit.doubleTap
import ixlalor.rhythmmasterplus.MakerTestKit.drag
import ixlalor.rhythmmasterplus.MakerTestKit.longPressDrag
import ixlalor.rhythmmasterplus.MakerTestKit.newChart
import ixlalor.rhythmmasterplus.MakerTestKit.setPlaying
import ixlalor.rhythmmasterplus.MakerTestKit.tap
import ixlalor.rhythmmasterplus.MakerTestKit.times
import ixlalor.rhythmmasterplus.MakerTestKit.touch
import ixlalor.rhythmmasterplus.MakerTestKit.view
import ixlalor.rhythmmasterplus.MakerTestKit.xOf
import ixlalor.rhythmmasterplus.MakerTestKit.yOf
import ixlalor.rhythmmasterplus.rmpmaker.RmpMakerConfigDialog
import ixlalor.rhythmmasterplus.rmpmaker.adjustNoteEnd
import ixlalor.rhythmmasterplus.util.RmpUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Issue 12: the editing canvas (touch path) and the edit section (its buttons). */
@RunWith(RobolectricTestRunner::class)
class MakerEditTest {

    /**
     * Only the most recent toast is visible here, so each assertion must follow directly after the
     * action that should have produced its message.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** A 4K chart with taps (lane, time), the config dialog closed. */
    private fun chart(vararg notes: Pair<Int, Int>): RmpMakerActivity {
        val act = newChart()
        // Notes go straight into the model here, not through the canvas or the edit buttons.
        for ((lane, time) in notes) act.rmpMaker.rmp.addNote(lane, time)
        // newChart leaves the config dialog showing after its OK click; closing it gives each test
        // the same starting state.
        act.rmpMaker.alertDialog.dismiss()
        return act
    }

    /**
     * Unticking the whole-chart box makes the edit buttons act only on the from..to window. With
     * ms false the same two fields are read as beats rather than milliseconds.
     */
    private fun range(maker: RmpMakerConfigDialog, from: String, to: String, ms: Boolean = true) {
        view<CheckBox>(maker, ViewIds.rc_edit_all).isChecked = false
        view<CheckBox>(maker, ViewIds.rc_edit_ms).isChecked = ms
        view<EditText>(maker, ViewIds.rc_edit_from).setText(from)
        view<EditText>(maker, ViewIds.rc_edit_to).setText(to)
    }

    /**
     * The steps share one chart and run in order. The scroll and scrub checks depend on the scroll
     * position left by the steps before them.
     */
    @Test
    fun canvasAddsSelectsDeletesExtendsScrollsScrubsAndRecords() {
        val act = chart()
        val maker = act.rmpMaker
        // Tap: a note at the touched time; tapping another note selects it.
        tap(act, xOf(maker, 1), yOf(maker, 1000))
        tap(act, xOf(maker, 2), yOf(maker, 1200))
        // Index 0 of the result is lane 0, so the 1000 ms tap is on lane 1 and the 1200 ms tap is
        // on lane 2.
        assertEquals(listOf(listOf(), listOf(1000), listOf(1200), listOf()), times(maker))
        tap(act, xOf(maker, 1), yOf(maker, 1000))
        // The !! makes the test fail if the tap left nothing selected.
        assertEquals(1000, maker.selectedNote!!.time)
        // Double tap deletes it.
        doubleTap(act, xOf(maker, 1), yOf(maker, 1000))
        assertEquals(listOf(listOf(), listOf(), listOf(1200), listOf()), times(maker))
        // This is the same flag that the save test waits on to become false.
        assertTrue(maker.isModified)
        // Long press, then drag later: the tap becomes a hold ending at the finger.
        longPressDrag(act, xOf(maker, 2), yOf(maker, 1200), xOf(maker, 2) to yOf(maker, 1300), xOf(maker, 2) to yOf(maker, 1400))
        val hold = maker.rmp.tracks[2].note.single()
        // single() also checks that the long press added no second note. The length is 1400 - 1200
        // = 200, so the hold ends at the last drag point, not at the 1300 point on the way.
        assertEquals(listOf(3, 200), listOf(hold.attr, hold.timeDur))

        // Vertical scroll seeks; horizontal scroll moves the grid (with the delay-line switch).
        drag(act, 540, 800, 540, 1000)
        // A 200 px downward drag at zoom 1 moves the scroll forward by about 200 ms. The 20 ms
        // tolerance covers rounding in the gesture.
        assertEquals(200f, maker.scrollPosition, 20f)
        view<CheckBox>(maker, ViewIds.rc_adjust_delay_line).isChecked = true
        // Setting the checkbox reopened the dialog, so it is closed again before the next canvas
        // drag.
        maker.alertDialog.dismiss()
        drag(act, 700, 1000, 300, 1000)
        // A 400 px leftward drag shifts offsetTicks by about -100.
        assertEquals(-100.0, maker.offsetTicks, 10.0)
        // The right edge scrubs: halfway up is half the song.
        touch(act, MotionEvent.ACTION_DOWN, 1060, 1900)
        // x = 1060 is inside the right edge of the 1080 px surface. On the 1920 px height, y = 960
        // is the midpoint, so with newChart's 60000 ms song the scrub lands at 30000.
        touch(act, MotionEvent.ACTION_MOVE, 1060, 960)
        touch(act, MotionEvent.ACTION_UP, 1060, 960)
        assertEquals(30000f, maker.scrollPosition, 1f)

        // Record mode places a note at the playback time on the touched lane.
        view<CheckBox>(maker, ViewIds.rc_touch_note).isChecked = true
        maker.alertDialog.dismiss()
        // This flips only the player's playing flag. No audio runs, so scrollPosition stands in
        // for the playback time.
        setPlaying(maker, true)
        maker.scrollPosition = 5000f
        // y = 200 would be a far later time under yOf, and the note still lands at 5000. This
        // shows record mode ignores the touched height.
        touch(act, MotionEvent.ACTION_DOWN, xOf(maker, 3), 200)
        touch(act, MotionEvent.ACTION_UP, xOf(maker, 3), 200)
        setPlaying(maker, false)
        assertEquals(listOf(5000), times(maker)[3])
    }

    @Test
    fun selectsInvertsJumpsAndGoesTo() {
        // Lanes 0, 1 and 2 hold one note each, at 1000, 2000 and 3000.
        val act = chart(0 to 1000, 1 to 2000, 2 to 3000)
        val maker = act.rmpMaker
        range(maker, "1500", "3500")
        click(maker, ViewIds.rc_edit_select_all)
        // Of the three notes, only 2000 and 3000 fall inside 1500..3500.
        assertEquals(listOf(2000, 3000), maker.selectedNotes.map { it.time })
        view<CheckBox>(maker, ViewIds.rc_edit_all).isChecked = true
        // With the whole chart ticked, invert swaps the selection: the one note that was
        // unselected becomes the whole selection.
        click(maker, ViewIds.rc_edit_invert)
        assertEquals(listOf(1000), maker.selectedNotes.map { it.time })
        click(maker, ViewIds.rc_edit_unselect)
        assertTrue(maker.selectedNotes.isEmpty())
        click(maker, ViewIds.rc_edit_next)
        // From scroll 0, next jumps to the first note after the current position.
        assertEquals(1000f, maker.scrollPosition)
        click(maker, ViewIds.rc_edit_next)
        click(maker, ViewIds.rc_edit_prev)
        // The second next moves to 2000, and prev returns to 1000.
        assertEquals(1000f, maker.scrollPosition)
        // Go to: m:s, beats (120 BPM: 500 ms each), and a bad time.
        for ((text, beat, expected) in listOf(Triple("0:02.5", "", 2500f), Triple("", "4", 2000f))) {
            click(maker, ViewIds.rc_edit_goto)
            val goto = ShadowAlertDialog.getLatestAlertDialog()
            // The go-to dialog's content is a LinearLayout: child 0 is the m:s field and child 1
            // is the beat field.
            val fields = (org.robolectric.Shadows.shadowOf(goto).view as LinearLayout)
            (fields.getChildAt(0) as EditText).setText(text)
            (fields.getChildAt(1) as EditText).setText(beat)
            confirm()
            assertEquals(expected, maker.scrollPosition)
        }
        click(maker, ViewIds.rc_edit_goto)
        val fields = org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as LinearLayout
        (fields.getChildAt(0) as EditText).setText("1:x")
        confirm()
        // A time that does not parse leaves a toast, and no assertion is made on scrollPosition.
        assertEquals(app.getString(R.string.maker_goto_failed), toast())
    }

    @Test
    fun copiesCutsPastesMirrorsAndDeletes() {
        // The 5000 note on lane 3 is outside the 900..1300 copy range and stays untouched
        // throughout the test.
        val act = chart(0 to 1000, 1 to 1200, 3 to 5000)
        val maker = act.rmpMaker
        range(maker, "900", "1300")
        click(maker, ViewIds.rc_edit_copy)
        maker.scrollPosition = 3000f
        click(maker, ViewIds.rc_edit_paste)
        // Pasting places the earliest copied note (1000, not the range start 900) at the scroll
        // position: 1000 → 3000 and 1200 → 3200, each on its own lane.
        assertEquals(listOf(listOf(1000, 3000), listOf(1200, 3200), listOf(), listOf(5000)), times(maker))
        // The pasted notes are selected; edits act on a selection before the range.
        click(maker, ViewIds.rc_edit_unselect)
        // Cut asks, then removes the range and keeps it on the clipboard.
        click(maker, ViewIds.rc_edit_cut)
        confirm()
        // The range is still 900..1300, so only the original pair goes. The pasted copies at 3000
        // and 3200 stay.
        assertEquals(listOf(listOf(3000), listOf(3200), listOf(), listOf(5000)), times(maker))
        maker.scrollPosition = 8000f
        click(maker, ViewIds.rc_edit_paste)
        // The clipboard now holds the cut notes, so pasting at 8000 gives 8000 and 8200.
        assertEquals(listOf(8000, 8200), times(maker).flatten().filter { it >= 8000 })
        // Mirror: lane 0 <-> 3, 1 <-> 2, over the range.
        range(maker, "7000", "9000")
        click(maker, ViewIds.rc_edit_mirror)
        // The note pasted at 8000 on lane 0 moves to lane 3, and the one at 8200 moves from lane 1
        // to lane 2. Notes outside 7000..9000 keep their lanes.
        assertEquals(listOf(listOf(3000), listOf(3200), listOf(8200), listOf(5000, 8000)), times(maker))
        // Delete the selection (after a confirmation).
        click(maker, ViewIds.rc_edit_select_all)
        click(maker, ViewIds.rc_edit_delete)
        confirm()
        assertEquals(listOf(listOf(3000), listOf(3200), listOf(), listOf(5000)), times(maker))
    }

    @Test
    fun batchQuantizeClearFillNudgeUndoRedo() {
        // The times are deliberately off the grid, so the quantize step below has something to
        // move.
        val act = chart(0 to 1010, 1 to 2040)
        val maker = act.rmpMaker
        // Batch: attr 3 and a 1-beat length for every note.
        click(maker, ViewIds.rc_edit_batch)
        val batch = org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as LinearLayout
        (batch.getChildAt(1) as EditText).setText("3")
        confirm()
        click(maker, ViewIds.rc_edit_batch)
        val batch2 = org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as LinearLayout
        (batch2.getChildAt(0) as EditText).setText("1")
        confirm()
        assertEquals(listOf(3, 3), maker.rmp.tracks.flatMap { it.note }.map { it.attr })
        assertEquals(listOf(500, 500), maker.rmp.tracks.flatMap { it.note }.map { it.timeDur })
        // The done message is formatted with the counts 2 and 0.
        assertEquals(app.getString(R.string.maker_batch_done, 2, 0), toast())
        // Quantize to 1/4 of a 125 ms cell (31.25 ms): 1010 -> 1000, 2040 -> 2031.
        val q = view<SeekBar>(maker, ViewIds.rc_quantize_seek)
        q.progress = 6
        click(maker, ViewIds.rc_edit_quantize)
        // 1010 / 31.25 = 32.32 → 32 cells = 1000. 2040 / 31.25 = 65.28 → 65 cells = 2031.25,
        // stored as 2031.
        assertEquals(listOf(1000, 2031), maker.rmp.tracks.flatMap { it.note }.map { it.time })
        // Nudge: +10 ms, and a long press moves by one tick (1250 / 120 = 10 ms).
        click(maker, ViewIds.rc_edit_nudge_right)
        view<Button>(maker, ViewIds.rc_edit_nudge_left).performLongClick()
        view<Button>(maker, ViewIds.rc_edit_nudge_left).performLongClick()
        // 1000 + 10 - 10 - 10 = 990, and 2031 + 10 - 10 - 10 = 2021.
        assertEquals(listOf(990, 2021), maker.rmp.tracks.flatMap { it.note }.map { it.time })
        // Undo three edits, redo one.
        click(maker, ViewIds.rc_edit_undo)
        click(maker, ViewIds.rc_edit_undo)
        click(maker, ViewIds.rc_edit_undo)
        // The three undone edits are the two long-press nudges and the click nudge. The quantized
        // times come back.
        assertEquals(listOf(1000, 2031), maker.rmp.tracks.flatMap { it.note }.map { it.time })
        click(maker, ViewIds.rc_edit_redo)
        // Redo re-applies the +10 nudge: 1010 and 2041.
        assertEquals(listOf(1010, 2041), maker.rmp.tracks.flatMap { it.note }.map { it.time })
        // Clear a range (after a confirmation), then fill it every 250 ms on every lane.
        range(maker, "0", "1500")
        click(maker, ViewIds.rc_edit_clear)
        confirm()
        // The 1010 note falls inside 0..1500 and is removed. Only the note at 2041 remains.
        assertEquals(listOf(2041), maker.rmp.tracks.flatMap { it.note }.map { it.time })
        range(maker, "0", "500")
        view<EditText>(maker, ViewIds.rc_edit_step).setText("250")
        click(maker, ViewIds.rc_edit_fill)
        // The fill includes both ends: 0, 250 and 500. Lane 2 had no notes, so its list shows
        // exactly the filled times.
        assertEquals(listOf(0, 250, 500), times(maker)[2])
        // Save writes what is on the canvas.
        click(maker, ViewIds.rc_save)
        // Saving finishes on another thread, so the test waits until the modified flag clears
        // before reading the file.
        MakerTestKit.await { !maker.isModified }
        // The file name follows from newChart's default path "mysong" and the chart's 4K mode.
        val saved = RmpUtil.loadRmp(File(app.filesDir, "song/mysong/mysong_4k_ez.imd.json"))
        assertEquals(times(maker), saved.tracks.map { t -> t.note.map { it.time } })
    }

    @Test
    fun movingANoteEarlierKeepsItsLaneInTimeOrder() {
        val act = chart(0 to 1000, 0 to 1300)
        val maker = act.rmpMaker
        // The drag passes the 1000 note on its way to 500, so the lane ends up out of order unless
        // it is re-sorted.
        longPressDrag(act, xOf(maker, 0), yOf(maker, 1300), xOf(maker, 0) to yOf(maker, 1200), xOf(maker, 0) to yOf(maker, 500))
        assertEquals(listOf(500, 1000), times(maker)[0])
    }

    @Test
    fun deletingAChainFromASegmentClearsTheSelection() {
        val act = chart()
        val maker = act.rmpMaker
        // The head and the segment are built directly and linked by hand through next and prev, so
        // delete meets a chain of two notes on different lanes.
        val head = maker.rmp.addNote(0, 1000, 3, 500, 4, 0)
        val segment = maker.rmp.addNote(1, 1500, 4, 0, 4, 1)
        head.next = segment
        segment.prev = head
        maker.selectedNote = segment
        // Only the segment is selected, yet the assertion below expects both notes gone.
        click(maker, ViewIds.rc_edit_delete)
        confirm()
        assertEquals(listOf<List<Int>>(listOf(), listOf(), listOf(), listOf()), times(maker))
        assertNull(maker.selectedNote)
    }

    @Test
    fun aTapBackOnItsOwnLaneLeavesAPlainNote() {
        val act = chart(0 to 1000)
        val maker = act.rmpMaker
        // The previous call was on lane 1; this one is on the note's own lane 0.
        maker.selectedNote = maker.rmp.tracks[0].note.single()
        // This is the package-level selectedTrack, not a member of the maker.
        ixlalor.rhythmmasterplus.rmpmaker.selectedTrack = 1
        maker.adjustNoteEnd(0, 1000)
        // Only times are checked: the lane 0 note still sits alone at 1000.
        assertEquals(listOf(1000), times(maker)[0])
    }

    @Test
    fun aSecondSurfaceChangeKeepsOneFramePerVsync() {
        val act = chart()
        val maker = act.rmpMaker
        val view = act.rmpMakerView
        // The host's surface gives no canvas; here frames draw into a bitmap, so they run whole.
        val holder = object : ShadowSurfaceView.FakeSurfaceHolder() {
            // Every lockCanvas call returns a fresh 1080x1920 bitmap canvas, so each frame has
            // somewhere to draw.
            override fun lockCanvas(): Canvas = Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888))
        }
        // Robolectric's shadow keeps its holder in a private field, so reflection swaps in the
        // bitmap-backed one.
        ShadowSurfaceView::class.java.getDeclaredField("fakeSurfaceHolder").apply { isAccessible = true }
            .set(Shadow.extract(view), holder)
        // launch already made one surfaceChanged call, so this is the second.
        view.surfaceChanged(view.holder, 0, 1080, 1920)
        // A fling of 100 px a frame at zoom 1 moves 100 ms in one frame.
        maker.scrollVelocity = 100f
        MakerTestKit.pause(ShadowChoreographer.getFrameDelay().toMillis())
        // One frame delay gives 100 ± 1, not a multiple of it, so exactly one frame applied the
        // velocity.
        assertEquals(100f, maker.scrollPosition, 1f)
    }

    @Test
    fun rangeRules() {
        val act = chart(0 to 1000)
        val maker = act.rmpMaker
        // An empty from field is rejected with its own message before the order of the two values
        // is checked.
        range(maker, "", "10")
        click(maker, ViewIds.rc_edit_select_all)
        assertEquals(app.getString(R.string.maker_need_params), toast())
        // from after to is rejected with a different message.
        range(maker, "2000", "1000")
        click(maker, ViewIds.rc_edit_select_all)
        assertEquals(app.getString(R.string.maker_range_invalid), toast())
        // Beats count from the grid offset: beats 1.5..2.5 at 500 ms are 750..1250 ms.
        range(maker, "1.5", "2.5", ms = false)
        click(maker, ViewIds.rc_edit_select_all)
        // 1000 is the chart's only note and lies inside 750..1250.
        assertEquals(listOf(1000), maker.selectedNotes.map { it.time })
        // A quantize grid of 0 ("off") leaves times as they are.
        assertEquals(1013, maker.snapToGrid(1013))
    }

    @Test
    fun undoKeepsTenSnapshots() {
        val act = chart()
        val maker = act.rmpMaker
        // Each tap is placed 100 ms further down lane 0, from 100 to 1200, giving 12 separate
        // edits.
        for (i in 1..12) tap(act, xOf(maker, 0), yOf(maker, 100 * i))
        repeat(12) { click(maker, ViewIds.rc_edit_undo) }
        assertEquals(app.getString(R.string.maker_nothing_to_undo), toast())
        // Only ten snapshots are kept, so the first ten undos remove the last ten taps and leave
        // 100 and 200. The last two clicks show the nothing-to-undo toast.
        assertEquals(listOf(100, 200), times(maker)[0])
        assertFalse(maker.redoStack.isEmpty())
        tap(act, xOf(maker, 1), yOf(maker, 300))
        // A new edit after undoing empties the redo stack.
        assertTrue(maker.redoStack.isEmpty())
    }
    /** Two fingers on one vertical line, [from] px apart, moving apart to [to] px. */
    private fun pinchY(act: RmpMakerActivity, from: Int, to: Int) {
        // Every event of one gesture shares this start time as its down time.
        val t0 = android.os.SystemClock.uptimeMillis()
        fun event(action: Int, count: Int, span: Int): MotionEvent {
            val props = Array(count) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            // Both pointers are at x 540, centred on y 960: pointer 0 sits span/2 above the centre
            // and pointer 1 span/2 below it.
            val coords = Array(count) { i -> MotionEvent.PointerCoords().apply { x = 540f; y = 960f + (if (i == 0) -span / 2f else span / 2f); pressure = 1f; size = 1f } }
            return MotionEvent.obtain(t0, android.os.SystemClock.uptimeMillis(), action, count, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        }
        act.rmpMakerView.onTouchEvent(event(MotionEvent.ACTION_DOWN, 1, from))
        // The pointer index 1 is shifted into the action, so the view sees the second finger go
        // down.
        act.rmpMakerView.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, from))
        for (i in 1..8) {
            MakerTestKit.pause(10)
            // The span grows in eight equal steps, for example 300 → 375, 450 … 900, with a 10 ms
            // pause before each.
            act.rmpMakerView.onTouchEvent(event(MotionEvent.ACTION_MOVE, 2, from + (to - from) * i / 8))
        }
        // The second finger lifts at the final span before the first finger's ACTION_UP.
        act.rmpMakerView.onTouchEvent(event(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, to))
        act.rmpMakerView.onTouchEvent(event(MotionEvent.ACTION_UP, 1, to))
    }

    @Test
    fun pinchChangesTheVerticalScaleWithinItsRange() {
        val act = chart()
        val maker = act.rmpMaker
        pinchY(act, 300, 900)
        // Spreading from 300 to 900 px is a 3× span change. The assertion only bounds the result,
        // to above 1.5 and at most 5.0.
        assertTrue(maker.zoom > 1.5 && maker.zoom <= 5.0)
        pinchY(act, 900, 100)
        pinchY(act, 900, 100)
        // Whatever the first pinch left, two 9:1 closes end at exactly 0.2, the floor of the
        // range.
        assertEquals(0.2, maker.zoom, 1e-9)
    }
}
