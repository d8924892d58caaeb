/*
 * Reports two heuristic device signals. rooted looks for test-keys in the build tags or a known su
 * binary or Superuser app on disk. emulator matches fingerprint, model, hardware and product
 * values typical of emulator images.
 */
package app.brateren.hrms.device

import android.os.Build
import java.io.File

/** Rooted and emulator signals, read from the file system and the build values. */
object DeviceSignals {

    private val SU_PATHS = listOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
        "/system/sd/xbin/su", "/data/local/bin/su", "/data/local/xbin/su", "/system/app/Superuser.apk",
    )

    /**
     * orEmpty keeps a null Build value from throwing, and any single match is enough for true.
     */
    fun rooted(): Boolean =
        Build.TAGS.orEmpty().contains("test-keys") || SU_PATHS.any { File(it).exists() }

    /**
     * HARDWARE is compared directly, so a null value simply misses the set.
     */
    fun emulator(): Boolean =
        Build.FINGERPRINT.orEmpty().let { it.startsWith("generic") || it.contains("emulator") } ||
            Build.MODEL.orEmpty().let { it.contains("Emulator") || it.contains("Android SDK built for") } ||
            Build.HARDWARE in setOf("goldfish", "ranchu") ||
            Build.PRODUCT.orEmpty().let { it.startsWith("sdk") || it.contains("emulator") }
}
