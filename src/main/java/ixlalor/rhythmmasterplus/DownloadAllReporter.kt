/*
 * Runnable that shows the outcome of a redownload-all batch as a long Toast. Successes are
 * computed as total minus failedCount. The report is dropped when the dialog no longer matches
 * this chart index and path.
 */
package ixlalor.rhythmmasterplus

import android.widget.Toast
import java.util.concurrent.atomic.AtomicInteger

/**
 * 全部重新下载结束后显示成功与失败数量。
 */
internal class DownloadAllReporter(
    private val downloader: SongInfoDialog, private val chartIndex: Int,
    private val path: String, private val total: Int, private val failedCount: AtomicInteger
) : Runnable {
    override fun run() {
        // 仅当仍是当前请求时显示
        if (!downloader.isCurrentRequest(chartIndex, path, false)) return
        // For example, total 10 with 3 failures shows 7 succeeded and 3 failed.
        Toast.makeText(downloader.context, downloader.context.getString(
            StringIds.detail_dl_all_done, total - failedCount.get(), failedCount.get()),
            Toast.LENGTH_LONG).show()
    }
}
