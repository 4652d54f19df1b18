/*
 * An exception that carries an integer position along with its message.
 */
package ixlalor.rhythmmasterplus.game

internal class CErr(message: String, val pos: Int) : Exception(message)
