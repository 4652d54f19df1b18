/*
 * Forwards one scroll distance to the view's renderer when run.
 */
package ixlalor.rhythmmasterplus.game

class ScrollTask(
    val gameView: GameView,
    val distance: Float
) : Runnable {

    override fun run() {
        gameView.renderer.onScroll(distance)
    }
}
