package ixlalor.rhythmmasterplus.util

import android.os.Handler
import android.os.Looper
import ixlalor.rhythmmasterplus.util.RmpUtil.mimeType
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException

/**
 * The download client: sends every request with [userAgent] and saves the body into a folder
 * under the URL's last path segment; results and progress are delivered on the main thread. The
 * newest client is kept in [instance].
 */
class DownloadClient(private val userAgent: String) {

    private val client = OkHttpClient()
    private val main = Handler(Looper.getMainLooper())

    init {
        instance = this
    }

    /** Tries [urls] in order; the first one that answers 2xx is saved into [dir]. */
    fun downloadFirst(urls: List<String>, dir: String, options: DownloadOptions) = fetch(urls, 0, dir, options, null)

    /** Fetches one [url] into [dir]. */
    fun download(url: String, dir: String, options: DownloadOptions) = downloadFirst(listOf(url), dir, options)

    private fun fetch(urls: List<String>, index: Int, dir: String, options: DownloadOptions, lastError: String?) {
        if (index >= urls.size) {
            main.post { options.onError?.invoke(lastError ?: "no url", null) }
            return
        }
        val url = served(urls[index])
        val request = Request.Builder().url(url).header("User-Agent", userAgent).apply {
            options.headers.forEach { (name, value) -> header(name, value) }
        }.build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (index + 1 < urls.size) fetch(urls, index + 1, dir, options, "$url: $e")
                else main.post { options.onError?.invoke("$url: $e", e) }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!it.isSuccessful) {
                        if (index + 1 < urls.size) fetch(urls, index + 1, dir, options, "$url: HTTP ${it.code}")
                        else main.post { options.onError?.invoke("$url: HTTP ${it.code}", null) }
                        return
                    }
                    val target = File(dir, request.url.pathSegments.last())
                    try {
                        File(dir).mkdirs()
                        val body = it.body!!
                        val total = body.contentLength().toInt()
                        body.byteStream().use { input ->
                            target.outputStream().use { output ->
                                val buf = ByteArray(64 * 1024)
                                var read = 0
                                while (true) {
                                    val n = input.read(buf)
                                    if (n < 0) break
                                    output.write(buf, 0, n)
                                    read += n
                                    val sent = read
                                    main.post { options.onProgress?.invoke(sent, total) }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        main.post { options.onError?.invoke("$url: $e", e) }
                        return
                    }
                    val type = it.mimeType()
                    main.post { options.onSuccess?.invoke(target.path, type) }
                }
            }
        })
    }

    companion object {
        @JvmField
        var instance: DownloadClient? = null

        /**
         * With the system property rmp.server set (e.g. http://127.0.0.1:8765), https://host/path
         * is fetched as <rmp.server>/host/path from the stand-in in stubs/; unset, URLs stay.
         */
        fun served(url: String): String {
            val server = System.getProperty("rmp.server") ?: return url
            return server.trimEnd('/') + "/" + url.substringAfter("://")
        }
    }
}
