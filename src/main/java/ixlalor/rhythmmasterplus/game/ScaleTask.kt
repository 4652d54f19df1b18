/*
 * Runs one pinch step on the renderer, passing previous span over current span as the scale for
 * one panel axis and 1.0 for the other.
 */
package ixlalor.rhythmmasterplus.game

class ScaleTask(
    val gameView: GameView,
    val startSpan: Float,
    val endSpan: Float,
    val mode: Int
) : Runnable {

    override fun run() {
        when (mode) {
            0 -> {
                // Spreading the fingers from 100 to 125 gives 0.8.
                val widthChange = startSpan / endSpan
                gameView.renderer.setPanelSize(widthChange, 1.0f)
            }
            else -> {
                val heightChange = startSpan / endSpan
                gameView.renderer.setPanelSize(1.0f, heightChange)
            }
        }
    }
}
