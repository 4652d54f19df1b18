/*
 * Holds the gesture and scale detectors for the chart maker's touch area, together with the
 * replaceable callbacks that handle each gesture. Both detectors get this object, so the listeners
 * can reach the callback properties. The caller's configure block runs once during construction to
 * swap in its own callbacks.
 */
package ixlalor.rhythmmasterplus.rmpmaker

import android.content.Context
import android.view.GestureDetector
import android.view.ScaleGestureDetector
import ixlalor.rhythmmasterplus.game.GestureListener
import ixlalor.rhythmmasterplus.game.ScaleListener

class RmpTouchEventListener(
    context: Context,
    val maker: RmpMakerConfigDialog,
    configure: RmpTouchEventListener.() -> Unit
) {
    /** 手势回调注册完成标记（初始化块末尾校验） */
    var initialized = false
    /**
     * Both detectors are built during property initialization, before configure runs.
     */
    val gestureDetector = GestureDetector(context, GestureListener(this, 1))
    val scaleDetector = ScaleGestureDetector(context, ScaleListener(this, 1))

    /**
     * Kotlin runs property initializers and init blocks in source order. These defaults therefore
     * run before configure, and configure's assignments are not overwritten.
     */
    var onScroll: (Float, Float, Int) -> Unit = DefaultOnScroll
    var onTap: (Int, Int) -> Unit = DefaultOnTap
    var onDoubleTap: (Int, Int) -> Unit = DefaultOnDoubleTap
    var onLongPress: (Int, Int) -> Unit = DefaultOnLongPress
    var onScale: (Float, Float, Float, Float) -> Unit = DefaultOnScale
    var onTouchToNote: (Int, Int, Int) -> Unit = DefaultOnTouchToNote
    var onTouchDown: (Int) -> Unit = DefaultOnTouchDown
    var onTouchUp: () -> Unit = DefaultOnTouchUp
    var onTouchMove: (Int, Int) -> Unit = DefaultOnTouchMove

    init {
        // With quick scale off, a double tap followed by a drag does not start a scale gesture.
        scaleDetector.isQuickScaleEnabled = false
        // The configure block registers the callbacks and must set initialized.
        configure(this)
        // Throws IllegalStateException when configure returns without setting initialized to true.
        check(initialized) { "\u624b\u52bf\u56de\u8c03\u6ce8\u518c\u88ab\u5c5e\u6027\u521d\u59cb\u5316\u8986\u76d6\u4e86\uff1ainit \u5757\u5fc5\u987b\u5199\u5728\u6240\u6709\u56de\u8c03\u5c5e\u6027\u4e4b\u540e" }
    }
}
