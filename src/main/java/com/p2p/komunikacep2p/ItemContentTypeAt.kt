/*
 * Turns a per-item content-type function into an index-based one by reading items[index]; the
 * result may be null, as with NullContentType.
 */
package com.p2p.komunikacep2p

/** Maps a list index to the content type of the item at that index. */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
