/*
 * Runs a game session held in a shared GameSession: song setup, touch routing, pause, restart,
 * finish, result export and formula parsing. Touches enter through handleTouchEvent, which maps
 * pixels onto normalized lane regions. From there a touch either reaches handleTouchDown for the
 * top-strip buttons or registers, moves and releases per-pointer judgements while toggling lane
 * hit flags. prepareSong runs before play: it clamps the delay, rewrites notes for reverse and
 * mirror play, wires player callbacks and loads the song either directly or after a WAV transcode.
 * pauseGame, restartGame and finishGame move session.state among 64, 65 and 129, and showResult
 * grades the score against the chart maximum.
 */
package ixlalor.rhythmmasterplus.game

import android.content.Intent
import ixlalor.rhythmmasterplus.R
import ixlalor.rhythmmasterplus.util.AudioToWavTask
import ixlalor.rhythmmasterplus.util.cacheFile
import ixlalor.rhythmmasterplus.util.existingCacheFile
import ixlalor.rhythmmasterplus.util.ioExecutor
import ixlalor.rhythmmasterplus.util.logInfo
import java.io.File
import ui.GameErrorDialogTask

/**
 * Returns null for blank input, a RawEvent holding an error message when tokenizing or parsing
 * fails or there are more than 512 tokens (the END token included), and otherwise a TimedEvent
 * built from the compiler's computed limit.
 */
fun parseFormula(expr: String): GameEvent? {
    if (expr.isBlank()) {
        return null
    }
    return try {
        // tokenize signals bad characters and malformed numbers with CErr, which the first catch
        // turns into a RawEvent carrying that message.
        val tokens = tokenize(expr)
        if (tokens.size > 512) {
            return RawEvent(Exception("\u516c\u5f0f\u592a\u957f"))
        }
        val parser = FormulaCompiler(expr, tokens)
        parser.parseRoot()
        TimedEvent(parser.computeLimit())
    } catch (err: CErr) {
        val message = err.message ?: "\u516c\u5f0f\u65e0\u6548"
        RawEvent(Exception(message))
    } catch (failure: Throwable) {
        val message = "\u516c\u5f0f\u65e0\u6cd5\u89e3\u6790\uff1a" + (failure.message ?: "")
        RawEvent(Exception(message))
    }
}

/**
 * Returns true when the touch was used by a button or to start playback; false lets
 * handleTouchEvent register it as a lane hit.
 */
fun handleTouchDown(session: GameSession, pointerId: Int, x: Int, y: Int): Boolean {
    // This runs before any branch, so the pointer's judge entry is 2 even for touches the buttons
    // use.
    session.judge.judgements[pointerId] = 2
    // x and y map onto -1..1, with y pointing up, so the button strip is where normalized y is
    // above 0.8. With viewWidth 1000, x = 50 gives 0.1 - 1 = -0.9, which is the left corner.
    val scaledX = x * 2.0f
    
    // Top strip of the screen: left corner, right corner and centre act as buttons
    if (scaledX / session.viewWidth - 1.0f < -0.85f && 1.0f - (y * 2.0f) / session.viewHeight > 0.8f && session.state == 64) {
        session.state = 128
        return true
    }
    
    // In the right corner, state 65 pauses, and state 64 restarts in strict mode once a result is
    // written, otherwise resumes the player; other states use up the touch.
    if (scaledX / session.viewWidth - 1.0f > 0.85f && 1.0f - (y * 2.0f) / session.viewHeight > 0.8f) {
        if (session.state == 65) {
            pauseGame(session)
            return true
        }
        if (session.state == 64) {
            if (session.playStrict && session.resultWritten) {
                restartGame(session)
                return true
            }
            session.musicPlayer.start()
            session.state = 65
            return true
        }
        return true
    }
    
    // The centre button needs the absolute normalized x below 0.1, so with viewWidth 1000 x must
    // lie strictly between 450 and 550; it restarts only while state is 64.
    if (Math.abs(scaledX / session.viewWidth - 1.0f) < 0.1f && 1.0f - (y * 2.0f) / session.viewHeight > 0.8f) {
        if (session.state == 64) {
            restartGame(session)
            return true
        }
        return true
    }
    
    // This runs in any state: while playPosition is 0 or equals startPosition, any touch starts
    // playback.
    if (session.playPosition == 0 || session.playPosition == session.startPosition) {
        session.musicPlayer.start()
        session.state = 65
        return true
    }
    
    // Tapping the left half while the gauge is full switches fever on once. Returning false lets the
    // caller treat the touch as a lane hit.
    if (session.state == 65 && session.feverFull && !session.feverActive && x < session.viewWidth / 2) {
        session.feverActive = true
        return true
    }
    
    return false
}

/**
 * Shifts track down by 3 and clamps it to a lane index: with trackCount 4, track 3 gives 0, track
 * 8 gives 3 and track 1 gives 0. trackCount must be at least 1, since coerceIn throws on an empty
 * range.
 */
fun clampTrack(session: GameSession, track: Int): Int {
    return (track - 3).coerceIn(0, session.trackCount - 1)
}

/**
 * Tests the side of the line y = slope * x + offset. Slope 0 means a vertical line at x = offset,
 * with true to its left. A positive slope needs the point strictly above the line, and a negative
 * slope needs it on or below the line.
 */
fun isOnSide(session: GameSession, x: Float, y: Float, slope: Float, offset: Float): Boolean {
    return if (slope == 0.0f) {
        x < offset
    } else {
        (slope > 0.0f) == (y > slope * x + offset)
    }
}

fun prepareSong(session: GameSession, onPrepared: () -> Unit) {
    // The stored delay is clamped to ±10000. delay keeps the same value as an int, and
    // GameViewTask writes it back under "gameDelay".
    session.exactDelay = Math.max(-10000.0f, Math.min(10000.0f, session.prefs.getInt("gameDelay", 0).toFloat()))
    session.delay = Math.rint(session.exactDelay.toDouble()).toInt()
    
    // The chart is normalized for the lane count before the loops below rewrite its notes.
    val rmp = session.rmpData
    val lanes = session.trackCount
    rmp.normalizeForKeys(lanes)
    rmp.fixRmp()
    
    var lane = 0
    val musicReverse = session.musicReverse
    while (lane < lanes) {
        // Every note has pan set to -1 and key to 0; the toTrack rewrite only touches notes with
        // positive attr, zero dur and positive isEnd.
        for (note in rmp.tracks[lane].note) {
            note.pan = -1
            note.key = 0
            if (!musicReverse && note.attr > 0 && note.dur == 0 && note.isEnd > 0) {
                // Unless reversed, the end note moves one lane past track + 3, in the direction
                // it pointed. Track 1 with toTrack 6 gives 5, and any difference of 0 or less
                // gives track + 2.
                note.toTrack = note.track + 3 + if (note.toTrack - note.track - 3 > 0) 1 else -1
            }
        }
        lane++
    }
    
    if (session.noteMirror) {
        // Mirror the track order
        for (i in 0 until (lanes / 2)) {
            // Both the track fields and the list slots of lane i and its mirror are swapped; with
            // 5 lanes, lanes 0 and 4 and lanes 1 and 3 swap, and lane 2 stays.
            val track1 = rmp.tracks[i].track
            val track2 = lanes - 1 - i
            rmp.tracks[i].track = rmp.tracks[track2].track
            rmp.tracks[track2].track = track1
            
            val temp = rmp.tracks[i]
            rmp.tracks[i] = rmp.tracks[track2]
            rmp.tracks[track2] = temp
        }
        
        // Each note's track becomes its list position, and toTrack is reflected as lanes + 5 -
        // toTrack: with 4 lanes, 3 becomes 6 and 6 becomes 3, the ends that clampTrack maps to
        // lanes 0 and 3.
        var i = 0
        for (track in rmp.tracks) {
            for (note in track.note) {
                note.track = i
                if (note.attr > 0) {
                    note.toTrack = lanes + 5 - note.toTrack
                }
            }
            i++
        }
    }
    
    if (session.startPosition > 0) {
        rmp.forEachAllNotes(PanEarlyNote(session))
    }
    
    val loader = session.musicPlayer
    // Callbacks are set before either load path below starts the player.
    loader.onCompletion = AdvanceState(session)
    loader.onError = PlaybackErrorHandler(session)
    loader.onPrepared = SongPreparedAction(session, onPrepared)
    
    val extension = if (session.useMp4) ".mp4" else ".mp3"
    
    val songFile = session.songRecord.getFile(session.activity, extension)
    // Reversed or WAV play reads a WAV cache keyed by the file's base name and the reverse flag.
    // On a cache miss, this function only queues the transcode and does not call loadSong itself.
    if (musicReverse || session.useWav) {
        val cacheFile = existingCacheFile(session.activity, songFile.nameWithoutExtension, musicReverse)
        if (cacheFile != null) {
            loadSong(session, cacheFile)
        } else {
            // No cached copy yet: transcode in the background first
            val targetFile = cacheFile(session.activity, songFile.nameWithoutExtension, musicReverse)
            val onSuccess = LoadSongAction(session)
            val callback = TranscodeFinish(session, onSuccess)
            val onError = TranscodeFailure(session)

            // The transcode runs on ioExecutor from the source path to the cache path; success
            // goes through ForwardToFinish and TranscodeFinish to LoadSongAction, and failure goes
            // to TranscodeFailure.
            ioExecutor.execute(AudioToWavTask(songFile.path, session.musicReverse, targetFile.path, ForwardToFinish(callback), onError))
        }
        return
    }
    // Normal play loads the mp3 or mp4 file as is.
    loadSong(session, songFile)
}

/**
 * Records whether a lane is held; handleTouchEvent passes true on press and false once no other
 * pointer judges that lane.
 */
fun setTrackState(session: GameSession, track: Int, pressed: Boolean) {
    session.hitFlags[track] = pressed
    if (!session.autoPlay) {
        // Miss flags are cleared only outside auto play.
        session.laneFlashes[track] = false
    }
}

/**
 * Action 0 starts a pointer, 1 moves it and 2 ends it and clears its judgement, matching the codes
 * GameInputTask produces.
 */
fun handleTouchEvent(session: GameSession, action: Int, id: Int, x: Int, y: Int) {
    // delta is the play position corrected by the user delay and serves as the hit time for every
    // judgement call.
    val delta = session.playPosition - session.delay
    // Pointer ids shift up by one, so id 0 becomes 1, and -1 becomes 9999.
    val touchId = if (id == -1) 9999 else id + 1
    var laneHit = -1

    // The lane lookup only runs while state is 64 or 65; otherwise laneHit stays -1.
    if (session.state in 64..65) {
        val normalizedX = x * 2.0f / session.viewWidth - 1.0f
        val normalizedY = 1.0f - (y * 2.0f) / session.viewHeight
        // A point on the side of the first boundary pair (entries 0 and 1) counts as lane 0 only
        // in the bottom band where normalized y is below 0.2.
        if (isOnSide(session, normalizedX, normalizedY, session.laneBoundaries[0], session.laneBoundaries[1])) {
            laneHit = if (normalizedY < 0.2f) 0 else -1
        } else {
            // Otherwise the first lane whose pair at entries 2 * lane and 2 * lane + 1 has the
            // point on its side wins, so lane 1 checks entries 2 and 3 and gives index 0;
            // laneBoundaries needs 2 * trackCount + 2 entries.
            for (lane in 1..session.trackCount) {
                val coeffIdx = lane * 2
                if (isOnSide(session, normalizedX, normalizedY, session.laneBoundaries[coeffIdx], session.laneBoundaries[coeffIdx + 1])) {
                    laneHit = lane - 1
                    break
                }
            }
            // A point past every boundary still counts as the last lane when it is in the bottom
            // band.
            if (laneHit < 0 && normalizedY < 0.2f) {
                laneHit = session.trackCount - 1
            }
        }
    }

    when (session.state) {
        // While state is 64, a press registers a judgement only if the buttons did not use it, and
        // a release just drops the pointer's entry.
        64 -> {
            when (action) {
                0 -> {
                    val handled = handleTouchDown(session, touchId, x, y)
                    if (!handled && laneHit >= 0) {
                        session.pointers.registerJudgement(touchId, laneHit, delta)
                    }
                }
                2 -> session.pointers.judgements[touchId] = null
            }
        }
        65 -> {
            when (action) {
                0 -> {
                    // A press outside every lane goes to the button logic and registers no
                    // judgement.
                    if (laneHit == -1) {
                        handleTouchDown(session, touchId, x, y)
                        return
                    }
                    session.pointers.registerJudgement(touchId, laneHit, delta)
                    setTrackState(session, laneHit, true)
                    session.judge.judgeTouch(touchId, action)
                }
                1 -> {
                    // A move only matters for a judged pointer that slides onto another lane: the
                    // old lane is released unless another pointer still judges it, then the
                    // judgement follows the new lane.
                    val active = session.pointers.judgements[touchId] as HitCounters? ?: return
                    if (laneHit == -1) return
                    if (active.track != laneHit) {
                        if (session.pointers.noOtherJudgeOnTrack(active.track, touchId)) {
                            setTrackState(session, active.track, false)
                        }
                        session.pointers.updateJudgement(touchId, laneHit, delta)
                        setTrackState(session, laneHit, true)
                        session.judge.judgeTouch(touchId, action)
                    }
                }
                2 -> {
                    val active = session.pointers.judgements[touchId] as HitCounters? ?: return
                    // A release outside any lane closes the judgement on its last track; the !!
                    // throws if updateJudgement returns null here.
                    if (laneHit == -1) {
                        val updated = session.pointers.updateJudgement(touchId, active.track, delta)!!
                        if (session.pointers.noOtherJudgeOnTrack(updated.track, touchId)) {
                            setTrackState(session, updated.track, false)
                        }
                    } else {
                        session.pointers.updateJudgement(touchId, laneHit, delta)
                        if (session.pointers.noOtherJudgeOnTrack(laneHit, touchId)) {
                            setTrackState(session, laneHit, false)
                        }
                    }
                    // judgeTouch runs while the updated judgement is still stored, and the entry
                    // is cleared after it.
                    session.judge.judgeTouch(touchId, action)
                    session.pointers.judgements[touchId] = null
                }
            }
        }
    }
}

fun pauseGame(session: GameSession) {
    // Only state 65 can pause; any other state returns at once.
    if (session.state != 65) {
        return
    }
    
    session.state = 64
    session.frameDelta = 0
    logInfo("game paused in ${session.playPosition}")
    
    for (index in 0 until session.trackCount) {
        // Tail phases are rounded to multiples of 1/fxTailFrames. With 60 frames, 0.51 becomes 31/60.
        session.tailFxPhases[index] = Math.rint(session.fxTailFrames * session.tailFxPhases[index]).toInt().toDouble() / session.fxTailFrames
        session.headFxPhases[index] = Math.rint(session.fxHeadFrames * session.headFxPhases[index]).toInt().toDouble() / session.fxHeadFrames
    }
    
    // A player error on pause is swallowed, with state already set to 64.
    try {
        session.musicPlayer.pause()
    } catch (_: Exception) {
        return
    }
}

/**
 * Does nothing once the session is finished; a missing file or a setup exception posts a
 * GameErrorDialogTask to the UI handler instead of throwing.
 */
fun loadSong(session: GameSession, file: File) {
    val loader = session.musicPlayer
    if (session.finished) {
        return
    }
    
    if (!file.isFile) {
        val message = session.activity.getString(R.string.song_file_broken)
        session.uiHandler.post(GameErrorDialogTask(8, session, message))
        return
    }
    
    try {
        loader.filePath = file.path
        // ready is cleared and speed and pitch are set before the asynchronous prepare starts.
        loader.ready = false
        loader.setSpeedPitch(session.musicSpeed, session.musicPitch)
        loader.prepareAsync()
    } catch (failure: Exception) {
        // Falls back to the broken-file message when the exception carries none.
        val message = failure.message ?: session.activity.getString(R.string.song_file_broken)
        session.uiHandler.post(GameErrorDialogTask(8, session, message))
    }
}

/**
 * The finished flag makes repeat calls no-ops, and loadSong checks the same flag, so a finished
 * session loads nothing more; player errors during teardown are ignored.
 */
fun finishGame(session: GameSession) {
    if (session.finished) {
        return
    }
    
    session.finished = true
    session.state = 129
    
    try {
        if (session.musicPlayer.playing) {
            session.musicPlayer.pause()
        }
        session.musicPlayer.reset()
        session.musicPlayer.release()
    } catch (_: Exception) {
    }
}

/**
 * Resets scoring, life, fever and effect state to starting values, then seeks the player to 0 with
 * ResetState set as the seek callback.
 */
fun restartGame(session: GameSession) {
    session.playPosition = 0
    session.progress = if (session.musicReverse) 1.0f else 0.0f
    session.judgeCursors.fill(0)
    session.judgeCounts.fill(0)
    session.life = session.config.maxHealth
    // Dividing life by itself sets the ratio to full, which depends on maxHealth being nonzero.
    session.lifeRatio = session.life / session.life
    session.resultWritten = false
    session.judgeResult = null
    session.combo = 0
    session.maxCombo = 0
    session.score = 0
    session.setFever(0.0f)
    session.feverActive = false
    session.feverFull = false
    session.judgeFlash = 0.0f
    
    // Tail phases restart at 1.0 and head phases at 2.0, the same arrays pauseGame rounds.
    java.util.Arrays.fill(session.tailFxPhases, 0, session.tailFxPhases.size, 1.0)
    java.util.Arrays.fill(session.headFxPhases, 0, session.headFxPhases.size, 2.0)
    java.util.Arrays.fill(session.laneFlashes, 0, session.laneFlashes.size, false)
    java.util.Arrays.fill(session.hitFlags, 0, session.hitFlags.size, false)
    
    // Each pointer still holding a judgement has its key set to 2 in judge.judgements, as
    // handleTouchDown does for a new press.
    for ((_, judgement) in session.pointers.judgements) {
        if (judgement != null) {
            session.judge.judgements[(judgement as HitCounters).key] = 2
        }
    }
    
    session.onRestart?.invoke()
    // Notes are reset after the onRestart hook has run.
    session.rmpData.forEachAllNotes(ResetNote)
    
    val loader = session.musicPlayer
    loader.onSeekComplete = ResetState(session)
    loader.seekTo(0)
}

/**
 * Folds six judge counts into a ScoreResult: index 0 passes as is, 1 to 3 are summed into one
 * argument, and 4 and 5 pass through; counts 10, 3, 2, 1, 4, 5 give 10, 6, 4, 5.
 */
fun createResult(judgeNoteCount: IntArray, score: Int, maxCombo: Int) =
    ScoreResult(score, maxCombo, judgeNoteCount[0], judgeNoteCount[1] + judgeNoteCount[2] + judgeNoteCount[3], judgeNoteCount[4], judgeNoteCount[5])

/**
 * Uses the stored judgeResult if set, else builds one from live counts, and grades it against
 * rmpData.maxScore(): with a maximum of 1000, 995 gives SSS, 975 SS, 950 S, 900 A, 800 B, 600 C
 * and lower scores D.
 */
fun showResult(session: GameSession) {
    val finalResult = session.judgeResult ?: createResult(session.judgeCounts, session.score, session.maxCombo)
    val maxScore = session.rmpData.maxScore()
    val judgment = finalResult.score.let {
        when {
            it >= 0.995 * maxScore -> "SSS"
            it >= 0.975 * maxScore -> "SS"
            it >= 0.95 * maxScore -> "S"
            it >= 0.9 * maxScore -> "A"
            it >= 0.8 * maxScore -> "B"
            it >= 0.6 * maxScore -> "C"
            else -> "D"
        }
    }
    
    val resultIntent = Intent()
        .putExtra("judgment", judgment)
        .putExtra("sPerfect", finalResult.sPerfect)
        .putExtra("perfect", finalResult.perfect)
        .putExtra("good", finalResult.good)
        .putExtra("miss", finalResult.miss)
        .putExtra("score", finalResult.score)
        .putExtra("maxCombo", finalResult.maxCombo)
    // -1 is Activity.RESULT_OK, so the caller receives these extras when the activity finishes.
    session.activity.setResult(-1, resultIntent)
}

/**
 * Writes the result unless it was already written (life 0 writes it when the gauge empties).
 */
fun releaseGame(session: GameSession) {
    // restartGame clears this flag, so each new run can write its result once.
    if (!session.resultWritten) {
        session.resultWritten = true
        showResult(session)
    }
}

/**
 * Scans left to right into NUMBER, IDENT, parenthesis, COMMA and single-character OP tokens, each
 * with its start offset, then appends END at s.length; any other character throws CErr with its
 * position.
 */
fun tokenize(s: String): ArrayList<Token> {
    val out = ArrayList<Token>()
    var i = 0

    while (i < s.length) {
        val c = s[i]
        val isDot = c == '.'
        val hasMoreAfter = i + 1 < s.length
        val isDigitAfter = if (hasMoreAfter) s[i + 1].isDigit() else false

        if (c.isWhitespace()) {
            i++
            continue
        }

        // A number may start with a dot only when a digit follows, so ".5" is read as a number
        // while a lone "." reaches the error branch.
        if (c.isDigit() || (isDot && hasMoreAfter && isDigitAfter)) {
            var j = i
            var dot = 0
            // Digits and dots are taken greedily: "1.2.3" counts two dots and throws, while "1."
            // parses as 1.0.
            while (j < s.length) {
                if (!(s[j].isDigit() || s[j] == '.')) {
                    break
                }
                if (s[j] == '.') {
                    dot++
                }
                j++
            }
            if (dot > 1) {
                throw CErr("\u6570\u5b57\u91cc\u6709\u591a\u4e2a\u5c0f\u6570\u70b9", i)
            }
            val rawNumber = s.substring(i, j)
            val numberValue: Float? = rawNumber.toFloatOrNull()
            if (numberValue == null) {
                throw CErr("\u6570\u5b57\u683c\u5f0f\u4e0d\u5bf9\uff1a$rawNumber", i)
            }
            out.add(Token(Token.NUMBER, numberValue, i, rawNumber))
            i = j
            continue
        }

        // Identifiers start with a letter or underscore and go on with letters, digits or
        // underscores; a leading digit never gets here because the number branch runs first.
        val isLetterStart = c.isLetter() || c == '_'
        if (isLetterStart) {
            var j = i + 1
            while (j < s.length) {
                if (!(s[j].isLetterOrDigit() || s[j] == '_')) {
                    break
                }
                j++
            }
            val word = s.substring(i, j)
            out.add(Token(Token.IDENT, 0.0f, i, word))
            i = j
            continue
        }

        when (c) {
            '(' -> out.add(Token(Token.LPAREN, 0.0f, i, "("))
            ')' -> out.add(Token(Token.RPAREN, 0.0f, i, ")"))
            ',' -> out.add(Token(Token.COMMA, 0.0f, i, ","))
            '+', '-', '*', '/', '%', '^' -> out.add(Token(Token.OP, 0.0f, i, c.toString()))
            else -> throw CErr("\u4e0d\u8ba4\u8bc6\u7684\u5b57\u7b26\uff1a$c", i)
        }

        // Each single-character token advances the scan by one.
        i += 1
    }

    out.add(Token(Token.END, 0.0f, s.length, ""))
    return out
}
