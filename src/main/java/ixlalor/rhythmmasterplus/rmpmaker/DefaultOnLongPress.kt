package ixlalor.rhythmmasterplus.rmpmaker

// Default no-op handler for long presses.
internal object DefaultOnLongPress : (Int, Int) -> Unit {
    /**
     * Empty body: the long-press coordinates are accepted and ignored.
     */
    override fun invoke(x: Int, y: Int) {
    }
}
