package ixlalor.rhythmmasterplus.rmpmaker

// Default no-op handler for touch up.
internal object RmpMakerTouchEventListenerOnTouchUp1 : () -> Unit {
    /**
     * Empty body: a touch up triggers nothing here.
     */
    override fun invoke() {
    }
}
