/*
 * Saves game view settings chosen by kind. Kinds 0 and 1 store the session delay under
 * "gameDelay", and kind 1 first scrolls the renderer by the negated delay times speedScale. Any
 * other kind stores panelRect entries 0 and 2 as panelX and panelY.
 */
package ixlalor.rhythmmasterplus.game

internal class GameViewTask(val view: GameView, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val renderer = view.renderer
                val session = renderer.game
                val prefs = session.prefs
                // This saves delay under the same key prepareSong reads and clamps.
                prefs.edit().putInt("gameDelay", session.delay).apply()
            }

            1 -> {
                val renderer = view.renderer
                val session = renderer.game
                renderer.onScroll(-session.delay * session.speedScale)
                val prefs = session.prefs
                prefs.edit().putInt("gameDelay", session.delay).apply()
            }

            else -> {
                val renderer = view.renderer
                val session = renderer.game
                val prefs = session.prefs
                renderer.panelRect.apply {
                    // toInt truncates the panel coordinates toward zero before they are stored.
                    prefs.edit().putInt("panelX", this[0].toInt()).putInt("panelY", this[2].toInt()).apply()
                }
            }
        }
    }
}
