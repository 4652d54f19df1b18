/*
 * Downloads the song table and per-song resources with the client from RmpUtil and reports each
 * outcome through callbacks. getTable compares the remote version manifest with the local one and
 * only then chains into getTableZip. downloadUrls and downloadRes share activeKeys, a concurrent
 * set that stops the same key from downloading twice at once. Each key is removed before its
 * callbacks run, so a callback may start the same download again.
 */
package ixlalor.rhythmmasterplus.util

import com.google.gson.Gson
import ixlalor.rhythmmasterplus.MainActivity
import ixlalor.rhythmmasterplus.data.Song
import ixlalor.rhythmmasterplus.data.Version
import ixlalor.rhythmmasterplus.util.RmpUtil.sanitizePath
import ixlalor.rhythmmasterplus.util.RmpUtil.sanitizeSegment

import java.io.File
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap

class ResDownloader(private val context: MainActivity) {

    val activeKeys: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    fun getTable(onResult: (Boolean) -> Unit) {
        val versionFile = File(context.filesDir, "version.json")
        // A missing or unreadable local version.json falls back to a default Version, so the
        // comparison below still runs.
        val version = if (versionFile.exists()) {
            try {
                Gson().fromJson(
                    String(Files.readAllBytes(versionFile.toPath()), Charsets.UTF_8),
                    Version::class.java
                )
            } catch (e: Exception) {
                Version()
            }
        } else {
            Version()
        }
        RmpUtil.getDownloadClient(context).download(
            "https://res.ds.qq.com/Table/Release/version.json",
            context.filesDir.path,
            DownloadOptions().apply {
                headers = RmpUtil.getResHeaders()
                onError = { _, _ ->
                    onResult(false)
                }
                onSuccess = { filePath, _ ->
                    try {
                        val table = Gson().fromJson(
                            String(Files.readAllBytes(File(filePath).toPath()), Charsets.UTF_8),
                            Version::class.java
                        )
                        // Reports true only when the remote current differs from the local one
                        // or the song table beside version.json was missing; the table is then
                        // fetched. Download or parse errors report false.
                        val changed = table.current != version.current ||
                                !File(context.filesDir, "TableEncV2.zip").isFile
                        if (changed) getTableZip(onResult) else onResult(false)
                    } catch (e: Exception) {
                        onResult(false)
                    }
                }
            }
        )
    }

    private fun getTableZip(onResult: (Boolean) -> Unit) {
        RmpUtil.getDownloadClient(context).download(
            "https://res.ds.qq.com/Table/Release/TableEncV2.zip",
            context.filesDir.path,
            DownloadOptions().apply {
                headers = RmpUtil.getResHeaders()
                onError = { _, _ ->
                    onResult(false)
                }
                onSuccess = { _, _ ->
                    onResult(true)
                }
            }
        )
    }

    /**
     * Builds the candidate URLs with RmpUtil.buildRmpUrls and passes them to downloadUrls with the
     * same target and callbacks.
     */
    fun downloadFile(
        downloadPath: String,
        resourcePath: String,
        callbacks: CallbackHolder
    ) {
        val urls = RmpUtil.buildRmpUrls(downloadPath)
        downloadUrls(urls, resourcePath, callbacks)
    }

    fun downloadUrls(
        urls: List<String>,
        resourcePath: String,
        callbacks: CallbackHolder
    ) {
        // The key is only the file name, so two targets with the same name in different folders
        // count as one active download.
        val file = File(resourcePath)
        val key = file.name
        if (!activeKeys.add(key)) {
            // A duplicate gets only onDone, with neither success nor failure callbacks.
            callbacks.onDone?.invoke()
            return
        }
        // Downloads into the target's folder, or into filesDir if it has none; the result at id is
        // then renamed onto resourcePath.
        RmpUtil.getDownloadClient(context).downloadFirst(
            urls,
            file.parent ?: context.filesDir.path,
            DownloadOptions().apply {
                headers = RmpUtil.getResHeaders()
                // onDone fires after the downloaded file is renamed into place.
                onProgress = callbacks.onProgress
                onSuccess = { id, _ ->
                    activeKeys.remove(key)
                    val current = File(id)
                    if (current.isFile && current.renameTo(file)) {
                        // Success runs onVerify, onFile, onSuccess, then onDone; a failed rename
                        // reports onFailure and onError instead.
                        callbacks.onVerify?.invoke(file)
                        callbacks.onFile?.invoke(file)
                        callbacks.onSuccess?.invoke(file)
                    } else {
                        callbacks.onFailure?.invoke()
                        callbacks.onError?.invoke()
                    }
                    callbacks.onDone?.invoke()
                }
                // On error onDone runs first, the partial file at id is deleted, and then
                // onFailure and onError run.
                onError = { id, _ ->
                    activeKeys.remove(key)
                    callbacks.onDone?.invoke()
                    File(id).delete()
                    callbacks.onFailure?.invoke()
                    callbacks.onError?.invoke()
                }
            }
        )
    }

    fun downloadRes(
        song: Song,
        filename: String,
        tag: String,
        onResult: (Boolean) -> Unit,
        onSkip: (() -> Boolean)?
    ) {
        // The request is rejected when the sanitized path, or the name built from it, fails
        // sanitization; the rejection is logged and onSkip invoked.
        val path = song.songPath.sanitizePath()
        // Example: path song1 with filename _a.zip gives name song1_a.zip and a URL of base plus
        // song1/song1_a.zip.
        val name = path?.let { it + filename }
        if (path == null || name == null || name.sanitizeSegment() == null) {
            logInfo("拒绝非法歌曲路径: ${song.songPath}")
            onSkip?.invoke()
            return
        }
        // The name doubles as the key in activeKeys; a duplicate is skipped rather than queued.
        if (!activeKeys.add(name)) {
            onSkip?.invoke()
            return
        }
        val base = if (song.isLegacy) {
            "https://legacy-res.example/Com_SongRes/song/"
        } else {
            "https://res.ds.qq.com/SongRes/song/"
        }
        // onResult is only ever called with true; every failure path goes through onSkip, whose
        // Boolean result is ignored.
        RmpUtil.getDownloadClient(context).download(
            "${base}${path}/${name}",
            song.getDirPath(context),
            DownloadOptions().apply {
                headers = RmpUtil.getResHeaders()
                onSuccess = { _, _ ->
                    activeKeys.remove(name)
                    onResult(true)
                }
                onError = { message, _ ->
                    activeKeys.remove(name)
                    logInfo("$tag: $message")
                    onSkip?.invoke()
                }
            }
        )
    }
}
