/*
 * Returns a lambda that yields the producer's creation extras, or the activity's default extras
 * when no producer is given.
 */
package com.p2p.komunikacep2p

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

fun ComponentActivity.CreationExtrasProvider(extrasProducer: (() -> CreationExtras)?): () -> CreationExtras = {
    extrasProducer?.invoke() ?: defaultViewModelCreationExtras
}
