/*
 * Returns element 2 of an int array as a comparable sort key.
 */
package ixlalor.rhythmmasterplus.data

internal object HandCrossThirdValueA : (IntArray) -> Comparable<*>? {
    override fun invoke(it: IntArray): Comparable<*> = it[2]
}
