package ixlalor.rhythmmasterplus.rmpmaker

// Default no-op handler for touch up.
internal object DefaultOnTouchUp : () -> Unit {
    /**
     * Empty body: a touch up triggers nothing here.
     */
    override fun invoke() {
    }
}
