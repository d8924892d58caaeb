/*
 * Creates a random 32-byte seed, derives the public key from it and signs with it. Because the
 * seed is the whole private key, the public key can be recomputed from the seed at any time.
 */
package app.brateren.hrms.core

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import java.security.SecureRandom

/**
 * Cihaz anahtari icin Ed25519 (RFC 8032), BouncyCastle'in hafif API'si uzerinde.
 * Tohum 32 bayt, acik anahtar 32 bayt, imza 64 bayt.
 */
object Ed25519 {

    /**
     * One shared SecureRandom serves every newSeed call.
     */
    private val random = SecureRandom()

    /** Yeni, rastgele 32 baytlik tohum. */
    fun newSeed(): ByteArray = ByteArray(32).also(random::nextBytes)

    /** Tohumdan turetilen 32 baytlik acik anahtar. */
    fun publicKey(seed: ByteArray): ByteArray =
        Ed25519PrivateKeyParameters(seed, 0).generatePublicKey().encoded

    /** [message] uzerine 64 baytlik imza. */
    fun sign(seed: ByteArray, message: ByteArray): ByteArray =
        Ed25519Signer().run {
            // true selects signing mode, and the key parameters read 32 bytes from offset 0, so a
            // shorter seed throws.
            init(true, Ed25519PrivateKeyParameters(seed, 0))
            // Ed25519 hashes the message inside generateSignature, so update takes the raw bytes.
            update(message, 0, message.size)
            generateSignature()
        }
}
