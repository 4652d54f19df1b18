/*
 * Hosts an OpenGL ES 3 surface for a GameSession and turns touches into tasks queued on the render
 * thread through queueEvent. The pinch and gesture detectors only see touches while the session
 * state is 64. While releasePending is true, the end of such a touch sequence also queues a
 * GameViewTask. Every touch event is then copied into pointer id and coordinate arrays and sent on
 * as one or more GameInputTask objects.
 */
package ixlalor.rhythmmasterplus.game

import android.annotation.SuppressLint
import android.content.Context
import android.opengl.GLSurfaceView
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector

@SuppressLint("ViewConstructor")
class GameView(context: Context, val rmpGame: GameSession) : GLSurfaceView(context) {
    val renderer = PlayfieldRenderer(rmpGame)
    var dragging = false
    var scaling = false

    var releasePending = false
    var longPress = false
    val scaleDetector: ScaleGestureDetector
    val gestureDetector: GestureDetector

    init {
        this.keepScreenOn = true
        // GLSurfaceView needs the context version before setRenderer, which starts the render
        // thread.
        setEGLContextClientVersion(3)
        setRenderer(this.renderer)
        this.isFocusableInTouchMode = true
        this.scaleDetector = ScaleGestureDetector(context, ScaleListener(this, 0))
        this.scaleDetector.setQuickScaleEnabled(false)
        this.gestureDetector = GestureDetector(context, GestureListener(this, 0))
        getHolder().addCallback(SurfaceCallback(this))
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val action = e.getActionMasked()
        if (this.rmpGame.state == 64) {
            this.scaleDetector.onTouchEvent(e)
            this.gestureDetector.onTouchEvent(e)
            // Actions 1 and 3 are ACTION_UP and ACTION_CANCEL, so the flag clears once the last
            // finger lifts or the sequence is cancelled.
            if (this.releasePending && (action == 1 || action == 3)) {
                this.releasePending = false
                queueEvent(GameViewTask(this, 0))
            }
        }
        val pc = e.getPointerCount()
        // Values are copied out of the event now because the queued tasks run later on the GL
        // thread.
        val pointerIds = IntArray(pc)
        val pointerX = IntArray(pc)
        val pointerY = IntArray(pc)
        for (i in 0..<pc) {
            pointerIds[i] = e.getPointerId(i)
            pointerX[i] = e.getX(i).toInt()
            pointerY[i] = e.getY(i).toInt()
        }
        when (action) {
            // ACTION_DOWN (0) and ACTION_UP (1) become 5 and 6, the pointer down and up codes,
            // with index 0, so the first and last finger take the same path as extra fingers.
            0, 1 -> queueEvent(GameInputTask(this, action + 5, pointerIds, 0, pointerX, pointerY, 1))
            2, 3 -> {
                for (i in 0..<pc) {
                    // Moves and cancels are split into one task per pointer in the event.
                    queueEvent(GameInputTask(this, action, pointerIds, i, pointerX, pointerY, 0))
                }
            }
            5, 6 -> {
                // The action index selects the pointer that went down or up.
                val idx = e.getActionIndex()
                queueEvent(
                    GameInputTask(
                        this,
                        action,
                        pointerIds,
                        idx,
                        pointerX,
                        pointerY,
                        1
                    )
                )
            }
        }
        return true
    }
}
