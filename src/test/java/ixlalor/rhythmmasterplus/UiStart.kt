package ixlalor.rhythmmasterplus

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the program: MainActivity launched in Robolectric on the local song list of
 * src/test/resources/start (written into the app's files dir) and the bundled legacy table.
 * Prints the song list's rows and writes target/main-screen.png. Run with
 * mvn -B -ntp -o test -Dtest=UiStart
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h450dp-land-mdpi")
class UiStart {
    @Test
    fun start() {
        val files = RuntimeEnvironment.getApplication().filesDir
        javaClass.getResourceAsStream("/start/mrock_song_local.json")!!.use { File(files, "mrock_song_local.json").writeBytes(it.readBytes()) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val list = activity.findViewById<ListView>(R.id.song_list)
        for (i in 0 until list.adapter.count) {
            val row = list.adapter.getView(i, null, list)
            println(listOf(R.id.song_index, R.id.song_name, R.id.song_artist, R.id.song_hard, R.id.song_bpt)
                .joinToString("  |  ") { row.findViewById<TextView>(it).text })
        }
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(450, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 800, 450)
        val bitmap = Bitmap.createBitmap(800, 450, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/main-screen.png")
    }
}
