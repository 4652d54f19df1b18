/*
 * Syncs the chart, then builds a zip in cacheDir/share named after pendingPath. The zip holds that
 * song's audio, background, thumbnail and imd.json from filesDir, plus .imd and .rmp entries
 * serialized from rmp, all under a pendingPath folder inside the archive. On success,
 * MakerDialogTask 11 is posted with the zip; any exception logs and shows a toast instead.
 */
package ixlalor.rhythmmasterplus.rmpmaker

import tasks.MakerDialogTask
import android.widget.Toast
import app.util.SharedUtils
import ixlalor.rhythmmasterplus.StringIds
import ixlalor.rhythmmasterplus.data.KeyModeLabels
import ixlalor.rhythmmasterplus.util.logError
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

// shareRmp：把歌曲文件与谱面打包为 zip 后分享
internal class ShareRmpTask(
    private val editor: RmpMakerConfigDialog
) : () -> Unit {
    override fun invoke() {
        SharedUtils.syncRmp(editor)
        val rmp = editor.rmp

        val context = editor.activity
        try {
            val shareDir = File(context.cacheDir, "share")
            // The mkdirs result is not checked; if it fails, opening the zip stream throws and the
            // catch handles it.
            if (!shareDir.exists()) shareDir.mkdirs()
            val zip = File(shareDir, "${editor.pendingPath}.zip")
            val songDir = File(context.filesDir, "song/${editor.pendingPath}")
            val audio = File(songDir, "${editor.pendingPath}.mp${if (editor.isVariantMode) "4" else "3"}")
            val bg = File(songDir, "${editor.pendingPath}_ipad.jpg")
            val thumb = File(songDir, "${editor.pendingPath}_thumb.jpg")
            // Same lane and difficulty index as the cache save; for example, 4 lanes with
            // difficultyIndex 1 give 1.
            val mode = (editor.lanes - 4) * 5 + editor.difficultyIndex
            val imdName = "${editor.pendingPath}_${KeyModeLabels.label(mode)}"
            val imd = File(songDir, "$imdName.imd.json")

            ZipOutputStream(FileOutputStream(zip)).use { z ->
                for (f in arrayOf(audio, bg, thumb, imd)) {
                    // Files that do not exist are left out, so the archive may lack audio, images
                    // or imd.json.
                    if (!f.isFile) continue
                    z.putNextEntry(ZipEntry("${editor.pendingPath}/${f.name}"))
                    // readBytes loads each file whole into memory before writing it.
                    z.write(f.readBytes())
                    z.flush()
                    z.closeEntry()
                }
                // Unlike the loop, these entries are written from rmp straight into the zip
                // stream, not read from disk.
                z.putNextEntry(ZipEntry("${editor.pendingPath}/$imdName.imd"))
                rmp.writeImd(z)
                z.flush()
                z.closeEntry()
                z.putNextEntry(ZipEntry("${editor.pendingPath}/$imdName.rmp"))
                // An exception from writeRmp is swallowed: the .rmp entry is still closed,
                // possibly empty or partial, and sharing continues.
                try {
                    rmp.writeRmp(z, imdName)
                } catch (_: Exception) {
                }
                z.flush()
                z.closeEntry()
                z.flush()
            }
            // Posted after use has closed the stream, so the zip is complete when the task runs.
            editor.handler.post(MakerDialogTask(11, editor, zip))
        } catch (e: Exception) {
            logError(e)
            Toast.makeText(context, StringIds.illegal_argument, Toast.LENGTH_SHORT).show()
        }
    }
}
