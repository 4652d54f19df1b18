/*
 * Holds from, to and step strings with allChecked and inMs flags; its only constructor sets kind
 * to 0.
 */
package ixlalor.rhythmmasterplus.rmpmaker

class VisibilityToggler {
    val kind: Int
    val from: String
    val to: String
    val step: String
    var allChecked: Boolean = false
    var inMs: Boolean = false

    constructor(allChecked: Boolean, inMs: Boolean, from: String, to: String, step: String) {
        kind = 0
        this.allChecked = allChecked
        this.inMs = inMs
        this.from = from
        this.to = to
        this.step = step
    }
}
