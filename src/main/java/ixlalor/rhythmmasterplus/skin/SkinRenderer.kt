/*
 * Loads a skin from a JSON list of SkinConfig entries, uploads its images as OpenGL ES textures
 * and packs its quad geometry into two vertex buffers. loadSkin resolves one config per group from
 * SharedPreferences, then calls loadTexture or loadTextureRange for each image, and loadTexture
 * reads the shared assetPath field, so every load follows an assetPath assignment for its folder.
 * Texture ids go into fixed slots of textureIds. buildVertices decodes each config's integer
 * vertex arrays into 16-float quads at fixed offsets of one buffer, and a second buffer holds
 * note-effect animation frames at 24 floats each. The GL calls need a current GLES 2.0 context on
 * the calling thread.
 */
package ixlalor.rhythmmasterplus.skin

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.opengl.GLES20
import android.opengl.GLUtils
import com.google.gson.Gson
import ixlalor.rhythmmasterplus.RawResIds
import ixlalor.rhythmmasterplus.data.VertexBuffer
import ixlalor.rhythmmasterplus.util.logInfo
import ixlalor.rhythmmasterplus.util.readRawResource
import java.io.FileNotFoundException
import java.io.InputStream

class SkinRenderer(val context: Context) {

    // 顶点缓冲区
    var vertexBuffer: VertexBuffer? = null
    /**
     * Per-frame note-effect quads, each vertex holding x, y, then the current and the next frame's
     * u, v; built at the end of loadSkin.
     */
    var noteFxBuffer: VertexBuffer? = null

    /**
     * True when the decor skin supplies one keyboard quad per lane; the keyboard region then holds
     * lanes quads, otherwise a single quad.
     */
    var hasKeyboardKey = false
    /**
     * Chooses which extent of the last fever vertex entry is kept: its x extent when true, its y
     * extent otherwise.
     */
    var feverHorizontal = false
    /**
     * feverOffset is the start and feverWidth the end minus start; both keep their previous values
     * when the fever vertex array is empty, since loadSkin does not reset them.
     */
    var feverOffset = 0
    var feverWidth = 1

    // 纹理 ID 数组
    val textureIds = IntArray(31)

    // Solista 配置
    var skinTpOffset = 0
    /**
     * skinTpOffset and skinTpWidth hold the x start and extent of the last Solista entry, read
     * like the fever pair in horizontal mode.
     */
    var skinTpWidth = 1

    /**
     * Copied from the note-effect config; loadSkin only stores it.
     */
    var noteFxAlpha = false
    /**
     * cfrValue and gfrValue are copied unchanged from the note-effect config's cfr and gfr.
     */
    var cfrValue = 0.5
    /**
     * Head and tail frame counts of the note effect; the last head frame links back to frame 0 and
     * the last tail frame links to itself. Both are 1 when the effect has no frame data.
     */
    var noteFxTailCount = 0
    var gfrValue = 0.5
    var noteFxHeadCount = 0

    /**
     * Set only by mode-5 vertex data: the base scale is the first header pair over 2500 (x) and
     * 1500 (y), the delta is the second pair in the same units divided by the base; the last
     * mode-5 array processed wins.
     */
    var baseScaleX = 0f
    var baseScaleY = 0f
    var deltaScaleX = 0f
    var deltaScaleY = 0f

    /**
     * Maps "assetPath/name" to a GL texture id, 0 when no image decoded, so a repeated or missing
     * name is not reloaded within one loadSkin; it is cleared once all textures are loaded.
     */
    val textureCache = HashMap<String, Int>()
    /**
     * Folder prefix read by loadTexture; moving a load call across an assignment to it changes
     * which folder the image comes from.
     */
    var assetPath = ""

    /**
     * lanes is expected to be 4, 5 or 6: lanes - 4 picks per-layout single entries and noteOffset
     * the first of lanes consecutive entries. configs is reparsed on every call, so the fallbacks
     * below that overwrite fields of decorSkin or noteSkin only change this call's copies.
     */
    fun loadSkin(lanes: Int, prefs: SharedPreferences) {
        val gson = Gson()
        val configs = gson.fromJson(
            readRawResource(context, RawResIds.skins),
            Array<SkinConfig>::class.java
        ) ?: emptyArray()

        // Fallback chain: the config with id 1, else the first entry, else a default-constructed
        // SkinConfig when the list is empty.
        val defaultSkin = configs.find { it.id == 1 } ?: configs.firstOrNull() ?: SkinConfig()
        // Groups 0 to 4 are decor, note, note effect, combo and judgement; an id with no matching
        // config falls back to defaultSkin.
        fun getSkin(type: Int): SkinConfig {
            // The skin dialog saves the id picked for each group as skin_<group>, default 1.
            val id = prefs.getInt("skin_$type", 1)
            return configs.find { it.id == id } ?: defaultSkin
        }

        val decorSkin = getSkin(0)
        // Solista is matched by path, not by id: the decor skin names a folder, and that name must
        // equal some config's path.
        val solistaSkin = configs.find { it.path == decorSkin.solista } ?: defaultSkin
        val noteSkin = getSkin(1)
        val noteFxSkin = getSkin(2)
        val comboSkin = getSkin(3)
        val judgementSkin = getSkin(4)

        // 加载赛道纹理
        assetPath = "Gameplay/Skin/${decorSkin.path}"
        // Texture slots: 0 panel, 1 background, 2 track lines, 3 keyboard, 4 key light, 5 track
        // light, 6 panel light, 7-8 fever, 9 Solista, 10 score, 11-16 cyan notes, 17-22 green
        // notes, 23-27 note lines, 28 note effect, 29 combo, 30 judgement.
        loadTexture(0, decorSkin.trackPanel)

        // A background written as "$name" borrows another skin's background and vertices: the
        // first character is dropped and the rest matched against config paths, e.g. "$Dark" loads
        // from Gameplay/Skin/Dark.
        if (decorSkin.trackBackground.contains('$')) {
            val bgSkinName = decorSkin.trackBackground.substring(1)
            val bgSkin = configs.find { it.path == bgSkinName } ?: defaultSkin
            assetPath = "Gameplay/Skin/${bgSkin.path}"
            decorSkin.trackBackground = bgSkin.trackBackground
            decorSkin.trackBackgroundVertex = bgSkin.trackBackgroundVertex
        }
        loadTexture(1, decorSkin.trackBackground)

        // Restores the decor folder, because the borrowed background may have redirected
        // assetPath.
        assetPath = "Gameplay/Skin/${decorSkin.path}"
        // With several names, track lines and keyboard take entry lanes - 4 (0, 1 or 2) and the
        // two light groups take entry lanes; a single name serves every layout.
        loadTextureRange(decorSkin.trackLines, 2, lanes - 4, 1)
        loadTextureRange(decorSkin.keyboard, 3, lanes - 4, 1)
        loadTextureRange(decorSkin.keyLight, 4, lanes, 1)
        loadTextureRange(decorSkin.trackLight, 5, lanes, 1)
        loadTexture(6, decorSkin.panelLight)
        // Fever fills slots 7 and 8 from its first two names, or one name copied into both.
        loadTextureRange(decorSkin.fever, 7, 0, 2)

        // 加载 Solista
        assetPath = "Gameplay/Gui/Solista/${decorSkin.solista}"
        loadTexture(9, solistaSkin.skinTP)

        // 加载分数纹理
        if (decorSkin.score.isNotEmpty()) {
            assetPath = "Gameplay/Skin/${decorSkin.path}"
        } else {
            // Missing score art falls back to the default skin's images and vertices, loaded from
            // the default skin's folder.
            assetPath = "Gameplay/Skin/${defaultSkin.path}"
            decorSkin.score = defaultSkin.score
            decorSkin.scoreVertex = defaultSkin.scoreVertex
        }
        loadTexture(10, decorSkin.score)

        // 加载音符纹理
        assetPath = "Gameplay/Note/${noteSkin.path}"
        // 4 / 5 / 6 键布局在按键数据中的起始条目
        val noteOffset = when (lanes) {
            // Example: lanes 5 uses entries 4 to 8 of the per-lane arrays, lanes 6 uses 9 to 14.
            4 -> 0
            5 -> 4
            else -> 9
        }

        // One texture per lane in slots 11 and 17 onward; a single name fills all lanes slots.
        loadTextureRange(noteSkin.noteCyan, 11, noteOffset, lanes)
        loadTextureRange(noteSkin.noteGreen, 17, noteOffset, lanes)

        // Same fallback as the score: the default skin's note lines and their vertices.
        if (noteSkin.noteLine.isEmpty()) {
            assetPath = "Gameplay/Note/${defaultSkin.path}"
            noteSkin.noteLine = defaultSkin.noteLine
            noteSkin.noteLineVertex = defaultSkin.noteLineVertex
        }
        // Five note-line textures in slots 23 to 27, taken from the start of the array whatever
        // lanes is.
        loadTextureRange(noteSkin.noteLine, 23, 0, 5)

        // 音符特效纹理
        assetPath = "Gameplay/NoteFX/${noteFxSkin.path}"
        noteFxAlpha = noteFxSkin.noteFxAlpha
        loadTexture(28, noteFxSkin.noteFx)

        assetPath = "Gameplay/Combo/${comboSkin.path}"
        loadTexture(29, comboSkin.comboTexture)

        assetPath = "Gameplay/Judgement/${judgementSkin.path}"
        loadTexture(30, judgementSkin.judgementTexture)

        // 构建顶点缓冲 (82 quads * 4 vertices * 4 floats)
        textureCache.clear()
        // 82 quads of four vertices, each vertex x, y, u, v.
        val buffer = FloatArray(1312)

        // Quad 0 is a plain unit quad; later regions sit at fixed float offsets, and per-lane
        // regions reserve six quads (96 floats) so every layout fits, e.g. keyboard 64 to 159, key
        // light 160 to 255.
        UNIT_QUAD.copyInto(buffer, 0, 0, 16)
        UNIT_QUAD.copyInto(buffer, 0, 0, 16)

        buildVertices(buffer, 16, decorSkin.trackPanelVertex, 0, 1)
        buildVertices(buffer, 32, decorSkin.trackBackgroundVertex, 0, 1)
        buildVertices(buffer, 48, decorSkin.trackLinesVertex, lanes - 4, 1)

        // With per-lane keys the keyboard region holds lanes quads starting at entry noteOffset;
        // otherwise one quad picked by lanes - 4.
        if (decorSkin.keyboardKey) {
            hasKeyboardKey = true
            buildVertices(buffer, 64, decorSkin.keyboardVertex, noteOffset, lanes)
        } else {
            hasKeyboardKey = false
            buildVertices(buffer, 64, decorSkin.keyboardVertex, lanes - 4, 1)
        }

        buildVertices(buffer, 160, decorSkin.keyLightVertex, noteOffset, lanes)
        buildVertices(buffer, 256, decorSkin.trackLightVertex, noteOffset, lanes)
        buildVertices(buffer, 352, decorSkin.panelLightVertex, 0, 2)
        buildVertices(buffer, 384, decorSkin.feverVertex, 0, 2)
        buildVertices(buffer, 416, noteSkin.noteCyanVertex, noteOffset, lanes)
        buildVertices(buffer, 512, noteSkin.noteGreenVertex, noteOffset, lanes)
        // The note-line vertex array fills two regions: its first five entries at float 608 and,
        // at 688, lanes entries from noteOffset + 5, e.g. entries 5 to 8 for four lanes.
        buildVertices(buffer, 608, noteSkin.noteLineVertex, 0, 5)
        buildVertices(buffer, 688, noteSkin.noteLineVertex, noteOffset + 5, lanes)
        buildVertices(buffer, 784, comboSkin.comboTextureVertex, 0, 10)
        buildVertices(buffer, 944, judgementSkin.judgementTextureVertex, 0, 4)
        buildVertices(buffer, 1008, solistaSkin.skinTPVertex, 0, 9)
        buildVertices(buffer, 1152, decorSkin.scoreVertex, 0, 10)

        // 记录 Fever 和 Solista 信息
        feverHorizontal = decorSkin.feverHorizontal
        // Reads the position fields of the last entry. When that entry ends the array in the
        // five-value layout (code, x1, x2, y1, y2) of modes 2 and 5, size - 4 and size - 3 are x1
        // and x2, while last and size - 2 are y2 and y1, so the vertical width is y1 - y2.
        if (decorSkin.feverVertex.isNotEmpty()) {
            if (feverHorizontal) {
                feverOffset = decorSkin.feverVertex[decorSkin.feverVertex.size - 4]
                feverWidth = decorSkin.feverVertex[decorSkin.feverVertex.size - 3] - feverOffset
            } else {
                feverOffset = decorSkin.feverVertex.last()
                feverWidth = decorSkin.feverVertex[decorSkin.feverVertex.size - 2] - feverOffset
            }
        }

        // Same x1, x2 reading as a horizontal fever bar; the values stay as they were when the
        // Solista vertex array is empty.
        if (solistaSkin.skinTPVertex.isNotEmpty()) {
            skinTpOffset = solistaSkin.skinTPVertex[solistaSkin.skinTPVertex.size - 4]
            skinTpWidth = solistaSkin.skinTPVertex[solistaSkin.skinTPVertex.size - 3] - skinTpOffset
        }

        // 音符特效顶点缓冲 (24 floats per frame)
        val noteFxBufferArray = FloatArray(960)
        // The 960 floats hold 40 frames of 24. fxData uses the buildVertices header (mode, image
        // width, image height, column count - 1, columns, row count - 1, rows), then head count,
        // tail count, x1, x2, y1, y2, and one texture code per frame.
        val fxData = noteFxSkin.noteFxVertex

        // Fewer than four values means no header: one head and one tail frame are assumed and the
        // buffer stays all zeros.
        if (fxData.size < 4) {
            noteFxHeadCount = 1
            noteFxTailCount = 1
        } else {
            val imgW = fxData[1].toFloat()
            val imgH = fxData[2].toFloat()
            // The count field itself lands in cols[0], and likewise rows[0], so the listed edges
            // are addressed from index 1.
            val colCount = fxData[3] + 1
            val cols = IntArray(colCount)
            for (i in 0 until colCount) cols[i] = fxData[3 + i]

            val rowCount = fxData[3 + colCount] + 1
            val rows = IntArray(rowCount)
            for (i in 0 until rowCount) rows[i] = fxData[3 + colCount + i]

            val frames = IntArray(fxData.size - 3 - colCount - rowCount)
            for (i in 0 until frames.size) frames[i] = fxData[3 + colCount + rowCount + i]
            noteFxHeadCount = frames[0]
            noteFxTailCount = frames[1]

            val totalFrames = noteFxHeadCount + noteFxTailCount
            // Row and column indices take one decimal digit each with at most 10 entries, two
            // digits beyond that.
            val rowMul = if (rowCount > 10) 100 else 10
            val colMul = if (colCount > 10) 100 else 10

            for (i in 0 until totalFrames) {
                val offset = i * 24
                // Every frame shares one screen rectangle; only the texture coordinates change per
                // frame.
                val padX1 = frames[2].toFloat()
                val padX2 = frames[3].toFloat()
                val quadY1 = frames[4].toFloat()
                val quadY2 = frames[5].toFloat()

                noteFxBufferArray[offset + 0] = padX1; noteFxBufferArray[offset + 1] = quadY1
                noteFxBufferArray[offset + 6] = padX2; noteFxBufferArray[offset + 7] = quadY1
                noteFxBufferArray[offset + 12] = padX1; noteFxBufferArray[offset + 13] = quadY2
                noteFxBufferArray[offset + 18] = padX2; noteFxBufferArray[offset + 19] = quadY2

                // The orientation digit is dropped; the remaining digits, right to left, index
                // rows, rows, cols, cols. Example with one-digit fields: 43210 / 10 = 4321 gives
                // rows[1], rows[2], cols[3], cols[4].
                var idx1 = frames[i + 6] / 10
                val y1b = rows[idx1 % rowMul] / imgH; idx1 /= rowMul
                val y1t = rows[idx1 % rowMul] / imgH; idx1 /= rowMul
                val x1l = cols[idx1 % colMul] / imgW; idx1 /= colMul
                val x1r = cols[idx1 % colMul] / imgW

                // Fixed corner layout equal to orientation code 0 in buildVertices: the first
                // vertex gets the later column and the later row.
                noteFxBufferArray[offset + 2] = x1r; noteFxBufferArray[offset + 3] = y1t
                noteFxBufferArray[offset + 8] = x1l; noteFxBufferArray[offset + 9] = y1t
                noteFxBufferArray[offset + 14] = x1r; noteFxBufferArray[offset + 15] = y1b
                noteFxBufferArray[offset + 20] = x1l; noteFxBufferArray[offset + 21] = y1b

                // The next frame's coordinates are stored beside the current ones. Example head 3,
                // tail 2: 0→1, 1→2, 2→0, 3→4, 4→4.
                val idx2 = if (i == noteFxHeadCount - 1) 0 else if (i == (noteFxHeadCount + noteFxTailCount - 1)) noteFxHeadCount + noteFxTailCount - 1 else i + 1
                var idx3 = frames[idx2 + 6] / 10
                val y2b = rows[idx3 % rowMul] / imgH; idx3 /= rowMul
                val y2t = rows[idx3 % rowMul] / imgH; idx3 /= rowMul
                val x2l = cols[idx3 % colMul] / imgW; idx3 /= colMul
                val x2r = cols[idx3 % colMul] / imgW

                noteFxBufferArray[offset + 4] = x2r; noteFxBufferArray[offset + 5] = y2t
                noteFxBufferArray[offset + 10] = x2l; noteFxBufferArray[offset + 11] = y2t
                noteFxBufferArray[offset + 16] = x2r; noteFxBufferArray[offset + 17] = y2b
                noteFxBufferArray[offset + 22] = x2l; noteFxBufferArray[offset + 23] = y2b
            }
        }

        cfrValue = noteFxSkin.cfr
        gfrValue = noteFxSkin.gfr

        // Vertices here are 6 floats (24 bytes): attribute 0 takes x, y, u, v and attribute 1 the
        // next frame's u, v at byte 16.
        val fxVB = VertexBuffer(noteFxBufferArray)
        GLES20.glVertexAttribPointer(0, 4, GLES20.GL_FLOAT, false, 24, 0)
        GLES20.glEnableVertexAttribArray(0)
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 24, 16)
        GLES20.glEnableVertexAttribArray(1)
        noteFxBuffer = fxVB

        // Main quads are 16-byte vertices read whole by attribute 0; set last, this attribute-0
        // layout is the one in effect when loadSkin returns.
        val vbObj = VertexBuffer(buffer)
        GLES20.glVertexAttribPointer(0, 4, GLES20.GL_FLOAT, false, 16, 0)
        GLES20.glEnableVertexAttribArray(0)
        vertexBuffer = vbObj
    }

    /**
     * Only a missing file maps to null; other I/O errors propagate.
     */
    private fun openAsset(path: String): InputStream? {
        return try {
            context.resources.assets.open(path)
        } catch (e: FileNotFoundException) {
            null
        }
    }

    /**
     * Sets textureIds[index] to a GL id, or 0 when name is empty or no image decodes. The .png is
     * tried first, then .jpg, and the missing-image log fires only when both are absent.
     */
    fun loadTexture(index: Int, name: String) {
        var textureId = 0
        if (name.isNotEmpty()) {
            val cacheKey = "$assetPath/$name"
            if (!textureCache.containsKey(cacheKey)) {
                var bitmap: Bitmap? = null
                val pngStream = openAsset("$cacheKey.png")
                bitmap = if (pngStream != null) {
                    pngStream.use { BitmapFactory.decodeStream(it) }
                } else {
                    val jpgStream = openAsset("$cacheKey.jpg")
                    if (jpgStream == null) logInfo("皮肤贴图缺失: $cacheKey")
                    jpgStream?.use { BitmapFactory.decodeStream(it) }
                }

                var texId = 0
                if (bitmap != null) {
                    val texArray = IntArray(1)
                    GLES20.glGenTextures(1, texArray, 0)
                    texId = texArray[0]

                    if (texId != 0) {
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId)
                        // Repeat wrapping with trilinear mipmap filtering; the glGenerateMipmap
                        // call after the upload is what makes the mipmap minification filter
                        // usable.
                        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT)
                        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT)
                        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR)
                        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
                        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
                        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D)
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
                        // The pixels now live in GL memory, so the bitmap is released.
                        bitmap.recycle()
                        texId = texArray[0]
                    }
                }
                // Stored even when 0, so a missing image is looked up only once until the cache is
                // cleared.
                textureCache[cacheKey] = texId
            }
            textureId = textureCache[cacheKey] ?: 0
        }
        textureIds[index] = textureId
    }

    /**
     * Loads names[offset until offset + count] into slots from startIdx. A single name is loaded
     * once and its id copied into the next count - 1 slots, e.g. startIdx 11, count 6 fills 12 to
     * 16. An empty array leaves the slots holding earlier values.
     */
    fun loadTextureRange(names: Array<String>, startIdx: Int, offset: Int, count: Int) {
        if (names.isNotEmpty()) {
            if (names.size == 1) {
                loadTexture(startIdx, names[0])
                textureIds.fill(textureIds[startIdx], startIdx + 1, startIdx + count)
            } else {
                for (i in offset until offset + count) {
                    loadTexture(startIdx + i - offset, names[i])
                }
            }
        }
    }

    /**
     * Writes lodCount quads of 16 floats from out[dstOffset], using entries lodOffset onward.
     * data[0] selects the format: an empty array gives unit quads, 0 gives width and height pairs,
     * any other value an atlas header followed by per-entry texture codes and positions.
     */
    fun buildVertices(out: FloatArray, dstOffset: Int, data: IntArray, lodOffset: Int, lodCount: Int) {
        var off = dstOffset
        if (data.isEmpty()) {
            for (i in 0 until lodCount) {
                UNIT_QUAD.copyInto(out, off, 0, 16)
                off += 16
            }
            return
        }

        // Mode 0: entry i spans x from 0 to data[2i+1] and y from data[2i+2] down to 0, keeping
        // the unit quad's full-image texture coordinates. Example i = 1: right = data[3], top =
        // data[4].
        if (data[0] == 0) {
            for (i in lodOffset until lodOffset + lodCount) {
                UNIT_QUAD.copyInto(out, off, 0, 16)
                val right = data[i * 2 + 1].toFloat()
                val top = data[i * 2 + 2].toFloat()

                setQuadPositions(out, off, 0f, top, right, 0f)
                off += 16
            }
            return
        }

        // Atlas header: image size in pixels, then edge lists whose pixel values divided by that
        // size become 0 to 1 texture coordinates.
        val imgW = data[1].toFloat()
        val imgH = data[2].toFloat()
        val colCount = data[3] + 1
        val cols = IntArray(colCount)
        for (i in 0 until colCount) cols[i] = data[3 + i]

        val rowCount = data[3 + colCount] + 1
        val rows = IntArray(rowCount)
        for (i in 0 until rowCount) rows[i] = data[3 + colCount + i]

        // Mode 2 and 5 entries take 5 ints and mode 3 entries 9; in mode 5 the first four values
        // are a scale header, shifting each entry by four.
        val textureData = IntArray(data.size - 3 - colCount - rowCount)
        for (i in 0 until textureData.size) textureData[i] = data[3 + colCount + rowCount + i]

        for (i in lodOffset until lodOffset + lodCount) {
            // 当前条目在 textureData 中保存纹理编码的位置
            var entryIdx = i
            when (data[0]) {
                // Mode 2: code, x1, x2, y1, y2 give an axis-aligned rectangle.
                2 -> {
                    entryIdx = 5 * i
                    val tx1 = textureData[entryIdx + 1].toFloat()
                    val ty1 = textureData[entryIdx + 3].toFloat()
                    val tx2 = textureData[entryIdx + 2].toFloat()
                    val ty2 = textureData[entryIdx + 4].toFloat()

                    out[off + 0] = tx1; out[off + 1] = ty1
                    out[off + 4] = tx2; out[off + 5] = ty1
                    out[off + 8] = tx1; out[off + 9] = ty2
                    out[off + 12] = tx2; out[off + 13] = ty2
                    off += 16
                }
                // Mode 3: code, then four free (x, y) corners in vertex order, so the quad can be
                // skewed.
                3 -> {
                    entryIdx = 9 * i
                    val tx1 = textureData[entryIdx + 1].toFloat()
                    val ty1 = textureData[entryIdx + 2].toFloat()
                    val tx2 = textureData[entryIdx + 3].toFloat()
                    val ty2 = textureData[entryIdx + 4].toFloat()
                    val tx3 = textureData[entryIdx + 5].toFloat()

                    val ty3 = textureData[entryIdx + 6].toFloat()
                    val tx4 = textureData[entryIdx + 7].toFloat()
                    val ty4 = textureData[entryIdx + 8].toFloat()

                    out[off + 0] = tx1; out[off + 1] = ty1
                    out[off + 4] = tx2; out[off + 5] = ty2
                    out[off + 8] = tx3; out[off + 9] = ty3
                    out[off + 12] = tx4; out[off + 13] = ty4
                    off += 16
                }
                // Mode 5: positions in a 2500 by 1500 design space mapped to -1..1, e.g. x 1875
                // gives 1875 / 1250 - 1 = 0.5 and y 375 gives 375 / 750 - 1 = -0.5.
                5 -> {
                    val base = 5 * i
                    entryIdx = base + 4
                    baseScaleX = textureData[0] / 2500f
                    baseScaleY = textureData[1] / 1500f
                    deltaScaleX = (textureData[2] / 2500f) / baseScaleX
                    deltaScaleY = (textureData[3] / 1500f) / baseScaleY

                    val x1 = textureData[base + 5] / 1250f - 1f
                    val x2 = textureData[base + 6] / 1250f - 1f
                    val y1 = textureData[base + 7] / 750f - 1f
                    val y2 = textureData[base + 8] / 750f - 1f

                    out[off + 0] = x1; out[off + 1] = y1
                    out[off + 4] = x2; out[off + 5] = y1
                    out[off + 8] = x1; out[off + 9] = y2
                    out[off + 12] = x2; out[off + 13] = y2
                    off += 16
                }
                else -> {
                    // Any other mode: a full-screen quad, with the entry's code at textureData[i].
                    out[off + 0] = -1f; out[off + 1] = 1f
                    out[off + 4] = 1f; out[off + 5] = 1f
                    out[off + 8] = -1f; out[off + 9] = -1f
                    out[off + 12] = 1f; out[off + 13] = -1f
                    off += 16
                }
            }

            // Texture code read right to left: orientation digit, row index, row index, column
            // index, column index. Example with at most 10 rows and columns, 43212: type 2, v1 =
            // rows[1]/imgH, v2 = rows[2]/imgH, u1 = cols[3]/imgW, u2 = cols[4]/imgW.
            val index = textureData[entryIdx]
            val rowBase = if (rowCount <= 10) 10 else 100
            val colBase = if (colCount > 10) 100 else 10

            var ix = index / 10
            val v1 = rows[ix % rowBase] / imgH; ix /= rowBase
            val v2 = rows[ix % rowBase] / imgH; ix /= rowBase
            val u1 = cols[ix % colBase] / imgW; ix /= colBase
            val u2 = cols[ix % colBase] / imgW

            val type = index % 10
            // off already points past this quad, so stepping back 16 reaches its first float.
            val offsetIdx = off - 16

            // Orientation chooses the corner each vertex gets, in UNIT_QUAD vertex order: 2 is
            // upright, 0 turns 180 degrees, 4 and 6 mirror, 1 and 3 are quarter turns, 5 and 7
            // swap the u and v axes. Codes 8 and 9 write no texture coordinates.
            when (type) {
                0 -> {
                    out[offsetIdx + 2] = u2; out[offsetIdx + 3] = v2
                    out[offsetIdx + 6] = u1; out[offsetIdx + 7] = v2
                    out[offsetIdx + 10] = u2; out[offsetIdx + 11] = v1
                    out[offsetIdx + 14] = u1; out[offsetIdx + 15] = v1
                }
                1 -> {
                    out[offsetIdx + 2] = u1; out[offsetIdx + 3] = v2
                    out[offsetIdx + 6] = u1; out[offsetIdx + 7] = v1
                    out[offsetIdx + 10] = u2; out[offsetIdx + 11] = v2
                    out[offsetIdx + 14] = u2; out[offsetIdx + 15] = v1
                }
                2 -> {
                    out[offsetIdx + 2] = u1; out[offsetIdx + 3] = v1
                    out[offsetIdx + 6] = u2; out[offsetIdx + 7] = v1
                    out[offsetIdx + 10] = u1; out[offsetIdx + 11] = v2
                    out[offsetIdx + 14] = u2; out[offsetIdx + 15] = v2
                }
                3 -> {
                    out[offsetIdx + 2] = u2; out[offsetIdx + 3] = v1
                    out[offsetIdx + 6] = u2; out[offsetIdx + 7] = v2
                    out[offsetIdx + 10] = u1; out[offsetIdx + 11] = v1
                    out[offsetIdx + 14] = u1; out[offsetIdx + 15] = v2
                }
                4 -> {
                    out[offsetIdx + 2] = u1; out[offsetIdx + 3] = v2
                    out[offsetIdx + 6] = u2; out[offsetIdx + 7] = v2
                    out[offsetIdx + 10] = u1; out[offsetIdx + 11] = v1
                    out[offsetIdx + 14] = u2; out[offsetIdx + 15] = v1
                }
                5 -> {
                    out[offsetIdx + 2] = u1; out[offsetIdx + 3] = v1
                    out[offsetIdx + 6] = u1; out[offsetIdx + 7] = v2
                    out[offsetIdx + 10] = u2; out[offsetIdx + 11] = v1
                    out[offsetIdx + 14] = u2; out[offsetIdx + 15] = v2
                }
                6 -> {
                    out[offsetIdx + 2] = u2; out[offsetIdx + 3] = v1
                    out[offsetIdx + 6] = u1; out[offsetIdx + 7] = v1
                    out[offsetIdx + 10] = u2; out[offsetIdx + 11] = v2
                    out[offsetIdx + 14] = u1; out[offsetIdx + 15] = v2
                }
                7 -> {
                    out[offsetIdx + 2] = u2; out[offsetIdx + 3] = v2
                    out[offsetIdx + 6] = u2; out[offsetIdx + 7] = v1
                    out[offsetIdx + 10] = u1; out[offsetIdx + 11] = v2
                    out[offsetIdx + 14] = u1; out[offsetIdx + 15] = v1
                }
            }
        }
    }

    /**
     * UNIT_QUAD is four vertices of x, y, u, v covering -1..1, with v = 0 on the upper vertices,
     * in the order top-left, top-right, bottom-left, bottom-right.
     */
    companion object {
        // 单位四边形顶点数据
        @JvmField
        val UNIT_QUAD = floatArrayOf(
            -1f, 1f, 0f, 0f, 1f, 1f, 1f, 0f,
            -1f, -1f, 0f, 1f, 1f, -1f, 1f, 1f
        )

        // 写入四边形四个顶点的位置 (x1, y1) - (x2, y2)
        @JvmStatic
        fun setQuadPositions(out: FloatArray, offset: Int, x1: Float, y1: Float, x2: Float, y2: Float) {
            // Touches only the x, y slots of each vertex, so texture coordinates already there
            // survive.
            out[offset] = x1
            out[offset + 1] = y1
            out[offset + 4] = x2
            out[offset + 5] = y1
            out[offset + 8] = x1
            out[offset + 9] = y2
            out[offset + 12] = x2
            out[offset + 13] = y2
        }

        // 写入四边形四个顶点的纹理坐标
        @JvmStatic
        fun setQuadTexCoords(out: FloatArray, offset: Int, u1: Float, v1: Float, u2: Float, v2: Float) {
            // Same corner layout as orientation code 2 in buildVertices.
            out[offset + 2] = u1
            out[offset + 3] = v1
            out[offset + 6] = u2
            out[offset + 7] = v1
            out[offset + 10] = u1
            out[offset + 11] = v2
            out[offset + 14] = u2
            out[offset + 15] = v2
        }

        // 写入旋转 90 度后的纹理坐标
        @JvmStatic
        fun setQuadTexCoordsRotated(out: FloatArray, offset: Int, u1: Float, v1: Float, u2: Float, v2: Float) {
            // Same layout as orientation code 5: u changes down the quad and v across it.
            out[offset + 2] = u1
            out[offset + 3] = v1
            out[offset + 6] = u1
            out[offset + 7] = v2
            out[offset + 10] = u2
            out[offset + 11] = v1
            out[offset + 14] = u2
            out[offset + 15] = v2
        }
    }
}
