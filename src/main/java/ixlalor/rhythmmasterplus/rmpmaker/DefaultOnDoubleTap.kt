package ixlalor.rhythmmasterplus.rmpmaker

// Default no-op handler for double taps.
internal object DefaultOnDoubleTap : (Int, Int) -> Unit {
    /**
     * Empty body: the double-tap coordinates are accepted and ignored.
     */
    override fun invoke(x: Int, y: Int) {
    }
}
