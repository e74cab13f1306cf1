/*
 * Works like the key lookup, but applies contentType to the item at the given index.
 */
package com.p2p.komunikacep2p.ui.chat

internal class GroupChatItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
