/*
 * Returns element 0 of an int array as a comparable sort key.
 */
package ixlalor.rhythmmasterplus.data

internal object EpisodesFirstValue : (IntArray) -> Comparable<*>? {
    override fun invoke(it: IntArray): Comparable<*> = it[0]
}
