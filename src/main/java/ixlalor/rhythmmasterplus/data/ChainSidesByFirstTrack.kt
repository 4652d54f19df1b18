/*
 * Returns firstTrack at index i as a comparable key for sorting indices.
 */
package ixlalor.rhythmmasterplus.data

internal class ChainSidesByFirstTrack(private val firstTrack: IntArray) : (Int) -> Comparable<*>? {
    override fun invoke(i: Int): Comparable<*> = firstTrack[i]
}
