/*
 * Gives the key at an index by looking up the item there and passing it to key.
 */
package com.p2p.komunikacep2p.ui.chat

class MemberKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
