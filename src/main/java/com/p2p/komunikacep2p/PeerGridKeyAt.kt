/*
 * Turns an item-based key function into an index-based one by looking the item up in the list.
 */
package com.p2p.komunikacep2p

class PeerGridKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
