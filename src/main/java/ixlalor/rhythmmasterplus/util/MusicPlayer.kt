/*
 * Wraps an ExoPlayer bound to the main looper to play a local file, and keeps a cheap estimate of
 * the playback position. Control methods go through runOnMain and do nothing once release has run.
 * A 250 ms progress tick and the listeners attached in init keep the volatile state fields
 * current. currentPosition extrapolates from basePosition and lastUpdateTime, which
 * setBasePosition resets together on start, pause, stop, load and resync. Set filePath before
 * prepare or prepareAsync, because loadFile returns early without it.
 */
package ixlalor.rhythmmasterplus.util

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters

import java.io.File

class MusicPlayer(context: Context) {
    var onPrepared: (() -> Unit)? = null
    var onCompletion: (() -> Unit)? = null
    var onError: ((Int, Int) -> Boolean)? = null
    var onSeekComplete: (() -> Unit)? = null

    /**
     * Volatile so threads other than main see the latest values written on the main thread.
     */
    @Volatile
    var playing = false

    @Volatile
    var duration = 0

    @Volatile
    private var basePosition = 0

    @Volatile
    var lastPositionMs = 0L

    @Volatile
    var playbackState = 0

    private val handler = Handler(Looper.getMainLooper())

    /**
     * The player is built on the main looper, so every call into it must run on the main thread,
     * which runOnMain takes care of. Audio focus handling is off. Buffering keeps 2 to 10 s of
     * data and starts playback once 250 ms is buffered, or 500 ms after a rebuffer.
     */
    val player: ExoPlayer = ExoPlayer.Builder(context)
        .setLooper(Looper.getMainLooper())
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .setUsage(C.USAGE_GAME)
                .build(),
            false
        )
        .setLoadControl(
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(2000, 10000, 250, 500)
                .build()
        )
        .build()

    /**
     * Reschedules itself every 250 ms until released is set; release also removes any post still
     * pending.
     */
    private val progressRunnable: Runnable = object : Runnable {
        override fun run() {
            updateProgress()
            if (!released) handler.postDelayed(this, 250L)
        }
    }

    var filePath: String? = null
    var ready = false
    private var released = false
    var speed = 1.0f
        private set

    private var lastUpdateTime = 0L
    /**
     * Null reads the player's own position, or 0 if that read throws; either way the extrapolation
     * clock restarts now.
     */
    fun setBasePosition(position: Long?) {
        basePosition = (position ?: runCatching {
            player.currentPosition
        }.getOrDefault(0L)).toInt()
        lastUpdateTime = SystemClock.elapsedRealtime()
    }

    /**
     * Records the player's state and position as last seen by the listener.
     */
    fun updateState() {
        playbackState = player.playbackState
        lastPositionMs = player.currentPosition
    }

    private fun updateProgress() {
        if (!released) {
            val isPlaying = runCatching { player.isPlaying }.getOrDefault(false)
            val now = SystemClock.elapsedRealtime()
            if (!isPlaying) {
                setBasePosition(null)
            } else if (now - lastUpdateTime >= 500L) {
                // While playing, resync with the player at most every 500 ms.
                setBasePosition(null)
            }
            playing = isPlaying
            // Duration is read only while it is 0, so it is kept until loadFile clears it; unset
            // or non-positive values are tried again on the next tick.
            if (duration == 0) {
                val dur = runCatching { player.duration }.getOrDefault(C.TIME_UNSET)
                if (dur != C.TIME_UNSET && dur > 0L) duration = dur.toInt()
            }
        }
    }

    /**
     * On the main thread the action runs at once; otherwise it is posted, so the call returns
     * before the action takes effect.
     */
    fun runOnMain(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) action() else handler.post(action)
    }

    fun setSurface(surface: Surface?) = runOnMain {
        if (!released) player.setVideoSurface(surface)
    }

    fun seekTo(position: Int) = runOnMain {
        if (!released) {
            player.seekTo(position.toLong())
        }
    }

    fun pause() = runOnMain {
        if (!released) {
            player.pause()
            playing = false
            setBasePosition(null)
        }
    }

    fun start() = runOnMain {
        if (!released) {
            player.play()
            playing = true
            setBasePosition(null)
        }
    }

    fun stop() = runOnMain {
        if (!released) {
            ready = false
            playbackState = 0
            player.stop()
            playing = false
            setBasePosition(null)
        }
    }

    fun setSpeedPitch(s: Float, p: Float) = runOnMain {
        if (!released) {
            speed = s
            val params = PlaybackParameters(s, p)
            player.playbackParameters = params
        }
    }

    // Extrapolates from the last synced position, advancing by at most 516 ms.
    val currentPosition: Int
        get() {
            if (!playing) return basePosition
            // Example: base 10000 ms, 300 ms since the last sync, speed 1.5 gives 450 and so
            // 10450; after 400 ms it would be 600, clamped to 516, giving 10516, then capped at
            // duration once that is known.
            val elapsed =
                ((SystemClock.elapsedRealtime() - lastUpdateTime).toFloat() * speed).toLong()
            val safeElapsed = elapsed.coerceIn(0L, 516L)
            val pos = basePosition + safeElapsed
            return if (duration > 0) minOf(pos, duration.toLong()).toInt() else pos.toInt()
        }

    fun prepare() = runOnMain {
        if (!released) loadFile()
    }

    fun prepareAsync() = runOnMain {
        if (!released) loadFile()
    }

    /**
     * Unlike stop, this also clears filePath, so prepare does nothing until a new path is set.
     */
    fun reset() = runOnMain {
        ready = false
        playbackState = 0
        filePath = null
        player.stop()
        setBasePosition(null)
    }

    fun release() = runOnMain {
        released = true
        handler.removeCallbacks(progressRunnable)
        player.release()
    }

    /**
     * Reached on the main thread through prepare and prepareAsync; it clears ready and duration so
     * values from the previous file are not reported.
     */
    fun loadFile() {
        val path = filePath ?: return
        ready = false
        duration = 0
        setBasePosition(null)
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(File(path))))
        player.prepare()
    }

    init {
        player.setSeekParameters(SeekParameters.EXACT)
        player.skipSilenceEnabled = false

        player.addListener(PlaybackListener(this))
        player.addAnalyticsListener(PlayerEventListener(this))

        // The first progress tick runs 250 ms after construction.
        handler.postDelayed(progressRunnable, 250L)
    }
}
