/*
 * Sets the session state back to 2 whenever it is invoked.
 */
package ixlalor.rhythmmasterplus.game

internal class ResetState(private val game: GameSession) : () -> Unit {
    override fun invoke() {
        this@ResetState.game.state = 2
    }
}
