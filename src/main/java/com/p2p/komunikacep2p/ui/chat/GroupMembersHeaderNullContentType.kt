/*
 * Maps any item, null included, to null, and is used through GroupMembersHeaderContentType.
 */
package com.p2p.komunikacep2p.ui.chat

// Default content type of a header item: none
internal object GroupMembersHeaderNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
