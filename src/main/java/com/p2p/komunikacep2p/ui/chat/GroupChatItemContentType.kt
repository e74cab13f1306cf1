/*
 * Works like the key lookup, but applies contentType to the item at the given index.
 */
package com.p2p.komunikacep2p.ui.chat

internal class GroupChatItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? {
        return contentType(items[(index as Number).toInt()])
    }
}
