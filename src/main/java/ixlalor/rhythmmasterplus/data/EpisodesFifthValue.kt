/*
 * Returns element 4 of an int array as a comparable sort key.
 */
package ixlalor.rhythmmasterplus.data

internal object EpisodesFifthValue : (IntArray) -> Comparable<*>? {
    override fun invoke(it: IntArray): Comparable<*> = it[4]
}
