/*
 * A key function that returns null for any item, ignoring its argument.
 */
package com.p2p.komunikacep2p.ui.chat

object NullKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
