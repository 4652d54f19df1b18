/*
 * Adapts a Kotlin function to java.util.function.Predicate; test simply forwards each value to it.
 */
package ixlalor.rhythmmasterplus.rmpmaker

import java.util.function.Predicate

class LambdaPredicate(
    private val function: (Any?) -> Boolean
) : Predicate<Any?> {

    override fun test(e: Any?): Boolean {
        return function.invoke(e)
    }
}
