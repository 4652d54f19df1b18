/*
 * Collects shared helpers in one companion object, most of them stateless apart from two cached
 * reflection fields that isTraceTagEnabled fills on demand. One group works on the fields of an
 * RmpMakerConfigDialog. initTracks builds the chart's track list once per dialog. syncRmp copies
 * the music and cover into filesDir/song/<pendingPath>, posts SaveRmpTask updates through the
 * dialog's handler and writes the chart file. saveLocalSongEntry merges the song's level and note
 * count into the local song list JSON, and releasePlayer stops the player exactly once. The other
 * helpers cover argument and range checks, clamping, byte XOR, closing with suppressed exceptions,
 * scale-type mapping, HDR detection and primitive-to-wrapper class mapping.
 */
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
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import com.google.gson.Gson
import ixlalor.rhythmmasterplus.UiTask
import ixlalor.rhythmmasterplus.data.KeyModeLabels
import ixlalor.rhythmmasterplus.data.LocalSongLoader
import ixlalor.rhythmmasterplus.data.Song
import ixlalor.rhythmmasterplus.data.SongInfoIxlalor
import ixlalor.rhythmmasterplus.data.SongInfoLocal
import ixlalor.rhythmmasterplus.data.Track
import ixlalor.rhythmmasterplus.rmpmaker.RmpMakerConfigDialog
import ixlalor.rhythmmasterplus.rmpmaker.SaveRmpTask
import ixlalor.rhythmmasterplus.util.logError
import ixlalor.rhythmmasterplus.util.logInfo
import ixlalor.rhythmmasterplus.util.RmpUtil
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
    companion object {
        @JvmField
        var appContext: Context? = null

        @JvmField
        var cachedFlag: Boolean? = null

        /**
         * Holds the value of Trace.TRACE_TAG_APP read by reflection. It only means something once
         * isTagEnabledMethod is non-null, because both are filled in the same lookup.
         */
        @JvmField
        var traceTagAppValue: Long = 0L

        /**
         * The reflected Trace.isTagEnabled(long). It stays null until the reflective lookup
         * succeeds, and while it is null isTraceTagEnabled tries Trace.isEnabled first.
         */
        @JvmField
        var isTagEnabledMethod: Method? = null

        /**
         * Matches only an AssertionError that has a cause and whose message contains the socket
         * text. A null message gives false, because the safe call yields null and null is not
         * equal to true.
         */
        @JvmStatic
        fun isGetsocknameFailure(e: AssertionError): Boolean {
            return e.cause != null && e.message?.contains("getsockname failed") == true
        }

        /**
         * Uses [Trace.isEnabled] directly; falls back to calling `Trace.isTagEnabled`
         * via reflection once the method has been looked up.
         */
        @JvmStatic
        fun isTraceTagEnabled(): Boolean {
            // If Trace.isEnabled is missing at runtime, the linkage error is swallowed and control
            // falls through to the reflective path. Once the method is cached, this direct attempt
            // is skipped entirely.
            try {
                if (isTagEnabledMethod == null) {
                    return Trace.isEnabled()
                }
            } catch (ignored: NoSuchMethodError) {
            } catch (ignored: NoClassDefFoundError) {
            }
            return try {
                if (isTagEnabledMethod == null) {
                    // The tag is read before the method lookup. If getMethod throws,
                    // isTagEnabledMethod stays null and the lookup is retried on the next call.
                    traceTagAppValue = Trace::class.java.getField("TRACE_TAG_APP").getLong(null)
                    isTagEnabledMethod = Trace::class.java.getMethod("isTagEnabled", Long::class.javaPrimitiveType)
                }
                isTagEnabledMethod!!.invoke(null, traceTagAppValue) as Boolean
            } catch (exception: Exception) {
                // A failure inside isTagEnabled itself is rethrown: a RuntimeException cause goes
                // out unchanged, and any other cause is wrapped. Only lookup or access failures
                // are logged, and those return false.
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
            // Accepts both Java whitespace and Unicode space characters. For example, a no-break
            // space is a space char but not Java whitespace, so either test alone would miss some
            // characters.
            return Character.isWhitespace(c) || Character.isSpaceChar(c)
        }

        @JvmStatic
        fun walkParentChain(
            connection: InputConnection?,
            editorInfo: EditorInfo, v: View
        ) {
            // Runs only when there is a connection and the editor has no hint text. It climbs from
            // v's parent until it reaches a parent that is not a View; the parent it ends on is
            // not kept.
            if (connection != null && editorInfo.hintText == null) {
                var parent = v.parent
                while (parent is View) {
                    parent = parent.getParent()
                }
            }
        }

        @JvmStatic
        fun initTracks(q: RmpMakerConfigDialog) {
            // The loaded flag makes repeat calls no-ops, so tracks already built or edited are not
            // cleared again.
            if (q.loaded) return
            val rmp = q.rmp
            rmp.tracks.clear()
            // Creates one track per lane, with arguments starting at 3. For example, 4 lanes give
            // Track(3) through Track(6).
            for (i in 0 until q.lanes) {
                rmp.tracks.add(Track(i + 3))
            }
            q.loaded = true
        }

        @JvmStatic
        fun queryDisplayName(q: RmpMakerConfigDialog, uri: Uri): String? {
            // A query that throws is logged and gives null, and so does a provider that returns a
            // null cursor.
            val cursor: Cursor? = try {
                q.activity.contentResolver.query(
                    uri,
                    arrayOf(OpenableColumns.DISPLAY_NAME),
                    null,
                    null,
                    null
                )
            } catch (e: Exception) {
                logError(e); return null
            }
            if (cursor == null) return null
            return try {
                // use closes the cursor even if reading fails. An empty result gives null;
                // otherwise the first row's only requested column, DISPLAY_NAME, is returned.
                cursor.use { cur -> if (cur.moveToFirst()) cur.getString(0) else null }
            } catch (e: Exception) {
                logError(e); null
            }
        }

        @JvmStatic
        fun releasePlayer(q: RmpMakerConfigDialog) {
            val player = q.player
            if (q.released) return
            // The flag is set before any teardown, so a second call returns at once even if a step
            // below throws. Each step has its own try, so reset and release still run after a
            // failed stop.
            q.released = true
            // stop() 可能因播放器不在 Prepared 状态而失败
            try {
                player.stop()
            } catch (e: Exception) {
                logInfo("释放播放器时 stop 失败（非 Prepared 状态）: ${e.message}")
            }
            try {
                player.reset()
            } catch (e: Exception) {
                logError(e)
            }
            try {
                player.release()
            } catch (e: Exception) {
                logError(e)
            }
        }

        @JvmStatic
        fun showProgressAndRun(
            q: RmpMakerConfigDialog,
            audio: (() -> Unit)?,
            music: () -> Unit
        ) {
            val activity = q.activity
            // The dialog is not cancelable, so the user cannot dismiss it while the task runs. It
            // is shown on the calling thread before the worker thread starts.
            val dialog = AlertDialog.Builder(activity)
                .setView(ProgressBar(activity))
                .setCancelable(false)
                .create()
            dialog.show()
            // The dialog and both callbacks are handed to UiTask on a new thread; this method does
            // not wait for it.
            Thread(
                UiTask(
                    music, q, dialog,
                    audio
                )
            ).start()
        }

        @JvmStatic
        fun syncRmp(q: RmpMakerConfigDialog) {
            // An empty path or one that sanitizePath rejects (returns null) stops the export
            // before any directory or file is created.
            if (q.pendingPath.isEmpty()) throw Exception() // 空文件名
            if (with(RmpUtil) { q.pendingPath.sanitizePath() } == null) throw IOException("非法歌曲路径: ${q.pendingPath}")

            val baseDir = File(q.activity.filesDir, "song/${q.pendingPath}")
            if (!baseDir.exists() && !baseDir.mkdirs()) throw IOException("无法创建歌曲目录: ${baseDir.path}")

            // Example: with pendingPath "abc" and isVariantMode false, the music goes to
            // song/abc/abc.mp3; with the flag true it goes to abc.mp4.
            val musicFile = File(baseDir, "${q.pendingPath}.mp${if (q.isVariantMode) "4" else "3"}")
            val coverFile = File(baseDir, "${q.pendingPath}_ipad.jpg")
            // Folds lane count and difficulty into one slot index. For example, 5 lanes with
            // difficultyIndex 2 give (5 - 4) * 5 + 2 = 7. Lanes 4 to 6 with indexes 0 to 4 cover 0
            // to 14, which matches the 15-slot arrays in saveLocalSongEntry.
            val keyModeCode = (q.lanes - 4) * 5 + q.difficultyIndex
            val difficultyLabel = q.pendingPath + "_" + KeyModeLabels.label(keyModeCode)
            val isOfficial = q.song?.isOfficial == true
            // Official songs get a .rmp chart written with writeRmp; every other song gets a
            // .imd.json chart written with writeImdJson.
            val exportSuffix = if (isOfficial) ".rmp" else ".imd.json"
            val rmpFile = File(baseDir, difficultyLabel + exportSuffix)

            // The music is copied only when the source exists and is not already the destination.
            // Copying a file onto itself is therefore never attempted, and a re-export of an
            // already-imported song skips this step.
            if (q.musicPath != musicFile.path && File(q.musicPath).exists()) {
                File(q.musicPath).copyTo(musicFile, true)
                // Posts a save with the new music path and the unchanged bgPath, tagged 0. The
                // cover step below posts its own save tagged 1.
                q.handler.post(
                    SaveRmpTask(
                        q,
                        q.pendingTitle,
                        q.pendingArtist,
                        q.songId,
                        q.pendingPath,
                        q.tempoValue,
                        q.pendingLevel,
                        musicFile.path,
                        q.bgPath,
                        0
                    )
                )
            }

            if (q.bgPath != coverFile.path && File(q.bgPath).exists()) {
                // The cover is decoded first, even when it will only be copied, so an undecodable
                // image is skipped instead of being stored as the cover.
                val cover = BitmapFactory.decodeFile(q.bgPath)
                if (cover == null) {
                    logInfo("背景图无法解码，跳过封面: ${q.bgPath}")
                } else {
                    // A .jpg source is copied byte for byte. Any other decodable format is
                    // re-encoded as JPEG at quality 100 into the _ipad.jpg file.
                    if (q.bgPath.endsWith(".jpg", ignoreCase = true)) {
                        File(q.bgPath).copyTo(coverFile, true)
                    } else {
                        val output = FileOutputStream(coverFile)
                        try {
                            cover.compress(Bitmap.CompressFormat.JPEG, 100, output)
                            output.flush()
                        } finally {
                            output.close()
                        }
                    }
                    // The decoded bitmap is only needed for the checks and the re-encode above, so
                    // it is recycled before the save is posted.
                    cover.recycle()
                    q.handler.post(
                        SaveRmpTask(
                            q,
                            q.pendingTitle,
                            q.pendingArtist,
                            q.songId,
                            q.pendingPath,
                            q.tempoValue,
                            q.pendingLevel,
                            q.musicPath,
                            coverFile.path,
                            1
                        )
                    )
                }
            }

            // The thumbnail is optional. A missing path or file skips it, and a decode failure
            // inside writeThumbnail is only logged, so the chart is still written.
            if (q.thumbPath.isNotEmpty() && File(q.thumbPath).exists()) {
                val thumbFile = File(baseDir, "${q.pendingPath}_thumb.jpg")

                val success = writeThumbnail(thumbFile, q.thumbPath)
                if (success) {
                    logInfo("已生成缩略图: ${thumbFile.path}")
                } else {
                    logInfo("缩略图生成失败（源图无法解码）: ${q.thumbPath}")
                }
            }
            // The chart is written last, so an exception in any earlier step leaves no chart file
            // behind from this call.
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
            val keyModeCode = (q.lanes - 4) * 5 + q.difficultyIndex
            // songTime is durationTime divided by 1000 with integer truncation; for example,
            // 185999 becomes 185.
            val songInfo: SongInfoIxlalor = SongInfoLocal().apply {
                songID = q.songId
                path = q.pendingPath
                songName = q.pendingTitle
                artist = q.pendingArtist
                bpm = q.tempoValue
                songTime = q.rmp.durationTime / 1000
            }
            // q.song is replaced before the list lookup. This makes the indexOf below search for
            // this new entry under the equality defined by the song classes.
            q.song = songInfo
            val song = ArrayList<Song>()
            song.addAll(LocalSongLoader.loadLocalSongs(q.activity))

            // 难度编码：0-9 为数字，10-35 为大写字母，36-61 为小写字母，其余顺延
            if (!song.contains(songInfo)) {
                // For a new song only the current slot is set, and the other 14 stay 0. For
                // example, level 12 in slot 7 joins to "0000000C0000000".
                val level = IntArray(15)
                level[keyModeCode] = q.pendingLevel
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
                // Note counts follow the same single-slot layout but are joined with commas, for
                // example "0,0,0,0,0,0,0,850,0,0,0,0,0,0,0".
                noteNumberInt[keyModeCode] = noteValue
                val noteNumberString = ArrayList<String>(15)
                for (aNoteNumber: Int in noteNumberInt) {
                    noteNumberString.add(aNoteNumber.toString())
                }
                val noteNumberResult = noteNumberString.joinToString(",")
                songInfo.noteNumber = noteNumberResult
                song.add(songInfo)
            } else {
                // For an existing song, all 15 levels and combo counts are copied from the stored
                // entry, and only the current slot is overwritten. The new object then replaces
                // the old one at the same position, so list order is kept.
                val index = song.indexOf(q.song)
                val existing = song[index]
                val level = IntArray(15)
                for (i: Int in 0..14) {
                    level[i] = existing.getHard(i)
                }
                level[keyModeCode] = q.pendingLevel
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
            val target = File(q.activity.filesDir, "mrock_song_local.json")
            val tmp = File(q.activity.filesDir, "mrock_song_local.json.tmp")
            FileOutputStream(tmp).use { fos ->
                fos.write(json.toByteArray(Charsets.UTF_8))
                fos.flush()
            }
            // The old file must be deleted before renaming, because renameTo does not overwrite on
            // every filesystem. If delete fails, the temp file is removed and the old list is left
            // as it was.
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
        fun writeThumbnail(thumbFile: File, cropPath: String): Boolean {
            try {
                // An undecodable source returns false without creating the thumbnail file.
                val srcBitmap = BitmapFactory.decodeFile(cropPath) ?: return false
                // Uses the shorter side as the crop square. For example, 1000x600 gives size 600,
                // offsets (200, 0) and scale 256/600 ≈ 0.427, so the output is 256x256.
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
                // The thumbnail is written as JPEG at quality 100. Both bitmaps are recycled only
                // after a successful write; any exception is logged and reported as false.
                FileOutputStream(thumbFile).use { output ->
                    scaled.compress(Bitmap.CompressFormat.JPEG, 100, output)
                    output.flush()
                }
                srcBitmap.recycle()
                scaled.recycle()
                return true
            } catch (e: Exception) {
                logError(e)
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
            // Bounds are checked in a subtracted form. For example, with bytes1.size 10 and length
            // 6, bytesOffset1 may be at most 4, since 10 - 6 = 4 is not less than 4.
            if (length < 0 || bytes1.size - length < bytesOffset1 || bytes2.size - length < bytesOffset2) {
                throw IllegalArgumentException(
                    "That combination of buffers, offsets and length to xor result in out-of-bond accesses."
                )
            }
            // The result is a new array of exactly length bytes, and neither input is modified.
            val xored = ByteArray(length)
            for (i in 0 until length) {
                // Xor-ing bytes of bits cannot have an overflow.
                xored[i] = (bytes1[bytesOffset1 + i].toInt() xor bytes2[bytesOffset2 + i].toInt()).toByte()
            }
            return xored
        }

        @JvmStatic
        fun checkOverflow(amount: Int, required: Int, property: String, overflowDetected: Boolean) {
            // Throws only when overflowDetected is false; a true flag returns without effect.
            if (!overflowDetected) {
                throw ArithmeticException("overflow: $property($amount, $required)")
            }
        }

        @JvmStatic
        fun checkNonNegative(property: String?, value: Long) {
            // Zero passes. A negative value throws IllegalArgumentException with a message such as
            // "count (-1) must be >= 0".
            require(value >= 0) { "$property ($value) must be >= 0" }
        }

        @JvmStatic
        fun checkRadix(radix: Int) {
            // Both ends are inclusive. A radix of 1 fails with a message ending in "2..36".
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
            // A false flag always throws ArithmeticException; a true flag returns.
            if (!exact) {
                throw ArithmeticException("mode was UNNECESSARY, but rounding was necessary")
            }
        }

        @JvmStatic
        fun charEqualsIgnoreCase(a: Char, b: Char, ignoreCase: Boolean): Boolean {
            // Equal characters match even when ignoreCase is false.
            if (a == b) {
                return true
            }
            if (!ignoreCase) {
                return false
            }

            // Compares the upper-case forms, then the lower-case forms of those upper-case forms.
            // This catches letters whose upper-case forms differ but which share a lower-case
            // form.
            val upperA = Character.toUpperCase(a)
            val upperB = Character.toUpperCase(b)
            return upperA == upperB || Character.toLowerCase(upperA) == Character.toLowerCase(upperB)
        }

        @JvmStatic
        fun clampFloat(value: Float, low: Float, high: Float): Float {
            // Returns low first, so if low exceeds high any value below low still yields low. A
            // NaN value fails both comparisons and is returned as is.
            return when {
                value < low -> low
                value > high -> high
                else -> value
            }
        }

        @JvmStatic
        fun clampInt(value: Int, low: Int, high: Int): Int {
            // Example: clampInt(15, 0, 10) is 10, and clampInt(-3, 0, 10) is 0.
            return when {
                value < low -> low
                value > high -> high
                else -> value
            }
        }

        @JvmStatic
        fun closeSuppressing(closeable: Closeable?, cause: Throwable?) {
            // A null closeable does nothing. With no pending cause, an exception from close
            // propagates; with a cause, it is attached to that cause as suppressed and not
            // rethrown.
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
            // Code 4 has no case of its own, so it and every unlisted code fall to CENTER.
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
            // Only checks the upper end, and index equal to size passes, as an exclusive end
            // bound.
            if (index > size) throw IndexOutOfBoundsException("toIndex ($index) is greater than size ($size).")
        }

        @JvmStatic
        fun isHdrSupported(context: Context): Boolean {
            // A missing service, a missing default display, a display that is not HDR or missing
            // capabilities all give false. True requires Dolby Vision among the supported HDR
            // types.
            val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager?
            val display = displayManager?.getDisplay(Display.DEFAULT_DISPLAY)
            if (display == null || !display.isHdr) return false
            val hdrCapabilities = display.hdrCapabilities ?: return false
            return hdrCapabilities.supportedHdrTypes.any { it == Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION }
        }

        @JvmStatic
        fun getJavaClass(bClass: KClass<*>): Class<*> = bClass.java

        /** Returns the boxed Java class for a primitive [KClass], otherwise its Java class. */
        @JvmStatic
        fun toWrapperClass(cClass: KClass<*>): Class<*> {
            val jc = cClass.java
            // Class.getName returns the keyword name for primitives. For example, Int::class.java
            // is the primitive int and maps to java.lang.Integer, while a non-primitive class is
            // returned unchanged.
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
