/*
 * Sets the game view's surface refresh rate through RmpUtil when its surface is created or
 * changes. When the surface is destroyed, it clears the renderer's video surface state.
 */
package ixlalor.rhythmmasterplus.game

import android.graphics.SurfaceTexture
import android.view.SurfaceHolder
import ixlalor.rhythmmasterplus.util.RmpUtil

class SurfaceCallback(val gameView: GameView) : SurfaceHolder.Callback {

    override fun surfaceCreated(holder: SurfaceHolder) {
        RmpUtil.setSurfaceRefreshRate(gameView)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        RmpUtil.setSurfaceRefreshRate(gameView)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        with(gameView.renderer) {
            surfaceReady = false
            // The player stops drawing into the video surface before its texture is released.
            game.musicPlayer.setSurface(null)
            surfaceTextureReady = false
            // Nulling the texture after release makes a repeated destroy skip the release through
            // the safe call.
            surfaceTexture?.release()
            surfaceTexture = null
            clearTextures()
        }
    }
}
