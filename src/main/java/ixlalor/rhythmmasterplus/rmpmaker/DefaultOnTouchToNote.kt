package ixlalor.rhythmmasterplus.rmpmaker

// Default no-op handler for touches that hit a note.
internal object DefaultOnTouchToNote : (Int, Int, Int) -> Unit {
    /**
     * Empty body: the coordinates and track of a note hit are ignored.
     */
    override fun invoke(x: Int, y: Int, track: Int) {
    }
}
