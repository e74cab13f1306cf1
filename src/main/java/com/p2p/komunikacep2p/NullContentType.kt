/*
 * A function object that returns null for any item, so every entry shares one content type.
 */
package com.p2p.komunikacep2p

/** Default content type for list items: none. */
object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
