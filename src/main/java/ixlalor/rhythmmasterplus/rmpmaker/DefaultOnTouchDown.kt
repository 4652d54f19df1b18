package ixlalor.rhythmmasterplus.rmpmaker

// Default no-op handler for touch down.
internal object DefaultOnTouchDown : (Int) -> Unit {
    /**
     * Empty body: the pointer id of a touch down is ignored.
     */
    override fun invoke(pointerId: Int) {
    }
}
