/*
 * Writes the editor's chart and its assets into a fixed song folder under filesDir, then posts
 * LaunchGameTask to open that folder. The folder is created first. The audio is copied, the old
 * background is replaced by a copy or a JPEG re-encode, a thumbnail is written when one is set,
 * and the chart is serialized as imd.json. Any exception logs and shows a toast, and the launch is
 * then never posted.
 */
package ixlalor.rhythmmasterplus.rmpmaker

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.Toast
import app.util.SharedUtils
import ixlalor.rhythmmasterplus.StringIds
import ixlalor.rhythmmasterplus.data.KeyModeLabels
import ixlalor.rhythmmasterplus.data.SongInfoIxlalor
import ixlalor.rhythmmasterplus.util.logError
import ixlalor.rhythmmasterplus.util.logInfo
import java.io.File
import java.io.FileOutputStream

// save2CacheStart：把当前谱面及素材同步到缓存目录
internal class SaveCacheTask(
    private val editor: RmpMakerConfigDialog,
    private val fromCurrentTime: Boolean,
) : () -> Unit {
    override fun invoke() {
        val song = SongInfoIxlalor().also { it.path = "_rmpmaker_cache" }
        val context = editor.activity
        val songDir = File(context.filesDir, "song/${song.path}")
        // If the folder is absent and mkdirs fails, the task stops with a toast before any file is
        // touched.
        if (!songDir.exists() && !songDir.mkdirs()) {
            Toast.makeText(context, StringIds.cannot_create_cache_dir, Toast.LENGTH_SHORT).show()
            return
        }
        // The audio extension follows isVariantMode: .mp4 in that mode, .mp3 otherwise.
        val dstAudio = song.getFile(context, if (editor.isVariantMode) ".mp4" else ".mp3")
        val dstBg = song.getFile(context, "_ipad.jpg")
        // The mode index packs lane count and difficulty into five slots per lane count, starting
        // at 4 lanes. For example, 6 lanes with difficultyIndex 2 give (6-4)*5+2 = 12, which
        // KeyModeLabels turns into the chart file suffix.
        val mode = (editor.lanes - 4) * 5 + editor.difficultyIndex
        val dstImd = song.getFile(context, "_${KeyModeLabels.label(mode)}.imd.json")

        try {
            // The copy is skipped when the music already is the destination, because copyTo with
            // overwrite deletes the target first, which here would be the source.
            if (editor.musicPath != dstAudio.path && File(editor.musicPath).exists())
                File(editor.musicPath).copyTo(dstAudio, true)
            // The old cached background is removed up front, so a skipped or failed conversion
            // leaves no image from an earlier run.
            if (dstBg.exists()) dstBg.delete()
            if (editor.bgPath != dstBg.path && File(editor.bgPath).exists()) {
                // A name ending in .jpg, in any case, is copied byte for byte; anything else is
                // decoded and re-encoded at quality 100.
                when {
                    editor.bgPath.endsWith(".jpg", true) -> File(editor.bgPath).copyTo(dstBg, true)
                    else -> {
                        // 非 jpg 背景图先解码再转存为 jpg
                        try {
                            val br = BitmapFactory.decodeFile(editor.bgPath)
                            // decodeFile returns null for unreadable or unsupported images; in
                            // that case only a log line is written and dstBg stays absent.
                            if (br == null) {
                                logInfo("缓存背景图无法解码: ${editor.bgPath}")
                            } else {
                                FileOutputStream(dstBg).use { fos ->
                                    br.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                                    fos.flush()
                                }
                                br.recycle()
                            }
                        } catch (e: Exception) {
                            logError(e)
                            // A partially written JPEG is deleted so a truncated background is not
                            // left in the cache.
                            dstBg.delete()
                        }
                    }
                }
            }
            // The thumbnail is optional: an empty or missing thumbPath just skips it.
            if (editor.thumbPath.isNotEmpty() && File(editor.thumbPath).exists())
                SharedUtils.writeThumbnail(File(songDir, "_rmpmaker_cache_thumb.jpg"), editor.thumbPath)
            // The stream is closed in finally, so a failing writeImdJson still releases the file
            // before the outer catch reports the error.
            val fos = FileOutputStream(dstImd)
            try {
                editor.rmp.writeImdJson(fos)
                fos.flush()
            } finally {
                fos.close()
            }
            // Posted only after every write above has succeeded; fromCurrentTime is passed through
            // to the launch.
            editor.handler.post(LaunchGameTask(editor, song, fromCurrentTime))
        } catch (e: Exception) {
            logError(e)
            Toast.makeText(context, StringIds.illegal_argument, Toast.LENGTH_SHORT).show()
        }
    }
}
