/*
 * Returns the index itself as the key, so sorting uses ascending index.
 */
package ixlalor.rhythmmasterplus.data

internal object ChainSidesByIndex : (Int) -> Comparable<*>? {
    override fun invoke(i: Int): Comparable<*> = i
}
