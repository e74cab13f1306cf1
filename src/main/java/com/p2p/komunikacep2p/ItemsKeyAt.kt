/*
 * Gives a key by index by applying key to items[index]. An out-of-range index throws.
 */
package com.p2p.komunikacep2p

class ItemsKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
