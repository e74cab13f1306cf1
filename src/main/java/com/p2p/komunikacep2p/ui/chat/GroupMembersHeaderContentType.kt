/*
 * Adapts a per-item content-type function to the per-index form that items(count = ...) takes, so
 * out-of-range indexes throw.
 */
package com.p2p.komunikacep2p.ui.chat

internal class GroupMembersHeaderContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
