package ixlalor.rhythmmasterplus.util

import androidx.media3.exoplayer.analytics.AnalyticsListener

/**
 * The analytics listener MusicPlayer registers; it overrides none of the callbacks.
 */
class PlayerEventListener(val owner: MusicPlayer) : AnalyticsListener
