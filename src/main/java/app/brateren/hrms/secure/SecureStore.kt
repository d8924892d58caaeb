package app.brateren.hrms.secure

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import app.brateren.hrms.core.Ed25519
import app.brateren.hrms.core.Totp

/**
 * Named values stored in shared preferences, each sealed with AES-GCM by the
 * Keystore-backed [KeystoreVault]. The value's name is used as additional
 * authenticated data, so sealed values cannot be swapped between names.
 *
 * The Ed25519 device seed lives here, sealed at rest; it is only decrypted in
 * memory for deriving the public key and for signing, and zeroed afterwards.
 */
class SecureStore(context: Context, private val vault: KeystoreVault = KeystoreVault()) {

    private val prefs = context.applicationContext
        .getSharedPreferences("brateren_secure", Context.MODE_PRIVATE)

    private fun put(name: String, value: ByteArray) {
        // The name is bound in as aad, so a stored string copied under another name fails to open.
        val sealed = vault.seal(value, name.toByteArray())
        prefs.edit()
            .putString(name, Base64.encodeToString(sealed, Base64.NO_WRAP))
            .apply()
    }

    private fun get(name: String): ByteArray? {
        val b64 = prefs.getString(name, null) ?: return null
        // Throws on bad base64 or failed authentication. getText and getBytes turn that into null,
        // but loadOrCreateSeed and appCode let it propagate.
        val blob = Base64.decode(b64, Base64.NO_WRAP)
        return vault.open(blob, name.toByteArray())
    }

    // --- Device Ed25519 anchor ---

    /**
     * Returns the device's Ed25519 public key, base64.
     * Creates the seed on first call (Keystore-sealed at rest).
     */
    fun devicePublicKey(): String {
        val seed = loadOrCreateSeed()
        return try {
            Base64.encodeToString(Ed25519.publicKey(seed), Base64.NO_WRAP)
        } finally {
            // The seed is zeroed even when key derivation throws.
            seed.fill(0)
        }
    }

    /** Signs [message] with the on-device seed. Returns base64 signature. */
    fun deviceSign(message: String): String {
        val seed = loadOrCreateSeed()
        return try {
            Base64.encodeToString(
                Ed25519.sign(seed, message.toByteArray(Charsets.UTF_8)),
                Base64.NO_WRAP
            )
        } finally {
            seed.fill(0)
        }
    }

    /**
     * Synchronized so concurrent first calls cannot each create and store a different seed.
     */
    @Synchronized
    private fun loadOrCreateSeed(): ByteArray {
        val existing = get(SEED)
        // A stored value that is not 32 bytes is treated as absent and replaced by a fresh seed,
        // which changes the device public key.
        if (existing != null && existing.size == 32) return existing
        val fresh = Ed25519.newSeed()
        put(SEED, fresh)
        return fresh
    }

    // --- App Code (TOTP seed) ---

    /**
     * Stores a Base32-encoded shared secret and its label (cut to 120 chars).
     * Returns false if the secret does not decode or is shorter than 10 bytes.
     * The decoded secret is zeroed after sealing.
     */
    fun storeAppCode(secretBase32: String, label: String): Boolean {
        val secret = Totp.decodeBase32(secretBase32) ?: return false
        // 10 bytes is 80 bits of shared secret.
        if (secret.size < 10) return false
        put(APP_SECRET, secret)
        // take(120) counts UTF-16 chars, so the stored UTF-8 label can exceed 120 bytes.
        put(APP_LABEL, label.take(120).toByteArray())
        secret.fill(0)
        return true
    }

    /** Current code + seconds until the window rolls, without exposing the seed. */
    fun appCode(nowEpochSeconds: Long): Pair<String, Int>? {
        val secret = get(APP_SECRET) ?: return null
        return try {
            Totp.code(secret, nowEpochSeconds) to Totp.secondsLeft(nowEpochSeconds)
        } finally {
            secret.fill(0)
        }
    }

    // --- Named values ---

    fun putText(name: String, value: String?) {
        // Text values live under "text:" + name, apart from putBytes names unless those begin with
        // the same prefix.
        if (value == null) prefs.edit().remove("$TEXT_PREFIX$name").apply()
        else put("$TEXT_PREFIX$name", value.toByteArray(Charsets.UTF_8))
    }

    fun getText(name: String): String? = try {
        get("$TEXT_PREFIX$name")?.toString(Charsets.UTF_8)
    } catch (_: Exception) {
        null
    }

    fun putBytes(name: String, value: ByteArray?) {
        if (value == null) prefs.edit().remove(name).apply() else put(name, value)
    }

    fun getBytes(name: String): ByteArray? = try {
        get(name)
    } catch (_: Exception) {
        null
    }

    private companion object {
        const val SEED = "device_ed25519_seed"
        const val TEXT_PREFIX = "text:"
        const val APP_SECRET = "app_code_secret"
        const val APP_LABEL = "app_code_label"
    }
}
