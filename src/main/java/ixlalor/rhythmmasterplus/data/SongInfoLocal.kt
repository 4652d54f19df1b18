package ixlalor.rhythmmasterplus.data

/**
 * Shares SongInfoIxlalor's fields but reports itself as local, not Ixlalor.
 */
class SongInfoLocal : SongInfoIxlalor() {
    override val isLocal get() = true

    override val isIxlalor get() = false

    override val isLegacy get() = false

    override val isOfficial get() = false

    companion object
}
