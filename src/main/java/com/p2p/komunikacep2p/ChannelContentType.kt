/*
 * Adapts a per-group content-type function into one that takes a list index.
 */
package com.p2p.komunikacep2p

import com.p2p.komunikacep2p.data.GroupProfile

/** Maps a list index to the content type of the item at that index. */
class ChannelContentType(
    private val contentType: (GroupProfile) -> Any?,
    private val items: List<GroupProfile>
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
