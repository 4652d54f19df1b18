package ixlalor.rhythmmasterplus.rmpmaker

// Default no-op handler for single taps.
internal object DefaultOnTap : (Int, Int) -> Unit {
    /**
     * Empty body: the single-tap coordinates are accepted and ignored.
     */
    override fun invoke(x: Int, y: Int) {
    }
}
