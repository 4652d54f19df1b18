/*
 * Holds one lexed token: its kind code, a numeric value for NUMBER, a source position for errors,
 * and the raw text.
 */
package ixlalor.rhythmmasterplus.game

class Token(val kind: Int, val value: Float, val position: Int, val text: String) {
    companion object {
        const val NUMBER = 0
        const val IDENT = 1
        const val LPAREN = 2
        const val RPAREN = 3
        const val COMMA = 4
        const val OP = 5
        const val END = 6
    }
}
