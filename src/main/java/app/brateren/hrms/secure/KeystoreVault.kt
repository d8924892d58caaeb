package app.brateren.hrms.secure

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * AES-GCM seal/open with a key that lives in the Android Keystore.
 *
 * Sealed format:
 *   IV (12 bytes) + ciphertext + 16-byte GCM tag.
 *
 * The caller-supplied [aad] is set as GCM additional authenticated data, so a
 * sealed value opened with different aad fails authentication.
 */
class KeystoreVault(private val alias: String = DEFAULT_ALIAS) {

    fun seal(plain: ByteArray, aad: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key())
        cipher.updateAAD(aad)
        val ct = cipher.doFinal(plain)
        return cipher.iv + ct // iv is 12 bytes (IV_SIZE)
    }

    fun open(blob: ByteArray, aad: ByteArray): ByteArray {
        // Anything shorter than the 12-byte IV plus the 16-byte GCM tag (28 bytes) is rejected
        // before it reaches the cipher; exactly 28 bytes is a sealed empty value.
        require(blob.size >= IV_SIZE + 16) { "sealed value too short" }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The 128-bit tag length matches the 16-byte tag seal() appends, and the IV is read from
        // the first 12 bytes of the blob.
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(),
            GCMParameterSpec(128, blob, 0, IV_SIZE)
        )
        // The aad must be the same bytes given to seal(), or doFinal fails authentication.
        cipher.updateAAD(aad)
        return cipher.doFinal(blob, IV_SIZE, blob.size - IV_SIZE)
    }

    /**
     * Synchronized so two threads cannot both find no key and generate one each under the same
     * alias, which would leave values sealed with the first key unreadable.
     */
    @Synchronized
    private fun key(): SecretKey {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (ks.getKey(alias, null) as? SecretKey)?.let { return it }

        val gen = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            ANDROID_KEYSTORE
        )
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            // The keystore generates a fresh random IV for every encryption.
            .setRandomizedEncryptionRequired(true)
            .build()
        gen.init(spec)
        return gen.generateKey()
    }

    private companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_SIZE = 12
        const val DEFAULT_ALIAS = "brateren_vault_v1"
    }
}
