/*
 * Maps a list index to a key by looking up the item there and passing it to key, and an
 * out-of-range index throws.
 */
package com.p2p.komunikacep2p.ui.chat

class KeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
