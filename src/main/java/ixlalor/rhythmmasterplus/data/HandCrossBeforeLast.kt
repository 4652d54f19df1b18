/*
 * Accepts arrays whose element 1 is below t minus one; for example, t=8 accepts 6.
 */
package ixlalor.rhythmmasterplus.data

internal class HandCrossBeforeLast(private val t: Int) : (IntArray) -> Boolean {
    override fun invoke(it: IntArray): Boolean = it[1] < t - 1
}
