/*
 * Runs one play session. onCreate reads the launch options from the intent, builds a GameSession
 * from them, shows it through a GameView and requests game audio focus. If building the session
 * throws, the activity reports cancellation with a toast and closes before any view or focus
 * request exists. Lifecycle callbacks pass pause and resume on to the view and session, and
 * onDestroy finishes the session and gives up audio focus.
 */
package ixlalor.rhythmmasterplus

import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.WindowInsets
import android.widget.Toast
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import ixlalor.rhythmmasterplus.data.ChartSongInfo
import ixlalor.rhythmmasterplus.game.GameView
import ixlalor.rhythmmasterplus.game.GameSession
import ixlalor.rhythmmasterplus.game.finishGame
import ixlalor.rhythmmasterplus.game.pauseGame
import ixlalor.rhythmmasterplus.util.RmpUtil
import ixlalor.rhythmmasterplus.util.logError

class GameActivity : AppCompatActivity() {
    lateinit var rmpGame: GameSession
    lateinit var gameView: GameView

    var isReady = false
    private val audioManager: AudioManager by lazy {
        getSystemService(AUDIO_SERVICE) as AudioManager
    }
    private var focusRequest: AudioFocusRequest? = null
    /**
     * Built together with the activity and attached to the focus request below, so focus changes
     * reach this activity.
     */
    private val focusListener = AudioFocusListener(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        RmpUtil.run { applyActivityRefreshRate() }

        // Any exception here ends onCreate early, leaving rmpGame and gameView uninitialized,
        // which is why later callbacks check isInitialized.
        rmpGame = try {
            intent.getBooleanExtra("noCheckWavName", false)
            GameSession(
                this@GameActivity,
                ChartSongInfo(
                    0,
                    intent.getStringExtra("songInfoPath") ?: "",
                    intent.getBooleanExtra("songInfoOfficial", false),
                    intent.getBooleanExtra("songInfoLegacy", false),
                    intent.getBooleanExtra("songInfoIxlalor", false),
                    intent.getBooleanExtra("songInfoLocal", false),
                    0,
                    120.0,
                ),
                intent.getIntExtra("chooseMode", 0),
                intent.getDoubleExtra("noteSpeed", 2.0).toFloat(),
                intent.getDoubleExtra("musicSpeed", 1.0).toFloat(),
                intent.getDoubleExtra("musicPitch", 1.0).toFloat(),
                intent.getBooleanExtra("noteMirror", false),
                intent.getBooleanExtra("musicReverse", false),
                intent.getBooleanExtra("playStrict", false),
                intent.getBooleanExtra("autoPlay", false),
                intent.getIntExtra("startTime", 0),
                intent.getBooleanExtra("notReverseButWav", false),
                intent.getBooleanExtra("useMp4", false),
                Handler.createAsync(mainLooper),
            )
        } catch (e: Exception) {
            logError(e)
            // The caller receives RESULT_CANCELED, and the toast falls back to the
            // song_file_broken text when the exception has no message.
            setResult(RESULT_CANCELED)

            Toast.makeText(
                this,
                getString(R.string.song_load_failed, e.message ?: getString(R.string.song_file_broken)),
                Toast.LENGTH_LONG,
            ).show()
            finish()
            return
        }

        gameView = GameView(
            this@GameActivity,
            rmpGame,
        ).apply {
            setContentView(this)
        }

        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()
        // Kept in a field so onDestroy can abandon the same request object.
        focusRequest =
            AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(audioAttributes)
                .setWillPauseWhenDucked(false)
                .setOnAudioFocusChangeListener(focusListener)
                .build()
        // Asks for full focus, with ducking not treated as a reason to pause.
        audioManager.requestAudioFocus(focusRequest!!)

        // insetsController exists only from API 30, so on older devices the navigation bar stays
        // visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.hide(WindowInsets.Type.navigationBars())
        }

        // The empty callback consumes back presses, so the back button does nothing during play.
        onBackPressedDispatcher.addCallback {}
    }

    override fun onDestroy() {
        super.onDestroy()
        // The session may never have been built if onCreate failed.
        if (::rmpGame.isInitialized) {
            finishGame(rmpGame)
        }
        focusRequest?.let {
            audioManager.abandonAudioFocusRequest(it)
        }
        // Clearing the field means a second onDestroy path cannot abandon the request twice.
        focusRequest = null
    }

    override fun onPause() {
        super.onPause()
        // gameView is assigned only after the GameSession is built successfully.
        if (::gameView.isInitialized) {
            gameView.onPause()
        }
        pauseGame(rmpGame)
    }

    override fun onResume() {
        super.onResume()
        if (::gameView.isInitialized) {
            gameView.onResume()
        }
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }
}
