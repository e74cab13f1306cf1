/*
 * Gets a key by index by passing items[index] to key.
 */
package com.p2p.komunikacep2p

/** Kunci item berbasis index. */
internal class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
