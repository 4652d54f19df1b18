package ixlalor.rhythmmasterplus.codec

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Text encoding and keyed encryption of charts and song tables. Encoded text is one line of
 * Base64. Encrypted data is a 12-byte random nonce followed by AES-GCM output under the SHA-256
 * of the key bytes, so a wrong key fails the tag check instead of giving other bytes.
 */
object RmpCodec {

    private const val NONCE_SIZE = 12

    private const val TAG_BITS = 128

    fun encode(data: ByteArray): String = Base64.getEncoder().encodeToString(data)

    fun decode(text: String): ByteArray = Base64.getDecoder().decode(text.trim())

    /** @return nonce + ciphertext, or null when the cipher fails */
    fun encrypt(data: ByteArray, key: ByteArray): ByteArray? = try {
        val nonce = ByteArray(NONCE_SIZE).also { SecureRandom().nextBytes(it) }
        nonce + cipher(Cipher.ENCRYPT_MODE, key, nonce).doFinal(data)
    } catch (e: Exception) {
        null
    }

    /** Reverses encode(encrypt(utf8(plain), utf8(key))); null for a wrong key or broken text. */
    fun decrypt(text: String, key: String): String? = try {
        val data = decode(text)
        val plain = cipher(Cipher.DECRYPT_MODE, key.toByteArray(Charsets.UTF_8), data.copyOf(NONCE_SIZE))
            .doFinal(data, NONCE_SIZE, data.size - NONCE_SIZE)
        String(plain, Charsets.UTF_8)
    } catch (e: Exception) {
        null
    }

    private fun cipher(mode: Int, key: ByteArray, nonce: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(
                mode,
                SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key), "AES"),
                GCMParameterSpec(TAG_BITS, nonce)
            )
        }
}
