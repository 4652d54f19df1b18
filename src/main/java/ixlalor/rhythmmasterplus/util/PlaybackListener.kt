/*
 * Relays Media3 player callbacks into the shared MusicPlayer owner: it mirrors playing, ready and
 * duration into the owner's fields, fires the owner's optional prepared, completion, seek and
 * error callbacks, and calls updateState after play-state and playback-state changes.
 */
package ixlalor.rhythmmasterplus.util

import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class PlaybackListener(
    val owner: MusicPlayer
) : Player.Listener {

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        owner.playing = isPlaying
        owner.updateState()
    }

    /**
     * The owner's onError gets 0 and the error code; if it is absent or returns false, the error
     * is logged instead.
     */
    override fun onPlayerError(error: PlaybackException) {
        val cb = owner.onError
        if (cb == null) {
            logInfo("播放错误: ${error.errorCodeName} ${error.message}")
        } else if (!cb(0, error.errorCode)) {
            logInfo("播放错误: ${error.errorCodeName} ${error.message}")
        }
    }

    override fun onPlaybackStateChanged(state: Int) {
        when (state) {
            // A duration of C.TIME_UNSET or below zero is stored as 0. onPrepared fires only when
            // ready was still false, so a later READY state does not fire it again.
            Player.STATE_READY -> {
                val d = owner.player.duration
                owner.duration = if (d != C.TIME_UNSET && d >= 0) d.toInt() else 0
                if (!owner.ready) {
                    owner.ready = true
                    owner.onPrepared?.invoke()
                }
            }

            Player.STATE_ENDED -> {
                owner.playing = false
                owner.onCompletion?.invoke()
            }
        }
        owner.updateState()
    }

    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int
    ) {
        owner.setBasePosition(null)
        owner.onSeekComplete?.invoke()
    }
}
