/*
 * A key function that returns null for every item, whatever it is.
 */
package com.p2p.komunikacep2p

object ItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
