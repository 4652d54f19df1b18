package ixlalor.rhythmmasterplus.rmpmaker

// Default no-op handler for touch down.
internal object DefaultOnTouchDown : (Int) -> Unit {
    /**
     * Empty body: the x of a touch down is ignored.
     */
    override fun invoke(x: Int) {
    }
}
