// Stand-in for util.MusicPlayer (branch game brings the real one into the build; see Acts.kt):
// only the members the song dialog calls, playing nothing.
package ixlalor.rhythmmasterplus.util

import android.content.Context

class MusicPlayer(context: Context) {
    var onPrepared: (() -> Unit)? = null
    var onCompletion: (() -> Unit)? = null
    var playing = false
    var filePath: String? = null
    var ready = false
    val currentPosition: Int get() = 0
    fun pause() {}
    fun start() {}
    fun stop() {}
    fun release() {}
    fun reset() {}
    fun prepareAsync() {}
    fun seekTo(position: Int) {}
}
