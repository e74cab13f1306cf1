/*
 * Gets a nullable content type by index, passing items[index] to contentType.
 */
package com.p2p.komunikacep2p

/** Tipe konten item berbasis index. */
internal class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
