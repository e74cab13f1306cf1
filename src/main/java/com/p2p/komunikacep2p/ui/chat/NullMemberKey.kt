/*
 * A key function that returns null for every member, whatever is passed in.
 */
package com.p2p.komunikacep2p.ui.chat

object NullMemberKey : (Any) -> Nothing? {
    override fun invoke(member: Any): Nothing? = null
}
