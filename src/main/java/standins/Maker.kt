// Stand-in for branch maker's rmpmaker.RmpTouchEventListener (see Acts.kt): only what
// game/GestureListener and ScaleListener read in mode 1. Delete when the maker's own class
// (rmpmaker/RmpMakerTouchEventListener.kt) is in the build.
package ixlalor.rhythmmasterplus.rmpmaker

class RmpTouchEventListener(val maker: Maker) {
    class Maker {
        var noteTouchActive = false
    }

    var onScroll: (Float, Float, Int) -> Unit = { _, _, _ -> }
    var onTap: (Int, Int) -> Unit = { _, _ -> }
    var onDoubleTap: (Int, Int) -> Unit = { _, _ -> }
    var onLongPress: (Int, Int) -> Unit = { _, _ -> }
    var onScale: (Float, Float, Float, Float) -> Unit = { _, _, _, _ -> }
}
