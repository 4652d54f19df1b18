package app.util

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Looper
import android.os.Trace
import android.provider.OpenableColumns
import android.util.Log
import android.view.Display
import android.view.View
import android.view.ViewAnimationUtils
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatDrawableManager
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import apiclient.ClientSettings
import bitstream.BitReader
import com.google.android.gms.common.api.b_2
import com.google.android.gms.common.api.d_2
import com.google.android.gms.common.api.e_2
import com.google.android.gms.internal.appindex.zzau
import com.google.android.material.internal.CheckableImageButton
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import curve.ConstantInterpolator
import curve.LinearInterpolator
import curve.SplineInterpolator
import fileio.FileIo
import functions.AudioPlayer
import ixlalor.rhythmmasterplus.UiTask
import ixlalor.rhythmmasterplus.data.KeyModeLabels
import ixlalor.rhythmmasterplus.data.LocalSongLoader
import ixlalor.rhythmmasterplus.data.Song
import ixlalor.rhythmmasterplus.data.SongInfoIxlalor
import ixlalor.rhythmmasterplus.data.SongInfoLocal
import ixlalor.rhythmmasterplus.data.Track
import ixlalor.rhythmmasterplus.rmpmaker.RmpMakerConfigDialog
import ixlalor.rhythmmasterplus.rmpmaker.SaveRmpTask
import ixlalor.rhythmmasterplus.util.AudioUtil
import ixlalor.rhythmmasterplus.util.RmpUtil
import mesh.RmpCompanion
import mesh.RmpCompanionSet
import motion.AnimationTarget
import parsing.ByteReader
import parsing.InflateUtil
import reveal.RevealEvaluator
import reveal.RevealInfo
import reveal.RevealProperty
import reveal.RevealView
import socketio.SocketSink
import socketio.SocketSource
import socketio.SocketTimeout
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.reflect.Constructor
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.net.Socket
import java.util.Arrays
import java.util.zip.Inflater
import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.min
import kotlin.reflect.KClass

abstract class SharedUtils {
    abstract fun getPropertyNames(type: Class<*>?): Array<String>

    abstract fun evaluate(i: Double): Double

    abstract fun evaluateInto(i: Double, v: DoubleArray)

    abstract val timePoints: DoubleArray

    abstract fun getFloatValue(s: Any): Float

    abstract fun supportsType(type: Class<*>): Boolean

    /** Creates a client by delegating to [buildClient]. */
    open fun createClient(
        context: Context, looper: Looper,
        clientSettings: ClientSettings?, clientOptions: Any?,
        connectedListener: d_2,
        connectionFailedListener: e_2
    ): b_2 {
        return buildClient(context, looper, clientSettings, clientOptions, connectedListener,
            connectionFailedListener)
    }

    /** Builds the client; subclasses that create clients must override this. */
    open fun buildClient(
        context: Context, looper: Looper,
        clientSettings: ClientSettings?, apiOptions: Any?,
        connectedListener: d_2?,
        connectionFailedListener: e_2?
    ): b_2 {
        throw UnsupportedOperationException("buildClient must be implemented")
    }

    abstract fun filterNames(key: String, names: List<*>): List<*>

    abstract fun findFieldMethod(type: Class<*>, f: Field): Method

    abstract fun getConstructorFor(type: Class<*>?): Constructor<*>

    abstract fun configureAnimation(o: AnimationTarget, start: Float, end: Float)

    abstract fun getValueAt(i: Double): Double

    abstract fun fillValues(i: Double, f: DoubleArray)

    abstract fun fillFloatValues(i: Double, v: FloatArray)

    abstract fun setFloatValue(target: Any, value: Float)

    companion object {
        @JvmField
        var appContext: Context? = null

        @JvmField
        var cachedFlag: Boolean? = null

        @JvmField
        var traceTagAppValue: Long = 0L

        @JvmField
        var isTagEnabledMethod: Method? = null

        @JvmStatic
        fun isGetsocknameFailure(e: AssertionError): Boolean {
            // Matches only when the error has a cause and its message contains "getsockname
            // failed".
            return e.cause != null && e.message?.contains("getsockname failed") == true
        }

        /**
         * Uses [Trace.isEnabled] directly; falls back to calling `Trace.isTagEnabled`
         * via reflection once the method has been looked up.
         */
        @JvmStatic
        fun isTraceTagEnabled(): Boolean {
            try {
                if (isTagEnabledMethod == null) {
                    return Trace.isEnabled()
                }
            } catch (ignored: NoSuchMethodError) {
            } catch (ignored: NoClassDefFoundError) {
            }
            return try {
                if (isTagEnabledMethod == null) {
                    traceTagAppValue = Trace::class.java.getField("TRACE_TAG_APP").getLong(null)
                    isTagEnabledMethod = Trace::class.java.getMethod("isTagEnabled", Long::class.javaPrimitiveType)
                }
                isTagEnabledMethod!!.invoke(null, traceTagAppValue) as Boolean
            } catch (exception: Exception) {
                // An exception thrown inside isTagEnabled is rethrown unwrapped (or wrapped once
                // if checked). Only lookup or access failures are logged and read as "disabled".
                if (exception is InvocationTargetException) {
                    val cause = exception.cause
                    if (cause is RuntimeException) {
                        throw cause
                    }
                    throw RuntimeException(cause)
                }
                Log.v("Trace", "Unable to call isTagEnabled via reflection", exception)
                false
            }
        }

        @JvmStatic
        fun isWhitespaceOrSpace(c: Char): Boolean {
            return Character.isWhitespace(c) || Character.isSpaceChar(c)
        }

        @JvmStatic
        fun walkParentChain(
            connection: InputConnection?,
            editorInfo: EditorInfo, v: View
        ) {
            if (connection != null && editorInfo.hintText == null) {
                var parent = v.parent
                while (parent is View) {
                    parent = parent.getParent()
                }
            }
        }

        @JvmStatic
        fun decodeSegments(data: ByteReader): ArrayList<RmpCompanionSet>? {
            var data = data

            val typeCode = data.readUnsignedByte()
            if (typeCode != 0) return null
            data.skip(7)

            val magic = data.readInt()
            if (magic == 0x64666c38) {
                // raw deflate-compressed payload
                val decompressed = ByteReader()
                // The `true` argument makes the Inflater expect raw deflate data with no zlib
                // header or checksum. `end()` in the finally block frees the native inflater even
                // if inflation throws.
                val inflater = Inflater(true)
                var success = false
                try {
                    success = InflateUtil.inflate(data, decompressed, inflater)
                } finally {
                    inflater.end()
                }
                if (!success) return null
                // From here on, every offset, including the bit reader's backing array, refers to
                // the decompressed buffer, not the input.
                data = decompressed
            } else if (magic != 0x72617720) {
                return null
            }

            val companions = ArrayList<RmpCompanionSet>()
            var position = data.position
            val limit = data.limit

            while (position < limit) {
                val length = data.readInt()
                // The length is counted from the start of its own length field. A zero or negative
                // length, or one whose sum overflows, gives nextPosition <= position and is
                // rejected, so the loop always advances.
                val nextPosition = position + length
                if (nextPosition <= position || nextPosition > limit) return null

                val segmentType = data.readInt()
                // Segments with any other type are skipped whole, so unknown segment types do not
                // stop decoding.
                if (segmentType != 0x6d657368) {
                    data.setPosition(nextPosition)
                    position = nextPosition
                    continue
                }

                val vertexCount = data.readInt()
                if (vertexCount < 0 || vertexCount > 10000) return null
                val vertices = FloatArray(vertexCount)
                for (i in 0 until vertexCount) {
                    vertices[i] = data.readFloat()
                }

                val noteCount = data.readInt()
                if (noteCount < 0 || noteCount > 32000) return null
                // Bits per zigzag delta is ceil(log2(2 * vertexCount)); the doubling leaves room
                // for the sign bit. Example: 100 vertices gives log2(200) ≈ 7.64, so 8 bits.
                val maxVertexBitWidth =
                    ceil(ln(2.0 * vertexCount) / ln(2.0)).toInt()
                val reader =
                    BitReader(data.data, data.data.size)
                // The bit reader shares the byte array but not the byte reader's position. The
                // byte reader is only moved again by the setPosition to nextPosition at the end of
                // the segment.
                reader.setBitPosition(data.position * 8)

                // Each note holds 5 vertex indices, stored as zigzag-encoded deltas
                val resolvedNotes = FloatArray(noteCount * 5)
                // Each of the five columns keeps its own running index, so a delta is relative to
                // the same column of the previous note. All columns start from 0.
                val lastIndices = IntArray(5)
                var outputOffset = 0
                for (note in 0 until noteCount) {
                    for (value in 0 until 5) {
                        val previous = lastIndices[value]
                        val zigZag = reader.readBits(maxVertexBitWidth)
                        // Zigzag decode: 0→0, 1→-1, 2→1, 3→-2, 4→2.
                        val delta = (zigZag shr 1) xor -(zigZag and 1)
                        val index = previous + delta
                        if (index >= vertexCount || index < 0) {
                            return null
                        }
                        resolvedNotes[outputOffset] = vertices[index]
                        lastIndices[value] = index
                        outputOffset++
                    }
                }

                // Align to the next byte boundary
                reader.setBitPosition((reader.getBitPosition() + 7) and 7.inv())

                // The count is read after the byte alignment, straight from the bit stream.
                val companionCount = reader.readBits(32)
                // Each companion needs at least 48 bits (two colors and a point count)
                val remainingBits = limit.toLong() * 8 - reader.getBitPosition().toLong()
                // Each companion needs at least 8 + 8 + 32 = 48 bits, so a count larger than the
                // remaining bits / 48 cannot be valid. This check runs before the array is
                // allocated. Example: 960 bits left allows at most 20 companions.
                if (companionCount < 0 || companionCount.toLong() > remainingBits / 48) {
                    return null
                }
                val companionArray = arrayOfNulls<RmpCompanion>(companionCount)
                for (i in 0 until companionCount) {
                    val colorA = reader.readBits(8)
                    val colorB = reader.readBits(8)
                    val pointCount = reader.readBits(32)
                    if (pointCount < 0 || pointCount > 128000) {
                        return null
                    }

                    val indexBitWidth =
                        ceil(ln(2.0 * noteCount) / ln(2.0)).toInt()
                    val points = FloatArray(pointCount * 3)
                    val edges = FloatArray(pointCount * 2)
                    var previous = 0
                    for (pointIndex in 0 until pointCount) {
                        val zigZag = reader.readBits(indexBitWidth)
                        // Point indices are delta-coded against the previous point of the same
                        // companion, starting from 0, and each one selects a whole note.
                        val index = previous + ((zigZag shr 1) xor -(zigZag and 1))
                        previous = index
                        if (previous < 0 || previous >= noteCount) {
                            return null
                        }
                        // The first three values of a note go to points and the last two go to
                        // edges.
                        val noteOffset = previous * 5
                        points[pointIndex * 3] = resolvedNotes[noteOffset]
                        points[pointIndex * 3 + 1] = resolvedNotes[noteOffset + 1]
                        points[pointIndex * 3 + 2] = resolvedNotes[noteOffset + 2]
                        edges[pointIndex * 2] = resolvedNotes[noteOffset + 3]
                        edges[pointIndex * 2 + 1] = resolvedNotes[noteOffset + 4]
                    }
                    companionArray[i] = RmpCompanion(colorA, points, edges, colorB)
                }

                companions.add(RmpCompanionSet(companionArray))
                data.setPosition(nextPosition)
                position = nextPosition
            }

            return companions
        }

        @JvmStatic
        fun initTracks(q: RmpMakerConfigDialog) {
            // Runs once per dialog. Tracks are numbered from 3, so trackCount 4 creates Track(3)
            // through Track(6).
            if (q.tracksInitialized) return
            val rmp = q.rmp
            rmp.tracks.clear()
            for (i in 0 until q.trackCount) {
                rmp.tracks.add(Track(i + 3))
            }
            q.tracksInitialized = true
        }

        @JvmStatic
        fun queryDisplayName(q: RmpMakerConfigDialog, uri: Uri): String? {
            val cursor: Cursor? = try {
                q.context.contentResolver.query(
                    uri,
                    arrayOf(OpenableColumns.DISPLAY_NAME),
                    null,
                    null,
                    null
                )
            } catch (e: Exception) {
                AudioUtil.logError(e); return null
            }
            if (cursor == null) return null
            return try {
                // use() closes the cursor on every path; only the first row's display name is
                // read.
                cursor.use { cur -> if (cur.moveToFirst()) cur.getString(0) else null }
            } catch (e: Exception) {
                AudioUtil.logError(e); null
            }
        }

        /** Reads the PCR of a transport stream packet, or -9223372036854775807 if unavailable. */
        @JvmStatic
        fun readTimestamp(
            data: ByteReader,
            packetOffset: Int, pid: Int
        ): Long {
            data.setPosition(packetOffset)
            if (data.bytesLeft() < 5) return -9223372036854775807L
            val header = data.readInt()
            // 0x800000 is the transport error indicator. A flagged packet, or one whose PID
            // differs, yields the sentinel.
            if ((header and 0x800000) != 0
                || (header and 0x1fff00) shr 8 != pid
            ) return -9223372036854775807L
            val afLength = (header and 0x20) != 0
            // The adaptation field must be present, at least 7 bytes long (flags + 6 PCR bytes),
            // and carry the PCR flag (0x10). The short-circuit order matters because each
            // readUnsignedByte advances the position.
            if (!afLength || data.readUnsignedByte() < 7 || data.bytesLeft() < 7 || (data.readUnsignedByte() and 0x10) != 0x10) return -9223372036854775807L
            val pcrBytes = ByteArray(6)
            data.readBytes(pcrBytes, 0, pcrBytes.size)
            // Rebuilds the 33-bit PCR base (90 kHz units) from the top 33 of the 48 bits. The
            // 6-bit reserved field and the 9-bit extension in the low bits are dropped.
            return (pcrBytes[0].toLong() and 0xFFL) shl 25 or
                    ((pcrBytes[1].toLong() and 0xFFL) shl 17) or
                    ((pcrBytes[2].toLong() and 0xFFL) shl 9) or
                    ((pcrBytes[3].toLong() and 0xFFL) shl 1) or
                    ((pcrBytes[4].toLong() and 0xFFL) shr 7)
        }

        @JvmStatic
        fun applyIconTint(
            layout: TextInputLayout,
            iconView: CheckableImageButton,
            endIconTintList: ColorStateList?
        ) {
            val icon = iconView.drawable
            // Set the endIconTintList color to the icon
            if (iconView.drawable != null && endIconTintList != null && endIconTintList.isStateful) {
                // The tint is resolved against the layout's state followed by the icon's own
                // state. Example: [focused] + [pressed] gives [focused, pressed].
                val originalStateSet = layout.drawableState
                val iconButtonStateSet = iconView.drawableState
                val mergedStateSet =
                    Arrays.copyOf(originalStateSet, originalStateSet.size + iconButtonStateSet.size)
                System.arraycopy(
                    iconButtonStateSet,
                    0,
                    mergedStateSet,
                    originalStateSet.size,
                    iconButtonStateSet.size
                )
                val newIconColor = endIconTintList.getColorForState(
                    mergedStateSet, endIconTintList.defaultColor
                )
                // mutate() keeps the tint off other users of the same drawable resource.
                val mutateIcon: Drawable = icon!!.mutate()
                DrawableCompat.setTintList(mutateIcon, ColorStateList.valueOf(newIconColor))
                iconView.setImageDrawable(mutateIcon)
            }
        }

        @JvmStatic
        fun releasePlayer(q: RmpMakerConfigDialog) {
            val player = q.player
            if (q.released) return
            q.released = true
            // stop() 可能因播放器不在 Prepared 状态而失败
            try {
                // Each step has its own try so that a failing stop() or reset() still lets
                // release() run.
                player.stop()
            } catch (e: Exception) {
                AudioUtil.logInfo("释放播放器时 stop 失败（非 Prepared 状态）: ${e.message}")
            }
            try {
                player.reset()
            } catch (e: Exception) {
                AudioUtil.logError(e)
            }
            try {
                player.release()
            } catch (e: Exception) {
                AudioUtil.logError(e)
            }
        }

        @JvmStatic
        fun showProgressAndRun(
            q: RmpMakerConfigDialog,
            audio: AudioPlayer,
            music: AudioPlayer
        ) {
            val activity = q.context
            // The progress dialog cannot be cancelled by the user.
            val dialog = AlertDialog.Builder(activity)
                .setView(ProgressBar(activity))
                .setCancelable(false)
                .create()
            dialog.show()
            Thread(
                UiTask(
                    music, q, dialog,
                    audio
                )
            ).start()
        }

        @JvmStatic
        fun exportSongFiles(q: RmpMakerConfigDialog) {
            // An empty key is rejected before any path is built, because it would make baseDir the
            // bare "song/" directory.
            if (q.songKey.isEmpty()) throw Exception() // 空文件名
            if (RmpUtil.sanitizePath(q.songKey) == null) throw IOException("非法歌曲路径: ${q.songKey}")

            val baseDir = File(q.context.filesDir, "song/${q.songKey}")
            if (!baseDir.exists() && !baseDir.mkdirs()) throw IOException("无法创建歌曲目录: ${baseDir.path}")

            // The music file takes the .mp4 extension when isMp4 is set, otherwise .mp3.
            val musicFile = File(baseDir, "${q.songKey}.mp${if (q.isMp4) "4" else "3"}")
            val coverFile = File(baseDir, "${q.songKey}_ipad.jpg")
            // Same key-mode code as in saveLocalSongEntry. It picks the difficulty label and
            // therefore the exported chart file name.
            val keyModeCode = (q.trackCount - 4) * 5 + q.levelColumn
            val difficultyLabel = q.songKey + "_" + KeyModeLabels.label(keyModeCode)
            val isOfficial = q.songInfo?.isOfficial() == true
            val exportSuffix = if (isOfficial) ".rmp" else ".imd.json"
            val rmpFile = File(baseDir, difficultyLabel + exportSuffix)

            // Copying is skipped when the source already is the target path or no longer exists.
            // The trailing 0 and 1 passed to SaveRmpTask distinguish the music update from the
            // cover update.
            if (q.musicPath != musicFile.path && File(q.musicPath).exists()) {
                FileIo.copyFile(File(q.musicPath), musicFile)
                q.handler.post(
                    SaveRmpTask(
                        q,
                        q.songName,
                        q.artist,
                        q.songId,
                        q.songKey,
                        q.bpm,
                        q.noteValue,
                        musicFile.path,
                        q.coverPath,
                        0
                    )
                )
            }

            if (q.coverPath != coverFile.path && File(q.coverPath).exists()) {
                // Decoding is a validity check even for .jpg sources. An undecodable image is
                // skipped, so no cover file is written and no task is posted.
                val scale = BitmapFactory.decodeFile(q.coverPath)
                if (scale == null) {
                    AudioUtil.logInfo("背景图无法解码，跳过封面: ${q.coverPath}")
                } else {
                    // JPEG sources are copied byte for byte; any other format is re-encoded as
                    // JPEG at quality 100.
                    if (q.coverPath.endsWith(".jpg", ignoreCase = true)) {
                        FileIo.copyFile(File(q.coverPath), coverFile)
                    } else {
                        val output = FileOutputStream(coverFile)
                        scale.compress(Bitmap.CompressFormat.JPEG, 100, output)
                        output.flush()
                        output.close()
                    }
                    scale.recycle()
                    q.handler.post(
                        SaveRmpTask(
                            q,
                            q.songName,
                            q.artist,
                            q.songId,
                            q.songKey,
                            q.bpm,
                            q.noteValue,
                            q.musicPath,
                            coverFile.path,
                            1
                        )
                    )
                }
            }

            if (q.thumbnailPath.isNotEmpty() && File(q.thumbnailPath).exists()) {
                val thumbFile = File(baseDir, "${q.songKey}_thumb.jpg")

                val success = writeThumbnail(thumbFile, q.thumbnailPath)
                if (success) {
                    AudioUtil.logInfo("已生成缩略图: ${thumbFile.path}")
                } else {
                    AudioUtil.logInfo("缩略图生成失败（源图无法解码）: ${q.thumbnailPath}")
                }
            }
            // The chart format follows isOfficial: binary .rmp for official songs, JSON otherwise.
            FileOutputStream(rmpFile).use { fos ->
                if (isOfficial) {
                    q.rmp.writeRmp(fos, difficultyLabel)
                } else {
                    q.rmp.writeImdJson(fos)
                }
                fos.flush()
            }
        }

        @JvmStatic
        @Throws(IOException::class)
        fun saveLocalSongEntry(q: RmpMakerConfigDialog, noteValue: Int) {
            // The key-mode code indexes the 15-slot level and note arrays, so it must be 0..14.
            // Example: trackCount 4, levelColumn 2 gives 2; trackCount 6, levelColumn 0 gives 10.
            val keyModeCode = (q.trackCount - 4) * 5 + q.levelColumn
            val songInfo: SongInfoIxlalor = SongInfoLocal().apply {
                songID = q.songId
                path = q.songKey
                songName = q.songName
                artist = q.artist
                bpm = q.bpm
                // Integer division truncates milliseconds to whole seconds. Example: 185432 ms
                // gives 185.
                songTime = q.rmp.getDurationTime() / 1000
            }
            q.songInfo = songInfo
            val song = ArrayList<SongInfoIxlalor>()
            song.addAll(LocalSongLoader.loadLocalSongs(q.context))

            // 难度编码：0-9 为数字，10-35 为大写字母，36-61 为小写字母，其余顺延
            if (!song.contains(songInfo)) {
                val level = IntArray(15)
                level[keyModeCode] = q.noteValue
                val levelString = ArrayList<String>(15)
                // Example: 7 gives "7", 10 + 55 = 65 gives 'A', 12 gives 'C', and 36 + 61 = 97
                // gives 'a'. Unset slots stay 0 and encode as "0".
                for (aLevel: Int in level) {
                    levelString.add(
                        when (aLevel) {
                            in 0..9 -> aLevel.toString()
                            in 10..35 -> Char(aLevel + 55).toString()
                            in 36..61 -> Char(aLevel + 61).toString()
                            else -> Char(aLevel + 67).toString()
                        }
                    )
                }
                val levelResult = levelString.joinToString("")
                songInfo.level = levelResult
                val noteNumberInt = IntArray(15)
                noteNumberInt[keyModeCode] = noteValue
                val noteNumberString = ArrayList<String>(15)
                for (aNoteNumber: Int in noteNumberInt) {
                    noteNumberString.add(aNoteNumber.toString())
                }
                val noteNumberResult = noteNumberString.joinToString(",")
                songInfo.noteNumber = noteNumberResult
                song.add(songInfo)
            } else {
                // Existing per-slot values are copied first, so only the current key-mode slot
                // changes. The new songInfo then replaces the old entry at the same index.
                val index = song.indexOf(q.songInfo)
                val existing = song[index] as Song
                val level = IntArray(15)
                for (i: Int in 0..14) {
                    level[i] = existing.getHard(i)
                }
                level[keyModeCode] = q.noteValue
                val levelString = ArrayList<String>(15)
                for (aLevel: Int in level) {
                    levelString.add(
                        when (aLevel) {
                            in 0..9 -> aLevel.toString()
                            in 10..35 -> Char(aLevel + 55).toString()
                            in 36..61 -> Char(aLevel + 61).toString()
                            else -> Char(aLevel + 67).toString()
                        }
                    )
                }
                val levelResult = levelString.joinToString("")
                songInfo.level = levelResult
                val noteNumberInt = IntArray(15)
                for (i: Int in 0..14) {
                    noteNumberInt[i] = existing.getAllCombo(i)
                }
                noteNumberInt[keyModeCode] = noteValue
                val noteNumberString = ArrayList<String>(15)
                for (aNoteNumber: Int in noteNumberInt) {
                    noteNumberString.add(aNoteNumber.toString())
                }
                val noteNumberResult = noteNumberString.joinToString(",")
                songInfo.noteNumber = noteNumberResult
                song.set(index, songInfo)
            }
            val json = Gson().toJson(song)

            // 写入 .tmp 临时文件后再重命名，避免写入中途崩溃导致 JSON 损坏
            val target = File(q.context.filesDir, "mrock_song_local.json")
            val tmp = File(q.context.filesDir, "mrock_song_local.json.tmp")
            FileOutputStream(tmp).use { fos ->
                fos.write(json.toByteArray(Charsets.UTF_8))
                fos.flush()
            }
            // If the old file cannot be deleted, the temp file is removed and the existing library
            // file is left as it was.
            if (target.exists()) {
                if (!target.delete()) {
                    tmp.delete()
                    throw IOException("无法覆盖本地曲库文件")
                }
            }
            if (!tmp.renameTo(target)) {
                tmp.delete()
                throw IOException("本地曲库写入失败")
            }
        }

        @JvmStatic
        fun updateClickState(
            iconView: CheckableImageButton,
            iconButtonLongClickListener: View.OnLongClickListener?
        ) {
            val hasClickListener = iconView.hasOnClickListeners()
            val hasLongClickListener = iconButtonLongClickListener != null
            // The icon is focusable with either listener, but clickable and pressable only with a
            // click listener; a long-click listener alone makes it long-clickable only.
            val isClickable = hasClickListener || hasLongClickListener
            iconView.setFocusable(isClickable)
            iconView.isClickable = hasClickListener
            iconView.setPressable(hasClickListener)
            iconView.isLongClickable = hasLongClickListener
            // 根据是否可点击更新无障碍重要性
            ViewCompat.setImportantForAccessibility(
                iconView,
                if (isClickable) View.IMPORTANT_FOR_ACCESSIBILITY_YES else View.IMPORTANT_FOR_ACCESSIBILITY_NO
            )
        }

        @JvmStatic
        @Throws(IOException::class)
        fun createSocketSink(socket: Socket): SocketSink {
            // Both layers share one SocketTimeout tied to this socket.
            val timeout = SocketTimeout(socket)
            val sink = SocketSink(1, socket.getOutputStream(), timeout)
            return SocketSink(0, timeout, sink)
        }

        @JvmStatic
        @Throws(IOException::class)
        fun createSocketSource(socket: Socket): SocketSource {
            val timeout = SocketTimeout(socket)
            val source = SocketSource(1, socket.getInputStream(), timeout)
            return SocketSource(0, timeout, source)
        }

        @JvmStatic
        fun writeThumbnail(thumbFile: File, cropPath: String): Boolean {
            try {
                // Returns false, with no file written, when the source cannot be decoded.
                val srcBitmap = BitmapFactory.decodeFile(cropPath) ?: return false
                // Center-crops to the shorter side and scales that square to 256 px. Example:
                // 1920×1080 gives size 1080, an x offset of 420, and a scale of about 0.237,
                // producing 256×256.
                val size = min(srcBitmap.width, srcBitmap.height)
                // Center-crop to a square and scale it to 256 px
                val scaled = Bitmap.createBitmap(
                    srcBitmap,
                    (srcBitmap.width - size) / 2,
                    (srcBitmap.height - size) / 2,
                    size,
                    size,
                    Matrix().apply {
                        val scale = 256f / size
                        postScale(scale, scale)
                    },
                    true
                )
                FileOutputStream(thumbFile).use { output ->
                    scaled.compress(Bitmap.CompressFormat.JPEG, 100, output)
                    output.flush()
                }
                srcBitmap.recycle()
                scaled.recycle()
                return true
            } catch (e: Exception) {
                AudioUtil.logError(e)
                return false
            }
        }

        @JvmStatic
        fun xorBytes(
            bytesOffset1: Int,
            bytesOffset2: Int,
            length: Int,
            bytes1: ByteArray,
            bytes2: ByteArray
        ): ByteArray {
            // The bounds are written as size - length < offset so that offset + length cannot
            // overflow. Example: sizes 10 and 8, offsets 2 and 0, length 8 passes; length 9
            // throws.
            if (length < 0 || bytes1.size - length < bytesOffset1 || bytes2.size - length < bytesOffset2) {
                throw IllegalArgumentException(
                    "That combination of buffers, offsets and length to xor result in out-of-bond accesses."
                )
            }
            val xored = ByteArray(length)
            for (i in 0 until length) {
                // Xor-ing bytes of bits cannot have an overflow.
                xored[i] = (bytes1[bytesOffset1 + i].toInt() xor bytes2[bytesOffset2 + i].toInt()).toByte()
            }
            return xored
        }

        @JvmStatic
        fun requireNonNullLoader(classLoader: ClassLoader?) {
            if (classLoader == null) {
                throw zzau("expected a non-null reference")
            }
        }

        @JvmStatic
        fun applyIconTintMode(
            layout: TextInputLayout,
            iconView: CheckableImageButton,
            endIconTintList: ColorStateList?,
            endIconTintMode: PorterDuff.Mode?
        ) {
            // Without a drawable, nothing is tinted or replaced.
            var icon: Drawable? = iconView.drawable
            if (icon != null) {
                icon = icon.mutate()
                if (endIconTintList != null && endIconTintList.isStateful) {
                    val originalStateSet = layout.drawableState
                    val iconButtonStateSet = iconView.drawableState
                    val mergedStateSet = Arrays.copyOf(
                        originalStateSet, originalStateSet.size + iconButtonStateSet.size
                    )
                    System.arraycopy(
                        iconButtonStateSet,
                        0,
                        mergedStateSet,
                        originalStateSet.size,
                        iconButtonStateSet.size
                    )
                    val newIconColor = endIconTintList.getColorForState(
                        mergedStateSet, endIconTintList.defaultColor
                    )
                    DrawableCompat.setTintList(icon, ColorStateList.valueOf(newIconColor))
                } else {
                    DrawableCompat.setTintList(icon, endIconTintList)
                }
                if (endIconTintMode != null) {
                    DrawableCompat.setTintMode(icon, endIconTintMode)
                }
            }
            // setImageDrawable is called only when mutate() returned a different instance.
            if (iconView.drawable !== icon) {
                iconView.setImageDrawable(icon)
            }
        }

        @JvmStatic
        fun checkOverflow(amount: Int, required: Int, property: String, overflowDetected: Boolean) {
            if (!overflowDetected) {
                throw ArithmeticException("overflow: $property($amount, $required)")
            }
        }

        @JvmStatic
        fun checkNonNegative(property: String?, value: Long) {
            require(value >= 0) { "$property ($value) must be >= 0" }
        }

        @JvmStatic
        fun checkRadix(radix: Int) {
            // 2..36 matches the digits 0-9 plus the letters a-z.
            require(radix in 2..36) {
                "radix $radix was not in valid range ${
                    IntRange(
                        2,
                        36
                    )
                }"
            }
        }

        @JvmStatic
        fun checkRoundingNecessary(exact: Boolean) {
            if (!exact) {
                throw ArithmeticException("mode was UNNECESSARY, but rounding was necessary")
            }
        }

        @JvmStatic
        fun charEqualsIgnoreCase(a: Char, b: Char, ignoreCase: Boolean): Boolean {
            // Without ignoreCase, only exact equality matches.
            if (a == b) {
                return true
            }
            if (!ignoreCase) {
                return false
            }

            val upperA = Character.toUpperCase(a)
            val upperB = Character.toUpperCase(b)
            // Comparing lowercase forms after uppercasing also catches characters whose uppercase
            // forms differ but fold to the same lowercase.
            return upperA == upperB || Character.toLowerCase(upperA) == Character.toLowerCase(upperB)
        }

        @JvmStatic
        fun clampFloat(value: Float, low: Float, high: Float): Float {
            return when {
                value < low -> low
                value > high -> high
                else -> value
            }
        }

        @JvmStatic
        fun clampInt(value: Int, low: Int, high: Int): Int {
            return when {
                value < low -> low
                value > high -> high
                else -> value
            }
        }

        @JvmStatic
        fun closeSuppressing(closeable: Closeable?, cause: Throwable?) {
            closeable?.let {
                when (cause) {
                    null -> {
                        closeable.close()
                    }
                    else -> {
                        try {
                            closeable.close()
                        } catch (closeException: Throwable) {
                            cause.addSuppressed(closeException)
                        }
                    }
                }
            }
        }

        @JvmStatic
        fun toScaleType(scaleType: Int): ImageView.ScaleType {
            // Code 4 and any unlisted code map to CENTER.
            return when (scaleType) {
                0 -> ImageView.ScaleType.FIT_XY
                1 -> ImageView.ScaleType.FIT_START
                2 -> ImageView.ScaleType.FIT_CENTER
                3 -> ImageView.ScaleType.FIT_END
                5 -> ImageView.ScaleType.CENTER_CROP
                6 -> ImageView.ScaleType.CENTER_INSIDE
                else -> ImageView.ScaleType.CENTER
            }
        }

        @JvmStatic
        fun checkToIndex(index: Int, size: Int) {
            // An index equal to size is allowed, as an exclusive end bound.
            if (index > size) throw IndexOutOfBoundsException("toIndex ($index) is greater than size ($size).")
        }

        @JvmStatic
        fun createRevealAnimator(v: RevealView, centerX: Float, centerY: Float, maxRadius: Float): AnimatorSet {
            val revealInfoAnimator =
                ObjectAnimator.ofObject(
                    v,
                    RevealProperty.REVEAL_INFO,
                    RevealEvaluator.EVALUATOR,
                    RevealInfo(centerX, centerY, maxRadius)
                )

            // The animator is built before this check. The circular reveal grows from the view's
            // current radius up to maxRadius.
            val revealInfo = v.revealInfo
                ?: throw IllegalStateException(
                    "Caller must set a non-null RevealInfo before calling this."
                )

            val finalRadius = revealInfo.radius
            val revealCircularAnimator = ViewAnimationUtils.createCircularReveal(
                v as View,
                centerX.toInt(),
                centerY.toInt(),
                finalRadius,
                maxRadius
            )

            val animatorSet = AnimatorSet()
            animatorSet.playTogether(revealInfoAnimator, revealCircularAnimator)
            return animatorSet
        }

        @JvmStatic
        fun isHdrSupported(context: Context): Boolean {
            // Only Dolby Vision counts; other HDR types on the default display return false.
            val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager?
            val display = displayManager?.getDisplay(Display.DEFAULT_DISPLAY)
            if (display == null || !display.isHdr) return false
            val hdrCapabilities = display.hdrCapabilities ?: return false
            return hdrCapabilities.supportedHdrTypes.any { it == Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION }
        }

        @JvmStatic
        fun createInterpolator(t0: Int, t: DoubleArray, y: Array<DoubleArray>): SharedUtils {
            var t0 = t0
            // A single time point always yields a constant interpolator, whatever the requested
            // type. Type 0 is linear, and any other value gives a spline.
            if (t.size == 1) {
                t0 = 2
            }
            when (t0) {
                0 -> return LinearInterpolator(t, y)

                2 -> {
                    val interpolator = ConstantInterpolator()
                    interpolator.time = t[0]
                    interpolator.value = y[0]
                    return interpolator
                }

                else -> {
                    val interpolator = SplineInterpolator()
                    // The sample dimension comes from the first row, so y must be non-empty.
                    val dim = y[0].size
                    interpolator.slopes = DoubleArray(dim)
                    interpolator.timePoints = t
                    interpolator.values = y
                    if (dim > 2) {
                        var lastValue = 0.0
                        for (i in t.indices) {
                            val currentValue = y[i][0]
                            if (i > 0) {
                                hypot(currentValue - lastValue, currentValue - lastValue)
                            }
                            lastValue = currentValue
                        }
                    }
                    return interpolator
                }
            }
        }

        @JvmStatic
        fun getAppCompatDrawable(context: Context, @DrawableRes resId: Int): Drawable? {
            return AppCompatDrawableManager.get().getDrawable(context, resId)
        }

        @JvmStatic
        fun getJavaClass(bClass: KClass<*>): Class<*> = bClass.java

        /** Returns the boxed Java class for a primitive [KClass], otherwise its Java class. */
        @JvmStatic
        fun toWrapperClass(cClass: KClass<*>): Class<*> {
            val jc = cClass.java
            // Primitive classes are mapped to their boxed types; "void" maps to Void.
            return if (jc.isPrimitive) when (jc.name) {
                "boolean" -> Boolean::class.javaObjectType
                "byte" -> Byte::class.javaObjectType
                "char" -> Char::class.javaObjectType
                "short" -> Short::class.javaObjectType
                "int" -> Int::class.javaObjectType
                "float" -> Float::class.javaObjectType
                "long" -> Long::class.javaObjectType
                "double" -> Double::class.javaObjectType
                "void" -> Void::class.java
                else -> jc
            } else jc
        }
    }
}
