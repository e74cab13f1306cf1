/*
 * One shared stateless instance; the Nothing? return type fits any nullable result slot.
 */
package com.p2p.komunikacep2p.ui.chat

/**
 * Дефолтная лямбда для LazyList.items(): всегда возвращает null.
 */
object ItemsDefaultLambda1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
