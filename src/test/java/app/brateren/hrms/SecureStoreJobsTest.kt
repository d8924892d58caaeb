/*
 * Covers the TOTP app code and the named-value calls through the bridge. It then tests
 * KeystoreVault and SecureStore directly: sealed bytes open only under the name they were sealed
 * with, and a value copied under another key reads as null.
 */
package app.brateren.hrms

import app.brateren.hrms.core.Totp
import app.brateren.hrms.secure.KeystoreVault
import app.brateren.hrms.secure.SecureStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** App code and protected values through MainActivity's bridge, and the sealing they rest on. */
@RunWith(RobolectricTestRunner::class)
class SecureStoreJobsTest {

    private val web = WebLayer()

    @Test
    fun appCodeIsStoredAndShown() {
        // Before any secret is stored, appCode answers an empty object.
        assertEquals(0, web.data("appCode").length())
        // A base32 secret that is too short and text that is not base32 are both refused as
        // bad_secret.
        for (bad in listOf("ABC", "not base32!")) {
            assertEquals("bad_secret", web.rejected("storeAppCode", """{"secretBase32":"$bad","label":"HR"}"""))
        }
        // This base32 decodes to the ASCII secret used below, so the test can recompute the
        // expected code.
        val stored = web.call("storeAppCode", """{"secretBase32":"GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ","label":"HR"}""")
        assertTrue(stored.getJSONObject("data").getBoolean("stored"))
        // The clock is read before and after the call in case it crosses a 30-second step.
        val before = System.currentTimeMillis() / 1000
        val code = web.data("appCode")
        val after = System.currentTimeMillis() / 1000
        val secret = "12345678901234567890".toByteArray()
        assertTrue(code.getString("code") in setOf(Totp.code(secret, before), Totp.code(secret, after)))
        // secondsLeft always falls within one 30-second step.
        assertTrue(code.getInt("secondsLeft") in 1..30)
    }

    @Test
    fun onlyNamedValuesAreKept() {
        web.call("setValue", """{"name":"tenant","value":"acme"}""")
        assertEquals("acme", web.data("getValue", """{"name":"tenant"}""").getString("value"))
        // A null value removes the entry, which then reads back as null.
        web.call("setValue", """{"name":"tenant","value":null}""")
        assertTrue(web.data("getValue", """{"name":"tenant"}""").isNull("value"))
        // Names outside the allowed set are refused both for reading and for writing.
        for (method in listOf("getValue", "setValue")) {
            assertEquals("unknown_value", web.rejected(method, """{"name":"secret","value":"x"}"""))
        }
    }

    @Test
    fun sealedValuesOpenOnlyUnderTheirOwnName() {
        val vault = KeystoreVault()
        // The second argument binds the sealed data to a name, and opening it under any other name
        // fails.
        val sealed = vault.seal("seed".toByteArray(), "a".toByteArray())
        assertEquals("seed", String(vault.open(sealed, "a".toByteArray())))
        assertTrue(runCatching { vault.open(sealed, "b".toByteArray()) }.isFailure)
        // A 27-byte input fails with IllegalArgumentException in particular.
        assertTrue(runCatching { vault.open(ByteArray(27), "a".toByteArray()) }.exceptionOrNull() is IllegalArgumentException)

        val store = SecureStore(web.activity)
        store.putText("tenant", "acme")
        val prefs = web.activity.getSharedPreferences("brateren_secure", 0)
        // Copies the tenant entry's sealed text under the deviceId key in the raw preferences.
        // Because it was sealed for tenant, reading it as deviceId gives null.
        prefs.edit().putString("text:deviceId", prefs.getString("text:tenant", null)).commit()
        assertNull(store.getText("deviceId"))
    }
}
