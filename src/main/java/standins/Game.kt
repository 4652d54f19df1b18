// Stand-ins for branch game's classes (see Acts.kt); delete when game/ is in the build.
package ixlalor.rhythmmasterplus.game

import android.os.Handler
import android.os.Looper

class RmpGame {
    val uiHandler = Handler(Looper.getMainLooper())
}

fun finishGame(game: RmpGame) {}

class GameExitTask(val game: RmpGame, val mode: Int) : Runnable {
    override fun run() {}
}
