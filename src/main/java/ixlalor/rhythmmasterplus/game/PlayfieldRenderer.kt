/*
 * Draws the rhythm game's playfield and HUD with OpenGL ES through a SkinShader. The layers come
 * from a skin vertex buffer, where each quad is four triangle-strip vertices picked by index, with
 * textures picked by slot in layout.textureIds. onSurfaceCreated must run first: it frees any
 * earlier GL objects, reads the panel size from preferences, creates the shader, sets up the video
 * or jacket texture, loads the skin and derives the effect rates. onSurfaceChanged then builds the
 * panel projection and lane boundaries. After that, the per-frame hooks (onProgress for
 * background, notes, bars and effects, then onFrameEnd for the HUD) share one scratch matrix and
 * reset shader offsets after use.
 */
package ixlalor.rhythmmasterplus.game

import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext.GL_TEXTURE_EXTERNAL_OES
import android.opengl.GLES20.*
import android.opengl.GLES30.glDeleteVertexArrays
import android.opengl.GLUtils
import android.opengl.Matrix
import android.os.SystemClock
import android.view.Surface
import ixlalor.rhythmmasterplus.skin.SkinRenderer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.sqrt
import listeners.FrameListener
import shader.SkinShader

/**
 * Implements RendererBase's drawing hooks for one GameSession; positions are worked out in a 2500
 * by 1500 reference space centred on x 1250.
 */
class PlayfieldRenderer(game: GameSession) : RendererBase(game) {

    /**
     * Supplies texture names, vertex buffers, skin metrics and frame counts; its GL objects are
     * rebuilt on every onSurfaceCreated.
     */
    val layout       = SkinRenderer(game.activity)
    /**
     * Assigned in onSurfaceCreated, so any hook that runs before it would throw; onSurfaceCreated
     * checks isInitialized before releasing the old program.
     */
    lateinit var skinShader: SkinShader

    /**
     * Scratch matrix shared by all hooks; each hook resets it with identityMatrix before building
     * its transform.
     */
    val mvpMatrix    = FloatArray(16)
    /**
     * Orthographic projection of the panel, rebuilt by updateProjection and uploaded at the start
     * of onProgress.
     */
    val mvp2Matrix   = FloatArray(16)

    // x, width, y, height of the gameplay panel
    val panelRect    = FloatArray(4)

    /**
     * With 4 tracks this is 1, with 6 about 0.667.
     */
    val noteXStep    = 4f / game.trackCount  // effect sprite scale
    /**
     * Multiplied by (2 * lane - trackCount + 1) in drawFx; with 4 tracks, lane 0 sits at -3 *
     * 197.5 = -592.5.
     */
    val noteYStep    = 790f / game.trackCount   // lane spacing of effect sprites

    /**
     * GL texture name: an external OES texture when useMp4, otherwise the jacket as a 2D texture,
     * or 0 when the jacket could not be decoded.
     */
    var videoTexture = 0
    /**
     * Receives video frames for videoTexture; it is released and recreated on each
     * onSurfaceCreated.
     */
    var surfaceTexture: SurfaceTexture? = null
    // Set by FrameListener once the video has delivered its first frame.
    var surfaceTextureReady = false

    /**
     * Both rates are replaced in onSurfaceCreated once the skin's frame counts are known.
     */
    var tailFxRate = 0.06
    var headFxRate = 0.06

    /**
     * Fixed at construction from fallType; the default case truncates toward zero, so speedScale 2
     * gives -80 and speedScale 3 gives -53.
     */
    val bufferOffset: Int = run {
        val cfg = game.config
        when (cfg.fallType) {
            1 -> minX
            2 -> cfg.fallFormula?.limit ?: (-160f / game.speedScale).toInt()
            else -> (-160f / game.speedScale).toInt()
        }
    }

    var isPlayingPrev = false

    /**
     * Cached counter and combo values, so the digit counts are only recomputed when a value
     * changes; 0 with a count of 1 is a consistent start.
     */
    var lastCombo = 0
    var lastAbsValue = 0
    var comboDigitCount = 1
    var absDigitCount = 1

    /**
     * Pushes the playing state to the shader as an int flag, 1 or 0.
     */
    override fun onPlayingChanged(playing: Boolean) {
        glUniform1i(skinShader.flagLocation, if (playing) 1 else 0)
    }

    override fun onSingleNote(eventId: Int, noteType: Int) {
        // Symmetric about 0; with 4 tracks, noteType 0 gives 205 * -3 = -615 and noteType 3 gives
        // 615.
        val xPos = 820f / game.trackCount * (noteType * 2 - game.trackCount + 1)
        val yPos = computeYPosition(eventId)
        // The note's size comes from yClip, so a note reaching y 1080 shrinks to scale 0.
        val yClip = normalizeY(yPos)
        val matrix = mvpMatrix
        identityMatrix(matrix)
        scaleMatrix(matrix, yClip, yClip)
        translateMatrix(matrix, computeRowX(yClip, xPos), computeRowY(yClip, yPos))
        skinShader.setMatrix(matrix)
        bindTexture(23)
        drawQuad(38)
    }

    override fun onTrackFlash(eventId: Int, noteType: Int) {
        val yPos = computeYPosition(eventId)
        val yClip = normalizeY(yPos)
        val matrix = mvpMatrix
        identityMatrix(matrix)
        scaleMatrix(matrix, yClip, yClip)
        // Flags 3 has bit 0 set, so the x offset is dropped and every track flash shares one x;
        // only the texture and quad vary with noteType.
        translateMatrix(matrix, computeRowXAdjusted(yClip, 0f, 3), computeRowY(yClip, yPos))
        skinShader.setMatrix(matrix)
        // buffer 32+noteType, texture 17+noteType
        bindTexture(17 + noteType)
        drawQuad(32 + noteType)
    }

    override fun onFrameEnd() {
        val g = game
        val matrix = mvpMatrix
        identityMatrix(matrix)
        skinShader.setMatrix(matrix)
        // The identity matrix also replaces the projection
        glUniformMatrix4fv(skinShader.matrixLocation, 1, false, mvpMatrix, 0)

        // Texture 9 serves the static HUD quads 63 to 67 and 70 as well as the moving quads 68, 69
        // and 71.
        bindTexture(9)
        drawQuad(63)
        drawQuad(64); drawQuad(65); drawQuad(66); drawQuad(67); drawQuad(70)
        // Progress 0.5 gives offset 0, while progress 0 and 1 give -1 and 1.
        SkinShader.setOffset(skinShader, 0f, g.progress * 2f - 1f, 0f)
        drawQuad(68)

        // Life bar
        SkinShader.setOffset(skinShader, 0f, toClipSpace(g.lifeRatio, layout.skinTpOffset, layout.skinTpWidth, 0, 2500), 0f)
        drawQuad(71)
        SkinShader.setOffset(skinShader, 0f, 0f, 0f) // reset all offsets

        // mvpMatrix is still identity here, so quad 69 is translated by 0 at the start of the song
        // and 2 at the end.
        val gaugePos = g.progress * 2f
        translateMatrix(matrix, gaugePos, 0f)
        skinShader.setMatrix(matrix)
        drawQuad(69)

        // Counter: the score once startTime has passed, the absolute delay before it
        if (SystemClock.elapsedRealtime() >= g.startTime) {
            val newVal = g.score
            if (lastAbsValue != newVal) {
                lastAbsValue = newVal
                // log10(1234) is about 3.09, giving 4 digits; 0 is special-cased because log10(0)
                // is negative infinity.
                absDigitCount = if (newVal == 0) 1 else (log10(newVal.toDouble()).toInt() + 1)
            }
        } else {
            // Example: delay -250 shows as 250 with 3 digits.
            val newVal = abs(g.delay)
            if (lastAbsValue != newVal) {
                lastAbsValue = newVal
                absDigitCount = if (newVal == 0) 1 else (log10(newVal.toDouble()).toInt() + 1)
            }
        }
        identityMatrix(matrix)
        scaleMatrix(matrix, layout.baseScaleX, layout.baseScaleY)
        translateMatrix(matrix, layout.deltaScaleX, layout.deltaScaleY)
        bindTexture(10)
        for (i in 0 until absDigitCount) {
            // Each digit starts from a copy of the shared base transform, so the shifts do not add
            // up across digits.
            val tmp = matrix.copyOf()
            // i * 2 binds first, so the shift is (n - 1) - 2i; with 3 digits the ones digit (i =
            // 0) goes to 2, tens to 0 and hundreds to -2.
            translateMatrix(tmp, absDigitCount - 1 - i * 2.0f, 0f)
            skinShader.setMatrix(tmp)
            // Quads 72 to 81 hold digits 0 to 9; for 4071 and i = 1, 407 % 10 = 7 selects quad 79.
            drawQuad(72 + lastAbsValue / POWERS_OF_TEN[i] % 10)
        }

        // Combo / judgement
        val judgeFlash = g.judgeFlash
        if (judgeFlash > 0f) {
            // 2592 is 2 * 6^4, so fadeValue falls from 0.5 at judgeFlash 0 to 0 at judgeFlash 6.
            val fadeValue = 0.5f - judgeFlash.pow(4f) / 2592f

            // Only grades 0 to 2 show the combo; every grade draws its heart quad 59 + grade.
            if (g.judgeGrade < 3) {
                identityMatrix(matrix)
                scaleMatrix(matrix, 0.042f, 0.11f)
                // As judgeFlash falls toward 0, fadeValue rises to 0.5, so the combo moves up to a
                // shift of 1.
                translateMatrix(matrix, 0f, fadeValue * 2f)
                bindTexture(29)
                val newVal = g.combo
                if (lastCombo != newVal) {
                    lastCombo = newVal
                    comboDigitCount = if (newVal == 0) 1 else (log10(newVal.toDouble()).toInt() + 1)
                }
                for (i in 0 until comboDigitCount) {
                    val tmp = matrix.copyOf()
                    translateMatrix(tmp, comboDigitCount - 1 - i * 2.0f, 0f)
                    skinShader.setMatrix(tmp)
                    // Combo digits use quads 49 to 58, just below the heart quads that start at
                    // 59.
                    drawQuad(49 + lastCombo / POWERS_OF_TEN[i] % 10)
                }
            }

            // fadeValue 0 gives 0.06 and fadeValue 0.5 gives 0.12, so the heart grows as the flash
            // runs down.
            val heartShift = (fadeValue + 0.5f) * 0.12f
            identityMatrix(matrix)
            Matrix.scaleM(matrix, 0, heartShift, heartShift, heartShift)
            // Dividing by heartShift means heartShift times this shift is always 0.4, whatever the
            // heart's scale.
            translateMatrix(matrix, 0f, 0.4f / heartShift)
            skinShader.setMatrix(matrix)
            bindTexture(30)
            drawQuad(59 + g.judgeGrade)

            // This repeats each frame until judgeFlash is no longer positive, which ends the combo
            // and heart drawing.
            g.judgeFlash -= g.frameDelta * 0.01f
        }
    }

    override fun drawBar(eventId: Int, noteType: Int, yOffset: Int) {
        val matrix = mvpMatrix
        identityMatrix(matrix)
        skinShader.setMatrix(matrix)
        // a is the y of the later end (eventId + yOffset) and b the y of the note itself.
        val a = computeYPosition(eventId + yOffset)
        val b = computeYPosition(eventId)
        // Maps reference y into panel clip space; with panel y 410 and height 1090, y 0 gives 145
        // / 1090 * 2 - 1, about -0.734.
        val barHeight = (555f + a - panelRect[2]) / panelRect[3] * 2f - 1f
        val bottomPos  = (555f + b - panelRect[2]) / panelRect[3] * 2f - 1f
        SkinShader.setOffset(skinShader, barHeight, 0f, bottomPos)
        bindTexture(25)
        drawQuad(noteType + 43)
        // Resetting the offsets keeps the bar offsets from leaking into later draws.
        SkinShader.setOffset(skinShader, 0f, 0f, 0f)
    }

    override fun drawFx(eventId: Int, animFrame: Float, fadeIn: Boolean) {
        // Frame 3.25 draws quad 3 (before the fade-out shift) with alpha 1 - 0.25 = 0.75.
        val intPart = animFrame.toInt()
        val alpha   = animFrame - intPart
        val sx      = noteXStep
        val sy      = noteYStep
        val matrix  = mvpMatrix
        if (fadeIn) {
            glUniform1f(skinShader.alphaLocation, 1 - alpha)
            identityMatrix(matrix)
            scaleMatrix(matrix, sx, sx)
            // Flags 2 leaves bit 0 clear, so the lane offset is kept; eventId here is a lane
            // index.
            translateMatrix(matrix, computeRowXAdjusted(sx, (eventId * 2 - game.trackCount + 1) * sy, 2), computeRowY(sx, 0f))
            skinShader.setMatrix(matrix)
            drawQuad(intPart)
        } else {
            glUniform1f(skinShader.alphaLocation, 1 - alpha)
            identityMatrix(matrix)
            scaleMatrix(matrix, sx, sx)
            translateMatrix(matrix, computeRowXAdjusted(sx, (eventId * 2 - game.trackCount + 1) * sy, 2), computeRowY(sx, 0f))
            skinShader.setMatrix(matrix)
            // Fade-out frames follow the fxHeadFrames fade-in frames in the same buffer.
            drawQuad(game.fxHeadFrames + intPart)
        }
    }

    override fun onProgress(progress: Float) {
        // The same progress uniform is later reused for the background alpha and the beat phase,
        // then restored.
        glUniform1f(skinShader.progressLocation, progress)
        // Background layers are drawn with the panel projection
        glUniformMatrix4fv(skinShader.matrixLocation, 1, false, mvp2Matrix, 0)

        bindTexture(0)
        drawQuad(1)

        // Only drawn when the skin loaded texture slot 1, with its alpha scaled by bgAlpha;
        // progress is restored right after.
        if (layout.textureIds[1] > 0) {
            val alpha = progress * game.config.bgAlpha
            glUniform1f(skinShader.progressLocation, alpha)
            bindTexture(1)
            drawQuad(2)
            glUniform1f(skinShader.progressLocation, progress)
        }

        bindTexture(2)
        drawQuad(3)

        // With per-track key art, quads 4 to 4 + trackCount - 1 are drawn; otherwise quad 4 covers
        // all tracks.
        if (layout.hasKeyboardKey) {
            bindTexture(3)
            for (i in 0 until game.trackCount) {
                drawQuad(4 + i)
            }
        } else {
            bindTexture(3)
            drawQuad(4)
        }

        // Hit flash per track: quads 10+i with texture 4, quads 16+i with texture 5
        for ((i, hit) in game.hitFlags.withIndex()) {
            if (hit) {
                bindTexture(4)
                drawQuad(10 + i)
                bindTexture(5)
                drawQuad(16 + i)
            }
        }

        // Beat phase in [0, 1.2], with a floored modulo of playPosition by the beat interval
        val playPosition = game.playPosition
        val beatInterval = beatInterval
        val offsetToBeat = playPosition % beatInterval
        // Kotlin's % keeps the dividend's sign, so a negative remainder gets one beatInterval
        // added to floor it. With playPosition -100 and beatInterval 400, the remainder -100 becomes
        // 300, and |300 / 400 * 2.4 - 1.2| = 0.6. The value is 1.2 on the beat and 0 halfway
        // between beats.
        val normalizedBeatPhase = abs((if (offsetToBeat != 0f && sign(offsetToBeat) != sign(beatInterval))
            offsetToBeat + beatInterval else offsetToBeat) / beatInterval * 2.4f - 1.2f).toDouble()
        glUniform1f(skinShader.progressLocation, normalizedBeatPhase.toFloat())
        // Quads 22 and 23 pulse with the beat phase and are only drawn if texture slot 6 is
        // loaded.
        if (layout.textureIds[6] > 0) {
            bindTexture(6)
            drawQuad(22)
            drawQuad(23)
        }

        glUniform1f(skinShader.progressLocation, progress)

        bindTexture(7)
        drawQuad(24)

        // A horizontal gauge maps across the panel's x range and fills the second offset slot; a
        // vertical one uses the y range and the first slot.
        if (layout.feverHorizontal) {
            SkinShader.setOffset(skinShader, 0f, toPanelCoordinate(game.feverRatio, true), 0f)
        } else {
            SkinShader.setOffset(skinShader, toPanelCoordinate(game.feverRatio, false), 0f, 0f)
        }
        bindTexture(8)
        drawQuad(25)
        SkinShader.setOffset(skinShader, 0f, 0f, 0f) // reset all offsets
    }

    /**
     * An empty slot holds 0, which binds GL's default texture.
     */
    fun bindTexture(textureIndex: Int) {
        glBindTexture(GL_TEXTURE_2D, layout.textureIds[textureIndex])
    }

    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        super.onSurfaceChanged(gl, width, height)
        // Rebuilds the panel projection and lane boundaries after the base class handles the new
        // size.
        updateProjection()
    }

    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        // surfaceReady is set only at the end of this method, so this branch runs on every
        // creation after the first.
        if (surfaceReady) {
            // A set ensures that a name held in both the cache and textureIds is deleted only
            // once.
            val ids = HashSet<Int>()
            ids.addAll(layout.textureCache.values)
            for (id in layout.textureIds) if (id != 0) ids.add(id)
            if (ids.isNotEmpty()) glDeleteTextures(ids.size, ids.toIntArray(), 0)
            layout.textureCache.clear()
            layout.textureIds.fill(0)
            layout.vertexBuffer?.let {
                // dirty marks the buffer's GL names as deleted, so they are never deleted twice.
                if (!it.dirty) {
                    it.dirty = true
                    glDeleteVertexArrays(1, intArrayOf(it.vertexArray), 0)
                    glDeleteBuffers(1, intArrayOf(it.vertexBuffer), 0)
                }
            }
            layout.noteFxBuffer?.let {
                if (!it.dirty) {
                    it.dirty = true
                    glDeleteVertexArrays(1, intArrayOf(it.vertexArray), 0)
                    glDeleteBuffers(1, intArrayOf(it.vertexBuffer), 0)
                }
            }
            if (::skinShader.isInitialized && !skinShader.released) {
                val p = skinShader.program
                if (p != 0) {
                    skinShader.released = true
                    glDeleteProgram(p)
                }
            }
            if (videoTexture != 0) {
                glDeleteTextures(1, intArrayOf(videoTexture), 0)
                videoTexture = 0
            }
        } else {
            // On first creation there are no GL objects yet, so only the bookkeeping is reset.
            clearTextures()
        }
        surfaceTexture?.release()
        surfaceTexture = null

        val gameSession = game

        // Load panel dimensions from shared preferences (X, y)
        val panelX = gameSession.prefs.getInt("panelX", 256).toFloat()
        panelRect[0] = panelX
        panelRect[1] = 2500f - panelX * 2f

        val panelY = gameSession.prefs.getInt("panelY", 410).toFloat()
        panelRect[2] = panelY
        panelRect[3] = 1500f - panelY

        val activity = gameSession.activity
        skinShader = SkinShader(activity)

        if (gameSession.useMp4) {
            // External texture fed through a SurfaceTexture
            val texIds = IntArray(1)
            glGenTextures(1, texIds, 0)
            glBindTexture(GL_TEXTURE_EXTERNAL_OES, texIds[0])
            glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
            glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)
            glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MIN_FILTER, GL_LINEAR)
            glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MAG_FILTER, GL_LINEAR)
            glBindTexture(GL_TEXTURE_EXTERNAL_OES, 0)
            videoTexture = texIds[0]

            surfaceTexture = SurfaceTexture(videoTexture)
            surfaceTexture!!.setOnFrameAvailableListener(FrameListener(this, 1))
            val surface = Surface(surfaceTexture!!)
            // Decoded video frames go to the surface and reach videoTexture through the
            // SurfaceTexture.
            gameSession.musicPlayer.setSurface(surface)
        } else {
            // Load the cover image (prefer _ipad variant if present)
            val record = gameSession.songRecord
            val jacketFile = record.getFile(activity, "_ipad.jpg")
            val jacketPath = if (jacketFile.exists()) jacketFile.path else record.getFile(activity, ".jpg").path
            // decodeFile returns null when decoding fails, which leaves videoTexture at 0.
            val bitmap = BitmapFactory.decodeFile(jacketPath)
            videoTexture = bitmap?.let { bmp ->
                val texIds = IntArray(1)
                glGenTextures(1, texIds, 0)
                val texId = texIds[0]
                if (texId != 0) {
                    glBindTexture(GL_TEXTURE_2D, texId)
                    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT)
                    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_REPEAT)
                    // The mipmap minification filter needs the glGenerateMipmap call below.
                    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR)
                    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR)
                    GLUtils.texImage2D(GL_TEXTURE_2D, 0, bmp, 0)
                    glGenerateMipmap(GL_TEXTURE_2D)
                    glBindTexture(GL_TEXTURE_2D, 0)
                    // texImage2D has copied the pixels into GL, so the bitmap can be recycled.
                    bmp.recycle()
                    texId
                } else 0
            } ?: 0
        }

        layout.loadSkin(game.trackCount, gameSession.prefs)
        // This must follow loadSkin, which supplies the frame counts that tailFxRate and headFxRate
        // divide by.
        game.fxTailFrames = layout.noteFxTailCount
        game.fxHeadFrames    = layout.noteFxHeadCount
        // Example: cfrValue 1 with 12 tail frames gives 0.06 / 12 = 0.005.
        tailFxRate = layout.cfrValue * BASE_TEXTURE_FRAME_FACTOR / game.fxTailFrames
        headFxRate = layout.gfrValue * BASE_TEXTURE_FRAME_FACTOR / game.fxHeadFrames

        // Tells the next onSurfaceCreated to delete the GL objects made here.
        surfaceReady = true
        super.onSurfaceCreated(gl, config)
    }

    fun updateProjection() {
        // Maps x panelX to 2500 - panelX and y panelY to 1500 onto clip space.
        Matrix.orthoM(mvp2Matrix, 0, panelRect[0], 2500f - panelRect[0], panelRect[2], 1500f, -1f, 1f)
        // Lane boundary lines in clip space as y = a*x + b, running from a 2500-wide bottom edge
        // to a 200-wide top edge; a vertical boundary stores a = 0 and its x in b
        for (i in 0..game.trackCount) {
            // The loop covers trackCount + 1 boundaries at two floats each, so laneBoundaries
            // needs at least 2 * (trackCount + 1) entries.
            val tc = game.trackCount
            // The bottom edge spans -1250 to 1250 around the centre; dividing by half the panel
            // width gives clip x.
            var xBottom = (2500f / tc * i - 1250) * 2 / panelRect[1]
            // The reference y 0 lies below the panel; with the defaults this is -1 - 820 / 1090,
            // about -1.752.
            val yBottom = -1 - panelRect[2] * 2 / panelRect[3]
            val xTop = (200f / tc * i - 100) * 2 / panelRect[1]
            val a: Float
            // With an even trackCount, the middle boundary has xBottom = xTop = 0 and is stored as
            // vertical.
            if (xBottom == xTop) {
                a = 0f
            } else {
                // Slope through (xBottom, yBottom) and (xTop, 1); xBottom is then reused as the
                // intercept b = yBottom - a * xBottom.
                a = (1.0f - yBottom) / (xTop - xBottom)
                xBottom = yBottom - xBottom * a
            }
            // Default panel, boundary 0: xBottom about -1.258, xTop about -0.101, a about 2.379, b
            // about 1.239.
            game.laneBoundaries[i * 2]     = a
            game.laneBoundaries[i * 2 + 1] = xBottom
        }
    }

    fun clearTextures() {
        // Resets bookkeeping only and deletes no GL names.
        layout.textureCache.clear()
        layout.textureIds.fill(0)
        layout.vertexBuffer?.dirty = true
        layout.noteFxBuffer?.dirty = true
        videoTexture = 0
    }

    /**
     * Example: fraction 0.5, feverOffset 300, feverWidth 1000, panel x 256 and width 1988 give
     * (500 + 44) / 1988 * 2 - 1, about -0.453.
     */
    fun toPanelCoordinate(fraction: Float, horizontal: Boolean): Float {
        return if (horizontal) {
            toClipSpace(
                fraction, layout.feverOffset, layout.feverWidth,
                panelRect[0].toInt(), panelRect[1].toInt()
            )
        } else {
            toClipSpace(
                fraction, layout.feverOffset, layout.feverWidth,
                panelRect[2].toInt(), panelRect[3].toInt()
            )
        }
    }

    fun setPanelSize(widthScale: Float, heightScale: Float) {
        // The width is clamped to 1500..2500 and x recentred; the height is clamped to 1000..1500
        // with its top kept at 1500. The values are not written back to preferences.
        panelRect[1] = max(1500f, min(2500f, panelRect[1] * widthScale))
        panelRect[0] = (1250 - panelRect[1] / 2).toInt().toFloat()
        panelRect[3] = max(1000f, min(1500f, panelRect[3] * heightScale))
        panelRect[2] = (1500 - panelRect[3]).toInt().toFloat()
        updateProjection()
    }

    /**
     * Compute a note's Y coordinate from its event index.
     * - fallType 1: Y = sqrt(max(0, eventId * speedScale + 480) * 480) * 1.5 - 720
     * - fallType 2: Y computed from fallFormula, or the default curve when there is none
     * - other: Y = 1080 - 432000 / (eventId * speedScale + 400)
     */
    fun computeYPosition(eventId: Int): Float = when (game.config.fallType) {
        // At eventId 0, fallType 1 and the default curve both give y 0; the default approaches
        // 1080, where normalizeY reaches 0, as eventId grows.
        1 -> (eventId * game.speedScale + 480f).coerceAtLeast(0f).let { sqrt(it * 480f) * 1.5f - 720f }
        2 -> game.config.fallFormula?.evaluate(eventId.toFloat(), game.speedScale, 0f)
            ?: (1080f - 432000f / (eventId * game.speedScale + 400f))
        else -> 1080f - 432000f / (eventId * game.speedScale + 400f)
    }

    companion object {
        /**
         * Ten entries cover every digit of a non-negative Int.
         */
        val POWERS_OF_TEN = intArrayOf(1, 10, 100, 1000, 10_000, 100_000, 1_000_000, 10_000_000, 100_000_000, 1_000_000_000)

        // Layout math around the 1250 horizontal and 555 vertical reference lines
        fun computeRowX(yScale: Float, xOffset: Float) = (1 - yScale) * 1250 / yScale + xOffset
        /**
         * Multiplied back by yScale this gives (1 - yScale) * 1250 + offset, whereas computeRowX
         * scales its offset too.
         */
        fun computeRowXAdjusted(yScale: Float, xOffset: Float, flags: Int): Float {
            // bit 0 of flags drops xOffset
            val offset = if ((flags and 1) != 0) 0f else xOffset
            return ((1 - yScale) * 1250 + offset) / yScale
        }
        /**
         * Multiplied back by yScale this gives (1 - yScale) * 555 + yOffset.
         */
        fun computeRowY(yScale: Float, yOffset: Float) = ((1 - yScale) * 555 + yOffset) / yScale
        // Maps offset + fraction * size, relative to minPixel over spanPixels, to OpenGL clip segment [-1, 1]
        fun toClipSpace(fraction: Float, offset: Int, size: Int, minPixel: Int, spanPixels: Int): Float {
            return (size * fraction + (offset - minPixel)) / spanPixels * 2 - 1
        }
        fun drawQuad(index: Int) {
            // Quad k uses vertices 4k to 4k + 3 of the currently bound vertex array.
            glDrawArrays(GL_TRIANGLE_STRIP, index * 4, 4)
        }
        /**
         * y 0 gives 1, y 540 gives 0.5 and y 1080 gives 0.
         */
        fun normalizeY(y: Float): Float = 1f - y / 1080f

        /**
         * Matches the 0.06 starting value of tailFxRate and headFxRate.
         */
        private const val BASE_TEXTURE_FRAME_FACTOR = 0.06
    }
}
