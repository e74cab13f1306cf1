/*
 * Password-protected ZIP backups (zip4j, AES-256) holding the identity JSON as "identity.json"
 * and the optional avatar as "avatar.jpg". Import returns both; a wrong password or a ZIP without
 * the identity entry throws, so the caller can ask for the old password.
 */
package com.p2p.komunikacep2p.utils

import net.lingala.zip4j.io.inputstream.ZipInputStream
import net.lingala.zip4j.io.outputstream.ZipOutputStream
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.AesKeyStrength
import net.lingala.zip4j.model.enums.EncryptionMethod
import java.io.InputStream
import java.io.OutputStream

/**
 * Export and import match entries by these fixed names, so renaming one makes import skip or miss
 * that entry.
 */
object BackupHelper {

    private const val IDENTITY_ENTRY = "identity.json"
    private const val AVATAR_ENTRY = "avatar.jpg"

    /**
     * Identity goes in first as UTF-8, and the avatar entry is written only when avatarBytes is
     * non-null. Both entries use the same password.
     */
    fun exportBackupZipToStream(identityJson: String, avatarBytes: ByteArray?, password: String, out: OutputStream) {
        ZipOutputStream(out, password.toCharArray()).use { zip ->
            writeEntry(zip, IDENTITY_ENTRY, identityJson.toByteArray(Charsets.UTF_8))
            if (avatarBytes != null) writeEntry(zip, AVATAR_ENTRY, avatarBytes)
        }
    }

    /**
     * Entries with other names are skipped, and when a name repeats, the last entry read wins.
     */
    fun importBackupZipFromStream(input: InputStream, password: String): Pair<String, ByteArray?> {
        var identityJson: String? = null
        var avatarBytes: ByteArray? = null
        ZipInputStream(input, password.toCharArray()).use { zip ->
            while (true) {
                // A null nextEntry marks the end of the archive.
                val entry = zip.nextEntry ?: break
                when (entry.fileName) {
                    IDENTITY_ENTRY -> identityJson = zip.readBytes().toString(Charsets.UTF_8)
                    AVATAR_ENTRY -> avatarBytes = zip.readBytes()
                }
            }
        }
        // A missing identity entry throws IllegalStateException, while a missing avatar simply
        // returns null as the second value.
        return (identityJson ?: throw IllegalStateException("Záloha neobsahuje $IDENTITY_ENTRY")) to avatarBytes
    }

    /**
     * Every entry gets its own AES-256 parameters, and putNextEntry, write and closeEntry must run
     * in that order.
     */
    private fun writeEntry(zip: ZipOutputStream, name: String, bytes: ByteArray) {
        val params = ZipParameters().apply {
            fileNameInZip = name
            isEncryptFiles = true
            encryptionMethod = EncryptionMethod.AES
            aesKeyStrength = AesKeyStrength.KEY_STRENGTH_256
        }
        zip.putNextEntry(params)
        zip.write(bytes)
        zip.closeEntry()
    }
}
