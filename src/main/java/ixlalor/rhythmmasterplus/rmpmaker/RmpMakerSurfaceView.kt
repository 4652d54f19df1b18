/*
 * Draws a scrolling note chart on a SurfaceView once per Choreographer frame and turns touch input
 * into edits of the chart held by the RmpMakerConfigDialog passed in. Touch events go from
 * onTouchEvent to an RmpTouchEventListener whose callbacks, set up in init, read and change shared
 * state on maker such as scrollPosition, zoom, selectedNote and the gesture flags. The next
 * doFrame draws that state. surfaceChanged must run before drawing: it stores the view sizes on
 * maker, gets the Choreographer and starts the frame loop, which each doFrame keeps alive by
 * posting itself again until paused is set. While maker.touchToNote is set and playback runs,
 * pointers write notes at the playback position instead of driving gestures.
 */
package ixlalor.rhythmmasterplus.rmpmaker

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.Choreographer
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import ixlalor.rhythmmasterplus.data.Note
import ixlalor.rhythmmasterplus.util.RmpUtil
import ixlalor.rhythmmasterplus.util.logError
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import kotlin.math.roundToInt

/**
 * Takes the dialog in its constructor and has no (Context, AttributeSet) constructor, so it is
 * built in code rather than from layout XML; the annotation silences the lint warning about that.
 */
@SuppressLint("ViewConstructor")
class RmpMakerSurfaceView(context: Context, private val maker: RmpMakerConfigDialog) :
    SurfaceView(context), SurfaceHolder.Callback, Choreographer.FrameCallback {

    /**
     * Set once surfaceChanged has sized the view and started the frame loop.
     */
    var surfaceReady = false
    /**
     * While true, doFrame returns without drawing or posting the next callback, which ends the
     * loop; surfaceChanged clears it and surfaceDestroyed sets it.
     */
    var paused = true
    /**
     * Holds the locked canvas only during one doFrame; drawHorizontalLine and drawCenteredRect
     * draw on it and must only be called inside that window.
     */
    private var canvas: Canvas? = null
    /**
     * Obtained in surfaceChanged; doFrame dereferences it, so frames are only posted after that.
     */
    var choreographer: Choreographer? = null
    /**
     * Timestamp of the previous frame; 0 means no frame yet, which doFrame treats as a 1/60 s
     * step.
     */
    var lastFrameNanos = 0L

    /**
     * Paint and path are reused by every draw call, so each draw sets the colour and stroke width
     * it needs first.
     */
    private val paint = Paint()
    private val path = Path()
    /**
     * Owns the gesture and scale detectors; its callbacks, assigned below, are where touch input
     * edits the chart and the view state.
     */
    private val touchHandler: RmpTouchEventListener

    init {
        setKeepScreenOn(true)
        // Registers this view for surfaceCreated, surfaceChanged and surfaceDestroyed.
        holder.addCallback(this)
        paint.strokeWidth = 2f
        paint.textSize = 24f
        touchHandler = RmpTouchEventListener(context, maker) {
            // The first scroll event of a gesture locks it to horizontal or vertical by its larger
            // component; onTouchUp clears isScrolling so the next gesture decides again.
            onScroll = { distanceX, distanceY, pointerCount ->
                if (!maker.isScrolling) {
                    maker.isScrolling = true
                    maker.horizontalGesture = abs(distanceX) > abs(distanceY)
                }
                if (maker.horizontalGesture) {
                    // Horizontal drags only shift the beat grid, and only while showDelayLine is
                    // on.
                    if (maker.showDelayLine) {
                        maker.offsetTicks -= distanceX / 4
                        // Keeps offsetTicks within [-beatMs, 0]. Dividing distanceX by 4 slows
                        // the shift.
                        maker.offsetTicks = max(-maker.beatMs, min(0.0, maker.offsetTicks))
                    }
                } else {
                    // During a one-finger long press the drag belongs to onTouchMove, so scrolling
                    // only runs with extra fingers or with no long press.
                    if (!maker.isLongPressed || pointerCount > 1) {
                        // Pixels become milliseconds through zoom, e.g. 100 px at 0.5 px/ms
                        // moves 200 ms.
                        maker.scrollPosition = (maker.scrollPosition - distanceY / maker.zoom.toFloat())
                        // Kept as fling speed; doFrame keeps scrolling with it once isScrolling is
                        // false and decays it each frame.
                        maker.scrollVelocity = -distanceY
                    }
                    // Manual scrolling pauses playback so doFrame stops overwriting scrollPosition
                    // from the player.
                    if (maker.isPlaying) maker.player.pause()
                }
            }
            initialized = true
            // A tap on empty space adds a note at the grid-snapped time in that lane and selects
            // it; a tap on the selected note deselects it; a tap on another note selects it.
            onTap = { x: Int, y: Int ->
                val track = maker.getLane(x)
                var note = maker.findNoteAt(track, y, true)
                if (note == null) {
                    // The undo snapshot is pushed before the chart changes.
                    maker.pushUndo()
                    note = maker.rmp.addNote(track, maker.snapToGrid(maker.getTick(y)))
                } else if (maker.selectedNote == note) {
                    note = null
                }
                maker.selectedNote = note
            }
            // A double tap on a note deletes it; on empty space with playback stopped it starts
            // playing from the scroll position if that lies before the chart's end.
            onDoubleTap = { x: Int, y: Int ->
                val note = maker.findNoteAt(maker.getLane(x), y, false)
                val rmp = maker.rmp
                if (note != null) {
                    maker.pushUndo()
                    rmp.removeNote(note)
                    if (maker.selectedNote == note) maker.selectedNote = null
                } else if (!maker.isPlaying && maker.scrollPosition < rmp.durationTime) {
                    try {
                        maker.player.seekTo(maker.scrollPosition.toInt())
                        maker.player.start()
                    } catch (e: Exception) {
                        // Seek or start failures are only logged.
                        logError(e)
                    }
                }
            }
            // A long press on a note selects it, snapshots for undo and records its lane in
            // selectedTrack, which onTouchMove compares against to spot a lane change; on empty
            // space it clears the selection.
            onLongPress = { x: Int, y: Int ->
                val note: Note? = maker.findNoteAt(maker.getLane(x), y, true)
                maker.selectedNote = note
                if (note != null) {
                    maker.pushUndo()
                    maker.isLongPressed = true
                    selectedTrack = note.track
                }
            }
            // The first scale event only fixes the axis by the larger span, so nothing zooms on
            // it. Example: vertical zoom 1.0 with span going from 200 to 300 px becomes 1.5.
            onScale = { spanX, prevSpanX, spanY, prevSpanY ->
                if (!maker.isLongPressed) {
                    if (!maker.zoomStarted) {
                        maker.zoomStarted = true
                        maker.zoomingHorizontal = abs(spanX) > abs(spanY)
                    } else if (maker.zoomingHorizontal) {
                        // A horizontal pinch changes only zoomScale; onTouchUp passes it to
                        // setSpeed when the fingers lift.
                        if (maker.adjustSpeed)
                            // zoomScale stays within [0.25, 2] and zoom within [0.2, 5].
                            maker.zoomScale = max(.25f, min(2f, maker.zoomScale * spanX / prevSpanX))
                    } else if (maker.verticalScale) {
                        maker.zoom =
                            max(.2, min(5.0, maker.zoom * (spanY / prevSpanY)))
                    }
                }
            }
            // what: 0 = pointer down, 1 = move, 2 = pointer up
            onTouchToNote = { what: Int, id: Int, x: Int ->
                val time = maker.snapToGrid(maker.scrollPosition.toInt())
                val track = maker.getLane(x)
                val notes = pointerNotes
                when (what) {
                    // Each pointer id owns one note in pointerNotes from down to up; time is the
                    // playback position snapped to the grid, so notes land at the current playback
                    // point. Down places a plain note in the finger's lane.
                    0 -> {
                        notes.put(id, maker.rmp.addNote(track, time))
                    }
                    1 -> {
                        // A plain note (attr 0) becomes attr 3 when the finger stays in its lane
                        // for more than one cell, gaining a duration, or at once when it changes
                        // lane, gaining a target lane. toTrack stores lane + 3, so lane 2 is kept
                        // as 5.
                        var note = notes.get(id)
                        if (note != null) {
                            if (note.attr == 0) {
                                if (track == note.track) {
                                    if (time - note.time > maker.cellMs) {
                                        note.attr = 3
                                        note.timeDur = time - note.time
                                        note.toTrack = track + 3
                                        note.isEnd = 1
                                    }
                                } else {
                                    note.attr = 3
                                    note.toTrack = track + 3
                                    note.isEnd = 1
                                }
                            } else if (note.timeDur == 0) {
                                // A note with a lane shift but no duration gains a following attr
                                // 4 note in the current lane once time moves on; the pair is
                                // linked through next and prev, and only the new tail keeps isEnd
                                // set.
                                if (time > note.time) {
                                    notes.put(
                                        id, maker.rmp.addNote(
                                            track, note.time, 4,
                                            time - note.time, track + 3, 1
                                        )
                                    )
                                    note.isEnd = 0
                                    note.toTrack = notes.get(id)!!.track + 3
                                    note.next = notes.get(id)
                                    notes.get(id)!!.prev = note
                                } else if (track != note.toTrack - 3) {
                                    // The xor is non-negative when the new step and the existing
                                    // shift have the same sign. Example: track 1, toTrack 5 (lane
                                    // 2); finger to lane 3 gives 1 xor 1, so the shift widens to
                                    // lane 3; finger to lane 0 gives -2 xor 1, a turn back.
                                    if (track - note.toTrack + 3 xor note.toTrack - 3 - note.track >= 0) {
                                        note.toTrack = track + 3
                                    } else {
                                        if (time > note.time) {
                                            val note2 = maker.rmp.addNote(
                                                note.toTrack - 3, note.time, 4,
                                                time - note.time
                                            )
                                            note.isEnd = 0
                                            note.next = note2
                                            note2.prev = note
                                            note = note2
                                            notes.put(
                                                id, maker.rmp.addNote(
                                                    note.track, time, 4, 0, track + 3, 1
                                                )
                                            )
                                            note2.next = notes.get(id)
                                            notes.get(id)!!.prev = note2
                                        } else {
                                            // A turn back adds a 20 ms attr 4 note on the shift's
                                            // target lane and a new tail 20 ms later that points
                                            // to the finger's lane, chained after the earlier
                                            // notes.
                                            val note2 =
                                                maker.rmp.addNote(note.toTrack - 3, note.time, 4, 20)
                                            note.isEnd = 0
                                            note.next = note2
                                            note2.prev = note
                                            note = note2
                                            notes.put(
                                                id, maker.rmp.addNote(
                                                    note.track, time + 20, 4, 0, track + 3, 1
                                                )
                                            )
                                            note2.next = notes.get(id)
                                            notes.get(id)!!.prev = note2
                                        }
                                    }
                                }
                            } else if (track == note.track) {
                                // A note with a duration stretches in its own lane; a lane change
                                // ends it with a new tail note at the current time pointing to the
                                // finger's lane, and the duration becomes the gap to that tail.
                                note.timeDur = time - note.time
                            } else {
                                notes.put(
                                    id, maker.rmp.addNote(note.track, time, 4, 0, track + 3, 1)
                                )
                                note.isEnd = 0
                                note.timeDur = notes.get(id)!!.time - note.time
                                note.next = notes.get(id)
                                notes.get(id)!!.prev = note
                            }
                        }
                    }
                    // Up finishes the pointer's note only if time moved past its start, using the
                    // same rules as move, then clears the pointer's entry so later events for that
                    // id are ignored.
                    2 -> {
                        val note: Note? = notes.get(id)
                        if (note != null) {
                            if (time > note.time) {
                                if (note.attr == 0) {
                                    note.attr = 3
                                    note.timeDur = time - note.time
                                    note.toTrack = track + 3
                                    note.isEnd = 1
                                } else if (note.timeDur == 0) {
                                    notes.put(
                                        id, maker.rmp.addNote(
                                            track, note.time, 4,
                                            time - note.time, track + 3, 1
                                        )
                                    )
                                    note.isEnd = 0
                                    note.next = notes.get(id)
                                    notes.get(id)!!.prev = note
                                } else {
                                    note.timeDur = time - note.time
                                }
                            }
                            notes.put(id, null)
                        }
                    }
                }
            }
            // Any new touch stops the fling. A touch in the right-most 80 px grabs the scroll
            // thumb, and later moves set the position from y.
            onTouchDown = { x ->
                maker.scrollVelocity = 0f
                if (x > maker.viewWidth - 80) {
                    maker.isDragging = true
                    if (maker.isPlaying) maker.player.pause()
                }
            }
            // Ends every gesture: applies a pending horizontal pinch as speed and clears the flags
            // that lock axis, zoom and dragging.
            onTouchUp = {
                if (maker.zoomingHorizontal) maker.setSpeed(maker.zoomScale)
                maker.zoomStarted = false
                maker.isScrolling = false
                maker.zoomingHorizontal = false
                maker.horizontalGesture = false
                maker.isDragging = false
                if (maker.isLongPressed) {
                    maker.isAdjustingEnd = false
                    if (maker.isMovingNote) {
                        maker.isMovingNote = false
                        val note = maker.selectedNote
                        // Moving a held note (attr 3) can leave tracks out of time order.
                        if (note != null && note.attr == 3) {
                            for (track in maker.rmp.tracks) {
                                // Each track is re-sorted by time after a hold is
                                // moved. Tracks with one note are skipped.
                                if (track.note.size > 1) track.note.sortWith(NoteTimeComparator())
                            }
                        }
                    }
                    maker.isLongPressed = false
                }
            }
            onTouchMove = { x: Int, y: Int ->
                val rmp = maker.rmp
                if (maker.isDragging) {
                    // Thumb drag maps y linearly to time, with the top being the end. Example:
                    // height 1000 and y 250 give 0.75 of durationTime.
                    val tResult = 1 - y.toFloat() / (maker.viewHeight)
                    maker.scrollPosition = (rmp.durationTime * tResult)
                } else if (maker.isLongPressed) {
                    var note: Note? = maker.selectedNote
                    if (note != null) {
                        // Both times are snapped, so moves within one grid cell change nothing
                        // unless the lane changes.
                        val newTime = maker.snapToGrid(maker.getTick(y))
                        val noteTime = maker.snapToGrid(note.time)
                        val newTrack = maker.getLane(x)
                        // The first time change of a long press fixes the mode: later moves the
                        // end, earlier moves the note; the mode flags stay until onTouchUp.
                        if (newTime != noteTime) {
                            if (maker.isAdjustingEnd) {
                                maker.adjustNoteEnd(newTrack, newTime)
                            } else if (maker.isMovingNote) {
                                maker.moveSelectedNote(newTime)
                            } else if (newTime > noteTime) {
                                selectedTrack = note.track
                                // Before moving the end, a linked following note is removed; if
                                // this note follows one with a duration, it is removed too and
                                // editing moves to that previous note.
                                if (note.next != null) {
                                    rmp.removeNote(note.next!!)
                                    note.next = null
                                    note.isEnd = if (note.attr == 0) 0 else 1
                                }
                                if (note.prev != null) {
                                    if (note.prev!!.timeDur > 0) {
                                        rmp.removeNote(note)
                                        note.prev!!.next = null
                                        note.prev!!.isEnd = 1
                                        note = note.prev
                                        maker.selectedNote = note
                                    }
                                }
                                maker.isAdjustingEnd = true
                                maker.adjustNoteEnd(newTrack, newTime)
                            } else {
                                maker.isMovingNote = true
                                maker.moveSelectedNote(newTime)
                            }
                        } else if (maker.isAdjustingEnd) maker.adjustNoteEnd(newTrack, newTime)
                        else if (!maker.isMovingNote) {
                            // Without a time change, switching lane starts end adjusting, except
                            // for attr 4 notes that already have a duration.
                            if (newTrack != selectedTrack) {
                                if (note.attr < 4 || note.timeDur == 0) {
                                    maker.isAdjustingEnd = true
                                    maker.adjustNoteEnd(newTrack, newTime)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws one frame (grid, notes, playhead and scroll thumb), then posts itself for the next
     * frame.
     */
    override fun doFrame(frameTimeNanos: Long) {
        if (paused) return
        val deltaTime: Float
        val lastFrameTime = lastFrameNanos
        // The step is clamped to [1/240, 0.1] s so one long gap between frames does not make the
        // fling jump far.
        deltaTime = if (lastFrameTime == 0L) {
            1f / 60f
        } else {
            ((frameTimeNanos - lastFrameTime) / (1e9).toDouble()).toFloat().coerceIn(1f / 240f, .1f)
        }
        lastFrameNanos = frameTimeNanos
        // The canvas is locked under the holder's monitor; when lockCanvas gives null, drawing is
        // skipped but the next frame is still posted.
        synchronized(holder) {
            canvas = holder.lockCanvas()
            if (canvas == null) return@synchronized
            canvas!!.drawColor(Color.BLACK)

            // Until the chart is loaded only a black frame is shown, and the loop keeps running.
            if (!maker.loaded) {
                holder.unlockCanvasAndPost(canvas)
                choreographer!!.postFrameCallback(this)
                return
            }
            // While playing, the player's position drives the view; otherwise a fling keeps
            // scrolling until its speed falls to 0.5 or less.
            if (maker.isPlaying) {
                maker.scrollPosition = maker.player.currentPosition.toFloat()
            } else if (!maker.isScrolling && abs(maker.scrollVelocity) > .5f) {
                maker.scrollPosition = (
                    maker.scrollPosition + maker.scrollVelocity / maker.zoom.toFloat()
                )
                // Decay is 0.98 per 1/60 s, so speed falls by the same amount per second at any
                // frame rate. Example: at 120 Hz each frame multiplies by 0.98^0.5, about 0.99.
                maker.scrollVelocity *= Math.pow(
                    .98f.toDouble(), (deltaTime * 60f).toDouble()
                ).toFloat()
            }

            val time = maker.scrollPosition.toInt()
            paint.color = Color.YELLOW
            // Draws lanes - 1 dividers between the lane columns.
            for (i in 1 until maker.lanes) {
                val x = (maker.viewWidth * i / maker.lanes).toFloat()
                canvas!!.drawLine(x, 0f, x, maker.viewHeight.toFloat(), paint)
            }
            // Visible time window with a 32 px margin. With height 1000, baseHeight 750 and 1 px/ms it
            // runs from time-282 to time+782 ms.
            val minTime = time - ((maker.viewHeight + 32 - maker.baseHeight) / maker.zoom).toInt()
            var maxTime = time + ((maker.baseHeight + 32) / maker.zoom).toInt()
            val durationTime = maker.rmp.durationTime
            // Nothing is drawn past the chart's end.
            if (maxTime > durationTime) maxTime = durationTime

            // Beat lines run from beat 0 to the first beat at or past maxTime, skipping beats
            // whose next beat is still before minTime; offsetTicks shifts the whole grid earlier.
            // Example: beatMs 500 and maxTime 1200 give count 3, beats 0 to 3.
            val count = ceil(maxTime.toDouble() / maker.beatMs).toInt()
            for (i in 0..count) {
                if ((i + 1) * maker.beatMs < minTime) continue
                val y = i * maker.beatMs + maker.offsetTicks - time
                paint.setColor(Color.WHITE)
                drawHorizontalLine(timeToY(round(y).toInt()))
                paint.setColor(Color.GRAY)
                for (j in 1 until maker.cellsPerBeat) drawHorizontalLine(timeToY(round(y + j * maker.cellMs).toInt()))
            }
            // Each note in the window is drawn at the centre of its lane, track * baseWidth +
            // baseWidth / 2.
            maker.rmp.forEachInSeen(minTime, maxTime) { note: Note ->
                val x = note.track * maker.baseWidth + maker.baseWidth / 2
                val y = timeToY(note.time - time)
                var focus = false
                // Selected notes first get a white shape 4 px larger on each side, which the
                // coloured shape then covers, leaving a white border.
                if (note == maker.selectedNote || maker.selectedNotes.contains(note)) {
                    focus = true
                    paint.color = Color.WHITE
                    when (note.attr) {
                        4 -> canvas!!.drawCircle(x.toFloat(), y.toFloat(), 20f, paint)
                        else -> drawCenteredRect(x, y, maker.noteSize + 8, 72)
                    }
                }
                when (note.attr) {
                    4 -> {
                        paint.color = -0xbf1fc0
                        canvas!!.drawCircle(x.toFloat(), y.toFloat(), 16f, paint)
                    }
                    3 -> {
                        paint.color = -0xbf1fc0
                        drawCenteredRect(x, y, maker.noteSize, 64)
                    }
                    0 -> {
                        paint.color = -0xdf1f20
                        drawCenteredRect(x, y, maker.noteSize, 64)
                    }
                }
                paint.setColor(-0xbf1fc0)
                // Stroke 16 makes the connector lines thick; it stays set until it is reset to 2
                // after the note loop.
                paint.setStrokeWidth(16f)
                // toTrack 0 means no lane shift; otherwise the shift is toTrack - 3 - track lanes.
                val xDelta = (if (note.toTrack == 0) 0 else note.toTrack - 3 - note.track)
                val xDeltaPixel = xDelta * maker.baseWidth
                // Duration is drawn upward, since later times are higher. Example: 300 ms at zoom
                // 0.5 gives 150 px.
                val holdTimePixel =
                    if (note.timeDur > 0) (note.timeDur * maker.zoom).toFloat() else 0f
                val x2 = x + xDeltaPixel
                if (xDeltaPixel != 0) canvas!!.drawLine(
                    x.toFloat(),
                    y.toFloat(),
                    x2.toFloat(),
                    y.toFloat(),
                    paint
                )
                if (holdTimePixel != 0f) canvas!!.drawLine(
                    x.toFloat(),
                    y.toFloat(),
                    x.toFloat(),
                    y - holdTimePixel,
                    paint
                )
                // Only notes with isEnd set draw end markers: a triangle at the target lane
                // pointing along the shift, and a 54x24 bar at the end of the duration.
                if (note.isEnd != 0) {
                    paint.color = -0xbf1fc0
                    val xSign =
                        if (xDelta > 0) 1 else if (xDelta < 0) -1 else 0
                    if (xSign != 0) {
                        val xDeltaPixel2 = x + maker.baseWidth * xDelta
                        path.reset()
                        // The triangle's flat side is 40.5 px behind the target lane centre and
                        // its tip 40.5 px past it, 45 px tall.
                        path.moveTo((xDeltaPixel2 - 40.5f * xSign).toFloat(), y - 22.5f)
                        path.lineTo((xDeltaPixel2 - 40.5f * xSign).toFloat(), y + 22.5f)
                        path.lineTo((xDeltaPixel2 + 40.5f * xSign).toFloat(), y.toFloat())
                        path.close()
                        canvas!!.drawPath(path, paint)
                    }
                    if (holdTimePixel != 0f) {
                        drawCenteredRect(x, (y - holdTimePixel.roundToInt()), 54, 24)
                    }
                }
                if (focus) {
                    paint.color = Color.WHITE
                    // The label shows only the time for attr 0; otherwise the time plus the lane
                    // shift if there is one, else the time plus the duration.
                    val label = if (note.attr == 0) {
                        formatTime(note.time)
                    } else {
                        if (note.toTrack != 0 && note.track + 3 != note.toTrack) {
                            (formatTime(note.time) + " " + (note.toTrack - 3 - note.track))
                        } else {
                            (formatTime(note.time) + " " + note.timeDur)
                        }
                    }
                    canvas!!.drawText(label, x - maker.noteSize / 2.0f, y + 24f, paint)
                }
            }
            // Beat labels are drawn after the notes so they sit on top, each showing the beat's
            // time and index just above its line.
            paint.setStrokeWidth(2f)
            val count1 = ceil(maxTime.toDouble() / maker.beatMs).toInt()
            for (i in 0..count1) {
                if ((i + 1) * maker.beatMs < minTime) continue
                val y = i * maker.beatMs + maker.offsetTicks
                paint.color = Color.WHITE
                canvas!!.drawText(
                    formatTime(round(y).toInt()) + " - " + i,
                    0f,
                    timeToY(round(y - time).toInt()) - 1f,
                    paint
                )
            }
            // The green line marks the current position at baseHeight and the red line the time
            // 200 ms earlier, since timeToY(-200) is baseHeight + 200 * zoom.
            paint.color = Color.GREEN
            drawHorizontalLine(maker.baseHeight)
            paint.color = Color.WHITE
            canvas!!.drawText(formatTime(time), 0f, maker.baseHeight + 24f, paint)
            paint.color = Color.RED
            drawHorizontalLine(maker.baseHeight + (200 * maker.zoom).toInt())
            paint.color = if (maker.isDragging) Color.WHITE else Color.GRAY
            // Scroll thumb, 120 px tall: at time 0 its centre is viewHeight - 60 so it touches the
            // bottom, and at durationTime its centre is 60 so it touches the top.
            drawCenteredRect(
                maker.viewWidth - 15,
                maker.viewHeight - (time.toFloat() / maker.rmp.durationTime * (maker.viewHeight - 120)).toInt() - 60,
                30,
                120
            )
            // During a horizontal pinch the pending zoomScale is shown, with two decimals below 1
            // and one decimal otherwise.
            if (maker.zoomingHorizontal) {
                paint.setColor(Color.WHITE)
                canvas!!.drawText(
                    if (maker.zoomScale < 1f) String.format("%.2f", maker.zoomScale)
                    else String.format("%.1f", maker.zoomScale), maker.viewWidth / 2.0f,
                    maker.viewHeight / 4.0f, paint
                )
            }

            holder.unlockCanvasAndPost(canvas)
        }
        // Posted outside the lock so the loop continues even after a null canvas.
        choreographer!!.postFrameCallback(this)
    }

    private fun drawHorizontalLine(y: Int) {
        canvas!!.drawLine(0f, y.toFloat(), maker.viewWidth.toFloat(), y.toFloat(), paint)
    }

    private fun drawCenteredRect(x: Int, y: Int, w: Int, h: Int) {
        canvas!!.drawRect(
            (x - w / 2).toFloat(), (y - h / 2).toFloat(),
            (x + w / 2).toFloat(), (y + h / 2).toFloat(), paint
        )
    }

    /**
     * Later times are drawn higher. Time 0 lands on baseHeight.
     */
    private fun timeToY(time: Int): Int {
        // Example: baseHeight 750, zoom 0.5 and time 400 give y 550.
        return maker.baseHeight - (time * maker.zoom).toInt()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val action = event.actionMasked
        // While recording, pointers bypass the gesture detectors entirely.
        if (maker.touchToNote && maker.isPlaying) {
            // While recording, every pointer places notes on the track under it
            val pointerCount = event.pointerCount
            val ids = IntArray(pointerCount)
            val xs = IntArray(pointerCount)
            for (i in 0 until pointerCount) {
                ids[i] = event.getPointerId(i)
                xs[i] = event.getX(i).toInt()
            }
            when (action) {
                // Action codes map to onTouchToNote's 0/1/2: ACTION_DOWN gives 0 shl 1 = 0 and
                // ACTION_UP gives 1 shl 1 = 2.
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP ->
                    touchHandler.onTouchToNote(action shl 1, ids[0], xs[0])
                // ACTION_MOVE gives 2 - 1 = 1 for every pointer; ACTION_CANCEL gives 3 - 1 = 2,
                // ending every pointer.
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL ->
                    for (i in 0 until pointerCount) touchHandler.onTouchToNote(action - 1, ids[i], xs[i])
                // POINTER_DOWN (5) and POINTER_UP (6) give 0 and 2, only for the pointer at
                // actionIndex.
                MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP -> {
                    val index = event.actionIndex
                    touchHandler.onTouchToNote((action - MotionEvent.ACTION_POINTER_DOWN) shl 1, ids[index], xs[index])
                }
            }
        } else {
            val x = event.x.toInt()
            val y = event.y.toInt()
            // onTouchDown runs first so isDragging is known before the detectors see the event.
            if (action == MotionEvent.ACTION_DOWN) touchHandler.onTouchDown(x)
            val gestureDetector = touchHandler.gestureDetector
            // Detectors are not fed while the thumb is dragged, so no scroll, tap or pinch fires
            // then.
            if (!maker.isDragging) {
                touchHandler.scaleDetector.onTouchEvent(event)
                gestureDetector.onTouchEvent(event)
            }
            when (action) {
                // Up and cancel both end the gesture through onTouchUp.
                MotionEvent.ACTION_UP -> {
                    gestureDetector.onTouchEvent(event)
                    touchHandler.onTouchUp()
                }
                MotionEvent.ACTION_MOVE -> touchHandler.onTouchMove(x, y)
                MotionEvent.ACTION_CANCEL -> {
                    gestureDetector.onTouchEvent(event)
                    touchHandler.onTouchUp()
                }
            }
        }
        // Always consumes the event, so the view receives the rest of each touch stream.
        return true
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // With width 1080 and 6 columns, baseWidth is 180 and noteSize 144, which is 80% of a
        // column.
        maker.noteSize = width / maker.lanes * 4 / 5
        maker.baseWidth = width / maker.lanes
        maker.viewWidth = width
        // The playhead sits a quarter of the height above the bottom, leaving more room above it
        // for later times.
        maker.baseHeight = height * 3 / 4
        maker.viewHeight = height
        RmpUtil.setSurfaceRefreshRate(this)
        choreographer = Choreographer.getInstance()
        paused = false
        // A change while frames already run would queue a second callback, so it is removed first.
        choreographer!!.removeFrameCallback(this)
        choreographer!!.postFrameCallback(this)
        surfaceReady = true
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // An empty chart posts DialogShowRunnable to maker's handler instead of running it inside
        // this callback.
        if (maker.rmp.tracks.isEmpty()) {
            val dialog = DialogShowRunnable(
                maker, defaultValue
            )
            maker.handler.post(dialog)
        }
        RmpUtil.setSurfaceRefreshRate(this)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Removing the callback and setting paused stops the loop; surfaceChanged restarts it.
        if (choreographer != null) choreographer!!.removeFrameCallback(this)
        paused = true
    }

    companion object {
        private const val defaultValue = 0
        /**
         * Formats as minutes, seconds and milliseconds. Example: 83456 gives "1: 23: 456".
         */
        private fun formatTime(ms: Int): String {
            return String.format(
                "%d: %02d: %03d", ms / 1000 / 60, ms / 1000 % 60, ms % 1000
            )
        }
    }
}
