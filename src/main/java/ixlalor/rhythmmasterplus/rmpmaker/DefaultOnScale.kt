package ixlalor.rhythmmasterplus.rmpmaker

// Default no-op handler for scale gestures.
internal object DefaultOnScale : (Float, Float, Float, Float) -> Unit {
    /**
     * Empty body: the current and previous spans are accepted and ignored.
     */
    override fun invoke(spanX: Float, prevSpanX: Float, spanY: Float, prevSpanY: Float) {}
}
