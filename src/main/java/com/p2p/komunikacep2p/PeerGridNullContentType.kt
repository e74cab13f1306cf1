/*
 * Content-type function that ignores its item and always returns null.
 */
package com.p2p.komunikacep2p

object PeerGridNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
