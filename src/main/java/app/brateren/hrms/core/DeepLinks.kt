/*
 * Turns approval links into web routes, accepting only the exact prefix followed by a token in the
 * allowed alphabet and length.
 */
package app.brateren.hrms.core

/**
 * Onay baglantilari: "brateren://approve/<token>" -> "/approve/<token>".
 * Token sozlesmesi: 16-256 karakter base64url (A-Z a-z 0-9 - _), dolgu ve bosluk yok.
 */
object DeepLinks {

    private const val APPROVE = "brateren://approve/"
    private val TOKEN = Regex("[A-Za-z0-9_-]{16,256}")

    fun isValidToken(token: String): Boolean = TOKEN.matches(token)

    /** Gecerli bir onay baglantisinin rotasi; digerleri icin null. */
    fun route(link: String): String? =
        link.takeIf { it.startsWith(APPROVE) }?.removePrefix(APPROVE)?.takeIf(::isValidToken)?.let { "/approve/$it" }
}
