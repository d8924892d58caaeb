/*
 * Shows the system biometric prompt and reports one Boolean through done. isAvailable asks
 * BiometricManager whether strong biometrics can authenticate now. In prompt, the cancel button
 * and both callbacks run on the activity's main executor, so done always runs on the main thread.
 */
package app.brateren.hrms

import android.app.Activity
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal

/** The system biometric prompt: strong biometrics only. */
object Biometrics {

    /**
     * A missing BiometricManager gives null, and null never equals BIOMETRIC_SUCCESS, so the
     * answer is then false.
     */
    fun isAvailable(activity: Activity): Boolean =
        activity.getSystemService(BiometricManager::class.java)
            ?.canAuthenticate(BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS

    /** [done] gets true on success, false on an error or when the person cancels. */
    fun prompt(activity: Activity, title: String, reason: String, done: (Boolean) -> Unit) {
        val executor = activity.mainExecutor
        BiometricPrompt.Builder(activity)
            .setTitle(title)
            .setDescription(reason)
            .setNegativeButton(activity.getString(android.R.string.cancel), executor) { _, _ -> done(false) }
            .build()
            .authenticate(CancellationSignal(), executor, object : BiometricPrompt.AuthenticationCallback() {
                // An unrecognised face or finger only calls onAuthenticationFailed, which is not
                // overridden, so the prompt stays open and done waits for success or an error.
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) = done(true)
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) = done(false)
            })
    }
}
