/*
 * Gives the content type at an index by passing the item there to contentType.
 */
package com.p2p.komunikacep2p.ui.chat

class MemberContentTypeAt(
    private val contentType: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
