package ixlalor.rhythmmasterplus.rmpmaker

// Default no-op handler for the touches that place notes while recording.
internal object DefaultOnTouchToNote : (Int, Int, Int) -> Unit {
    /**
     * Empty body: the touch phase, pointer id and x are ignored.
     */
    override fun invoke(what: Int, id: Int, x: Int) {
    }
}
