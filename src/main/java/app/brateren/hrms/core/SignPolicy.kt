package app.brateren.hrms.core

/**
 * WebView sign-bridge icin saf kural seti.
 *  - uzunluk tavani (UTF-8 bayt): genel yol [MAX_BYTES], track paketi [TRACK_MAX_BYTES]
 *  - "approve\n" yolu token sozlesmesini tasir ([DeepLinks.isValidToken])
 *  - diger mesajlar "brateren-device-v1\n" onekiyle baslamali ve ardindan govde tasimali
 */
object SignPolicy {

    /** Genel yol tavani (bayt). */
    const val MAX_BYTES = 4096

    /** Track paketi tavani (2^18 bayt). */
    const val TRACK_MAX_BYTES = 262_144

    /** Sozlesme surum satiri. */
    const val VERSION_LINE = "brateren-device-v1"

    private const val TRACK_PREFIX = "$VERSION_LINE\ntrack\n"
    private const val APPROVE_PREFIX = "approve\n"

    /**
     * Mesaj sign-bridge'den imzalanabilir mi?
     * @param message ham mesaj.
     */
    fun isAllowed(message: String): Boolean {
        // Track paketi: yuksek tavan.
        if (message.startsWith(TRACK_PREFIX)) {
            return message.isNotEmpty() && message.toByteArray(Charsets.UTF_8).size <= TRACK_MAX_BYTES
        }
        if (message.isEmpty()) return false
        if (message.toByteArray(Charsets.UTF_8).size > MAX_BYTES) return false
        // Onay yolu: token sozlesmesi.
        if (message.startsWith(APPROVE_PREFIX)) {
            return DeepLinks.isValidToken(message.removePrefix(APPROVE_PREFIX))
        }
        // Yalniz surum satirindan sonra govdesi olan mesajlar.
        return message.startsWith("$VERSION_LINE\n") && message.length > VERSION_LINE.length + 1
    }
}
