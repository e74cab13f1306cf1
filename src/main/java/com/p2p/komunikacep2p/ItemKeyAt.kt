/*
 * Adapts a per-item key function to the index-based form a lazy list calls, by reading
 * items[index]; an out-of-range index throws.
 */
package com.p2p.komunikacep2p

/** Maps a list index to the key of the item at that index. */
class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
