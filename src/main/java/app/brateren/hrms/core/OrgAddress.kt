package app.brateren.hrms.core

import java.net.IDN
import java.net.URI

/**
 * Kullanicinin girdigi org adresini HTTPS origin'e cozer.
 *
 * Girdi bicimleri:
 *   - "orgadi" + varsayilan alan   -> "https://orgadi.<alan>"
 *   - "orgadi.alan.tld"            -> "https://orgadi.alan.tld"
 *   - "https://...."               -> origin (scheme izinli; http REDDEDILIR)
 *
 * YALNIZ HTTPS.
 */
object OrgAddress {

    sealed interface Result {
        data class Ok(val origin: String) : Result
        data class Invalid(val reason: Reason) : Result
    }

    enum class Reason { EMPTY, NOT_HTTPS, MALFORMED, NEEDS_DOMAIN }

    // Her host etiketinin uymasi gereken desen.
    private val LABEL = Regex("[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?")

    /**
     * @param defaultDomain nokta icermeyen hosta eklenecek alan. Bos ya da null ise yalniz
     *   noktali host iceren adres kabul edilir.
     */
    fun parse(input: String, defaultDomain: String? = null): Result {
        val raw = input.trim()
        if (raw.isEmpty()) return Result.Invalid(Reason.EMPTY)

        // Bosluk/denetim karakteri: bastan reddet.
        if (raw.any { it.isWhitespace() || it.isISOControl() }) return Result.Invalid(Reason.MALFORMED)

        val withScheme = when {
            raw.contains("://") -> {
                if (!raw.startsWith("https://", ignoreCase = true)) return Result.Invalid(Reason.NOT_HTTPS)
                "https://" + raw.substring("https://".length)
            }
            else -> "https://$raw"
        }

        val uri = try { URI(withScheme) } catch (_: Exception) { return Result.Invalid(Reason.MALFORMED) }

        // userinfo iceren adres reddedilir.
        if (uri.userInfo != null) return Result.Invalid(Reason.MALFORMED)

        val rawHost = uri.host ?: return Result.Invalid(Reason.MALFORMED)
        val port = uri.port // -1 = yok

        // Port verilmisse 1-65535 araliginda olmali.
        if (port != -1 && port !in 1..65_535) return Result.Invalid(Reason.MALFORMED)

        // Host ASCII (punycode) bicimine ve kucuk harfe cevrilir.
        val host = try {
            IDN.toASCII(rawHost).lowercase()
        } catch (_: Exception) {
            return Result.Invalid(Reason.MALFORMED)
        }

        // Nokta yoksa: varsayilan alani ekle, o da yoksa alan iste.
        val resolvedHost = if ("." in host) {
            host
        } else {
            val domain = defaultDomain?.trim()?.trim('.')?.lowercase().orEmpty()
            if (domain.isEmpty()) return Result.Invalid(Reason.NEEDS_DOMAIN)
            "$host.$domain"
        }

        // 253 ust sinir, en az iki etiket, her etiket desene uymali ve son etiket tamamen
        // sayisal olamaz (bare IP girdisi reddedilir).
        val labels = resolvedHost.split('.')
        if (resolvedHost.length > 253 ||
            labels.size < 2 ||
            labels.any { !LABEL.matches(it) } ||
            labels.last().all(Char::isDigit)
        ) {
            return Result.Invalid(Reason.MALFORMED)
        }

        // Port yoksa ya da 443 ise origin'e yazilmaz.
        val origin = when (port) {
            -1, 443 -> "https://$resolvedHost"
            else -> "https://$resolvedHost:$port"
        }
        return Result.Ok(origin)
    }
}
