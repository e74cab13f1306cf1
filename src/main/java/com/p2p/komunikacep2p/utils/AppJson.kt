/*
 * The shared Json used for every wire format (peer payloads, tracker replies, backups). Unknown
 * keys are ignored because tracker and peers decode each other's JSON, and defaults are written
 * so every field reaches the other side.
 */
package com.p2p.komunikacep2p.utils

import kotlinx.serialization.json.Json

val appJson: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}
