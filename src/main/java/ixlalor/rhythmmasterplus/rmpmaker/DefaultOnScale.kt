package ixlalor.rhythmmasterplus.rmpmaker

// Default no-op handler for scale gestures.
internal object DefaultOnScale : (Float, Float, Float, Float) -> Unit {
    /**
     * Empty body: the scale focus and factors are accepted and ignored.
     */
    override fun invoke(x: Float, y: Float, scaleX: Float, scaleY: Float) {}
}
