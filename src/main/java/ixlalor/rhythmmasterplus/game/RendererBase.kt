/*
 * Runs each frame of a rhythm-game playfield on a GLSurfaceView. It draws the background as a
 * video frame or a 2D texture, advances the play clock and judges notes according to the session
 * state, then draws the visible notes and the lane effects. Notes are collected once into the
 * time-sorted `notes` list, and two cursors, noteIndex and scanIndex, bound the slice drawn each
 * frame. Judgement writes the session's headFxPhases, tailFxPhases, laneFlashes and judgeCursors,
 * and drawNotes reads those arrays to animate effects. `this` is cast to PlayfieldRenderer
 * throughout, so the concrete renderer must be one, and onSurfaceCreated must run first to load
 * the song and move state off 0.
 */
package ixlalor.rhythmmasterplus.game

import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.os.SystemClock
import ixlalor.rhythmmasterplus.data.Note
import ui.GameErrorDialogTask
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * The base class keeps the cursor bookkeeping, the per-state frame sequencing and the judgement.
 * Subclasses supply the single-note, bar, FX, flash, progress and frame-end drawing hooks.
 */
abstract class RendererBase(val game: GameSession) : GLSurfaceView.Renderer {

    /**
     * Lowest index into notes that may still be drawn. drawNotes raises it by at most one per
     * call, and only onScroll with a positive delta or the session's onRestart callback set it
     * back to 0.
     */
    var noteIndex: Int = 0
    /**
     * Highest index drawn. It moves forward while notes fall within lookAhead of the draw time,
     * and the draw loop lowers it by one when it meets a note beyond that window.
     */
    var scanIndex: Int = 0
    /**
     * Set before the song is prepared, so a recreated surface or a failed preparation never runs
     * the preparation again.
     */
    var initialized: Boolean = false
    var surfaceReady: Boolean = false

    /** BPM 기반 기본 비트 간격 (ms) */
    val beatInterval: Float = run {
        // Tempo 120 gives 60000 / 120 = 500 ms. A tempo of 0 gives infinity and a negative tempo
        // gives a negative interval, and both fall back to 500.
        val interval = 60000.0 / game.rmpData.tempo
        if (interval.isInfinite() || interval.isNaN() || interval <= 0) 500.0f
        else interval.toFloat()
    }

    /** 배속 적용한 최소 시간 */
    val minX: Int = -(450 / game.speedScale).toInt()
    /** 배속 적용한 먼저 스캔할 시간 */
    val lookAhead: Int = (3000 / game.speedScale).toInt()

    /**
     * All chart notes in ascending time order, filled in onSurfaceCreated. Both cursors are plain
     * indices into it, so changing its order or contents during play makes them point at the wrong
     * notes.
     */
    val notes = ArrayList<Note>()

    // ===== 터치 중 스크롤 =====

    fun onScroll(delta: Float) {
        val g = game
        // The drag distance is divided by speedScale to turn it into song time, and the result is
        // clamped to ±10000. For example, speedScale 2 and delta 100 add 50 to exactDelay.
        g.exactDelay = Math.max(-10000.0f, Math.min(10000.0f, g.exactDelay + delta / g.speedScale))
        // Math.rint rounds halves to the even neighbour, so an exactDelay of 2.5 gives a delay of
        // 2 and 3.5 gives 4.
        g.delay = Math.rint(g.exactDelay.toDouble()).toInt()
        g.startTime = SystemClock.elapsedRealtime() + 500

        // drawNotes only moves noteIndex forward. A positive delta lowers the draw time
        // (playPosition - delay), so the cursor restarts from 0 to find notes that are visible
        // again.
        if (delta > 0.0f) {
            noteIndex = 0
        }
    }

    /** 단일 노트 렌더링 */
    abstract fun onSingleNote(x: Int, track: Int)

    /**
     * 노트 드로잉 + pan 상태 기반 처리
     *
     * 화면에서 사라진 노트는 인덱스 전진,
     * 새로 보이는 노트를 스캔하여 가로 롱노트/패턴/단일 드로잉 분기.
     */
    fun drawNotes(time: Int) {
        // noteIndex 전진 - 사라진 노트 건너뜀
        if (noteIndex < notes.size) {
            // Only the note at noteIndex is tested, so a single call retires at most one note.
            // After a jump it takes several frames to catch up, and during that time the draw loop
            // still skips notes with pan -3.
            val note0 = notes[noteIndex]

            if (note0.pan == -3) {
                // 이미 처리된 노트 -> 인덱스 전진
                noteIndex++
            } else if (note0.pan < 0 || note0.dur > 0) {
                // Held notes, notes with negative pan and notes with a duration are retired only
                // once their end (time + timeDur) is before time + bufferOffset. For example, a
                // note at 500 with timeDur 300 stays until time + bufferOffset passes 800.
                if (note0.timeDur + note0.time < (this as PlayfieldRenderer).bufferOffset + time) {
                    noteIndex++
                }
            } else {
                // pan >= 0 && dur <= 0: 일반 단노트
                if (note0.time < (this as PlayfieldRenderer).bufferOffset + time &&
                    note0.time + GameSession.timingWindows[4] < time) {
                    // A plain single note must satisfy two conditions: it has passed time +
                    // bufferOffset, and it is older than time by more than timingWindows[4]. The
                    // second keeps it drawn while it can still be judged.
                    noteIndex++
                }
            }
        }

        // scanIndex 전진 - 보여질 노트 범위 확장
        while (scanIndex < notes.lastIndex && notes[scanIndex].time < time + lookAhead) {
            // The loop stops at lastIndex, so scanIndex stays a valid index. With an empty list
            // lastIndex is -1, nothing moves, and the draw step below is skipped because 0 < 0
            // fails. The first note at or past time + lookAhead is included, and the draw loop
            // steps back over it.
            scanIndex++
        }

        // 스캔 범위에서 노트 드로잉 (역방향 루프)
        if (scanIndex < notes.size && noteIndex <= scanIndex) {
            // Drawing runs from scanIndex down to noteIndex, so earlier notes are drawn last. With
            // depth writes disabled in onSurfaceCreated, the note closest in time ends up on top.
            var ni = scanIndex
            val minNi = noteIndex

            while (ni >= minNi) {
                val note = notes[ni]

                // Notes with pan -3 draw nothing, but ni still decreases on both paths so the loop
                // always ends.
                if (note.pan != -3) {
                    val noteEnd = note.time + note.timeDur
                    val renderer = this as PlayfieldRenderer
                    val baseOffset = renderer.bufferOffset

                    // 화면에 들어온 노트만 처리
                    if (noteEnd >= time + baseOffset ||
                        (note.dur <= 0 && note.pan >= 0)) {

                        // A note beyond the lookahead window pulls scanIndex back by one and is
                        // not drawn. The `scanIndex > 0` check keeps the cursor from going
                        // negative.
                        if (scanIndex > 0 && note.time > time + lookAhead) {
                            scanIndex--
                        } else if (note.attr == 0) {
                            // attr == 0: 일반 단노트
                            onPlayingChanged(note.pan == -2)
                            // A note already behind the left edge is pinned there. For example,
                            // note.time 900, time 1000 and bufferOffset -50 give max(-100, -50) =
                            // -50.
                            val drawX = Math.max(note.time - time, baseOffset)
                            val track = note.track
                            val curY = renderer.computeYPosition(drawX)
                            val normY = PlayfieldRenderer.normalizeY(curY)
                            val shader = renderer.skinShader
                            val matrix = renderer.mvpMatrix
                            identityMatrix(matrix)
                            // The uniform scale from normY sizes the sprite for its depth row.
                            // Matrix.translateM post-multiplies, so the row position computed next
                            // is applied inside that scale.
                            scaleMatrix(matrix, normY, normY)
                            translateMatrix(matrix, PlayfieldRenderer.computeRowXAdjusted(normY, 0.0f, 0), PlayfieldRenderer.computeRowY(normY, curY))
                            shader.setMatrix(matrix)
                            // The texture and quad indices are offset by track. For example, track
                            // 2 binds texture 13 and draws quad 28.
                            renderer.bindTexture(11 + track)
                            PlayfieldRenderer.drawQuad(26 + track)
                        } else if (note.pan > 0) {
                            // pan > 0: 홀드 중인 노트
                            onPlayingChanged(false)
                            // A hold with a duration is drawn from x 0 to its remaining end (time
                            // + timeDur - time) on its own track. A hold without a duration is
                            // drawn as a move from track to toTrack - 3 at x 0.
                            if (note.dur > 0) {
                                drawNote(0, note.track, note.track, note.time + note.timeDur - time, note.isEnd > 0)
                            } else {
                                // The end track is stored shifted by 3. For example, toTrack 5
                                // gives end track 2.
                                drawNote(0, note.track, note.toTrack - 3, 0, note.isEnd > 0)
                            }
                        } else {
                            onPlayingChanged(note.pan == -2)
                            // A note that has not been reached yet starts at its time offset from
                            // now and spans timeDur. Its end track is also toTrack - 3.
                            drawNote(note.time - time, note.track, note.toTrack - 3, note.timeDur, note.isEnd > 0)
                            // 패턴 끝 노트는 트랙 FX 표시
                            if (note.attr == 3) {
                                // The flash uses the same left-edge clamp as the single-note
                                // position.
                                onTrackFlash(Math.max(note.time - time, baseOffset), note.track)
                            }
                        }
                    }

                    ni--
                } else {
                    ni--
                }
            }
        }

        // FX 드로잉
        onPlayingChanged(false)
        val g0 = game
        // Every lane whose laneFlashes flag is set gets a flash at x 0 on every frame, until the
        // FX loop or judgement clears the flag.
        for (ti in 0 until g0.trackCount) {
            if (g0.laneFlashes[ti]) {
                onTrackFlash(0, ti)
            }
        }

        // FX 배치 모드 전환
        val renderer = this as PlayfieldRenderer
        val layout = renderer.layout
        // FX quads come from a separate vertex array. The `!!` throws if the layout has not
        // created noteFxBuffer yet.
        GLES30.glBindVertexArray(layout.noteFxBuffer!!.vertexArray)
        val shader = renderer.skinShader
        GLES20.glUniform1f(shader.alphaLocation, 1.0f)
        GLES20.glUniform1i(shader.fxFlagLocation, if (layout.noteFxAlpha) 1 else 0)
        // Together with fxFlagLocation, this switches the shader into FX drawing. The switch is
        // undone at the end of this method.
        GLES20.glUniform1i(shader.fxFlagBLocation, 1)  // FX 모드
        renderer.bindTexture(28)

        // 각 트랙별 FX 드로잉
        for (ti in 0 until g0.trackCount) {
            // The head phase selects the animation: below 1 it is the appear loop, from 1 up to
            // 1.25 it is the spread, and otherwise the tail phase plays while it is below 1.
            // Judgement sets a head phase of 2.0 to skip the head animation entirely.
            val factor = g0.headFxPhases[ti]
            val weight = g0.tailFxPhases[ti]

            if (factor < 1.0) {
                // 원 등장 애니메이션
                drawFx(ti, (factor * g0.fxHeadFrames).toFloat(), true)
                // The step scales with frameDelta, so the animation follows song time rather than
                // frame rate, and it freezes while the clock stalls.
                g0.headFxPhases[ti] += g0.frameDelta * renderer.headFxRate
                if (g0.headFxPhases[ti] >= 1.0) {
                    // Subtracting 1 keeps the appear animation looping. For example, 0.95 + 0.1
                    // becomes 0.05.
                    g0.headFxPhases[ti] -= 1.0
                }
            } else if (factor < 1.25) {
                // 원 퍼짐 애니메이션
                drawFx(ti, ((factor - 1.0) * g0.fxHeadFrames).toFloat(), true)
                // The spread phase advances without wrapping, so the branch is left once the phase
                // passes 1.25.
                g0.headFxPhases[ti] += g0.frameDelta * renderer.headFxRate
                // laneFlashes is cleared halfway through the spread phase, so the flash drawn above
                // stops before the spread ends.
                if (g0.headFxPhases[ti] > 1.125) {
                    g0.laneFlashes[ti] = false
                }
            } else if (weight < 1.0) {
                // Hold note FX 애니메이션
                drawFx(ti, (weight * g0.fxTailFrames).toFloat(), false)
                // The tail phase grows until it reaches 1, and then that lane draws nothing more.
                // Judgement sets it back to 0 to replay the tail, or to 1 to suppress it.
                g0.tailFxPhases[ti] += g0.frameDelta * renderer.tailFxRate
            }
        }

        // FX 배치 모드 복원
        val shader2 = renderer.skinShader
        GLES20.glUniform1f(shader2.alphaLocation, 1.0f)
        // The shared shader state and the main vertex array are restored so that drawing after
        // drawNotes, such as onFrameEnd, runs in normal mode.
        GLES20.glUniform1f(shader2.offsetLocation, 0.0f)
        GLES20.glUniform1i(shader2.fxFlagLocation, 0)
        GLES20.glUniform1i(shader2.fxFlagBLocation, 0)

        GLES30.glBindVertexArray(layout.vertexBuffer!!.vertexArray)
    }

    /** 가로 노트 렌더링 */
    fun drawNote(startX: Int, startTrack: Int, endTrack: Int, noteDur: Int, isEnd: Boolean) {
        // A difference of zero draws a straight bar on one track. Any other difference draws a
        // slanted piece spanning from the start track to the end track.
        val trackDiff = endTrack - startTrack

        if (trackDiff == 0) {
            // 가로 직선 (단일 track)
            val renderer = this as PlayfieldRenderer
            val baseOffset = renderer.bufferOffset
            val actualX: Int
            val actualDur: Int

            if (startX < baseOffset) {
                // 화면 왼쪽 끝을 넘은 경우
                actualX = baseOffset
                // A bar that starts past the left edge is shortened by the overshoot. For example,
                // startX -100, bufferOffset -50 and noteDur 300 give x -50 and a duration of 250.
                actualDur = noteDur + startX - baseOffset
            } else {
                actualX = startX
                actualDur = noteDur
            }

            drawBar(actualX, startTrack, actualDur)

            if (isEnd) {
                // 끝표시
                val trackCount = game.trackCount
                // This gives the lane centre, symmetric around 0. With 4 tracks the step is 205,
                // so track 0 is at -615 and track 3 at 615.
                val trackX = 820.0f / trackCount * (startTrack * 2 - trackCount + 1)
                // The end mark uses the unclipped end, startX + noteDur, so clipping the bar does
                // not move the mark.
                val curY = renderer.computeYPosition(startX + noteDur)
                val normY = PlayfieldRenderer.normalizeY(curY)

                val shader0 = renderer.skinShader
                val matrix0 = renderer.mvpMatrix
                identityMatrix(matrix0)
                scaleMatrix(matrix0, normY, normY)
                translateMatrix(matrix0, PlayfieldRenderer.computeRowX(normY, trackX), PlayfieldRenderer.computeRowY(normY, curY))
                shader0.setMatrix(matrix0)
                renderer.bindTexture(24)
                PlayfieldRenderer.drawQuad(39)
            } else {
                // 끝표시 없음 - onSingleNote 호출
                onSingleNote(startX + noteDur, startTrack)
            }
        } else {
            // 사다리 모양 (track 변경)
            val renderer = this as PlayfieldRenderer
            val trackCount = game.trackCount
            // This is the midpoint of the start and end lane centres. For example, with 4 tracks,
            // start 0 and a difference of 2, it is 205 * (0 + 2 - 3) = -205, halfway between -615
            // and 205.
            val startTrackX = 820.0f / trackCount * (startTrack * 2 + trackDiff - trackCount + 1)
            val curY = renderer.computeYPosition(startX)
            val scale = PlayfieldRenderer.normalizeY(curY)
            // The piece is widened by the fraction of lanes it covers. The X target passed on is
            // divided by the same ratio, matching the width factor folded into fullTrackScale.
            val trackRatio = Math.abs(trackDiff).toFloat() / trackCount

            val shader1 = renderer.skinShader
            val matrix1 = renderer.mvpMatrix
            identityMatrix(matrix1)
            val fullTrackScale = trackRatio * scale
            scaleMatrix(matrix1, fullTrackScale, scale)
            translateMatrix(matrix1, PlayfieldRenderer.computeRowX(fullTrackScale, startTrackX / trackRatio), PlayfieldRenderer.computeRowY(scale, curY))
            shader1.setMatrix(matrix1)
            renderer.bindTexture(26)
            PlayfieldRenderer.drawQuad(42)

            if (isEnd) {
                val endTrackX = 820.0f / trackCount * ((startTrack + trackDiff) * 2 - trackCount + 1)
                // Unlike the straight case, the end mark here is placed at the start's Y row.
                val curY2 = renderer.computeYPosition(startX)
                val scale2 = PlayfieldRenderer.normalizeY(curY2)
                val shader2 = renderer.skinShader
                identityMatrix(matrix1)
                scaleMatrix(matrix1, scale2, scale2)
                translateMatrix(matrix1, PlayfieldRenderer.computeRowX(scale2, endTrackX), PlayfieldRenderer.computeRowY(scale2, curY2))
                shader2.setMatrix(matrix1)
                renderer.bindTexture(27)
                // The quad depends on direction: 40 when the move goes to a lower track index, and
                // 41 when it goes to a higher one.
                PlayfieldRenderer.drawQuad(38 + if (trackDiff < 0) 2 else 3)
            } else {
                // 끝표시 없음
                onSingleNote(startX, startTrack + trackDiff)
            }
        }
    }

    /** 롱노트 바 드로잉 */
    abstract fun drawBar(x: Int, track: Int, dur: Int)

    /** FX 원 드로잉 */
    abstract fun drawFx(track: Int, index: Float, isPattern: Boolean)

    /** 노트 드로잉 전 호출 (미스 처리된 노트이면 true) */
    abstract fun onPlayingChanged(playing: Boolean)

    /** 트랙 FX 표시 */
    abstract fun onTrackFlash(drawX: Int, trackId: Int)

    /** 프레임 렌더링 끝 */
    abstract fun onFrameEnd()

    /** 게임 게이지 표시 콜백 */
    abstract fun onProgress(ratio: Float)

    fun scaleMatrix(matrix: FloatArray, x: Float, y: Float) {
        // Both helpers change the matrix in place at offset 0. Because android.opengl.Matrix
        // post-multiplies, a translate issued after a scale is itself scaled.
        Matrix.scaleM(matrix, 0, x, y, 1.0f)
    }

    fun translateMatrix(matrix: FloatArray, x: Float = 0.0f, y: Float = 0.0f) {
        Matrix.translateM(matrix, 0, x, y, 0.0f)
    }

    // ===== GLSurfaceView.Renderer 구현 =====

    override fun onDrawFrame(gl: GL10) {
        // Only the colour buffer is cleared, since depth writes are turned off in
        // onSurfaceCreated.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        val renderer = this as PlayfieldRenderer
        val shader = renderer.skinShader
        GLES20.glUniform1f(shader.alphaLocation, 1.0f)
        GLES20.glUniform1i(shader.modeLocation, 0)
        val matrix = renderer.mvpMatrix
        identityMatrix(matrix)
        // The shader starts each frame with full alpha, mode 0 and an identity matrix, so the
        // background is not affected by the previous frame's transforms.
        shader.setMatrix(matrix)

        // 배경 그리기 (비디오 사용 시 외부 텍스처)
        if (renderer.game.useMp4) {
            if (renderer.surfaceTextureReady) {
                // updateTexImage takes the newest video frame, and its transform overwrites the
                // identity in mvpMatrix. Until the surface texture is ready, the identity is what
                // reaches the texture-matrix uniform.
                renderer.surfaceTexture!!.updateTexImage()
                renderer.surfaceTexture!!.getTransformMatrix(matrix)
            }
            GLES20.glUniformMatrix4fv(shader.textureMatrixLocation, 1, false, matrix, 0)
            // The external sampler is bound on texture unit 1, and the active unit and flag are
            // put back to 0 afterwards so that later 2D binds go to unit 0.
            GLES20.glUniform1i(renderer.skinShader.externalTextureLocation, 1)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, renderer.videoTexture)
            PlayfieldRenderer.drawQuad(0)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glUniform1i(renderer.skinShader.externalTextureLocation, 0)
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderer.videoTexture)
            PlayfieldRenderer.drawQuad(0)
        }

        val state = game.state
        // States 0 and 1 draw only the background.
        if (state != 0 && state != 1) {
            when (state) {
                64 -> {
                    onProgress(1.0f)
                    // State 64 draws the notes at the current position without advancing the clock
                    // or judging anything.
                    drawNotes(game.playPosition - game.delay)
                    onFrameEnd()
                }
                65 -> {
                    val g = game
                    // While the player is not ready, the clock, fever and judgement are skipped,
                    // but the notes are still drawn at the last position.
                    if (g.musicPlayer.ready) {
                        val baseBuffer = g.playPosition
                        // playPosition never moves backward, so frameDelta is the time gained this
                        // frame and is 0 while the loader's time stalls. For example, 1000 -> 1016
                        // gives frameDelta 16, which the FX animations scale their per-frame step
                        // by.
                        val newBuffer = Math.max(g.musicPlayer.currentPosition, baseBuffer)
                        g.playPosition = newBuffer
                        g.frameDelta = newBuffer - baseBuffer
                        // For example, position 30000 of 120000 gives 0.25, or 0.75 when the song
                        // plays in reverse.
                        g.progress = if (g.musicReverse) {
                            1 - newBuffer.toFloat() / g.rmpData.durationTime
                        } else {
                            newBuffer.toFloat() / g.rmpData.durationTime
                        }
                        val c = g.judge
                        // Judging uses the play position shifted by the user delay, the same time
                        // that drawNotes receives.
                        val songTime = g.playPosition - g.delay
                        val gs2 = c.session
                        if (gs2.feverActive) {
                            // Fever drains the gauge in proportion to the elapsed time. It
                            // ends, clamped at 0, when the gauge goes negative.
                            gs2.setFever(gs2.feverGauge - gs2.feverMax / gs2.config.feverTime * gs2.frameDelta)
                            if (gs2.feverGauge < 0.0f) {
                                gs2.setFever(0.0f)
                                gs2.feverActive = false
                                gs2.feverFull = false
                            }
                        }
                        // Auto play judges every reachable note as judgement 0 once its time
                        // comes, and replays the same FX and lane changes that touch input would
                        // cause.
                        if (gs2.autoPlay) {
                            val totalTracks = gs2.trackCount
                            for (tid in 0 until totalTracks) {
                                // Each track judges one note from its cursor. The cursor is only
                                // ever raised to the note's idx and never lowered.
                                val note = gs2.rmpData.getJudgingNote(tid, gs2.judgeCursors[tid]) ?: continue
                                if (gs2.judgeCursors[tid] < note.idx) {
                                    gs2.judgeCursors[tid] = note.idx
                                }
                                // In auto play, only notes within judgeTimes[0] ahead of
                                // songTime are auto-judged.
                                if (note.time - songTime <= gs2.config.judgeTimes[0]) {
                                    // A key above 0 marks a hold already in progress, where key
                                    // counts the ticks given so far.
                                    if (note.key > 0) {
                                        if (songTime > note.time + note.timeDur) {
                                            // 남은 홀드 틱 처리
                                            while (true) {
                                                val key = note.key
                                                note.key = key + 1
                                                // The remaining ticks are judged up to dur / 12. For
                                                // example, dur 48 and key 2 give three judgements
                                                // (at keys 2, 3 and 4), and the loop breaks at key
                                                // 5.
                                                if (key > note.dur / 12) {
                                                    break
                                                }
                                                c.applyJudge(0)
                                            }
                                            note.pan = -3
                                            // An end note stops the head animation by setting 2.0
                                            // and clears the lane flash, and the chain stops here.
                                            if (note.isEnd > 0) {
                                                gs2.headFxPhases[tid] = 2.0
                                                gs2.laneFlashes[tid] = false
                                                continue
                                            }
                                            // The head phase is saved before it is overwritten, so
                                            // a running head animation can continue on the next
                                            // segment's track.
                                            val orig = gs2.headFxPhases[tid]
                                            gs2.headFxPhases[tid] = 2.0
                                            gs2.laneFlashes[tid] = false
                                            val next = note.next ?: continue
                                            next.pan = -3
                                            // The linked next segment is finished immediately and
                                            // scores one more judgement 0.
                                            c.applyJudge(0)
                                            if (next.isEnd > 0) {
                                                // For an ending segment, the tail animation restarts
                                                // on the lane that clampTrack derives from
                                                // next.toTrack.
                                                gs2.tailFxPhases[clampTrack(gs2, next.toTrack)] = 0.0
                                                continue
                                            }
                                            val next1 = next.next ?: continue
                                            // The segment after that starts out held, with pan 1
                                            // and key 1. Its tail is suppressed with 1.0, and its
                                            // head phase continues from orig if it was still
                                            // animating, otherwise it restarts at 0.
                                            next1.pan = 1
                                            next1.key = 1
                                            gs2.tailFxPhases[next1.track] = 1.0
                                            gs2.headFxPhases[next1.track] = if (orig < 1.0) orig else 0.0
                                            gs2.laneFlashes[next1.track] = true
                                            continue
                                        }
                                        // The key-th tick falls when key * beatDuration ms have
                                        // passed since the note's time. For example, beatDuration
                                        // 100 puts tick 3 at 300 ms.
                                        if (note.key * gs2.beatDuration <= songTime - note.time) {
                                            note.key++
                                            c.applyJudge(0)
                                        }
                                    } else if (note.attr == 0) {
                                        // A plain note is judged 0 as soon as its time has passed,
                                        // and its lane's tail animation restarts from 0.
                                        if (note.time < songTime) {
                                            note.pan = -3
                                            c.applyJudge(0)
                                            gs2.tailFxPhases[tid] = 0.0
                                        }
                                    } else if (note.attr == 3) {
                                        if (note.dur == 0) {
                                            // A waiting pattern note (pan -1) is passed to
                                            // rmpData.pan with 1 and 2. Its lane then starts the
                                            // head animation and the flash, with the tail
                                            // suppressed.
                                            if (note.pan == -1) {
                                                gs2.rmpData.pan(note, 1, 2)
                                                gs2.tailFxPhases[tid] = 1.0
                                                gs2.headFxPhases[tid] = 0.0
                                                gs2.laneFlashes[tid] = true
                                            }
                                            if (note.time < songTime) {
                                                note.pan = -3
                                                c.applyJudge(0)
                                                if (note.isEnd > 0) {
                                                    gs2.tailFxPhases[clampTrack(gs2, note.toTrack)] = 0.0
                                                    gs2.laneFlashes[clampTrack(gs2, note.toTrack)] = false
                                                } else {
                                                    val next = note.next ?: continue
                                                    next.key = 1
                                                    gs2.tailFxPhases[next.track] = 1.0
                                                    val factor = gs2.headFxPhases[tid]
                                                    gs2.headFxPhases[next.track] = if (factor < 1.0) factor else 0.0
                                                    gs2.laneFlashes[next.track] = true
                                                }
                                                gs2.headFxPhases[tid] = 2.0
                                                gs2.laneFlashes[tid] = false
                                            }
                                        } else if (note.time < songTime) {
                                            // A pattern note with a duration becomes held once its
                                            // time passes. It scores one judgement and starts the
                                            // head animation and flash on its lane.
                                            note.pan = 1
                                            note.key = 1
                                            c.applyJudge(0)
                                            gs2.tailFxPhases[tid] = 1.0
                                            gs2.headFxPhases[tid] = 0.0
                                            gs2.laneFlashes[tid] = true
                                        }
                                    }
                                }
                            }
                        } else {
                            // 일반 판정 모드
                            val totalTracks = gs2.trackCount
                            for (tid in 0 until totalTracks) {
                                val note = gs2.rmpData.getJudgingNote(tid, gs2.judgeCursors[tid]) ?: continue
                                // pan > 0: 홀드노트 해제 판정
                                if (note.pan > 0) {
                                    // For a held note, pan is used as the pointer index. When no
                                    // judgement is stored for it, one is registered at songTime,
                                    // handleTouchEvent receives 2 and pan - 1, and this track is
                                    // not judged any further this frame.
                                    if (gs2.pointers.judgements[note.pan] == null) {
                                        gs2.pointers.registerJudgement(note.pan, tid, songTime)
                                        handleTouchEvent(gs2, 2, note.pan - 1, -1, -1)
                                        continue
                                    }
                                }
                                if (gs2.judgeCursors[tid] < note.idx) {
                                    gs2.judgeCursors[tid] = note.idx
                                }
                                if (note.attr == 0 ||
                                        (note.attr == 3 && note.pan == -1)) {
                                    // A plain note, or a waiting pattern note, that isLate reports
                                    // as too late is passed to rmpData.pan with -2 and -1 and
                                    // judged 5.
                                    if (c.isLate(note.time, songTime)) {
                                        gs2.rmpData.pan(note, -2, -1)
                                        c.applyJudge(5)
                                        continue
                                    }
                                    // strict 모드: 다음 노트가 더 가까우면 미스 처리
                                    if (gs2.playStrict && note.dur == 0 && note.time <= songTime) {
                                        // The neighbour is taken from the note's own track list by
                                        // idx + 1, so the last note on a track is never missed
                                        // this way.
                                        val nextNote = gs2.rmpData.tracks[note.track].note
                                        val nextIdx = note.idx + 1
                                        if (nextIdx < nextNote.size) {
                                            val hiddenNote = nextNote[nextIdx]
                                            val curTime = songTime
                                            // In strict mode, a note is missed once the next note
                                            // on its track has passed or is closer than half the
                                            // time already elapsed past this note. For example, at
                                            // songTime 1000, a note at 900 and a next note at 1040
                                            // gives 40 < 50, which is a miss.
                                            if (hiddenNote.time < curTime ||
                                                    (hiddenNote.time - curTime < (curTime - note.time) / 2)) {
                                                gs2.rmpData.pan(note, -2, -1)
                                                c.applyJudge(5)
                                                continue
                                            }
                                        }
                                    }
                                }
                                if (note.attr == 3 && note.dur == 0 &&
                                        c.isLate(note.time, songTime)) {
                                    gs2.rmpData.pan(note, -2, -1)
                                    c.applyJudge(5)
                                    // A missed pattern tap also stops its lane's head animation
                                    // and flash.
                                    gs2.headFxPhases[tid] = 2.0
                                    gs2.laneFlashes[tid] = false
                                } else {
                                    // An attr 4 note without duration is missed once its time plus
                                    // the next note's timeDur has passed. A miss is only counted
                                    // in strict mode.
                                    if (note.attr == 4 && note.dur == 0 &&
                                            note.isEnd == 0 &&
                                            note.next != null &&
                                            note.time + note.next!!.timeDur < songTime) {
                                        gs2.rmpData.pan(note, -2, -1)
                                        if (gs2.playStrict) c.applyJudge(5)
                                        gs2.headFxPhases[tid] = 2.0
                                        gs2.laneFlashes[tid] = false
                                        continue
                                    }
                                    if (note.attr == 4 &&
                                            c.isLate(note.time, songTime)) {
                                        if (note.dur == 0) {
                                            gs2.rmpData.pan(note, -2, -1)
                                            if (gs2.playStrict) c.applyJudge(5)
                                            gs2.headFxPhases[tid] = 2.0
                                            gs2.laneFlashes[tid] = false
                                            continue
                                        }
                                        // If an attr 4 hold has not started (key 0), the previous
                                        // note is marked missed instead. It counts as a miss only
                                        // in strict mode or when the previous note is attr 3.
                                        if (note.key == 0 && note.prev != null) {
                                            // The miss goes to the previous note, and its own
                                            // lane's FX are cleared instead of this track's.
                                            gs2.rmpData.pan(note.prev!!, -2, -1)
                                            if (!gs2.playStrict) {
                                                if (note.prev!!.attr == 3) c.applyJudge(5)
                                            } else {
                                                c.applyJudge(5)
                                            }
                                            gs2.headFxPhases[note.prev!!.track] = 2.0
                                            gs2.laneFlashes[note.prev!!.track] = false
                                            continue
                                        }
                                    }
                                    // 홀드 진행 중
                                    if (note.dur > 0 && note.key > 0) {
                                        if (songTime <= note.time + note.timeDur) {
                                            // The same tick cadence as auto play applies here, but
                                            // ticks are only counted while the hold is still
                                            // running.
                                            if (note.key * gs2.beatDuration <= songTime - note.time) {
                                                note.key++
                                                c.applyJudge(0)
                                            }
                                        } else {
                                            // 홀드 종료
                                            while (note.key <= note.dur / 12) {
                                                // Any ticks not yet counted up to dur / 12 are
                                                // judged at once when the hold ends.
                                                c.applyJudge(0)
                                                note.key++
                                            }
                                            if (note.isEnd > 0) {
                                                gs2.headFxPhases[tid] = 2.0
                                                gs2.laneFlashes[tid] = false
                                            } else if (note.next != null) {
                                                // A chain that continues passes the current pan to
                                                // the next segment. This happens before pan is
                                                // overwritten below, so the next segment keeps the
                                                // same pointer.
                                                gs2.rmpData.pan(note.next!!, note.pan, 2)
                                            }
                                            // Setting pan to -3 retires the note from both
                                            // judgement and drawing.
                                            note.pan = -3
                                        }
                                    }
                                }
                            }
                        }
                    }
                    onProgress(1.0f)
                    // Notes are drawn after judgement, so this frame already shows the pan values
                    // changed above.
                    drawNotes(game.playPosition - game.delay)
                    onFrameEnd()
                }
                128 -> {
                    onProgress(1.0f)
                    onFrameEnd()
                    val g = game
                    // The game is finished and released, and the exit task is posted to the UI
                    // handler. state is not changed in this block.
                    finishGame(g)
                    releaseGame(g)
                    g.uiHandler.post(GameExitTask(g, 0))
                }
                in 2..63 -> {
                    // 페이드 인
                    onProgress(game.state.toFloat() / 64)
                    onFrameEnd()
                    // The fade-in gauge rises from state / 64. For example, state 32 shows 0.5,
                    // and 62 frames take state from 2 to 64.
                    game.state++
                }
                in 66..127 -> {
                    onProgress(1.0f)
                    onFrameEnd()
                    // States 66 to 127 only count up by one per frame until they reach 128, where
                    // the game exits.
                    game.state++
                }
                else -> {
                    onProgress(1.0f)
                    // Any other state only draws the background, the gauge and the frame end.
                    onFrameEnd()
                }
            }
        }
    }

    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
        // The size is stored on the session for code that reads the view dimensions.
        game.viewWidth = width
        game.viewHeight = height
    }

    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f)
        // With depth writes off and source-alpha blending on, draw order alone decides what covers
        // what.
        GLES20.glDepthMask(false)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        if (!initialized) {
            initialized = true

            try {
                // Once the song is ready, the notes are collected in time order for drawing.
                prepareSong(game) {
                    notes.clear()
                    game.rmpData.forEachAllNotes { notes.add(it) }
                    // sortBy is stable, so notes with equal times keep the order in which
                    // forEachAllNotes returned them.
                    notes.sortBy { it.time }
                }
            } catch (e: Throwable) {
                val msg = e.message ?: ""
                // On failure, onRestart is not set and the state does not advance, so the game
                // stays on the background.
                game.uiHandler.post(GameErrorDialogTask(9, this, msg))
                // The early return also skips the state step below, so state stays at 0.
                return
            }

            // The restart callback is installed only after a successful preparation. It rewinds
            // both cursors so that drawing rescans from the first note.
            game.onRestart = { noteIndex = 0; scanIndex = 0 }
        }

        // The state leaves 0 only here, and only when it is still 0, so a later surface recreation
        // does not change it.
        if (game.state == 0) game.state++
    }

    companion object {
        @JvmStatic
        fun identityMatrix(matrix: FloatArray) {
            // The identity is written at offset 0 of the array that is passed in.
            Matrix.setIdentityM(matrix, 0)
        }
    }
}
