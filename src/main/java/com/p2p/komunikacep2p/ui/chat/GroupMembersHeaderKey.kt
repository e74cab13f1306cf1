/*
 * Adapts a per-item key function to an index by reading items[index], so bad indexes throw.
 */
package com.p2p.komunikacep2p.ui.chat

internal class GroupMembersHeaderKey(
    private val key: (Any?) -> Any,
    private val items: List<Any>
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
