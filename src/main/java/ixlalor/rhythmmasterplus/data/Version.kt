package ixlalor.rhythmmasterplus.data

class Version {
    var version = 0
    var hash = ""
    /**
     * The hash is spliced between a fixed prefix and suffix, so editing either changes every
     * result.
     */
    fun getTablePass(): String {
        return "\uD83C\uDFB5Rhythm^${hash}%M3sler"
    }
}
