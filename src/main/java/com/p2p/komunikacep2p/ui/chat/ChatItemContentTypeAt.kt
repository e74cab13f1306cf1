/*
 * Turns an item content-type function into an index-based one over a fixed list; an index outside
 * the list throws.
 */
package com.p2p.komunikacep2p.ui.chat

class ChatItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
