/*
 * Starts GameActivity for the chart open in the maker, as a Runnable so the launch can be posted
 * and run later. The run method packs three groups into Intent extras: the song's path and source
 * flags, the play options saved in the maker's preferences, and the maker's lane count,
 * difficulty, scroll position and audio state.
 */
package ixlalor.rhythmmasterplus.rmpmaker

import android.content.Intent
import ixlalor.rhythmmasterplus.GameActivity
import ixlalor.rhythmmasterplus.data.SongInfoIxlalor

internal class LaunchGameTask(
    private val maker: RmpMakerConfigDialog,
    private val songInfo: SongInfoIxlalor,
    private val useStartTime: Boolean
) : Runnable {
    override fun run() {
        // chooseMode packs lanes and difficulty as (lanes - 4) * 5 + difficultyIndex, so 6 lanes
        // at index 2 gives 12, and codes stay distinct only while difficultyIndex is 0..4. The
        // float preferences are sent as Double extras. startTime is the scroll position truncated
        // to Int when useStartTime is set, otherwise 0.
        maker.activity.startActivity(
            Intent(maker.activity, GameActivity::class.java)
                .putExtra("chooseMode", (maker.lanes - 4) * 5 + maker.difficultyIndex)
                .putExtra("songInfoPath", songInfo.songPath)
                .putExtra("songInfoOfficial", songInfo.isOfficial)
                .putExtra("songInfoLegacy", songInfo.isLegacy)
                .putExtra("songInfoIxlalor", songInfo.isIxlalor)
                .putExtra("songInfoLocal", songInfo.isLocal)
                .putExtra("noteSpeed", maker.prefs.getFloat("noteSpeed", 1f).toDouble())
                .putExtra("musicSpeed", maker.prefs.getFloat("musicSpeed", 1f).toDouble())
                .putExtra("musicPitch", maker.prefs.getFloat("musicPitch", 1f).toDouble())
                .putExtra("noteMirror", maker.prefs.getBoolean("noteMirror", false))
                .putExtra("musicReverse", maker.prefs.getBoolean("musicReverse", false))
                .putExtra("playStrict", maker.prefs.getBoolean("playStrict", false))
                .putExtra("autoPlay", maker.prefs.getBoolean("autoPlay", false))
                .putExtra("startTime", if (useStartTime) maker.scrollPosition.toInt() else 0)
                .putExtra("notReverseButWav", maker.prefs.getBoolean("useWav", false))
                .putExtra("noCheckWavName", maker.waveformLoaded)
                .putExtra("useMp4", maker.isVariantMode)
        )
    }
}
