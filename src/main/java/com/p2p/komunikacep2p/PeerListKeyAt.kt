/*
 * Gets a key by index by passing items[index] to key.
 */
package com.p2p.komunikacep2p

/** Maps a list index to the key of the item at that index. */
internal class PeerListKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
