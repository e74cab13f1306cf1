/*
 * One shared stateless instance; the Nothing? return type fits any nullable result slot.
 */
package com.p2p.komunikacep2p.ui.chat

/**
 * Default content-type function for LazyList.items(): always returns null.
 */
object ChatItemNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
