package ixlalor.rhythmmasterplus.rmpmaker

// Default no-op handler for scrolling.
internal object DefaultOnScroll : (Float, Float, Int) -> Unit {
    /**
     * Empty body: the scroll distances and pointer count are ignored.
     */
    override fun invoke(distanceX: Float, distanceY: Float, pointerCount: Int) {
    }
}
