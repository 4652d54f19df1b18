/*
 * Holds the state of one play session: the constructor copies the song, difficulty and play
 * options into fields, loads that difficulty's chart through RmpUtil and reads settings through
 * GameSettings. Other classes then read and update the public vars such as life, combo, score,
 * fever and the per-lane arrays, and two JudgeTracker instances are built over the same session.
 * Property initializers run top to bottom, so config must stay above speedScale and life, which
 * read it, and trackCount must stay above every array sized by it.
 */
package ixlalor.rhythmmasterplus.game

import android.content.SharedPreferences
import android.os.Handler
import androidx.preference.PreferenceManager
import ixlalor.rhythmmasterplus.GameActivity
import ixlalor.rhythmmasterplus.data.ChartSongInfo
import ixlalor.rhythmmasterplus.data.Rmp
import ixlalor.rhythmmasterplus.util.MusicPlayer
import ixlalor.rhythmmasterplus.util.RmpUtil

class GameSession(
    context: GameActivity,
    songRecord: ChartSongInfo,
    difficulty: Int,
    speedScaleInput: Float,
    musicSpeed: Float,
    musicPitch: Float,
    noteMirror: Boolean,
    musicReverse: Boolean,
    playStrict: Boolean,
    autoPlay: Boolean,
    startPosition: Int,
    useWav: Boolean,
    useMp4: Boolean,
    uiHandler: Handler
) {
    companion object {
        /**
         * Five thresholds, one fewer than the six slots of judgeGrades, speedFactors, judgeCounts
         * and each scoreTable row.
         */
        val timingWindows = intArrayOf(34, 50, 75, 105, 200)
        val judgeGrades = intArrayOf(0, 1, 1, 1, 2, 3)
        val speedFactors = floatArrayOf(1.2f, 1.15f, 1.1f, 1.0f, 0.6f, 0.0f)

        /**
         * Four rows of six columns, each row ending in 0.
         */
        val scoreTable = arrayOf(
            intArrayOf(200, 183, 173, 163, 80, 0),
            intArrayOf(332, 303, 287, 270, 132, 0),
            intArrayOf(466, 426, 403, 379, 186, 0),
            intArrayOf(600, 549, 519, 489, 240, 0)
        )
    }

    val activity = context
    val songRecord: ChartSongInfo = songRecord
    val musicSpeed = musicSpeed
    val musicPitch = musicPitch
    val noteMirror = noteMirror
    val musicReverse = musicReverse
    val playStrict = playStrict
    val autoPlay = autoPlay
    val startPosition = startPosition
    val useWav = useWav
    val useMp4 = useMp4
    val uiHandler = uiHandler
    val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    val config = GameSettings(this)

    /**
     * With noteSpeedType set, an input of 2.0 at musicSpeed 1.25 gives 1.6.
     */
    val speedScale = if (config.noteSpeedType) {
        speedScaleInput / musicSpeed
    } else {
        speedScaleInput
    }

    var feverFull = false
    var feverGauge = 0f
    /**
     * Integer division: difficulty 0 to 4 gives 4 lanes, 5 to 9 gives 5, and 10 to 14 gives 6.
     */
    val trackCount = (difficulty / 5) + 4
    // Milliseconds the play position advanced in the last frame; the FX animations step by it.
    var frameDelta = 0

    var life = config.maxHealth

    var lifeRatio = 1.0f

    val musicPlayer = MusicPlayer(context)

    val rmpData: Rmp = RmpUtil.loadRmp(songRecord.getRmpFile(context, difficulty))

    var judgeGrade = 3
    var feverMax = 100.0f
    var resultWritten = false
    var judgeResult: ScoreResult? = null
    val judgeCounts = IntArray(6)
    var finished = false
    var viewWidth = 0
    var viewHeight = 0
    var delay = 0
    val judgeCursors = IntArray(trackCount)
    var exactDelay = 0f
    // Value pairs per lane, chosen by the lane count
    val laneBoundaries = when (trackCount) {
        // Each array holds one pair more than its lane count: 10, 12 and 14 floats for 4, 5 and 6
        // lanes.
        4 -> floatArrayOf(
            2.0f, 1.38f, 4.2153f, 1.2803f, 0.0f, 0.0f, -4.1613f, 1.2767f, -2.0f, 1.36f
        )
        5 -> floatArrayOf(
            2.0f, 1.38f, 3.3714f, 1.268f, 10.0932f, 1.2877f, -10.3834f, 1.2959f, -3.3819f, 1.2689f,
            -2.0f, 1.36f
        )
        else -> floatArrayOf(
            2.0f, 1.38f, 2.9535f, 1.2171f, 5.7829f, 1.1937f, 0.0f, 0.0f, -5.9798f, 1.2003f, -2.9778f,
            1.2189f, -2.0f, 1.36f
        )
    }

    var playPosition = startPosition

    val beatDuration = run {
        val f = 15000.0f / rmpData.tempo.toFloat()
        // Tempo 120 gives 125; a zero or negative tempo makes f infinite or non-positive, so it
        // falls back to 125.
        if (f.isInfinite() || f.isNaN() || f <= 0.0f) 125.0f else f
    }

    /**
     * Volatile, so a value written on one thread is seen by others; state below is marked the same
     * way.
     */
    @Volatile var startTime = 0L
    var progress = 0f
    var feverRatio = 0f
    var judgeFlash = 0f
    val hitFlags = BooleanArray(trackCount)
    val tailFxPhases = DoubleArray(trackCount) { 1.0 }
    val headFxPhases = DoubleArray(trackCount) { 2.0 }
    val laneFlashes = BooleanArray(trackCount)
    var onRestart: (() -> Unit)? = null
    @Volatile var state = 0
    var combo = 0
    var maxCombo = 0
    var noteIndex = 0
    var fxTailFrames = 8
    var score = 0
    var feverActive = false
    val judge = JudgeTracker(this, 0)
    val pointers = JudgeTracker(this, 1)
    var fxHeadFrames = 16

    /**
     * Only the gauge is clamped: with feverMax 100, value 150 gives ratio 1.5 but gauge 100.
     */
    fun setFever(value: Float) {
        // A feverMax of 0 makes the ratio infinite or NaN.
        feverRatio = value / feverMax
        feverGauge = minOf(value, feverMax)
    }
}
