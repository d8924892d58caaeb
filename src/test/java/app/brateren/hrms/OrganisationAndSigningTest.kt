/*
 * Through the bridge, checks that an organisation address is normalised to an https origin,
 * stored, visible to native code and cleared. It also checks that the device key is stable and
 * signs only what SignPolicy allows, and verifies each signature with BouncyCastle against the
 * reported public key.
 */
package app.brateren.hrms

import android.util.Base64
import app.brateren.hrms.plugin.BraterenPlugin
import org.json.JSONObject
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Organisation, device key and signing through MainActivity's bridge. */
@RunWith(RobolectricTestRunner::class)
class OrganisationAndSigningTest {

    private val web = WebLayer()

    @Test
    fun organisationIsValidatedStoredAndCleared() {
        // A bare host is given the https scheme.
        assertEquals("https://acme.example.com", web.data("setOrganisation", """{"address":"acme.example.com"}""").getString("origin"))
        assertEquals("https://acme.example.com", web.data("organisation").getString("origin"))
        // The plugin's origin() reads the same stored value on the native side.
        assertEquals("https://acme.example.com", (web.activity.bridge.getPlugin("Brateren").instance as BraterenPlugin).origin())
        web.call("clearOrganisation")
        assertTrue(web.data("organisation").isNull("origin"))

        // A rejection carries invalid_address as its message and the reason as its code, which
        // rejection joins with a colon.
        assertEquals("invalid_address:not_https", web.rejected("setOrganisation", """{"address":"http://acme.example.com"}"""))
        assertEquals("invalid_address:empty", web.rejected("setOrganisation", """{"address":""}"""))
        assertEquals("invalid_address:needs_domain", web.rejected("setOrganisation", """{"address":"acme"}"""))
    }

    @Test
    fun deviceKeySignsOnlyWhatThePolicyAllows() {
        val key = web.data("deviceKey").getString("publicKey")
        // A second call returns the same key, so the key persists between calls.
        assertEquals(key, web.data("deviceKey").getString("publicKey"))
        val publicKey = Base64.decode(key, Base64.NO_WRAP)
        // An Ed25519 public key is 32 raw bytes.
        assertEquals(32, publicKey.size)

        // Both messages are signed: one with the version prefix and an approve line with a valid
        // token.
        for (message in listOf("brateren-device-v1\npunch", "approve\nAbCdEf0123456789-_xy")) {
            val signature = web.call("sign", JSONObject().put("message", message).toString())
                .getJSONObject("data").getString("signature")
            // Verifying with init(false) and the reported key shows the signature covers exactly
            // the message bytes under the device key.
            val verifier = Ed25519Signer().apply { init(false, Ed25519PublicKeyParameters(publicKey, 0)) }
            val bytes = message.toByteArray()
            verifier.update(bytes, 0, bytes.size)
            assertTrue(message, verifier.verifySignature(Base64.decode(signature, Base64.NO_WRAP)))
        }
        // Plain text is refused, and so is an approve line whose token is too short.
        for (refused in listOf("""{"message":"hello"}""", """{"message":"approve\nAbCdEf0123"}""")) {
            assertEquals("unsupported_message", web.rejected("sign", refused))
        }
    }
}
