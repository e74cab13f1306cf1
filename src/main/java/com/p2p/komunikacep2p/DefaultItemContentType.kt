/*
 * A singleton function object that accepts any item, including null, and returns null.
 */
package com.p2p.komunikacep2p

/** Default per-item value for the lazy list: always null. */
object DefaultItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
