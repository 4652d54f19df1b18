/*
 * Builds the in-game skin from a JSON skin list and the skin ids kept in SharedPreferences. load
 * picks one skin config for each of five roles and uploads the images they name from the app
 * assets as OpenGL textures into fixed slots of textureIds. While doing so it resets the shared
 * basePath before each upload. It then writes the positions and texture coordinates of every quad
 * into one 82-quad track buffer and a separate note-effect buffer. GL calls run throughout, so
 * load needs a current GL context and must finish before drawTrack or drawFever.
 */
package ixlalor.rhythmmasterplus.skin

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLUtils

import com.google.gson.Gson

import ixlalor.rhythmmasterplus.R
import ixlalor.rhythmmasterplus.data.VertexArray
import ixlalor.rhythmmasterplus.util.AudioTools

import java.io.FileNotFoundException

class SkinLoader(private val context: Context) {
    companion object {
        /**
         * A slot constant is the first index of its group in textureIds. For example, SLOT_FEVER
         * fills 7 and 8, SLOT_NOTE_CYAN fills 11 up to 16 for six keys, and SLOT_NOTE_LINE fills
         * 23 to 27.
         */
        const val SLOT_TRACK_PANEL = 0
        const val SLOT_TRACK_BACKGROUND = 1
        const val SLOT_TRACK_LINES = 2
        const val SLOT_KEYBOARD = 3
        const val SLOT_KEY_LIGHT = 4
        const val SLOT_TRACK_LIGHT = 5
        const val SLOT_PANEL_LIGHT = 6
        const val SLOT_FEVER = 7
        const val SLOT_SKIN_TP = 9
        const val SLOT_SCORE_ALT = 10
        const val SLOT_NOTE_CYAN = 11
        const val SLOT_NOTE_GREEN = 17
        const val SLOT_NOTE_LINE = 23
        const val SLOT_NOTE_FX = 28
        const val SLOT_COMBO = 29
        const val SLOT_JUDGEMENT = 30

        const val ZERO_INDEX = 0
        const val ONE_INDEX = 1
        const val DEFAULT_DIVISOR = 8
        const val SLOT_COUNT = 31

        const val ATTRIB_POSITION = 2
        const val ATTRIB_TEXCOORD = 3
        const val ATTRIB_COLOR = 4

        /**
         * Four vertices of x, y, u, v in the order top-left, top-right, bottom-left, bottom-right,
         * with positions in -1..1 and texture coordinates in 0..1. It is quad 0 of the track
         * buffer and the fallback for a group without a layout.
         */
        val UNIT_QUAD = floatArrayOf(
            -1f, 1f, 0f, 0f,
            1f, 1f, 1f, 0f,
            -1f, -1f, 0f, 1f,
            1f, -1f, 1f, 1f
        )

        /**
         * 1312 floats hold 82 quads of 16 floats. A group's float offset is its quad index times
         * VERTEX_FLOATS_PER_QUAD, so combo at quad 49 starts at float 784, and score at quads 72
         * to 81 ends the buffer.
         */
        const val FLOATS_PER_BUFFER = 1312
        const val QUAD_KEY_LIGHT = 10
        const val VERTEX_FLOATS_PER_QUAD = 16
        const val QUAD_PANEL_LIGHT = 22
        const val QUAD_FEVER = 24
        const val QUAD_NOTE_CYAN = 26
        const val QUAD_NOTE_GREEN = 32
        const val QUAD_NOTE_LINE = 38
        const val QUAD_COMBO = 49
        const val QUAD_JUDGEMENT = 59
        const val QUAD_SKIN_TP = 63
        const val SKIN_TP_QUAD_COUNT = 9
        const val QUAD_SCORE = 72

        /**
         * Creates a texture on the external OES target rather than GL_TEXTURE_2D, clamped and
         * linearly filtered, with no image attached. It unbinds the texture again before returning
         * the id.
         */
        fun createEmptyTexture(): Int {
            val ids = IntArray(1)
            GLES20.glGenTextures(1, ids, 0)
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, ids[0])
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
            return ids[0]
        }

        /**
         * Returns 0 for a null bitmap or when no texture name is generated. Otherwise it uploads
         * the bitmap with repeat wrapping and builds its mipmaps, which the mipmapped minifying
         * filter needs.
         */
        fun uploadBitmapTexture(bitmap: Bitmap?): Int {
            if (bitmap == null) return 0
            val ids = IntArray(1)
            GLES20.glGenTextures(1, ids, 0)
            if (ids[0] == 0) return 0
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0])
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
            GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
            // The bitmap is recycled once uploaded, so callers must not touch it afterwards.
            bitmap.recycle()
            return ids[0]
        }
    }
    /**
     * Both arrays are set only at the end of load. Drawing before that throws because they are
     * lateinit.
     */
    private lateinit var vertexArray: VertexArray
    private lateinit var vertexArrayFx: VertexArray
    var hasKeyboardKey = false
    var feverHorizontal = false
    /**
     * Derived in load from the last entries of the fever layout. They stay 0 and 1 when that
     * layout is empty.
     */
    var feverBaseX = 0
    var feverWidth = 1
    var skinTpBaseX = 0
    var skinTpWidth = 1
    var noteFxAlpha = false
    var noteFxCfr = 0.5
    /**
     * Filled by buildNoteFxQuads from the first two tile values of the effect layout.
     */
    var secondNoteCount = 0
    var noteFxGfr = 0.5
    var firstNoteCount = 0
    /**
     * Written only by layout mode 5, and they keep their last values otherwise.
     */
    var uvScaleX = 0f
    var uvScaleY = 0f
    var uvRatioX = 0f
    var uvRatioY = 0f
    /**
     * Texture ids per slot. textureIdMap caches ids by full asset path so that a shared image is
     * uploaded only once per load.
     */
    val textureIds = IntArray(SLOT_COUNT)
    private val textureIdMap = HashMap<String, Int>()
    /**
     * Prefix that loadTexture joins with each path. load reassigns it before each group, so the
     * order of the assignments matters.
     */
    private var basePath: String = ""

    /**
     * Despite its name, this writes vertex positions at floats 0-1, 4-5, 8-9 and 12-13. It spans a
     * rectangle from (x1, y1) at the top-left to (x2, y2) at the bottom-right. The defaults give
     * the full -1..1 square.
     */
    private fun setQuadUv(buffer: FloatArray, offset: Int,
                      x1: Float = -1f, y1: Float = 1f,
                      x2: Float = 1f, y2: Float = -1f) {
        buffer[offset] = x1
        buffer[offset + 1] = y1
        buffer[offset + 4] = x2
        buffer[offset + 5] = y1
        buffer[offset + 8] = x1
        buffer[offset + 9] = y2
        buffer[offset + 12] = x2
        buffer[offset + 13] = y2
    }

    // The last digit of a tile picks its orientation, the other digits index the y and x tables.
    private fun writeTileUv(tile: Int, buffer: FloatArray, offset: Int,
                         xs: IntArray, ys: IntArray,
                         atlasW: Float, atlasH: Float) {
        // For example, take tile 12342 with both tables holding at most ten entries. The variant
        // is 1234, so v1 = ys[4], v2 = ys[3], u1 = xs[2] and u2 = xs[1], each divided by the atlas
        // size. Orientation 2 then maps (u1, v1) to the top-left corner. A table with more than
        // ten entries takes two digits per index instead.
        val xCount = if (xs.size > 10) 100 else 10
        val yCount = if (ys.size > 10) 100 else 10
        val variant = tile / 10
        val u1 = xs[variant / (yCount * yCount) % xCount] / atlasW
        val u2 = xs[variant / (yCount * yCount * xCount) % xCount] / atlasW
        val v1 = ys[variant % yCount] / atlasH
        val v2 = ys[variant / yCount % yCount] / atlasH

        // Digits 8 and 9 match no case, so that quad's texture coordinates are left as they were.
        when (tile % 10) {
            0 -> setQuadUvRotated(buffer, offset, u2, v2, u1, v1)
            1 -> setQuadUvMirrored(buffer, offset, u1, v2, u2, v1)
            2 -> setQuadUvRotated(buffer, offset, u1, v1, u2, v2)
            3 -> setQuadUvMirrored(buffer, offset, u2, v1, u1, v2)
            4 -> setQuadUvRotated(buffer, offset, u1, v2, u2, v1)
            5 -> setQuadUvMirrored(buffer, offset, u1, v1, u2, v2)
            6 -> setQuadUvRotated(buffer, offset, u2, v1, u1, v2)
            7 -> setQuadUvMirrored(buffer, offset, u2, v2, u1, v1)
        }
    }

    private fun copyInto(dest: FloatArray, destOffset: Int, length: Int, src: FloatArray) {
        System.arraycopy(src, 0, dest, destOffset, length)
    }

    /**
     * Writes texture coordinates in the same corner order as setQuadUv. The result is top-left
     * (x1, y1), top-right (x2, y1), bottom-left (x1, y2) and bottom-right (x2, y2).
     */
    private fun setQuadUvRotated(buffer: FloatArray, offset: Int,
                              x1: Float = -1f, y1: Float = 1f,
                              x2: Float = 1f, y2: Float = -1f) {
        buffer[offset + 2] = x1
        buffer[offset + 3] = y1
        buffer[offset + 6] = x2
        buffer[offset + 7] = y1
        buffer[offset + 10] = x1
        buffer[offset + 11] = y2
        buffer[offset + 14] = x2
        buffer[offset + 15] = y2
    }

    /**
     * Swaps the two middle vertices compared with setQuadUvRotated. Top-right gets (x1, y2) and
     * bottom-left gets (x2, y1), so the image is turned across its diagonal.
     */
    private fun setQuadUvMirrored(buffer: FloatArray, offset: Int,
                              x1: Float = -1f, y1: Float = 1f,
                              x2: Float = 1f, y2: Float = -1f) {
        buffer[offset + 2] = x1
        buffer[offset + 3] = y1
        buffer[offset + 6] = x1
        buffer[offset + 7] = y2
        buffer[offset + 10] = x2
        buffer[offset + 11] = y1
        buffer[offset + 14] = x2
        buffer[offset + 15] = y2
    }

    fun drawTrack() {
        vertexArray.draw()
    }

    fun drawFever() {
        vertexArrayFx.draw()
    }

    fun sum(a: Int, b: Int): Int {
        return a + b
    }

    /**
     * keyCount is expected to be 4, 5 or 6, since the per-key indices below are derived from it.
     * The config holds the skin ids under skin_0 to skin_4.
     */
    fun load(keyCount: Int, config: SharedPreferences) {
        val skinsJson = AudioTools.readRawResource(context, R.raw.skins)
        val allSkin = Gson().fromJson(skinsJson, Array<SkinConfig>::class.java)

        // The skin with id 1 must exist, because it is the fallback for unknown ids, empty score
        // and empty note lines. Without it, the !! throws.
        val defaultSkin = allSkin.firstOrNull { it.id == ONE_INDEX }!!

        // An id missing from the list falls back to the default skin instead of failing.
        fun getSkin(index: Int): SkinConfig {
            val id = config.getInt("skin_$index", ONE_INDEX)
            return allSkin.firstOrNull { it.id == id } ?: defaultSkin
        }

        val mainConfig = getSkin(0)
        // The config whose path equals the main skin's solista value must exist, or !! throws.
        val solistaConfig = allSkin.firstOrNull { it.path == mainConfig.solista }!!
        val gameplayConfig = getSkin(1)
        val effectConfig = getSkin(2)
        val accentConfig = getSkin(3)
        val judgementConfig = getSkin(4)

        basePath = "Gameplay/Skin/${mainConfig.path}"
        loadTexture(mainConfig.trackPanel, SLOT_TRACK_PANEL)

        // A background of the form "$other" borrows the background image and vertices of the skin
        // whose path is "other". It does this by copying them into mainConfig, so later reads see
        // the borrowed values.
        if (mainConfig.trackBackground.contains('$')) {
            val refPath = mainConfig.trackBackground.substring(ONE_INDEX)
            val backgroundConfig = allSkin.firstOrNull { it.path == refPath }!!
            basePath = "Gameplay/Skin/${backgroundConfig.path}"
            mainConfig.trackBackground = backgroundConfig.trackBackground
            mainConfig.trackBackgroundVertex = backgroundConfig.trackBackgroundVertex
        }
        loadTexture(mainConfig.trackBackground, SLOT_TRACK_BACKGROUND)

        // Restores the main skin's folder after a borrowed background has changed it.
        basePath = "Gameplay/Skin/${mainConfig.path}"
        // Gives 0, 1 or 2 for 4, 5 or 6 keys, which is the entry picked from lists with one entry
        // per layout.
        val lineIndex = keyCount - 4
        loadTextureRange(mainConfig.trackLines, SLOT_TRACK_LINES, lineIndex)
        loadTextureRange(mainConfig.keyboard, SLOT_KEYBOARD, lineIndex)
        // Key light and track light lists are indexed by keyCount itself and load one entry each.
        loadTextureRange(mainConfig.keyLight, SLOT_KEY_LIGHT, keyCount)
        loadTextureRange(mainConfig.trackLight, SLOT_TRACK_LIGHT, keyCount)
        loadTexture(mainConfig.panelLight, SLOT_PANEL_LIGHT)
        // Two fever entries fill slots 7 and 8. A single entry is shared by both.
        loadTextureRange(mainConfig.fever, SLOT_FEVER, ZERO_INDEX, 2)

        basePath = "Gameplay/Gui/Solista/${mainConfig.solista}"
        loadTexture(solistaConfig.skinTP, SLOT_SKIN_TP)
        // With no score of its own, the main skin takes the default skin's score image and
        // vertices, and loads them from the default skin's folder.
        if (mainConfig.score.isEmpty()) {
            basePath = "Gameplay/Skin/${defaultSkin.path}"
            mainConfig.score = defaultSkin.score
            mainConfig.scoreVertex = defaultSkin.scoreVertex
        } else {
            basePath = "Gameplay/Skin/${mainConfig.path}"
        }
        loadTexture(mainConfig.score, SLOT_SCORE_ALT)

        basePath = "Gameplay/Note/${gameplayConfig.path}"
        // Per-key entries of 4, 5 and 6 key layouts follow each other in the skin lists.
        val noteBaseKey = when (keyCount) {
            4 -> 0
            5 -> 4
            else -> 9
        }

        // Each key gets its own slot. For six keys, entries 9 to 14 go into slots 11 to 16 for
        // cyan and 17 to 22 for green.
        loadTextureRange(gameplayConfig.noteCyan, SLOT_NOTE_CYAN, noteBaseKey, keyCount)
        loadTextureRange(gameplayConfig.noteGreen, SLOT_NOTE_GREEN, noteBaseKey, keyCount)

        // An empty note line list is replaced by the default skin's, and the folder is switched to
        // match.
        if (gameplayConfig.noteLine.isEmpty()) {
            basePath = "Gameplay/Note/${defaultSkin.path}"
            gameplayConfig.noteLine = defaultSkin.noteLine
            gameplayConfig.noteLineVertex = defaultSkin.noteLineVertex
        }
        loadTextureRange(gameplayConfig.noteLine, SLOT_NOTE_LINE, ZERO_INDEX, 5)

        basePath = "Gameplay/NoteFX/${effectConfig.path}"
        noteFxAlpha = effectConfig.noteFxAlpha
        loadTexture(effectConfig.noteFx, SLOT_NOTE_FX)

        basePath = "Gameplay/Combo/${accentConfig.path}"
        loadTexture(accentConfig.comboTexture, SLOT_COMBO)

        basePath = "Gameplay/Judgement/${judgementConfig.path}"
        loadTexture(judgementConfig.judgementTexture, SLOT_JUDGEMENT)

        // Clearing after the uploads limits the path cache to a single load. The ids stay in
        // textureIds.
        textureIdMap.clear()
        // Quad 0 keeps the plain unit quad.
        val vertexData = FloatArray(FLOATS_PER_BUFFER)
        copyInto(vertexData, ZERO_INDEX, UNIT_QUAD.size, UNIT_QUAD)
        System.arraycopy(UNIT_QUAD, ZERO_INDEX, vertexData, ZERO_INDEX, UNIT_QUAD.size)

        buildQuadsFromLayout(vertexData, VERTEX_FLOATS_PER_QUAD, mainConfig.trackPanelVertex, ZERO_INDEX)
        buildQuadsFromLayout(vertexData, VERTEX_FLOATS_PER_QUAD * 2, mainConfig.trackBackgroundVertex, ZERO_INDEX)
        buildQuadsFromLayout(vertexData, VERTEX_FLOATS_PER_QUAD * 3, mainConfig.trackLinesVertex, lineIndex)

        // When the skin has per-key keyboard quads, one is built for each key at quads 4 onward.
        // Otherwise a single quad is picked by lineIndex.
        if (mainConfig.keyboardKey) {
            hasKeyboardKey = true
            buildQuadsFromLayout(vertexData, VERTEX_FLOATS_PER_QUAD * 4, mainConfig.keyboardVertex, noteBaseKey, keyCount)
        } else {
            hasKeyboardKey = false
            buildQuadsFromLayout(vertexData, VERTEX_FLOATS_PER_QUAD * 4, mainConfig.keyboardVertex, lineIndex)
        }

        buildQuadsFromLayout(vertexData, VERTEX_FLOATS_PER_QUAD * 10, mainConfig.keyLightVertex, noteBaseKey, keyCount)
        buildQuadsFromLayout(vertexData, VERTEX_FLOATS_PER_QUAD * 16, mainConfig.trackLightVertex, noteBaseKey, keyCount)
        buildQuadsFromLayout(vertexData, VERTEX_FLOATS_PER_QUAD * 22, mainConfig.panelLightVertex, ZERO_INDEX, 2)
        buildQuadsFromLayout(vertexData, VERTEX_FLOATS_PER_QUAD * 24, mainConfig.feverVertex, ZERO_INDEX, 2)
        buildQuadsFromLayout(vertexData, VERTEX_FLOATS_PER_QUAD * 26, gameplayConfig.noteCyanVertex, noteBaseKey, keyCount)
        buildQuadsFromLayout(vertexData, VERTEX_FLOATS_PER_QUAD * 32, gameplayConfig.noteGreenVertex, noteBaseKey, keyCount)
        buildQuadsFromLayout(vertexData, VERTEX_FLOATS_PER_QUAD * 38, gameplayConfig.noteLineVertex, ZERO_INDEX, 5)
        // Quads 43 to 48 read note line layout entries after the first five. Per-key entries start
        // at noteBaseKey + 5.
        buildQuadsFromLayout(vertexData, VERTEX_FLOATS_PER_QUAD * 43, gameplayConfig.noteLineVertex, noteBaseKey + 5, keyCount)
        buildQuadsFromLayout(vertexData, VERTEX_FLOATS_PER_QUAD * 49, accentConfig.comboTextureVertex, ZERO_INDEX, 10)
        buildQuadsFromLayout(vertexData, VERTEX_FLOATS_PER_QUAD * 59, judgementConfig.judgementTextureVertex, ZERO_INDEX, 4)
        buildQuadsFromLayout(vertexData, VERTEX_FLOATS_PER_QUAD * 63, solistaConfig.skinTPVertex, ZERO_INDEX, 9)
        buildQuadsFromLayout(vertexData, VERTEX_FLOATS_PER_QUAD * 72, mainConfig.scoreVertex, ZERO_INDEX, 10)

        // With mode 2 records (tile, x1, x2, y1, y2), the last record gives the fever extent. Take
        // a last record of [t, 100, 300, 50, 20]: horizontal yields base 100 and width 200, while
        // vertical yields base 20 and width 30.
        feverHorizontal = mainConfig.feverHorizontal
        if (mainConfig.feverVertex.isNotEmpty()) {
            if (feverHorizontal) {
                feverBaseX = mainConfig.feverVertex[mainConfig.feverVertex.size - 4]
                feverWidth = mainConfig.feverVertex[mainConfig.feverVertex.size - 3] - feverBaseX
            } else {
                feverBaseX = mainConfig.feverVertex.last()
                feverWidth = mainConfig.feverVertex[mainConfig.feverVertex.size - 2] - feverBaseX
            }
        }

        // Uses the same trailing-record rule as horizontal fever, so base is the last x1 and width
        // is x2 minus x1.
        if (solistaConfig.skinTPVertex.isNotEmpty()) {
            skinTpBaseX = solistaConfig.skinTPVertex[solistaConfig.skinTPVertex.size - 4]
            skinTpWidth = solistaConfig.skinTPVertex[solistaConfig.skinTPVertex.size - 3] - skinTpBaseX
        }

        // 960 floats hold 40 effect records of 24 floats, six per vertex.
        val fxVertexData = FloatArray(VERTEX_FLOATS_PER_QUAD * 60)
        buildNoteFxQuads(fxVertexData, effectConfig.noteFxVertex)
        noteFxCfr = effectConfig.cfr
        noteFxGfr = effectConfig.gfr

        // The effect array and the track array are read with different layouts, because the effect
        // vertices carry a second pair of texture coordinates.
        vertexArrayFx = VertexArray(fxVertexData)
            .addAttribute(0, ZERO_INDEX, 4, 24)
            .addAttribute(16, ONE_INDEX, 2, 24)
        vertexArray = VertexArray(vertexData)
            .addAttribute(0, ZERO_INDEX, 4, 16)
    }

    // Texture ids are cached by full asset path until the end of a load; a missing image gets id 0.
    private fun loadTexture(path: String, slot: Int) {
        // An empty path yields id 0 without touching the cache.
        textureIds[slot] = if (path.isEmpty()) {
            0
        } else {
            val fullPath = "$basePath/$path"
            if (!textureIdMap.containsKey(fullPath)) {
                // The PNG is tried first, then a JPG with the same name. When neither exists, 0 is
                // cached so the lookup is not repeated. Exceptions other than
                // FileNotFoundException propagate.
                textureIdMap[fullPath] = try {
                    val stream = context.resources.assets.open("$fullPath.png")
                    uploadBitmapTexture(stream.use { BitmapFactory.decodeStream(it) })
                } catch (e: FileNotFoundException) {
                    try {
                        val stream = context.resources.assets.open("$fullPath.jpg")
                        uploadBitmapTexture(stream.use { BitmapFactory.decodeStream(it) })
                    } catch (e2: FileNotFoundException) {
                        0
                    }
                }
            }
            textureIdMap[fullPath]!!
        }
    }

    /**
     * An empty list leaves the slots unchanged, so they keep any ids from an earlier load.
     */
    private fun loadTextureRange(paths: Array<String>, slot: Int, start: Int, count: Int = ONE_INDEX) {
        if (paths.isEmpty()) return
        if (paths.size == ONE_INDEX) {
            loadTexture(paths[ZERO_INDEX], slot)
            // A single entry is shared across all count slots. For fever with one path, slot 8
            // copies slot 7's id.
            textureIds.fill(textureIds[slot], slot + ONE_INDEX, slot + count)
        } else {
            // Loads entries start to start + count - 1 into consecutive slots. The list must be
            // long enough for that.
            for (index in start until start + count) {
                loadTexture(paths[index], slot + index - start)
            }
        }
    }

    /**
     * offset is a float index. Each of the count quads takes 16 floats, and i runs from start, so
     * layout records before start are skipped.
     */
    private fun buildQuadsFromLayout(buffer: FloatArray, offset: Int, layout: IntArray, start: Int, count: Int = ONE_INDEX) {
        var cursor = offset
        // Without a layout, each quad is a plain unit quad.
        if (layout.isEmpty()) {
            for (i in start until start + count) {
                copyInto(buffer, cursor, UNIT_QUAD.size, UNIT_QUAD)
                cursor += VERTEX_FLOATS_PER_QUAD
            }
            return
        }

        // Mode 0 keeps the unit texture coordinates and reads one (width, height) pair per entry.
        // For example, [0, 200, 100] gives positions from (0, 100) at the top-left to (200, 0) at
        // the bottom-right.
        if (layout[ZERO_INDEX] == ZERO_INDEX) {
            for (i in start until start + count) {
                copyInto(buffer, cursor, UNIT_QUAD.size, UNIT_QUAD)
                setQuadUv(buffer, cursor,
                    0f,
                    layout[i * 2 + 2].toFloat(),
                    layout[i * 2 + 1].toFloat(),
                    0f)
                cursor += VERTEX_FLOATS_PER_QUAD
            }
            return
        }

        // Layout: mode, atlas width, atlas height, an x table and a y table each led by its entry count, then the tile data.
        val atlasW = layout[ONE_INDEX].toFloat()
        val atlasH = layout[2].toFloat()
        // Each table includes its own count at index 0, so tile digits address entries from 1. For
        // instance, [m, W, H, 2, x1, x2, 1, y1, ...] yields xs = [2, x1, x2] and ys = [1, y1].
        val xs = IntArray(layout[3] + 1) { layout[it + 3] }
        val ys = IntArray(layout[layout[3] + 4] + 1) { layout[it + 3 + xs.size] }
        val tiles = IntArray(layout.size - 3 - xs.size - ys.size) { layout[it + 3 + xs.size + ys.size] }

        for (i in start until start + count) {
            val filteredIndex: Int
            when (layout[ZERO_INDEX]) {
                // Modes 1 and unknown modes keep the full -1..1 square and read one tile value per
                // quad.
                1 -> {
                    setQuadUv(buffer, cursor)
                    filteredIndex = i
                }
                // Mode 2 records are tile, x1, x2, y1, y2, placed from (x1, y1) to (x2, y2).
                2 -> {
                    filteredIndex = i * 5
                    setQuadUv(buffer, cursor,
                        tiles[filteredIndex + 1].toFloat(),
                        tiles[filteredIndex + 3].toFloat(),
                        tiles[filteredIndex + 2].toFloat(),
                        tiles[filteredIndex + 4].toFloat())
                }
                // Mode 3 records are a tile followed by four explicit vertex positions.
                3 -> {
                    filteredIndex = i * 9
                    buffer[cursor + 0] = tiles[filteredIndex + 1].toFloat()
                    buffer[cursor + 1] = tiles[filteredIndex + 2].toFloat()
                    buffer[cursor + 4] = tiles[filteredIndex + 3].toFloat()
                    buffer[cursor + 5] = tiles[filteredIndex + 4].toFloat()
                    buffer[cursor + 8] = tiles[filteredIndex + 5].toFloat()
                    buffer[cursor + 9] = tiles[filteredIndex + 6].toFloat()
                    buffer[cursor + 12] = tiles[filteredIndex + 7].toFloat()
                    buffer[cursor + 13] = tiles[filteredIndex + 8].toFloat()
                }
                // Mode 5 maps a 2500 by 1500 space onto -1..1, so x 1250 becomes 0 and y 1500
                // becomes 1. The first four tile values set the scales, and records start at tile
                // 4. uvRatioX reduces to tiles[2] / tiles[0].
                5 -> {
                    filteredIndex = i * 5 + 4
                    uvScaleX = tiles[0] / 2500f
                    uvScaleY = tiles[ONE_INDEX] / 1500f
                    uvRatioX = tiles[2] / 2500f / uvScaleX
                    uvRatioY = tiles[3] / 1500f / uvScaleY
                    setQuadUv(buffer, cursor,
                        tiles[filteredIndex + 1] / 1250f - 1f,
                        tiles[filteredIndex + 3] / 750f - 1f,
                        tiles[filteredIndex + 2] / 1250f - 1f,
                        tiles[filteredIndex + 4] / 750f - 1f)
                }
                else -> {
                    setQuadUv(buffer, cursor)
                    filteredIndex = i
                }
            }
            // Applies to every mode except 0 and an empty layout. The texture coordinates come
            // from the tile value that the record starts with.
            writeTileUv(tiles[filteredIndex], buffer, cursor, xs, ys, atlasW, atlasH)
            cursor += VERTEX_FLOATS_PER_QUAD
        }
    }

    /**
     * The effect layout shares the table format of buildQuadsFromLayout. Its tiles hold two frame
     * counts, then x1, x2, y1, y2, then one tile value per frame.
     */
    private fun buildNoteFxQuads(buffer: FloatArray, layout: IntArray) {
        val atlasW = layout[ONE_INDEX].toFloat()
        val atlasH = layout[2].toFloat()
        val xs = IntArray(layout[3] + 1) { layout[it + 3] }
        val ys = IntArray(layout[layout[3] + 4] + 1) { layout[it + 3 + xs.size] }
        val tiles = IntArray(layout.size - 3 - xs.size - ys.size) { layout[it + 3 + xs.size + ys.size] }

        firstNoteCount = tiles[ZERO_INDEX]
        secondNoteCount = tiles[ONE_INDEX]
        val totalNotes = firstNoteCount + secondNoteCount

        for (i in 0 until totalNotes) {
            // Each frame record stores, per vertex, the position, this frame's texture coordinates
            // and the next frame's texture coordinates.
            val base = i * 24
            buffer[base + 0] = tiles[2].toFloat()
            buffer[base + 1] = tiles[4].toFloat()

            buffer[base + 6] = tiles[3].toFloat()
            buffer[base + 7] = tiles[4].toFloat()

            buffer[base + 12] = tiles[2].toFloat()
            buffer[base + 13] = tiles[5].toFloat()

            buffer[base + 18] = tiles[3].toFloat()
            buffer[base + 19] = tiles[5].toFloat()

            val xCount = if (xs.size > 10) 100 else 10
            val yCount = if (ys.size > 10) 100 else 10
            // Only the tile's index digits are used here. The orientation digit is dropped.
            val variant = tiles[i + 6] / 10

            val u1 = xs[variant / (yCount * yCount) % xCount] / atlasW
            val u2 = xs[variant / (yCount * yCount * xCount) % xCount] / atlasW
            val v1 = ys[variant % yCount] / atlasH
            val v2 = ys[variant / yCount % yCount] / atlasH

            buffer[base + 2] = u2
            buffer[base + 3] = v2
            buffer[base + 8] = u1
            buffer[base + 9] = v2
            buffer[base + 14] = u2
            buffer[base + 15] = v1
            buffer[base + 20] = u1
            buffer[base + 21] = v1

            // The first sequence loops, so its last frame points back to frame 0. The second
            // sequence's last frame points to itself, and every other frame points to the one
            // after it.
            val targetIndex = when {
                i == firstNoteCount - 1 -> 0
                i == firstNoteCount + secondNoteCount - 1 -> firstNoteCount + secondNoteCount - 1
                else -> i + 1
            }

            val endVariant = tiles[targetIndex + 6] / 10
            val v3 = ys[endVariant % yCount] / atlasH
            val v4 = ys[endVariant / yCount % yCount] / atlasH
            val u3 = xs[endVariant / (yCount * yCount) % xCount] / atlasW
            val u4 = xs[endVariant / (yCount * yCount * xCount) % xCount] / atlasW

            buffer[base + 4] = u4
            buffer[base + 5] = v4
            buffer[base + 10] = u3
            buffer[base + 11] = v4
            buffer[base + 16] = u4
            buffer[base + 17] = v3
            buffer[base + 22] = u3
            buffer[base + 23] = v3
        }
    }
}
