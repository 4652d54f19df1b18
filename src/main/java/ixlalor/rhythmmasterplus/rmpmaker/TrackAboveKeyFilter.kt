package ixlalor.rhythmmasterplus.rmpmaker

import ixlalor.rhythmmasterplus.data.Track

internal class TrackAboveKeyFilter(
    private val keyCount: Int,
) : (Track) -> Boolean {
    override fun invoke(it: Track): Boolean {
        // Keeps tracks numbered above keyCount plus 2, e.g. keyCount 4 keeps 7 and up.
        return it.track > this.keyCount + 2
    }
}
