/*
 * Increments the game session's state by one each time it is invoked.
 */
package ixlalor.rhythmmasterplus.game

internal class AdvanceState(private val game: GameSession) : () -> Unit {
    override fun invoke() {
        this@AdvanceState.game.state++
    }
}
