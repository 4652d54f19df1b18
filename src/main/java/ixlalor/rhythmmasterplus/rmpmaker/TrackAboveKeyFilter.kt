package ixlalor.rhythmmasterplus.rmpmaker

import ixlalor.rhythmmasterplus.data.Track

internal class TrackAboveKeyFilter(
    private val keyIndex: Int,
) : (Track) -> Boolean {
    override fun invoke(it: Track): Boolean {
        // Keeps tracks numbered above keyIndex plus 2, e.g. keyIndex 3 keeps 6 and up.
        return it.track > this.keyIndex + 2
    }
}
