/*
 * Content-type function that ignores its argument and always returns null, whatever item it receives.
 */
package com.p2p.komunikacep2p.ui.chat

internal object GroupChatNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
