/*
 * Turns an item-key function into an index-to-key function over a fixed list.
 */
package com.p2p.komunikacep2p.ui.chat

class ItemsDefaultKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
