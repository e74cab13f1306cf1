/*
 * Gives a content type by index from items[index]. An out-of-range index throws.
 */
package com.p2p.komunikacep2p

class ItemsContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
