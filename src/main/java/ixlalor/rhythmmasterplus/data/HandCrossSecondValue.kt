/*
 * Returns element 1 of an int array as a comparable sort key.
 */
package ixlalor.rhythmmasterplus.data

internal object HandCrossSecondValue : (IntArray) -> Comparable<*>? {
    override fun invoke(it: IntArray): Comparable<*> = it[1]
}
