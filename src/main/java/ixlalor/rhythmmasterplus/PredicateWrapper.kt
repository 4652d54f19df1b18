/*
 * Adapts a Kotlin (Any?) -> Boolean function to java.util.function.Predicate.
 */
package ixlalor.rhythmmasterplus

import java.util.function.Predicate

	class PredicateWrapper(private val function: (Any?) -> Boolean) : Predicate<Any?> {
		override fun test(t: Any?): Boolean {
			return function(t)
		}
	}
