/*
 * Adapts a per-group key function into one that takes a list index.
 */
package com.p2p.komunikacep2p

import com.p2p.komunikacep2p.data.GroupProfile

/** Maps a list index to the key of the item at that index. */
class ChannelItemKey(
    private val key: (GroupProfile) -> Any?,
    private val items: List<GroupProfile>
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
