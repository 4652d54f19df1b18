package listeners

import android.graphics.SurfaceTexture
import ixlalor.rhythmmasterplus.game.PlayfieldRenderer

/**
 * Mode 1 marks the renderer's video texture ready once the first frame arrives.
 */
class FrameListener(private val renderer: PlayfieldRenderer, private val mode: Int) :
    SurfaceTexture.OnFrameAvailableListener {
    override fun onFrameAvailable(surfaceTexture: SurfaceTexture) {
        renderer.surfaceTextureReady = true
    }
}
