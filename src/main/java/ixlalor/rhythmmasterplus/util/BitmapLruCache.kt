/*
 * Caches bitmaps by string key, counting each bitmap's byte size against maxSize.
 */
package ixlalor.rhythmmasterplus.util

import android.graphics.Bitmap
import android.util.LruCache

class BitmapLruCache(maxSize: Int) : LruCache<String, Bitmap>(maxSize) {
    override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
}
