package ixlalor.rhythmmasterplus

import android.widget.Toast
import androidx.core.content.FileProvider
import ixlalor.rhythmmasterplus.util.AudioUtil
import java.io.File

class RedownloadTask(private val targetFile: File, private val tempFile: File, private val owner: SongInfoDialog, private val songId: Int, private val path: String, private val type: Int
) : Runnable {

    /**
     * Runs after a download into tempFile. Type 0 replaces the background; any other type replaces
     * the cover.
     */
    override fun run() {
        // Type 0: 背景, 其他: 封面
        // 先把原文件移到一旁，再把下载好的文件重命名过去
        val oldFile = File(targetFile.path + ".old")
        targetFile.renameTo(oldFile)
        
        // renameTo reports failure by returning false rather than throwing, so a failed rename puts
        // the original back, is logged and skips the UI work.
        if (!tempFile.renameTo(targetFile)) {
            oldFile.renameTo(targetFile)
            AudioUtil.logInfo("${if(type == 0) "背景" else "封面"}替换失败，保留原图: " + tempFile.path)
            return
        }
        oldFile.delete()
        // Skips all UI work if the dialog has moved to another song or path since the request
        // started.
        if (owner.isCurrentRequest(songId, path, false)) {
            if(type == 0) {
                Toast.makeText(owner.context, StringIds.detail_redownload_done, Toast.LENGTH_SHORT).show()
            } else {
                owner.thumb.apply {
                    setImageDrawable(null) // 先置空清除缓存引用
                    setImageURI(FileProvider.getUriForFile(owner.context, "${owner.context.packageName}.fileprovider", targetFile))
                }
                owner.context.searchDialog.refresh(false)
            }
        }
    }
}
