package app.brateren.hrms

import android.util.Base64
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 2, 3 and 4 through MainActivity's bridge. */
@RunWith(RobolectricTestRunner::class)
class OrganisationAndSigningTest {

    private val web = WebLayer()

    private fun error(answer: org.json.JSONObject) = answer.getJSONObject("error").let { it.getString("message") to it.optString("code") }

    @Test
    fun organisationIsValidatedStoredAndCleared() {
        val set = web.call("setOrganisation", """{"address":"acme.example.com"}""")
        assertEquals("https://acme.example.com", set.getJSONObject("data").getString("origin"))
        assertEquals("https://acme.example.com", web.call("organisation").getJSONObject("data").getString("origin"))
        val plugin = web.activity.bridge.getPlugin("Brateren").instance as app.brateren.hrms.plugin.BraterenPlugin
        assertEquals("https://acme.example.com", plugin.origin())
        web.call("clearOrganisation")
        assertTrue(web.call("organisation").getJSONObject("data").isNull("origin"))

        assertEquals("invalid_address" to "not_https", error(web.call("setOrganisation", """{"address":"http://acme.example.com"}""")))
        assertEquals("invalid_address" to "empty", error(web.call("setOrganisation", """{"address":""}""")))
        assertEquals("invalid_address" to "needs_domain", error(web.call("setOrganisation", """{"address":"acme"}""")))
    }

    @Test
    fun deviceKeySignsOnlyWhatThePolicyAllows() {
        val key = web.call("deviceKey").getJSONObject("data").getString("publicKey")
        assertEquals(key, web.call("deviceKey").getJSONObject("data").getString("publicKey"))
        val publicKey = Base64.decode(key, Base64.NO_WRAP)
        assertEquals(32, publicKey.size)

        for (message in listOf("brateren-device-v1\npunch", "approve\nAbCdEf0123456789-_xy")) {
            val signature = web.call("sign", org.json.JSONObject().put("message", message).toString())
                .getJSONObject("data").getString("signature")
            val verifier = Ed25519Signer().apply { init(false, Ed25519PublicKeyParameters(publicKey, 0)) }
            val bytes = message.toByteArray()
            verifier.update(bytes, 0, bytes.size)
            assertTrue(message, verifier.verifySignature(Base64.decode(signature, Base64.NO_WRAP)))
        }
        for (refused in listOf("""{"message":"hello"}""", """{"message":"approve\nAbCdEf0123"}""", "{}")) {
            assertFalse(refused, web.call("sign", refused).getBoolean("success"))
            assertEquals("unsupported_message" to "", error(web.call("sign", refused)))
        }
    }
}
