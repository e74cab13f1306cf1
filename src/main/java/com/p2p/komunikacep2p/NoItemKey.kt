/*
 * Maps any list item to null, whatever its value.
 */
package com.p2p.komunikacep2p

/** Tipe konten bawaan item daftar (selalu null). */
internal object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
