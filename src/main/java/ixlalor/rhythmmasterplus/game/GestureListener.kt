/*
 * Routes gesture callbacks to one of two targets chosen by mode. Mode 0 casts target to GameView
 * and turns gestures into tasks queued on it, and mode 1 casts it to RmpTouchEventListener and
 * passes integer coordinates or scroll distances to its callbacks. Taps and presses reach the
 * listener only in mode 1, while double taps and scrolls go to it in any mode other than 0. In
 * mode 0 scrolling depends on state shared with ScaleListener: while a pinch has set dragging,
 * scrolls are refused, and the first scroll of a gesture decides through releasePending and
 * longPress whether later ones move the view.
 */
package ixlalor.rhythmmasterplus.game

import android.view.GestureDetector
import android.view.MotionEvent
import ixlalor.rhythmmasterplus.rmpmaker.RmpTouchEventListener
import kotlin.math.abs

class GestureListener(
    val target: Any,
    val mode: Int
) : GestureDetector.SimpleOnGestureListener() {

    override fun onLongPress(e: MotionEvent) {
        if (mode != 1) {
            return super.onLongPress(e)
        }
        // Only mode 1 reaches here, so target must be an RmpTouchEventListener or the cast throws.
        val listener = target as RmpTouchEventListener
        // onLongPress and onShowPress split one callback: with pressTypeEnabled the listener's
        // onLongPress fires on the real long press, otherwise on the earlier show-press event.
        if (listener.maker.pressTypeEnabled) {
            val x = e.x.toInt()
            val y = e.y.toInt()
            listener.onLongPress.invoke(x, y)
            return
        }
    }

    override fun onShowPress(e: MotionEvent) {
        if (mode != 1) {
            return super.onShowPress(e)
        }
        val listener = target as RmpTouchEventListener
        if (!listener.maker.pressTypeEnabled) {
            listener.onLongPress.invoke(
                e.x.toInt(),
                e.y.toInt()
            )
        }
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {
        return when (mode) {
            0 -> {
                val view = target as GameView
                // A double tap becomes GameViewTask type 1, queued on the view instead of acting
                // here.
                view.queueEvent(GameViewTask(view, 1))
                true
            }
            else -> {
                val x = e.x.toInt()
                val y = e.y.toInt()
                val listener = target as RmpTouchEventListener
                listener.onDoubleTap.invoke(x, y)
                true
            }
        }
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        return if (mode == 1) {
            val x = e.x.toInt()
            val y = e.y.toInt()
            val listener = target as RmpTouchEventListener
            listener.onTap.invoke(x, y)
            true
        } else {
            super.onSingleTapConfirmed(e)
        }
    }

    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        return when (mode) {
            0 -> {
                val view = target as GameView

                if (view.dragging) return false

                // The scroll direction is fixed by the first scroll event of a gesture
                if (!view.releasePending) {
                    view.releasePending = true
                    // A mostly horizontal first move sets longPress, e.g. distances (12, 3) set
                    // it, and then later vertical moves in the same gesture no longer scroll.
                    view.longPress = (abs(distanceX) > abs(distanceY))
                }
                if (!view.longPress) {
                    // Only the vertical distance is passed on; horizontal movement is dropped.
                    view.queueEvent(ScrollTask(view, distanceY))
                }
                true
            }
            else -> {
                // The pointer count of the latest event is passed along with both distances.
                val fingerCount = e2.pointerCount
                val listener = target as RmpTouchEventListener
                listener.onScroll.invoke(distanceX, distanceY, fingerCount)
                true
            }
        }
    }
}
