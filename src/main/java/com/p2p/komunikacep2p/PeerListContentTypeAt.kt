/*
 * Gets a nullable content type by index, passing items[index] to contentType.
 */
package com.p2p.komunikacep2p

/** Maps a list index to the content type of the item at that index. */
internal class PeerListContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
