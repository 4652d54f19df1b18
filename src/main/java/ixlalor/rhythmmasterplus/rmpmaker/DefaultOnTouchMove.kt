package ixlalor.rhythmmasterplus.rmpmaker

// Default no-op handler for touch moves.
internal object DefaultOnTouchMove : (Int, Int) -> Unit {
    /**
     * Empty body: the touch-move coordinates are accepted and ignored.
     */
    override fun invoke(x: Int, y: Int) {
    }
}
