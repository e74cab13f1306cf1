/*
 * Maps a list index to a content type by passing the item there to contentType, and an
 * out-of-range index throws.
 */
package com.p2p.komunikacep2p.ui.chat

class ContentTypeAt(
    private val contentType: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
