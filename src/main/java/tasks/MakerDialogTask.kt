package tasks

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.core.content.FileProvider
import app.util.SharedUtils
import ixlalor.rhythmmasterplus.StringIds
import ixlalor.rhythmmasterplus.rmpmaker.RmpMakerConfigDialog
import ixlalor.rhythmmasterplus.util.logError
import java.io.File

/**
 * One Runnable for several dialog jobs; mode fixes what owner and data hold.
 * 10: maker and a picked Uri, run off the UI thread: copies the file into the app, then fills the
 * field the picker was opened for (or the thumbnail). 11: maker and a zip: shares it. 13: a
 * progress dialog and the maker: the music could not be processed.
 */
class MakerDialogTask(
    private val mode: Int,
    private val owner: Any,
    private val data: Any
) : Runnable {
    override fun run() {
        when (mode) {
            10 -> {
                val maker = owner as RmpMakerConfigDialog
                val uri = data as Uri
                val context = maker.activity
                try {
                    val name = SharedUtils.queryDisplayName(maker, uri) ?: uri.lastPathSegment ?: "import"
                    val dir = File(context.cacheDir, "import")
                    dir.mkdirs()
                    val file = File(dir, File(name).name)
                    context.contentResolver.openInputStream(uri)!!.use { input ->
                        file.outputStream().use { input.copyTo(it) }
                    }
                    maker.handler.post {
                        if (maker.thumbFromPicker) {
                            maker.thumbFromPicker = false
                            maker.thumbPath = file.path
                        } else {
                            maker.pendingTarget?.text = file.path
                        }
                    }
                } catch (e: Exception) {
                    logError(e)
                    maker.handler.post {
                        Toast.makeText(context, StringIds.pick_file_failed, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            11 -> {
                val maker = owner as RmpMakerConfigDialog
                val zip = data as File
                val context = maker.activity
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", zip)
                val send = Intent(Intent.ACTION_SEND)
                    .setType("application/zip")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                context.startActivity(Intent.createChooser(send, zip.name))
            }
            13 -> {
                val dialog = owner as AlertDialog
                val maker = data as RmpMakerConfigDialog
                if (dialog.isShowing) dialog.dismiss()
                Toast.makeText(maker.activity, StringIds.audio_process_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
