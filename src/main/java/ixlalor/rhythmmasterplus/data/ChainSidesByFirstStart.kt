/*
 * Returns firstStart at index i as a comparable key for sorting indices.
 */
package ixlalor.rhythmmasterplus.data

internal class ChainSidesByFirstStart(private val firstStart: IntArray) : (Int) -> Comparable<*>? {
    override fun invoke(i: Int): Comparable<*> = firstStart[i]
}
