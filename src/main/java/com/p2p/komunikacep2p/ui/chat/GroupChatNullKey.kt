/*
 * Key function that ignores its argument and always returns null, whatever index it receives.
 */
package com.p2p.komunikacep2p.ui.chat

internal object GroupChatNullKey : (Any?) -> Void? {
    override fun invoke(index: Any?): Void? = null
}
