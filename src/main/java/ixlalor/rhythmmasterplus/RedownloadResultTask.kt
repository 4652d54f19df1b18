/*
 * Applies the outcome of a redownload. Types 0 and 1 delete the file and toast a failure. Any
 * other type, which is the 2 set by the secondary constructor, shows the file as the dialog's
 * thumbnail through a FileProvider URI and refreshes the search dialog. Both paths touch the
 * dialog only while isCurrentRequest still matches the same song id and path.
 */
package ixlalor.rhythmmasterplus

import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File

class RedownloadResultTask(private val file: File, private val owner: SongInfoDialog, private val songId: Int, private val path: String, private val type: Int
) : Runnable {
    
    // Type 2: 下载成功，刷新封面
    constructor(owner: SongInfoDialog, songId: Int, path: String, downloaded: File) : this(file = downloaded, owner = owner, songId = songId, path = path, 2)

    override fun run() {
        when (type) {
            0, 1 -> { // 下载失败 (Error)
                file.delete()
                if (owner.isCurrentRequest(songId, path, false)) {
                    Toast.makeText(owner.context, StringIds.download_failed, Toast.LENGTH_SHORT).show()
                }
            }
            else -> { // 下载成功 (Result)
                if (owner.isCurrentRequest(songId, path, false)) {
                    owner.thumb.apply {
                        setImageDrawable(null) // 清除当前显示的 Drawable
                        setImageURI(FileProvider.getUriForFile(owner.context, "${owner.context.packageName}.fileprovider", file))
                    }
                    owner.context.searchDialog.refresh(false)
                }
            }
        }
    }
}
