package ixlalor.rhythmmasterplus.util

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Song thumbnails decoded off the main thread, with the row views waiting for each key. */
object ThumbCache {
    val bitmaps = BitmapLruCache((Runtime.getRuntime().maxMemory() / 16).toInt())
    val pendingViews = HashMap<String, ArrayList<ImageView>>()
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    val handler = Handler(Looper.getMainLooper())
}
