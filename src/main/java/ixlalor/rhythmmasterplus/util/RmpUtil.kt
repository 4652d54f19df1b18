/*
 * Helpers for the rhythm game client. They request the display's highest refresh rate on a surface
 * or a window when the highRefreshRate preference is on, and build the chart URL candidates and a
 * download client with an ASCII-only user agent. They also hash files and signing certificates to
 * lowercase hex and check path segments. Charts are loaded through loadRmp: for .rmp files it
 * decrypts with RmpCodec, then inflate decodes and zlib-inflates the result, and Gson parses the
 * JSON. Chart loading reports failures as RmpLoadException, while most other helpers log the error
 * and return null, 0f or an empty value.
 */
package ixlalor.rhythmmasterplus.util

import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.hardware.display.DisplayManager
import android.os.Build
import android.view.Display
import android.view.Surface
import android.view.SurfaceView
import android.webkit.WebSettings
import androidx.preference.PreferenceManager
import ixlalor.rhythmmasterplus.codec.RmpCodec
import com.google.gson.Gson
import ixlalor.rhythmmasterplus.MainActivity
import ixlalor.rhythmmasterplus.data.Rmp
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.zip.Inflater
import okhttp3.Response

object RmpUtil {

    /**
     * The 32 MiB cap on inflated output; once it would be passed, inflate returns "", which
     * loadRmp reports as a decompression failure.
     */
    private const val MAX_INFLATED_BYTES = 32 * 1024 * 1024

    /**
     * 设备屏幕刷新率到surface level
     */
    fun setSurfaceRefreshRate(view: SurfaceView){
        // Surface.setFrameRate exists only from API 30, so older devices return without doing
        // anything.
        if(Build.VERSION.SDK_INT<30){
            return
        }
        val on =
            PreferenceManager.getDefaultSharedPreferences(view.context)
                .getBoolean("highRefreshRate", false)
        if(!on){
            return
        }
        val maxRate = getMaxRefreshRate(view.context)
        // getMaxRefreshRate returns 0f whenever the lookup fails, so a value that is not positive
        // means there is nothing to request.
        if(maxRate<=0f){
            return
        }
        try {
            // A surface that is not yet created or is already released is skipped; this call has
            // no effect until the holder's surface is valid.
            val surface = view.holder.surface ?: return
            if(!surface.isValid){
                return
            }
            surface.setFrameRate(
                maxRate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT
            )
            logInfo("高帧率：向 surface 声明 $maxRate Hz")
        } catch (e: Exception) {
            logError(e)
        }
    }

    fun Activity.applyActivityRefreshRate(){
        val on =
            PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("highRefreshRate", false)
        if(!on){
            return
        }
        val maxRate = getMaxRefreshRate(this)
        if(maxRate<=0f){
            return
        }
        try {
            // The window applies the new preferredRefreshRate only when the attributes are
            // assigned back through the setter.
            window.attributes = window.attributes.apply {
                preferredRefreshRate = maxRate
            }
            logInfo("高帧率：向窗口申请 $maxRate Hz")
        }catch (e: Exception){
            logError(e)
        }
    }

    /**
     * Returns the same relative path under two bases, the one with the extra rmp directory first.
     */
    fun buildRmpUrls(relativePath: String): List<String> {
        // leading slashes would produce a double slash after the base URL
        val path = relativePath.trimStart('/')
        return listOf(
            "https://charts.example/rmp/$path",
            "https://charts.example/$path"
        )
    }

    /**
     * Streams the file through MessageDigest in 256 KiB blocks and returns two hex characters per
     * byte, so SHA-256 gives 64 characters. It returns null if the algorithm is unknown or reading
     * fails.
     */
    fun digest(file: File, algorithm: String): String? {
        val digest = try {
            MessageDigest.getInstance(algorithm)
        } catch (e: Exception) {
            logError(e)
            return null
        }
        try {
            file.inputStream().use { input ->
                val buf = ByteArray(256 * 1024)
                while(true){
                    val len = input.read(buf)
                    if(len<0){
                        break
                    }
                    digest.update(buf, 0, len)
                }
            }
            val bytes = digest.digest()
            return bytes.joinToString("") { "%02x".format(it) }
        }catch (e: Exception){
            logError(e)
        }
        return null
    }

    /**
     * Takes the highest rate among modes with the current physical resolution, or among all modes
     * if none match. With modes of 60, 90 and 120 Hz at the current size and 144 Hz at a smaller
     * one, it returns 120.
     */
    fun getMaxRefreshRate(context: Context): Float {
        return try {
            val dm = context.getSystemService(Context.DISPLAY_SERVICE)
                    as? DisplayManager
            val display = dm?.getDisplay(Display.DEFAULT_DISPLAY)
                ?: return 0f
            val modes = display.supportedModes ?: return 0f
            val curMode = display.mode

            val sameRes = modes.filter {
                it.physicalWidth == curMode.physicalWidth &&
                        it.physicalHeight == curMode.physicalHeight
            }
            val pool = if (sameRes.isNotEmpty()) sameRes else modes.toList()
            pool.maxOfOrNull { it.refreshRate } ?: 0f
        } catch (e: Exception) {
            logError(e)
            0f
        }
    }

    fun getDownloadClient(context: MainActivity): DownloadClient {
        // A value already held in DownloadClient.instance is returned as is, without building a new one.
        val cached = DownloadClient.instance
        if (cached != null) {
            return cached
        }
        // The user agent is the WebView default, or the http.agent property if that call throws,
        // followed by " RMP/" and the app version.
        val version = context.versionName
        val defaultUserAgent = try {
            WebSettings.getDefaultUserAgent(context)
        } catch (e: Exception) {
            System.getProperty("http.agent")
        }
        val raw = "$defaultUserAgent RMP/$version"
        // header values must be printable ASCII, everything else is escaped as \uXXXX
        val sb = StringBuffer()
        for (ch in raw) {
            if (ch.code > 31 && ch.code < 127) {
                sb.append(ch)
            } else {
                sb.append(String.format("\\u%04x", ch.code))
            }
        }
        return DownloadClient(sb.toString())
    }

    /** Headers sent with every request to the resource host. */
    fun getResHeaders(): Map<String, String> = mapOf("Cache-Control" to "no-cache")

    /**
     * Rejects a missing file or one over 32 MiB, then reads it as text in the platform default
     * charset. The key combines a fixed prefix with the file name after every ".rmp" in it is
     * removed, so "a.rmp" gives "a".
     */
    fun loadRmp(rmpFile: File): Rmp {
        try {
            if (!rmpFile.isFile) {
                throw RmpLoadException("谱面文件不存在: ${rmpFile.name}")
            }
            val maxBytes = 32 * 1024 * 1024L
            if (rmpFile.length() > maxBytes) {
                throw RmpLoadException("谱面文件过大: ${rmpFile.length()} 字节")
            }
            val rawText = String(Files.readAllBytes(rmpFile.toPath()))
            val rmp = if (rmpFile.name.endsWith(".rmp")) {
                val compressedText = RmpCodec.decrypt(
                    rawText, "RMP4TT3RN" + rmpFile.name.replace(".rmp", "")
                ) ?: throw RmpLoadException("谱面解密失败: ${rmpFile.name}")
                val decoded = inflate(compressedText)
                // inflate reports every failure as "", so empty output is treated as a failure.
                if (decoded.isEmpty()) {
                    throw RmpLoadException("谱面解压失败: ${rmpFile.name}")
                }
                Gson().fromJson(decoded, Rmp::class.java)
            } else {
                Gson().fromJson(rawText, Rmp::class.java)
            }
            // Gson returns null for empty input, which lands here.
            return rmp ?: throw RmpLoadException("谱面内容为空或格式错误: ${rmpFile.name}")
        } catch (e: RmpLoadException) {
            throw e
        } catch (e: Exception) {
            logError(e)
            throw RmpLoadException("谱面读取失败: ${rmpFile.name}", e)
        }
    }

    fun inflate(str: String): String {
        val bytes = RmpCodec.decode(str)
        val decompress = Inflater()
        return try {
            decompress.reset()
            decompress.setInput(bytes)
            val output = ByteArrayOutputStream()
            val buf = ByteArray(1024)
            while (!decompress.finished()) {
                val i = decompress.inflate(buf)
                // If inflate returns zero bytes while the inflater needs more input or a preset
                // dictionary, the stream is truncated or cannot be decoded, and without this check
                // the loop would never end.
                if (i == 0 && (decompress.needsInput() || decompress.needsDictionary())) {
                    return ""
                }
                // The check runs before the write, so output never passes the cap; at 100 bytes
                // below it, a 1024-byte chunk makes the method return "".
                if (output.size() + i > MAX_INFLATED_BYTES) {
                    return ""
                }
                output.write(buf, 0, i)
            }
            val ss = output.toString()
            output.close()
            ss
        } catch (e: Exception) {
            ""
        } finally {
            // end() frees the native zlib memory on every path, including the early returns.
            decompress.end()
        }
    }

    /**
     * Checks a single path component: "a/b", "..", "" and names with control characters fail,
     * while "song 1" passes.
     */
    fun isSafeSegment(segment: String): Boolean {
        if (segment.isEmpty()) return false
        if (segment == "." || segment == "..") return false
        if (segment.contains('/') || segment.contains('\\')) return false
        for (ch in segment) {
            if (ch.isISOControl()) return false
        }
        return true
    }

    /**
     * Returns only "type/subtype" without parameters, so "text/html; charset=utf-8" gives
     * "text/html", and it returns "" when there is no body or content type.
     */
    fun Response.mimeType(): String {
        val media = body?.contentType() ?: return ""
        return "${media.type}/${media.subtype}"
    }

    /**
     * Stricter than isSafeSegment: it also rejects names that start with a dot, such as ".hidden".
     */
    fun String.sanitizeSegment(): String? {
        if (!isSafeSegment(this)) return null
        if (startsWith('.')) return null
        return this
    }

    /**
     * Returns the string unchanged or null. "a/../b" fails on its ".." segment, and "a/b/" fails
     * because its last segment is empty.
     */
    fun String.sanitizePath(): String? =
        if (isEmpty() || startsWith('/') ||
            startsWith('\\') || contains("//")
        ) {
            null
        } else {
            val parts = split('/')
            if (parts.isEmpty()) {
                this
            } else if (parts.all { isSafeSegment(it) }) {
                this
            } else {
                null
            }
        }

    @Suppress("DEPRECATION")
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun PackageInfo?.signerDigests(): List<String> {
        val signers = this?.signingInfo?.apkContentsSigners ?: return emptyList()
        val digest = MessageDigest.getInstance("SHA-256")
        return signers.map { sig ->
            digest.digest(sig.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }
    }

    /**
     * Unchecked exception with an optional cause, thrown by loadRmp for every failure.
     */
    class RmpLoadException : RuntimeException {
        constructor(message: String, cause: Throwable? = null) :
                super(message, cause)
    }

}
