/*
 * Drives the version page of a Robolectric-built MainActivity against a local MockWebServer whose
 * base URL is put in the "rmp.server" system property, so the page's update check and download
 * reach it. The dispatcher serves update.json only once a test sets `update`, and answers any path
 * ending in app.apk with a body that is not an Android package. `launch` opens the page. `status`
 * clicks a button, then runs the main looper until the status line shows the expected text. The
 * tests check that the download row appears only after a successful check, and that the downloaded
 * file fails the signature check.
 */
package ixlalor.rhythmmasterplus

import android.os.Looper
import android.view.View
import android.widget.TextView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VersionPageTest {
    /**
     * JUnit creates a new instance for each test, so each test starts and shuts down its own
     * server.
     */
    private val server = MockWebServer()
    /**
     * While this is null, update.json answers 404 and the check fails; each test sets it to the
     * JSON it wants served.
     */
    private var update: String? = null

    @Before
    fun start() {
        // The dispatcher has to be in place before start(), because requests can arrive as soon as
        // the server listens.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                return when {
                    // Matching on the end of the path lets the app put any folder prefix in front
                    // of the file name.
                    path.endsWith("files/update.json") && update != null -> MockResponse().setBody(update!!)
                    path.endsWith("app.apk") -> MockResponse().setBody("not a package")
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start()
        // This is set after start(), because url() needs the bound port; stop() clears it so no
        // later test reaches a server that is shut down.
        System.setProperty("rmp.server", server.url("/").toString())
    }

    @After
    fun stop() {
        System.clearProperty("rmp.server")
        server.shutdown()
    }

    /** Opens the version page, clicks [button] and waits until the status line reads [expected]. */
    private fun status(a: MainActivity, button: Int, expected: String): String {
        a.findViewById<View>(button).performClick()
        val text = a.findViewById<TextView>(R.id.version_update_text)
        // 250 rounds of 20 ms give background work about 5 s; idle() runs the callbacks posted
        // back to the main thread.
        for (i in 0 until 250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (text.text.toString() == expected) break
            Thread.sleep(20)
        }
        // The last text is returned even on timeout, so the caller's assertEquals shows the actual
        // status.
        return text.text.toString()
    }

    private fun launch(): MainActivity {
        // setup() runs the full create, start and resume sequence; idling flushes work posted
        // during startup before the navigation click.
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        a.findViewById<View>(R.id.nav_version).performClick()
        return a
    }

    @Test
    fun checkForUpdateShowsTheNewVersionAndFailsWithoutTheServer() {
        val a = launch()
        // The download buttons show only once a check has found an update.
        val downloads = a.findViewById<View>(R.id.version_download_row)
        assertEquals(View.GONE, downloads.visibility)
        val failed = a.getString(StringIds.update_check_failed)
        // With `update` still null the server answers 404, so the check ends in the failure text
        // and the row stays hidden.
        assertEquals(failed, status(a, R.id.version_check_button, failed))
        assertEquals(View.GONE, downloads.visibility)
        // minVersionSize 13 is the length of the served body "not a package" (3+1+1+1+7
        // characters).
        update = """{"versionCode":99,"versionName":"9.9","minVersionUrl":"${server.url("/app.apk")}","minVersionSize":13}"""
        val news = a.getString(StringIds.version_has_new)
        assertEquals(news, status(a, R.id.version_check_button, news))
        assertEquals(View.VISIBLE, downloads.visibility)
    }

    @Test
    fun aDownloadedFileThatIsNoSignedPackageIsRejected() {
        update = """{"versionCode":99,"versionName":"9.9","minVersionUrl":"${server.url("/app.apk")}","minVersionSize":13}"""
        val a = launch()
        // The check must succeed first so the download buttons are shown and the APK URL is known.
        status(a, R.id.version_check_button, a.getString(StringIds.version_has_new))
        val mismatch = a.getString(StringIds.apk_signature_mismatch)
        assertEquals(mismatch, status(a, R.id.version_download_normal, mismatch))
    }
}
