/*
 * Returns element 2 of an int array, the same key as HandCrossThirdValueA.
 */
package ixlalor.rhythmmasterplus.data

internal object HandCrossThirdValueB : (IntArray) -> Comparable<*>? {
    override fun invoke(it: IntArray): Comparable<*> = it[2]
}
