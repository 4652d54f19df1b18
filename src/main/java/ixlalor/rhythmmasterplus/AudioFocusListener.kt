/*
 * Pauses the running game whenever audio focus is lost, whether transiently or for good. Any other
 * focus change, including regaining focus, does nothing, so play never resumes on its own.
 */
package ixlalor.rhythmmasterplus

import android.media.AudioManager
import ixlalor.rhythmmasterplus.game.pauseGame

/**
 * 失去音频焦点（暂时或永久）时暂停 RMP 游戏，不自动恢复。
 */
class AudioFocusListener(private val activity: GameActivity) : AudioManager.OnAudioFocusChangeListener {
    override fun onAudioFocusChange(focusChange: Int) {
        val game = activity.rmpGame
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            if (game != null) pauseGame(game)
        }
    }
}
