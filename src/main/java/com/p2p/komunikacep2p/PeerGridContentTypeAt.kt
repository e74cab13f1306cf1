/*
 * Maps an index to its item's content type through the item-based function.
 */
package com.p2p.komunikacep2p

class PeerGridContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
