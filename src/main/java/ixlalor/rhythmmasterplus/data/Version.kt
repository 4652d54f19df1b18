/*
 * tablePass puts hash between a fixed prefix and a fixed suffix.
 */
package ixlalor.rhythmmasterplus.data

class Version {
    var version = 0
    var hash = ""
    var current = 0
    val tablePass: String get() {
        return "\uD83C\uDFB5Rhythm^${hash}%M3sler"
    }
}
