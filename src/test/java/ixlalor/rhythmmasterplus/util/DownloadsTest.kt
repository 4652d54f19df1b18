/*
 * Exercises the ResDownloader of a Robolectric-created MainActivity against a MockWebServer named
 * in the "rmp.server" property. The server looks up each request path, with its first segment
 * dropped, in the `files` map and answers 404 for anything not there. Download callbacks arrive on
 * the main looper, so `next` keeps idling it while waiting on a queue. The tests cover fetching
 * the version and song tables, trying each base URL in turn, the order of result callbacks, and
 * which song folders count as outdated.
 */
package ixlalor.rhythmmasterplus.util

import android.os.Looper
import ixlalor.rhythmmasterplus.KeepFilenameFilter
import ixlalor.rhythmmasterplus.MainActivity
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {

    private val ctx = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /** Served files by path below the host folder. */
    private val files = HashMap<String, String>()
    private lateinit var downloader: ResDownloader

    /**
     * split with limit 3 on "/a/rmp/files/x" gives "", "a" and "rmp/files/x", so only the first
     * segment is dropped.
     */
    private fun below(request: RecordedRequest) = request.path!!.split('/', limit = 3)[2]

    @Before
    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                files[below(request)]?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
        }
        server.start()
        System.setProperty("rmp.server", server.url("/").toString())
        // The downloader MainActivity makes in onCreate; its startup message (9021) is dropped, so
        // only the test's own fetches reach the server.
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        activity.handler.removeMessages(9021)
        downloader = activity.downloader
    }

    @After
    fun stop() {
        System.clearProperty("rmp.server")
        server.shutdown()
    }

    /** The next result, running the main looper, where the download client delivers it. */
    private fun <T> LinkedBlockingQueue<T>.next(): T? {
        // 500 rounds of up to 20 ms wait about 10 s at most; on timeout it returns null, which
        // makes `table()`'s !! throw.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            poll(20, TimeUnit.MILLISECONDS)?.let { return it }
        }
        return null
    }

    private fun table(): Boolean {
        val result = LinkedBlockingQueue<Boolean>()
        downloader.getTable { result.put(it) }
        return result.next()!!
    }

    @Test
    fun versionTableAndSongTableAreFetched() {
        // Without a local version.json, the first call must fetch both the version file and the
        // zip.
        File(ctx.filesDir, "version.json").delete()
        files["Table/Release/version.json"] = """{"version":2,"hash":"h","current":5}"""
        files["Table/Release/TableEncV2.zip"] = "zip"
        assertTrue(table())
        assertEquals("zip", File(ctx.filesDir, "TableEncV2.zip").readText())
        val first = server.takeRequest()
        // takeRequest returns the first recorded request, the version fetch.
        assertTrue(first.getHeader("User-Agent")!!.endsWith(" RMP/1.0"))
        // Unchanged and present: no second fetch of the table.
        assertFalse(table())
        // The three requests are version, zip, then version again; the unchanged second call skips
        // the zip.
        assertEquals(3, server.requestCount)
        files.remove("Table/Release/version.json")
        // A 404 for the version file also yields false.
        assertFalse(table())
    }

    @Test
    fun downloadsTryEachUrlAndReportTheResult() {
        files["files/mrock_song_ixlalor_v2.json"] = "[]"
        val target = File(ctx.filesDir, "list.json.download").apply { delete() }
        val events = LinkedBlockingQueue<String>()
        // Two downloads use this holder, and each signals completion once.
        val done = CountDownLatch(2)
        val holder = CallbackHolder {
            it.onFile = { file -> events.put("file " + file.name); false }
            it.onFailure = { events.put("failure"); false }
            it.onComplete { done.countDown() }
        }
        // The first base answers 404, the fallback base serves the file.
        downloader.downloadFile("files/mrock_song_ixlalor_v2.json", target.path, holder)
        // The holder's file event names the target path passed in.
        assertEquals("file list.json.download", events.next())
        assertEquals("[]", target.readText())
        downloader.downloadFile("files/none.json", File(ctx.filesDir, "none.json").path, holder)
        assertEquals("failure", events.next())
        assertTrue(done.await(10, TimeUnit.SECONDS))
        // The first base, whose path below the dropped segment starts with "rmp/", gets a 404; the
        // second base serves the file. takeRequest is called twice, so only the first download's
        // two requests are checked here.
        assertEquals(
            listOf("/charts.example/rmp/files/mrock_song_ixlalor_v2.json", "/charts.example/files/mrock_song_ixlalor_v2.json"),
            List(2) { server.takeRequest().path }
        )
        // With the server shut down, every base fails to connect and the download reports failure.
        server.shutdown()
        downloader.downloadFile("files/down.json", File(ctx.filesDir, "down.json").path, holder)
        assertEquals("failure", events.next())
    }

    @Test
    fun aDownloadIsInPlaceWhenItReportsDone() {
        files["files/update.json"] = "{}"
        val target = File(ctx.filesDir, "update.json.download").apply { delete() }
        val found = LinkedBlockingQueue<Boolean>()
        // target.isFile is read inside onComplete, so the check proves the file is already in
        // place when completion is reported.
        downloader.downloadFile("files/update.json", target.path, CallbackHolder { it.onComplete { found.put(target.isFile) } })
        assertEquals(true, found.next())
    }

    @Test
    fun outdatedSongFoldersAreTheOnesNoSongUses() {
        val songs = File(ctx.filesDir, "song")
        File(songs, "kept").mkdirs()
        File(songs, "old").mkdirs()
        File(songs, "loose.txt").writeText("")
        // The filter lists only "old": "kept" is in the set, and loose.txt is a plain file, not a
        // folder.
        assertEquals(listOf("old"), songs.list(KeepFilenameFilter(setOf("kept")))!!.toList())
    }
}
