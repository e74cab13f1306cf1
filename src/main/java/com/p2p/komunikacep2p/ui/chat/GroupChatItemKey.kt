/*
 * Turns an index into the key of the item there; a non-Number or out-of-range index throws.
 */
package com.p2p.komunikacep2p.ui.chat

internal class GroupChatItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? {
        return key(items[(index as Number).toInt()])
    }
}
