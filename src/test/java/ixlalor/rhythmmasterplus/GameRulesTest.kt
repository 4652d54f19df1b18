/*
 * Drives the game rules through the session of a real GameActivity: judging windows, score and
 * combo, life, the fever gauge and the formula compiler. Each session() call writes a one-note
 * song, launches the activity through Robolectric and returns its game session. Preferences
 * committed before that call therefore shape the session's config. The tests then call the judge
 * directly and read the session's counters and flags.
 */
package ixlalor.rhythmmasterplus

import androidx.preference.PreferenceManager
import ixlalor.rhythmmasterplus.game.GameSession
import ixlalor.rhythmmasterplus.game.RawEvent
import ixlalor.rhythmmasterplus.game.TimedEvent
import ixlalor.rhythmmasterplus.game.handleTouchEvent
import ixlalor.rhythmmasterplus.game.parseFormula
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GameRulesTest {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    /**
     * Boolean extras such as playStrict are added to the game intent. Preference changes take
     * effect only in sessions created after they are committed.
     */
    private fun session(vararg extras: Pair<String, Boolean>): GameSession {
        writeSong("rules", 3000) { addNote(0, 1000) }
        val intent = gameIntent("rules")
        extras.forEach { intent.putExtra(it.first, it.second) }
        return Robolectric.buildActivity(GameActivity::class.java, intent).setup().get().rmpGame
    }

    @Test
    fun judgingWindows() {
        val judge = session().judge
        // judgeIndex takes the note time, then the hit time, and each offset sits just inside or
        // just outside a window edge. A hit 200 ms late gives 5, past every window, and a hit 200
        // ms early gives -2.
        assertEquals(listOf(0, 1, 1, 2, 3, 4, 5, -2),
            listOf(33, 34, 49, 50, 104, 199, 200, -200).map { judge.judgeIndex(1000, 1000 + it) })
        prefs.edit().putInt("judgeTime0", 0).putInt("judgeTime1", 60).putInt("judgeTime2", 40).commit()
        // Each window is at least 1 and no narrower than the one before it.
        assertEquals(listOf(1, 60, 60, 105, 200), session().config.judgeTimes.toList())
    }

    @Test
    fun scoreTiersAndCombo() {
        val game = session()
        val judge = game.judge
        judge.applyJudge(1)
        repeat(100) { judge.applyJudge(0) }
        // The expected total groups the 101 hits as 1 + 19 + 30 + 50 + 1: the judge-1 hit, then
        // perfects worth 200, 332, 466 and 600 as the combo passes 20, 50 and 100.
        val score = 183 + 19 * 200 + 30 * 332 + 50 * 466 + 600
        assertEquals(score, game.score)
        // judgeCounts is indexed by judge: 100 perfects, then 1 hit of index 1.
        assertEquals(listOf(100, 1), game.judgeCounts.take(2))
        judge.applyJudge(5)
        // A miss resets combo to 0 but leaves maxCombo at 101.
        assertEquals(listOf(0, 101), listOf(game.combo, game.maxCombo))
        judge.applyJudge(4)
        // Judge 4 right after the miss adds 80.
        assertEquals(score + 80, game.score)
    }

    @Test
    fun healthDrainsOnMissesAndEmptyEndsTheGame() {
        val game = session()
        val judge = game.judge
        judge.applyJudge(5)
        // The first miss takes 9.5 from full life, and lifeRatio is life over 100.
        assertEquals(90.5f, game.life, 0.001f)
        assertEquals(0.905f, game.lifeRatio, 0.001f)
        repeat(60) { judge.applyJudge(0) }
        // Life never rises above 100.
        assertEquals(100f, game.life)
        repeat(11) { judge.applyJudge(5) }
        // Eleven misses drain life to 0 and not below, and reaching 0 writes the result.
        assertEquals(0f, game.life)
        assertTrue(game.resultWritten)
        judge.applyJudge(0)
        // Once the game has ended, a perfect no longer restores life.
        assertEquals(0f, game.life)
    }

    @Test
    fun feverFillsByJudgeAndStartsByTapOrAuto() {
        val game = session()
        val judge = game.judge
        judge.applyJudge(-2)
        // An early miss (-2) adds nothing to the gauge.
        assertEquals(0f, game.feverGauge)
        judge.applyJudge(0)
        judge.applyJudge(4)
        assertEquals(1.8f, game.feverGauge, 0.001f)
        repeat(90) { judge.applyJudge(0) }
        // With default preferences, a full gauge does not start fever on its own.
        assertTrue(game.feverFull)
        assertFalse(game.feverActive)
        // With the gauge full, a tap on the left half, above and outside the lanes, starts the fever.
        game.viewWidth = 1000; game.viewHeight = 600; game.state = 65; game.playPosition = 500
        handleTouchEvent(game, 0, 0, 100, 150)
        assertTrue(game.feverActive)

        prefs.edit().putBoolean("autoFever", true).putString("feverTime", "0").commit()
        val auto = session()
        // With autoFever on, filling the gauge starts fever at once and empties the gauge.
        repeat(84) { auto.judge.applyJudge(0) }
        assertTrue(auto.feverActive)
        assertEquals(0f, auto.feverGauge)
        // playStrict replaces the stored feverTime of 0 with 10000.
        assertEquals(10000, session("playStrict" to true).config.feverTime)
    }

    @Test
    fun formulaCompilerErrors() {
        // A blank formula gives null rather than an error.
        assertNull(parseFormula(" "))
        val bad = listOf("x *", "1..2", "foo(1)", "sin 1", "pow(1)", "(1", "1 2", "x # 2", "1+".repeat(300) + "1")
        // Each malformed expression comes back as a RawEvent wrapping the error, including the one
        // with 300 operators.
        for (expr in bad) assertTrue(expr, parseFormula(expr) is RawEvent)
        // The wrapped error message names the unknown function.
        assertTrue((parseFormula("foo(1)") as RawEvent).wrapped.message!!.contains("foo"))
        val ok = parseFormula("clamp(x, 0, 100) + 2 ^ 3") as TimedEvent
        assertEquals(58f, ok.moment.evaluate(25f, 2f, 0f))
        // A program deeper than the 64-slot stack gives the fallback.
        fun nested(n: Int) = "1+(".repeat(n - 1) + "1" + ")".repeat(n - 1)
        // nested(n) puts n ones inside n - 1 nested brackets, so it sums to n. For example,
        // nested(3) is 1+(1+(1)). At 64 the program still evaluates to 64.
        assertEquals(64f, (parseFormula(nested(64)) as TimedEvent).moment.evaluate(0f, 1f, -1f))
        assertEquals(-1f, (parseFormula(nested(65)) as TimedEvent).moment.evaluate(0f, 1f, -1f))
    }
}
