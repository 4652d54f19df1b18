package ixlalor.rhythmmasterplus.data

/**
 * Shares SongInfoIxlalor's fields but reports itself as local, not Ixlalor.
 */
class SongInfoLocal : SongInfoIxlalor() {
    override fun isLocal() = true

    override fun isIxlalor() = false

    override fun isLegacy() = false

    override fun isOfficial() = false

    companion object
}
