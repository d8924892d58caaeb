/*
 * Drives plugin calls through the real MainActivity bridge using WebLayer. Robolectric shadows
 * stand in for the scan activity, the biometric sensor, the biometric manager and the permission
 * dialog. Each test posts a call, settles the plugin thread, triggers the shadowed outcome and
 * then reads the bridge's answer.
 */
package app.brateren.hrms

import android.app.Activity
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** Scanning, biometrics, app lock, routes and permissions through MainActivity's bridge; Robolectric plays scanner, sensor and dialogs. */
@RunWith(RobolectricTestRunner::class)
class ActivityJobsTest {

    private fun approve(token: String) = Intent(Intent.ACTION_VIEW, Uri.parse("brateren://approve/$token"))

    @Test
    fun scanQrAnswersTheScannedTextOrNull() {
        val web = WebLayer()
        // The same flow runs twice: first a result carrying the scanned text, then a cancelled
        // result with no data, which QrScanner turns into null.
        for ((result, data) in listOf(Activity.RESULT_OK to Intent().putExtra(Intents.Scan.RESULT, "hello-qr"), Activity.RESULT_CANCELED to null)) {
            val id = web.post("scanQr")
            web.settle()
            // The scan is started for a result, so the shadow records its intent and can feed an
            // answer back.
            val scan = shadowOf(web.activity).nextStartedActivityForResult
            // Checks that scan limits the format to QR codes.
            assertEquals("QR_CODE", scan.intent.getStringExtra(Intents.Scan.FORMATS))
            shadowOf(web.activity).receiveResult(scan.intent, result, data)
            val text = web.answer(id).getJSONObject("data")
            // isNull holds for a JSON null and also for a missing key.
            if (data == null) assertTrue(text.isNull("text")) else assertEquals("hello-qr", text.getString("text"))
        }
    }

    @Test
    fun biometricAnswersThePromptsOutcome() {
        val web = WebLayer()
        val ok = web.post("biometric", """{"reason":"Punch in"}""")
        // settle lets the plugin show the prompt before the shadow completes the session.
        web.settle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        assertTrue(web.answer(ok).getJSONObject("data").getBoolean("ok"))
        val failed = web.post("biometric", """{"reason":"Punch in"}""")
        web.settle()
        // A lockout reaches onAuthenticationError, which answers ok false.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked")
        assertFalse(web.answer(failed).getJSONObject("data").getBoolean("ok"))
    }

    @Test
    fun appLockIsKeptAndReportsBiometrics() {
        val web = WebLayer()
        // Makes Biometrics.isAvailable see success, so available comes back true.
        Shadow.extract<ShadowBiometricManager>(web.activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        val set = web.data("appLock", """{"enabled":true}""")
        assertTrue(set.getBoolean("enabled"))
        assertTrue(set.getBoolean("available"))
        // A call without options reads the stored setting back.
        assertTrue(web.data("appLock").getBoolean("enabled"))
    }

    @Test
    fun deepLinksBecomeRouteEventsColdAndWarm() {
        // Cold start: the link is the intent that creates the activity. The listener is added only
        // afterwards and still receives the path, so the event is kept until a listener exists.
        val web = WebLayer(approve("AbCdEf0123456789-_xy"))
        val listener = web.post("addListener", """{"eventName":"route"}""")
        assertEquals("/approve/AbCdEf0123456789-_xy", web.answer(listener).getJSONObject("data").getString("path"))
        // A five-character token fails validation; the listener's latest answer then comes from
        // the valid link that follows.
        web.controller.newIntent(approve("short"))
        web.controller.newIntent(approve("ZYXwvu9876543210_-ab"))
        assertEquals("/approve/ZYXwvu9876543210_-ab", web.answer(listener).getJSONObject("data").getString("path"))
    }

    @Test
    fun permissionsAnswerTheAliasStates() {
        val web = WebLayer()
        val asked = web.post("requestPermissions", """{"permissions":["camera"]}""")
        // Grants the asked permission and feeds the result back to the activity.
        web.answerPermissions(granted = true)
        assertEquals("granted", web.answer(asked).getJSONObject("data").getString("camera"))
        val states = web.data("checkPermissions")
        assertEquals("granted", states.getString("camera"))
        // Location was never asked for, so it reports prompt.
        assertEquals("prompt", states.getString("location"))
    }
}
