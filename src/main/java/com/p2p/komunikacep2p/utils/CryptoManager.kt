/*
 * Key handling and encryption on the JDK's JCA. Identity keys are RSA 2048, exchanged as Base64
 * X.509 DER (public) and PKCS#8 (private). encryptData is hybrid so whole files fit: a fresh
 * AES-256-GCM key per call, wrapped with RSA-OAEP (SHA-256), and one Base64 string holding the
 * wrapped key length (2 bytes), the wrapped key, the 12-byte IV and the ciphertext. Group keys are
 * plain Base64 AES-256 keys used with AES-GCM, the IV prepended. A wrong key throws.
 */
package com.p2p.komunikacep2p.utils

import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

class CryptoManager {

    private val random = SecureRandom()
    // Spelled out so Android's providers and the JVM's agree on the MGF1 digest.
    private val oaep = OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT)

    fun generateNewKeyPair(): Pair<String, String> {
        val gen = KeyPairGenerator.getInstance("RSA")
        gen.initialize(2048)
        val pair = gen.generateKeyPair()
        return b64(pair.public.encoded) to b64(pair.private.encoded)
    }

    fun encryptData(data: ByteArray, publicKeyB64: String): String {
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(unb64(publicKeyB64)))
        val aesKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().encoded
        val rsa = Cipher.getInstance("RSA/ECB/OAEPPadding")
        rsa.init(Cipher.ENCRYPT_MODE, publicKey, oaep)
        val wrapped = rsa.doFinal(aesKey)
        val sealed = aesSeal(data, aesKey)
        val out = ByteBuffer.allocate(2 + wrapped.size + sealed.size)
        out.putShort(wrapped.size.toShort()).put(wrapped).put(sealed)
        return b64(out.array())
    }

    fun decryptData(cipherB64: String, privateKeyB64: String): ByteArray {
        val privateKey = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(unb64(privateKeyB64)))
        val buf = ByteBuffer.wrap(unb64(cipherB64))
        val wrapped = ByteArray(buf.short.toInt() and 0xFFFF).also { buf.get(it) }
        val sealed = ByteArray(buf.remaining()).also { buf.get(it) }
        val rsa = Cipher.getInstance("RSA/ECB/OAEPPadding")
        rsa.init(Cipher.DECRYPT_MODE, privateKey, oaep)
        return aesOpen(sealed, rsa.doFinal(wrapped))
    }

    fun generateAesKey(): String = b64(KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().encoded)

    fun encryptWithAesKey(data: ByteArray, aesKeyB64: String): String = b64(aesSeal(data, unb64(aesKeyB64)))

    fun decryptWithAesKey(cipherB64: String, aesKeyB64: String): ByteArray = aesOpen(unb64(cipherB64), unb64(aesKeyB64))

    // IV (12 bytes) followed by the GCM ciphertext and tag.
    private fun aesSeal(data: ByteArray, key: ByteArray): ByteArray {
        val iv = ByteArray(12).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        return iv + cipher.doFinal(data)
    }

    private fun aesOpen(sealed: ByteArray, key: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, sealed, 0, 12))
        return cipher.doFinal(sealed, 12, sealed.size - 12)
    }

    private fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
    private fun unb64(text: String): ByteArray = Base64.getDecoder().decode(text.trim())
}
