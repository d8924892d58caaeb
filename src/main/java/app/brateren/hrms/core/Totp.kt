package app.brateren.hrms.core

import java.io.ByteArrayOutputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Saf RFC 6238 TOTP üretici (HMAC-SHA1, varsayılan 30 sn adım, 6 hane) — Android'e bağımlı değil,
 * birim test edilebilir.
 */
object Totp {
    const val PERIOD = 30L
    const val DIGITS = 6

    /**
     * RFC 4648 base32 alfabesi (A-Z 2-7 = 32 sembol; 5 bit/karakter). Boşluk, tire ve '=' atılır,
     * küçük harf kabul edilir; alfabe dışı karakter ya da boş girdi → null.
     */
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
    fun decodeBase32(input: String): ByteArray? {
        val clean = input.filter { it != ' ' && it != '-' && it != '=' }.uppercase()
        if (clean.isEmpty()) return null
        var buffer = 0
        var bits = 0
        val out = ByteArrayOutputStream()
        for (c in clean) {
            val v = ALPHABET.indexOf(c)
            if (v < 0) return null
            buffer = (buffer shl 5) or v
            bits += 5
            if (bits >= 8) {
                bits -= 8
                out.write((buffer shr bits) and 0xFF)
                buffer = buffer and ((1 shl bits) - 1)
            }
        }
        return out.toByteArray()
    }

    /**
     * Verilen zamandaki [digits]-hane kod: dinamik kesilmiş değer mod 10^digits, soldan sıfırla doldurulur.
     * @param epochSeconds Unix zamanı (saniye).
     */
    fun code(
        secret: ByteArray,
        epochSeconds: Long,
        digits: Int = DIGITS,
        period: Long = PERIOD,
    ): String {
        require(secret.isNotEmpty()) { "empty secret" }
        require(period > 0 && epochSeconds >= 0) { "" }
        val counter = epochSeconds / period
        val msg = ByteArray(8) { ((counter shr (56 - it * 8)) and 0xFF).toByte() }
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(secret, "HmacSHA1")) }
        val h = mac.doFinal(msg)
        val offset = h[h.size - 1].toInt() and 0x0F
        val binary = ((h[offset].toInt() and 0x7F) shl 24) or
            ((h[offset + 1].toInt() and 0xFF) shl 16) or
            ((h[offset + 2].toInt() and 0xFF) shl 8) or
            (h[offset + 3].toInt() and 0xFF)
        var mod = 1
        repeat(digits) { mod *= 10 }
        return (binary % mod).toString().padStart(digits, '0')
    }

    /** Sonraki rotasyona kalan saniye (negatif olmayan zamanda 1..period). */
    fun secondsLeft(epochSeconds: Long, period: Long = PERIOD): Int =
        (period - (epochSeconds % period)).toInt()
}
