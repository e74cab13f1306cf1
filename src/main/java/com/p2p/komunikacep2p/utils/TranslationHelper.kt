/*
 * Translates text through an HTTP translation service. The service address is a setting: the view
 * model copies it into endpoint (preference "translation_endpoint"); while it is blank no request
 * is made. The request is a POST of {"q": text, "target": lang} and the reply carries
 * {"translatedText": "..."}. Any failure gives null.
 */
package com.p2p.komunikacep2p.utils

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.net.HttpURLConnection
import java.net.URL

object TranslationHelper {

    var endpoint: String = ""

    suspend fun translateText(text: String, targetLang: String): String? {
        val address = endpoint
        if (address.isBlank()) return null
        return withContext(Dispatchers.IO) {
            var conn: HttpURLConnection? = null
            try {
                conn = URL(address).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = 10_000
                conn.readTimeout = 15_000
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                val body = buildJsonObject { put("q", text); put("target", targetLang) }.toString()
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                if (conn.responseCode != HttpURLConnection.HTTP_OK) return@withContext null
                val reply = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
                appJson.parseToJsonElement(reply).jsonObject["translatedText"]?.jsonPrimitive?.contentOrNull
            } catch (e: Exception) {
                Log.e("TranslationHelper", "Translation failed: ${e.message}")
                null
            } finally {
                conn?.disconnect()
            }
        }
    }
}
