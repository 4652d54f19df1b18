/*
 * Judges a touch pointer against the notes of its track and turns the outcome into score, combo,
 * health gauge and fever changes on the shared GameSession. Pointer state lives in HitCounters
 * entries: registerJudgement creates or resets one and updateJudgement records a new track and
 * time, and judgeTouch reads these counters from session.pointers, so those updates must come
 * before it. judgeTouch takes the note at the track's cursor, decides hit, hold, release or slide,
 * and marks each note through its pan field. Every scored outcome goes through applyJudge, which
 * relies on judgeIndex for timing and addGauge for health.
 */
package ixlalor.rhythmmasterplus.game

import kotlin.math.abs

class JudgeTracker(val session: GameSession, i: Int) {

    /**
     * Value type depends on use: HitCounters through register and update, Int flags through
     * judgeTouch, which takes its counters from session.pointers.
     */
    val judgements = HashMap<Int, Any?>()

    /**
     * Moves track into previousTrack, then stores track and time; null for an unregistered key.
     * Afterwards previousTrack != track means the finger changed track.
     */
    fun updateJudgement(key: Int, track: Int, time: Int): HitCounters? {
        // A missing key gives null through the safe cast and returns early, so a move for an
        // unregistered pointer changes nothing.
        val entry = judgements[key] as HitCounters? ?: return null
        entry.previousTrack = entry.track
        entry.track = track
        entry.time = time
        return entry
    }

    fun registerJudgement(key: Int, track: Int, time: Int) {
        // Reuses any existing entry; previousTrack equals track, so no track change is pending and no hold
        // is active.
        val entry = (judgements[key] as HitCounters?) ?: HitCounters()
        entry.key = key
        entry.track = track
        entry.previousTrack = track
        entry.time = time
        entry.holding = false
        judgements[key] = entry
    }

    fun addGauge(f: Float) {
        val s = session
        // Once life reaches 0 the gauge is frozen and later gains do not revive it.
        if (s.life > 0f) {
            s.life += f
            // lifeRatio is the gauge fraction: 50 of maxHealth 100 gives 0.5, clamped to 0..1
            // below.
            s.lifeRatio = s.life / s.config.maxHealth
            // With maxHealth 100, life 95 plus 9 gives 104, which is clamped to 100 with a ratio
            // of 1.
            if (s.life > s.config.maxHealth) {
                s.life = s.config.maxHealth
                s.lifeRatio = s.config.maxHealth / s.config.maxHealth
            }
            if (s.life < 0f) {
                s.life = 0f
                s.lifeRatio = 0f / s.config.maxHealth
            }
        }
    }

    // phase 0: press, 1: move, 2: release
    fun judgeTouch(key: Int, phase: Int) {
        val s = session
        // Note times are compared with the play position shifted back by delay.
        val now = s.playPosition - s.delay
        // No judging in auto play.
        if (s.autoPlay) return
        val holder = s.pointers.judgements
        // Returns without judging when session.pointers has no counters for this key.
        val counters = holder[key] as HitCounters? ?: return
        // An Int flag of 2 for this key makes move events skip judging; a press or release clears
        // it to 0 and judging goes on.
        judgements[key]?.let {
            if (it as Int == 2) {
                if (phase == 1) return
                judgements[key] = 0
            }
        }
        val count = counters.track
        val rawIdx = s.judgeCursors[count]
        // y is the note to judge on the pointer's current track, looked up from that track's
        // cursor; it may be null.
        val y = s.rmpData.getJudgingNote(count, rawIdx)
        if (y != null) {
            // The per-track cursor in judgeCursors only advances, to the note now being judged.
            if (s.judgeCursors[counters.track] < y.idx) {
                s.judgeCursors[counters.track] = y.idx
            }
        }
        val laneFlashes = s.laneFlashes
        val headFxPhases = s.headFxPhases
        val tailFxPhases = s.tailFxPhases

        // A hit is taken on a press, or on a move that enters a new track while no hold is active,
        // so sliding onto a lane can hit its note.
        val hitPhase = phase == 0 || (phase == 1 && counters.track != counters.previousTrack && !counters.holding)
        // In this method pan is -1 while a note waits, the pointer key while that pointer holds
        // it, and -2 or -3 once it is done.
        if (hitPhase && y != null && y.pan == -1) {
            val judge = judgeIndex(y.time, now)
            // Only windows 0 to 4 score here; a touch outside all windows falls through to the
            // release and track-change checks.
            if (judge in 0..4) {
                val type = y.attr
                // attr 0 notes are scored at once and marked -3; attr 3 notes are claimed by this
                // key and start their hold effects.
                if (type == 0) {
                    y.pan = -3
                    applyJudge(judge)
                    tailFxPhases[counters.track] = 0.0
                    return
                } else if (type == 3) {
                    if (y.dur > 0) {
                        y.pan = key
                        // y.key counts scored ticks; setting it to 1 scores the head once, even if
                        // the note is hit again after being handed back.
                        if (y.key == 0) {
                            y.key = 1
                            applyJudge(judge)
                        }
                    } else {
                        s.rmpData.pan(y, key, 2)
                    }
                    counters.holding = true
                    tailFxPhases[counters.track] = 1.0
                    headFxPhases[counters.track] = 0.0
                    laneFlashes[counters.track] = true
                    return
                }
            }
        }

        val strict = s.playStrict
        if (phase == 2 && y != null && y.pan == key) {
            when {
                // Releasing an attr 3 note more than judgeTimes[1] before its time hands it back
                // to waiting: with judgeTimes[1] 50, note time 1000 and last touch at 900, the gap
                // of 100 exceeds 50.
                y.attr == 3 && y.time - counters.time > s.config.judgeTimes[1] -> {
                    if (y.dur == 0) s.rmpData.pan(y, -1, 2) else y.pan = -1
                }
                y.dur == 0 -> {
                    s.rmpData.pan(y, -2, -1)
                    // Without strict play only attr 3 notes count this release as a miss.
                    if (strict || y.attr == 3) applyJudge(5)
                }
                // A hold needs one tick per 12 of dur plus its head: dur 48 needs y.key to reach
                // 5, after which a release is not judged.
                y.key >= y.dur / 12 + 1 -> {
                    if (y.isEnd > 0) y.pan = -3 else {
                        s.rmpData.pan(y, -2, -1)
                        y.pan = -3
                    }
                }
                else -> {
                    s.rmpData.pan(y, -2, -1)
                    if (!strict) {
                        // A release more than the widest window before the hold's end is a miss;
                        // closer releases go unjudged unless strict.
                        if (judgeIndex(y.time + y.timeDur, now) < 0) applyJudge(5)
                    } else {
                        applyJudge(5)
                    }
                }
            }
            headFxPhases[counters.track] = 2.0
            laneFlashes[counters.track] = false
            return
        }
        // The pointer left previousTrack, so a note this key holds there is resolved as a slide.
        if (counters.track != counters.previousTrack) {
            val next = s.rmpData.getJudgingNote(counters.previousTrack, s.judgeCursors[counters.previousTrack])
            if (next != null) {
                if (s.judgeCursors[counters.previousTrack] < next.idx) {
                    s.judgeCursors[counters.previousTrack] = next.idx
                }
            }
            // attr > 0 leaves out tap notes, and the note must be held by this very pointer.
            if (next != null && next.attr > 0 && next.pan == key) {
                if (next.dur > 0) {
                    s.rmpData.pan(next, key, 3)
                    // tmj judges the hold's end time; a value below 0 means the finger left more
                    // than the widest window before the end, a miss.
                    val tmj = judgeIndex(next.time + next.timeDur, now)
                    if (tmj < 0) {
                        s.rmpData.pan(next, -2, -1)
                        applyJudge(5)
                    } else if (tmj in 0..4) {
                        if (next.isEnd == 0) {
                            val nextNote = next.next
                            if (nextNote != null) {
                                // diff is the slide direction with toTrack offset by 3: track 2
                                // with toTrack 7 gives 2, rightward, and a move from track 3 to 2
                                // gives -1, where -1 xor 2 is negative because the signs differ.
                                val diff = nextNote.toTrack - 3 - nextNote.track
                                // Slid in the opposite direction of the note
                                if ((counters.track - counters.previousTrack) xor diff < 0) {
                                    s.rmpData.pan(next, -2, -1)
                                    if (strict) applyJudge(5)
                                } else {
                                    // Reaching the target track of the following segment while
                                    // this key holds it completes the hold.
                                    if (nextNote.pan == key && counters.track == nextNote.toTrack - 3) {
                                        // Every unscored tick is scored as judgement 0: with dur
                                        // 36 ticks are added until key passes 3.
                                        while (next.key <= next.dur / 12) {
                                            applyJudge(0)
                                            next.key = next.key + 1
                                        }
                                        nextNote.pan = -3
                                        if (nextNote.isEnd > 0) {
                                            tailFxPhases[counters.track] = 0.0
                                            // The end segment is judged by timing; judgeIndex may
                                            // return -2 here, which applyJudge ignores.
                                            applyJudge(judgeIndex(nextNote.time, now))
                                        } else {
                                            applyJudge(0)
                                        }
                                    }
                                }
                            }
                            // An attr 4 note on the new track held by this key is picked up: its
                            // tail effect starts and the head effect phase carries over from the
                            // old track when below 1.
                            if (y != null && y.pan == key && y.attr == 4) {
                                val judge = judgeIndex(y.time, now)
                                if (judge in 0..4) {
                                    y.key = 1
                                    tailFxPhases[counters.track] = 1.0
                                    val factor = headFxPhases[counters.previousTrack]
                                    if (factor < 1.0) headFxPhases[counters.track] = factor else headFxPhases[counters.track] = 0.0
                                    laneFlashes[counters.track] = true
                                }
                            }
                            next.pan = -3
                        } else {
                            // In strict mode a hold left with unscored ticks is a miss.
                            if (strict && next.key < next.dur / 12 + 1) applyJudge(5)
                            next.pan = -2
                        }
                    }
                } else {
                    s.rmpData.pan(next, key, 2)
                    val diff = next.toTrack - 3 - next.track
                    // A dur 0 slide moved against its direction is dropped, and counts as a miss
                    // only in strict play or for attr 3.
                    if ((counters.track - counters.previousTrack) xor diff < 0) {
                        s.rmpData.pan(next, -2, -1)
                        if (strict || next.attr == 3) applyJudge(5)
                    } else if (counters.track == next.toTrack - 3) {
                        next.pan = -3
                        if (next.isEnd > 0) {
                            tailFxPhases[counters.track] = 0.0
                            applyJudge(judgeIndex(next.time, now))
                        } else {
                            applyJudge(0)
                        }
                        if (y != null && y.pan == key && y.attr == 4) {
                            val judge = judgeIndex(y.time, now)
                            if (judge in 0..4) {
                                y.key = 1
                                tailFxPhases[counters.track] = 1.0
                                val factor = headFxPhases[counters.previousTrack]
                                if (factor < 1.0) headFxPhases[counters.track] = factor else headFxPhases[counters.track] = 0.0
                                laneFlashes[counters.track] = true
                            }
                        }
                    }
                }
                // Effects on the track the finger left are reset after every track change.
                headFxPhases[counters.previousTrack] = 2.0
                laneFlashes[counters.previousTrack] = false
            } else if (y != null && y.pan == key && y.attr == 4 && y.dur > 0) {
                val judge = judgeIndex(y.time, now)
                if (judge in 0..4) {
                    y.key = 1
                    val prev = y.prev
                    if (prev != null) {
                        if (prev.pan >= -1) {
                            prev.pan = -3
                            applyJudge(0)
                        }
                        if (prev.attr == 4) {
                            val ppre = prev.prev
                            if (ppre != null) {
                                while (ppre.key <= ppre.dur / 12) {
                                    applyJudge(0)
                                    ppre.key = ppre.key + 1
                                }
                                ppre.pan = -3
                            }
                        }
                    }
                    tailFxPhases[counters.track] = 1.0
                    headFxPhases[counters.track] = 0.0
                    laneFlashes[counters.track] = true
                }
            }
        }
    }

    /**
     * Returns the first window wider than the gap: windows [20, 40, 60, 80, 100] and a gap of 45
     * give 2; past all windows it gives 5 when late and -2 when early.
     */
    fun judgeIndex(time: Int, now: Int): Int {
        val diff = abs(time - now)
        for (i in 0 until session.config.judgeTimes.size) {
            if (diff < session.config.judgeTimes[i]) return i
        }
        return if (now > time) 5 else -2
    }

    fun isLate(time: Int, now: Int): Boolean {
        // True when now is past time by more than the widest window, judgeTimes[4].
        return now - time > session.config.judgeTimes[4]
    }

    /**
     * Entries must be HitCounters here; the result is true when no key other than exceptKey has an
     * entry on the track.
     */
    fun noOtherJudgeOnTrack(track: Int, exceptKey: Int): Boolean {
        if (judgements.isEmpty()) return true
        for ((k, v) in judgements) {
            if (k == exceptKey) continue
            if (v == null) continue
            val jd = v as HitCounters
            if (jd.track == track) return false
        }
        return true
    }

    // judge 5 is a miss, negative values apply no judgement
    fun applyJudge(judge: Int) {
        val s = session
        if (judge >= 0) {
            // Fever records every hit as judgement 0; misses stay 5.
            val grade = if (judge < 5 && s.feverActive) 0 else judge
            if (grade == 5) {
                if (!s.feverActive) {
                    // A miss resets the combo and drains the gauge, but not in fever.
                    s.combo = 0
                    addGauge(s.config.missHealth)
                }
            } else {
                s.combo++
                if (s.maxCombo < s.combo) s.maxCombo = s.combo
                // Combo tiers: 1 to 20 use row 0, 21 to 50 row 1, 51 to 100 row 2 and above that
                // row 3; a combo of 25 with grade 1 adds scoreTable[1][1].
                var idx = if (1 <= s.combo && s.combo < 21) {
                    0
                } else if (21 <= s.combo && s.combo < 51) {
                    1
                } else if (51 <= s.combo && s.combo < 101) {
                    2
                } else {
                    3
                }
                s.score += GameSession.scoreTable[idx][grade]
                // Every scored hit raises the gauge by comboHealth.
                addGauge(s.config.comboHealth)
            }
            // judgeCounts and judgeGrade use the fever-adjusted grade, so hits during fever are
            // counted as 0.
            s.judgeCounts[grade] = s.judgeCounts[grade] + 1
            s.judgeFlash = 6.0f
            s.judgeGrade = GameSession.judgeGrades[grade]
        }
        if (judge >= 0 && !s.feverFull && !s.feverActive) {
            // Only applied judges fill the fever gauge, and not while full or in fever.
            s.setFever(s.feverGauge + GameSession.speedFactors[judge])
            // A full gauge stops the advance; with feverTime 0 the gauge returns to 0, and
            // autoFever turns on fever.
            if (s.feverGauge >= s.feverMax) {
                if (s.config.feverTime == 0) s.setFever(0.0f)
                s.feverFull = true
                if (s.config.autoFever) s.feverActive = true
            }
        }
        // An empty gauge ends the game once; resultWritten keeps the result from being built twice.
        if (!s.resultWritten && s.life <= 0f) {
            s.resultWritten = true
            // createResult takes the counts, score and max combo at this moment, before the result
            // is shown and the game paused.
            s.judgeResult = createResult(s.judgeCounts, s.score, s.maxCombo)
            showResult(s)
            pauseGame(s)
        }
    }
}
