/*
 * Maps any list item to null, whatever its value.
 */
package com.p2p.komunikacep2p

/** Default content type for list items: none. */
internal object PeerListNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
