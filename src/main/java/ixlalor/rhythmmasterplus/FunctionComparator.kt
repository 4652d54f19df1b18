/*
 * Turns a function that returns a Number into a Comparator by truncating the result with toInt,
 * and every mode does the same. For example, 0.7 becomes 0, so those two items compare as equal.
 */
package ixlalor.rhythmmasterplus

import java.util.Comparator

class FunctionComparator(
    private val comparison: (Any?, Any?) -> Number, 
    private val mode: Int
) : Comparator<Any?> {

    override fun compare(o1: Any?, o2: Any?): Int {
        return when (mode) {
            0 -> comparison(o1, o2).toInt()
            1 -> comparison(o1, o2).toInt()
            2 -> comparison(o1, o2).toInt()
            3 -> comparison(o1, o2).toInt()
            else -> comparison(o1, o2).toInt()
        }
    }
}
