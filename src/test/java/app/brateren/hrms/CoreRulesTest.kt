/*
 * Checks the pure rules without Android: OrgAddress normalisation and refusals, SignPolicy's size
 * limit for each prefix, DeepLinks token and prefix rules, and Totp against RFC 6238 SHA-1 vectors
 * and base32 input.
 */
package app.brateren.hrms

import app.brateren.hrms.core.DeepLinks
import app.brateren.hrms.core.OrgAddress
import app.brateren.hrms.core.OrgAddress.Reason
import app.brateren.hrms.core.OrgAddress.Result
import app.brateren.hrms.core.SignPolicy
import app.brateren.hrms.core.Totp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules the jobs rest on: addresses, the signing policy, deep links and TOTP. */
class CoreRulesTest {

    @Test
    fun orgAddressForms() {
        // A name plus a suffix is joined, with the suffix's leading and trailing dots dropped.
        assertEquals(Result.Ok("https://acme.hr.example"), OrgAddress.parse("acme", ".hr.example."))
        // Surrounding spaces, scheme and host case, path and query are all normalised away,
        // leaving only the origin.
        assertEquals(Result.Ok("https://acme.example.com"), OrgAddress.parse("  HTTPS://Acme.Example.com/path?q=1 "))
        // The default port 443 is dropped, while any other port stays in the origin.
        assertEquals(Result.Ok("https://acme.example.com"), OrgAddress.parse("acme.example.com:443"))
        assertEquals(Result.Ok("https://acme.example.com:8443"), OrgAddress.parse("acme.example.com:8443"))
        // Punycode labels are kept and lower-cased.
        assertEquals(Result.Ok("https://xn--bcher-kva.example"), OrgAddress.parse("XN--BCHER-KVA.example"))
    }

    @Test
    fun orgAddressRefusesMalformedHosts() {
        // Each of these is refused as MALFORMED: a space, user info, an IPv4 address, a leading
        // hyphen, a 64-character label, and a name of 259 characters whose labels each fit.
        listOf(
            "acme example.com",
            "user@acme.example.com",
            "10.0.0.1",
            "-acme.example.com",
            "${"a".repeat(64)}.example.com",
            List(4) { "a".repeat(63) }.joinToString(".") + ".com",
        ).forEach { assertEquals(it, Result.Invalid(Reason.MALFORMED), OrgAddress.parse(it)) }
        // A 63-character label is the longest one accepted.
        assertEquals(Result.Ok("https://${"a".repeat(63)}.example.com"), OrgAddress.parse("${"a".repeat(63)}.example.com"))
    }

    @Test
    fun signPolicyCapsAndPaths() {
        // The track prefix has its own cap. A message of exactly TRACK_MAX_BYTES passes and one
        // more character fails; the text is ASCII, so characters equal bytes.
        val track = "brateren-device-v1\ntrack\n"
        assertTrue(SignPolicy.isAllowed(track + "x".repeat(SignPolicy.TRACK_MAX_BYTES - track.length)))
        assertFalse(SignPolicy.isAllowed(track + "x".repeat(SignPolicy.TRACK_MAX_BYTES - track.length + 1)))
        // Other messages with the bare version prefix follow MAX_BYTES in the same way.
        val general = "brateren-device-v1\n"
        assertTrue(SignPolicy.isAllowed(general + "x".repeat(SignPolicy.MAX_BYTES - general.length)))
        assertFalse(SignPolicy.isAllowed(general + "x".repeat(SignPolicy.MAX_BYTES - general.length + 1)))
        // The prefix with nothing after it is refused, and so is an empty string.
        assertFalse(SignPolicy.isAllowed(general))
        assertFalse(SignPolicy.isAllowed(""))
    }

    @Test
    fun deepLinkTokensAndRoutes() {
        // 256 characters is the upper bound. Lengths 15 and 257, '=' padding and a trailing
        // newline all fail.
        assertTrue(DeepLinks.isValidToken("a".repeat(256)))
        listOf("a".repeat(15), "a".repeat(257), "a".repeat(16) + "=", "a".repeat(16) + "\n")
            .forEach { assertFalse(it, DeepLinks.isValidToken(it)) }
        val token = "AbCdEf0123456789-_xy"
        // A different scheme makes route return null, and so does an extra path segment.
        assertNull(DeepLinks.route("https://approve/$token"))
        assertNull(DeepLinks.route("brateren://approve/$token/more"))
    }

    @Test
    fun totpMatchesRfc6238AndRefusesBadBase32() {
        val secret = "12345678901234567890".toByteArray()
        // Each entry pairs a Unix time in seconds with the eight-digit code expected for the
        // 20-byte ASCII secret.
        mapOf(59L to "94287082", 1111111109L to "07081804", 1234567890L to "89005924", 20000000000L to "65353130")
            .forEach { (t, code) -> assertEquals(code, Totp.code(secret, t, digits = 8)) }
        // secondsLeft counts down to the next 30-second step: at 59 one second is left, and at 60
        // a new step starts with 30.
        assertEquals(1, Totp.secondsLeft(59))
        assertEquals(30, Totp.secondsLeft(60))
        // Decoding ignores case, hyphens, spaces and trailing '=' padding, and yields the same 20
        // bytes as the secret.
        assertEquals(secret.toList(), Totp.decodeBase32("gezd-gnbv gy3t qojq gezd gnbv gy3t qojq====")!!.toList())
        assertNull(Totp.decodeBase32("not base32!"))
        // Input made only of separators and padding gives null, just as characters outside the
        // alphabet do.
        assertNull(Totp.decodeBase32(" -="))
    }
}
