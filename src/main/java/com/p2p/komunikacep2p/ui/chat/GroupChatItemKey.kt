/*
 * Turns an index into the key of the item there; an out-of-range index throws.
 */
package com.p2p.komunikacep2p.ui.chat

internal class GroupChatItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
