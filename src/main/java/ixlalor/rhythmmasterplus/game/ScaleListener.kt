/*
 * Routes pinch callbacks by mode: mode 0 casts target to GameView and resizes its renderer's panel
 * along one axis, and any other mode casts it to RmpTouchEventListener and passes it the current
 * and previous spans. In mode 0 onScaleBegin sets the view's dragging flag, which makes
 * GestureListener refuse scrolls, and picks the axis once per pinch from the wider span. onScale
 * then queues one ScaleTask per step, and onScaleEnd clears dragging and queues GameViewTask type
 * 2.
 */
package ixlalor.rhythmmasterplus.game

import android.view.ScaleGestureDetector
import ixlalor.rhythmmasterplus.rmpmaker.RmpTouchEventListener
import kotlin.math.abs

class ScaleListener(
    val target: Any,
    val mode: Int
) : ScaleGestureDetector.SimpleOnScaleGestureListener() {

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        return when (mode) {
            0 -> {
                // Steps reported outside an active gesture are accepted without queuing anything.
                if (!detector.isInProgress) return true

                val currentSpanX = detector.currentSpanX
                val currentSpanY = detector.currentSpanY
                val previousSpanX = detector.previousSpanX
                val previousSpanY = detector.previousSpanY

                val view = target as GameView

                // ScaleTask mode 0 resizes width from the x spans, and mode 1 resizes height from
                // the y spans.
                if (view.scaling) {
                    view.queueEvent(ScaleTask(view, previousSpanX, currentSpanX, 0))
                } else {
                    view.queueEvent(ScaleTask(view, previousSpanY, currentSpanY, 1))
                }
                true
            }
            else -> {
                if (detector.isInProgress) {
                    val currentSpanX = detector.currentSpanX
                    val currentSpanY = detector.currentSpanY
                    val previousSpanX = detector.previousSpanX
                    val previousSpanY = detector.previousSpanY

                    val listener = target as RmpTouchEventListener
                    listener.onScale.invoke(
                        currentSpanX,
                        previousSpanX,
                        currentSpanY,
                        previousSpanY
                    )
                }
                true
            }
        }
    }

    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        return if (mode == 0) {
            val spanX = detector.currentSpanX
            val spanY = detector.currentSpanY
            val view = target as GameView
            view.dragging = true
            // A pinch wider than it is tall, e.g. spans 300 by 120, scales horizontally for the
            // rest of the gesture.
            view.scaling = (abs(spanX) > abs(spanY))
            true
        } else {
            super.onScaleBegin(detector)
        }
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {
        if (mode == 0) {
            val view = target as GameView
            // Clearing dragging lets GestureListener accept scrolls again.
            view.dragging = false
            view.queueEvent(GameViewTask(view, 2))
        } else {
            super.onScaleEnd(detector)
        }
    }
}
