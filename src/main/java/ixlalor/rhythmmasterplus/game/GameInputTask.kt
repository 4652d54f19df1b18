/*
 * Forwards one stored pointer sample to handleTouchEvent on the view's rmpGame, taking id, x and y
 * at position pointer and turning index into an action code according to kind.
 */
package ixlalor.rhythmmasterplus.game

internal class GameInputTask(
    private val view: GameView,
    private val index: Int,
    private val pointerIds: IntArray,
    private val pointer: Int,
    val xArray: IntArray,
    val yArray: IntArray,
    private val kind: Int
) : Runnable {
    override fun run() {
        val pointerIndex = pointer
        val action = index
        val yValues = yArray
        val xValues = xArray
        val ids = pointerIds
        val targetView = view
        when (kind) {
            // Kind 0 maps index 1, 2 and 3 to actions 0, 1 and 2, while other kinds map index 5 to
            // 0 and 6 to 2.
            0 -> handleTouchEvent(targetView.rmpGame, action - 1, ids[pointerIndex], xValues[pointerIndex], yValues[pointerIndex])
            else -> handleTouchEvent(targetView.rmpGame, (action - 5) shl 1, ids[pointerIndex], xValues[pointerIndex], yValues[pointerIndex])
        }
    }
}
