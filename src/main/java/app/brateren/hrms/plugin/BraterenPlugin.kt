/*
 * Bridges the web layer to native features: the organisation origin, device-key signing, app
 * codes, protected values, QR scanning, biometrics, GPS fixes and background tracking. load() must
 * run before any method that touches store or track, because both are lateinit and track is built
 * on store. Methods wrapped in background() run one at a time, in submission order, on a single
 * worker thread, and an uncaught Exception there becomes a "native_error" rejection. Scanner and
 * biometric work is posted to the activity's UI thread. The fix timeout runs on the main looper.
 * The origin and the app-lock flag live in private SharedPreferences.
 */
package app.brateren.hrms.plugin

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.brateren.hrms.Biometrics
import app.brateren.hrms.MainActivity
import app.brateren.hrms.R
import app.brateren.hrms.core.OrgAddress
import app.brateren.hrms.core.SignPolicy
import app.brateren.hrms.device.DeviceSignals
import app.brateren.hrms.secure.SecureStore
import app.brateren.hrms.tracking.Fixes
import app.brateren.hrms.tracking.TrackStore
import app.brateren.hrms.tracking.TrackingService
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * THE app-specific native bridge into the web layer. Security-relevant checks
 * are enforced HERE, never in JavaScript:
 *
 *  - every organisation address is validated natively before it is stored;
 *  - the device key signs ONLY messages that SignPolicy allows — arbitrary
 *    bytes are refused here;
 *  - getValue/setValue only touch the names listed in VALUE_NAMES;
 *  - rooted/emulator signals are read natively.
 */
@CapacitorPlugin(
    name = "Brateren",
    permissions = [
        Permission(alias = "location", strings = [Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION]),
        Permission(alias = "backgroundLocation", strings = [Manifest.permission.ACCESS_BACKGROUND_LOCATION]),
        Permission(alias = "camera", strings = [Manifest.permission.CAMERA]),
        Permission(alias = "notifications", strings = [Manifest.permission.POST_NOTIFICATIONS]),
    ],
)
class BraterenPlugin : Plugin() {

    /**
     * Set in load(); reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var store: SecureStore
    private lateinit var track: TrackStore
    /**
     * Single thread, so background calls never overlap and see each other's writes in order.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()

    override fun load() {
        store = SecureStore(context)
        track = TrackStore(store)
    }

    /**
     * Fetched again on each access; apply() updates memory at once and writes to disk
     * asynchronously.
     */
    private val prefs get() = context.getSharedPreferences("brateren_app", Context.MODE_PRIVATE)

    /**
     * The block must resolve or reject the call itself; only Exception subclasses are caught and
     * turned into "native_error".
     */
    private fun background(call: PluginCall, block: () -> Unit) {
        io.execute {
            try { block() } catch (e: Exception) { call.reject("native_error") }
        }
    }

    // ---- App info -----------------------------------------------------------

    @PluginMethod
    fun info(call: PluginCall) {
        // appVersion and defaultDomain are fixed literals; the rooted and emulator flags are
        // computed natively on each call.
        call.resolve(
            JSObject()
                .put("platform", "android")
                .put("appVersion", "0.2.0-debug")
                .put("deviceLabel", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
                .put("model", Build.MODEL ?: "")
                .put("osVersion", Build.VERSION.RELEASE ?: "")
                .put("rooted", DeviceSignals.rooted())
                .put("emulator", DeviceSignals.emulator())
                .put("pushAvailable", pushAvailable())
                .put("defaultDomain", ""),
        )
    }

    // google_app_id only exists when a Firebase config is bundled.
    private fun pushAvailable(): Boolean =
        context.resources.getIdentifier("google_app_id", "string", context.packageName) != 0

    // ---- Organisation (tenant selection) ------------------------------------

    @PluginMethod
    fun setOrganisation(call: PluginCall) {
        // EVERY supplied address is validated NATIVELY (never trust the webview).
        val result = OrgAddress.parse(call.getString("address") ?: "", "")
        // Every case of the result is handled. For Invalid, the reason's enum constant name,
        // lowercased, becomes the rejection message.
        when (result) {
            is OrgAddress.Result.Ok -> {
                // Stores the origin produced by the parser, not the raw address the webview sent.
                prefs.edit().putString(KEY_ORIGIN, result.origin).apply()
                call.resolve(JSObject().put("origin", result.origin))
            }
            is OrgAddress.Result.Invalid ->
                call.reject("invalid_address", result.reason.name.lowercase())
        }
    }

    @PluginMethod
    fun organisation(call: PluginCall) {
        // A missing origin is sent as an explicit JSON null rather than an absent key.
        call.resolve(JSObject().put("origin", prefs.getString(KEY_ORIGIN, null) ?: JSObject.NULL))
    }

    @PluginMethod
    fun clearOrganisation(call: PluginCall) {
        prefs.edit().remove(KEY_ORIGIN).apply()
        call.resolve()
    }

    /** The stored organisation origin, or null when none is set. */
    fun origin(): String? = prefs.getString(KEY_ORIGIN, null)

    /**
     * The last argument keeps the event until a listener consumes it, so a route sent before the
     * web layer subscribes is not lost.
     */
    fun openRoute(path: String) {
        notifyListeners("route", JSObject().put("path", path), true)
    }

    // ---- Device key (challenge-scoped signing ONLY) -------------------------

    @PluginMethod
    fun deviceKey(call: PluginCall) = background(call) {
        // The key read runs on the io thread, off the Capacitor call thread.
        call.resolve(JSObject().put("publicKey", store.devicePublicKey()))
    }

    @PluginMethod
    fun sign(call: PluginCall) = background(call) {
        // A missing message becomes "" and still has to pass SignPolicy before anything is signed.
        val message = call.getString("message") ?: ""
        if (!SignPolicy.isAllowed(message)) {
            // Arbitrary bytes are NEVER signed — only messages SignPolicy accepts.
            call.reject("unsupported_message")
            return@background
        }
        call.resolve(JSObject().put("signature", store.deviceSign(message)))
    }

    @PluginMethod
    fun appCode(call: PluginCall) = background(call) {
        // The current time is passed in whole Unix seconds. A null result resolves an empty
        // object, so the caller sees no "code" key.
        val code = store.appCode(System.currentTimeMillis() / 1000)
        call.resolve(
            if (code == null) JSObject()
            else JSObject().put("code", code.first).put("secondsLeft", code.second),
        )
    }

    @PluginMethod
    fun storeAppCode(call: PluginCall) = background(call) {
        // Missing fields become "", and storeAppCode's false result is reported as "bad_secret".
        val secret = call.getString("secretBase32") ?: ""
        val label = call.getString("label") ?: ""
        val ok = store.storeAppCode(secret, label)
        if (ok) call.resolve(JSObject().put("stored", true)) else call.reject("bad_secret")
    }

    // ---- Protected values, scanning and biometrics --------------------------

    @PluginMethod
    fun getValue(call: PluginCall) = background(call) {
        val name = call.getString("name") ?: ""
        // The allow-list check comes before any store access, so a name outside VALUE_NAMES never
        // reaches SecureStore.
        if (name !in VALUE_NAMES) { call.reject("unknown_value"); return@background }
        val value = store.getText(name)
        call.resolve(JSObject().put("value", value ?: JSObject.NULL))
    }

    @PluginMethod
    fun setValue(call: PluginCall) = background(call) {
        val name = call.getString("name") ?: ""
        if (name !in VALUE_NAMES) { call.reject("unknown_value"); return@background }
        // An absent "value" is passed on as null.
        store.putText(name, call.getString("value"))
        call.resolve()
    }

    @PluginMethod
    fun scanQr(call: PluginCall) {
        // Works only when hosted by MainActivity; any other activity gets "unavailable".
        val activity = activity as? MainActivity ?: run { call.reject("unavailable"); return }
        activity.runOnUiThread {
            // A null scan result is returned as JSON null under "text".
            activity.qrScanner.scan { text -> call.resolve(JSObject().put("text", text ?: JSObject.NULL)) }
        }
    }

    @PluginMethod
    fun biometric(call: PluginCall) {
        val activity = activity as? MainActivity ?: run { call.reject("unavailable"); return }
        val reason = call.getString("reason") ?: ""
        activity.runOnUiThread {
            // The title comes from resources and the reason from the web layer; the callback's
            // boolean is returned as "ok".
            Biometrics.prompt(activity, activity.getString(R.string.biometric_title), reason) { ok ->
                call.resolve(JSObject().put("ok", ok))
            }
        }
    }

    @PluginMethod
    fun appLock(call: PluginCall) {
        // The flag is written only when "enabled" is supplied; without it the call just reports
        // the stored value.
        call.getBoolean("enabled")?.let { enabled ->
            prefs.edit().putBoolean(KEY_APP_LOCK, enabled).apply()
        }
        call.resolve(
            JSObject()
                .put("enabled", prefs.getBoolean(KEY_APP_LOCK, false))
                .put("available", (activity as? MainActivity)?.let { Biometrics.isAvailable(it) } ?: false),
        )
    }

    // ---- GPS ----------------------------------------------------------------

    @PluginMethod
    fun currentFix(call: PluginCall) {
        if (getPermissionState("location") != PermissionState.GRANTED) {
            // Asks for permission and resumes in fixPermission, which must re-check the outcome.
            requestPermissionForAlias("location", call, "fixPermission"); return
        }
        takeFix(call)
    }

    @PermissionCallback
    private fun fixPermission(call: PluginCall) {
        // Permission may still be refused, so the state is checked again before taking a fix.
        if (getPermissionState("location") == PermissionState.GRANTED) takeFix(call)
        else call.reject("location_denied")
    }

    @SuppressLint("MissingPermission")
    private fun takeFix(call: PluginCall) {
        val client = LocationServices.getFusedLocationProviderClient(context)
        val cts = CancellationTokenSource()
        // Defaults to 20000 ms and is clamped to 3000..60000; for example, 1000 becomes 3000 and
        // 90000 becomes 60000.
        val timeoutMs = (call.getInt("timeoutMs") ?: 20_000).toLong().coerceIn(3_000, 60_000)
        val timeout = Handler(Looper.getMainLooper())
        // When the delay expires, the token is cancelled, which fires the canceled listener and
        // rejects with "no_fix".
        timeout.postDelayed({ cts.cancel() }, timeoutMs)
        try {
            client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cts.token)
                .addOnSuccessListener { loc ->
                    timeout.removeCallbacksAndMessages(null)
                    if (loc == null) call.reject("no_fix")
                    else call.resolve(JSObject.fromJSONObject(Fixes.toJson(loc, false)))
                }
                .addOnFailureListener { timeout.removeCallbacksAndMessages(null); call.reject("no_fix") }
                .addOnCanceledListener { call.reject("no_fix") }
        } catch (e: SecurityException) {
            // Thrown if permission is withdrawn between the check and the request.
            call.reject("location_denied")
        }
    }

    @PluginMethod
    fun startTracking(call: PluginCall) {
        // Unlike currentFix, this only checks foreground location and rejects instead of
        // prompting.
        if (getPermissionState("location") != PermissionState.GRANTED) {
            call.reject("location_denied"); return
        }
        // intervalMs defaults to 600000 and is floored at 60000 (30000 becomes 60000). A negative
        // minDistanceM becomes 0. stopAt defaults to 0 and is passed through unchanged.
        TrackingService.start(
            context,
            intervalMs = (call.getDouble("intervalMs") ?: 600_000.0).toLong().coerceAtLeast(60_000),
            minDistanceM = (call.getDouble("minDistanceM") ?: 250.0).toFloat().coerceAtLeast(0f),
            lowPower = call.getBoolean("lowPower") ?: false,
            stopAt = (call.getDouble("stopAt") ?: 0.0).toLong(),
        )
        // Here the state is built on the calling thread; tracking() builds it on io.
        call.resolve(trackingState())
    }

    @PluginMethod
    fun stopTracking(call: PluginCall) {
        TrackingService.stop(context)
        call.resolve(trackingState())
    }

    @PluginMethod
    fun tracking(call: PluginCall) = background(call) {
        call.resolve(trackingState())
    }

    @SuppressLint("MissingPermission")
    private fun trackingState() = run {
        // A capacity outside 0..100 becomes null and is sent as JSON null; 85 is reported as 0.85.
        val percent = context.getSystemService(BatteryManager::class.java)
            ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)?.takeIf { it in 0..100 }
        // "waiting" is the number of fixes held in TrackStore.
        JSObject()
            .put("running", TrackingService.running(context))
            .put("waiting", track.size())
            .put("battery", percent?.let { it / 100.0 } ?: JSObject.NULL)
            .put("location", getPermissionState("location").toString())
            .put("backgroundLocation", getPermissionState("backgroundLocation").toString())
    }

    @PluginMethod
    fun peekFixes(call: PluginCall) = background(call) {
        // Defaults to 200 and is clamped to 1..1000, so 0 becomes 1.
        val max = (call.getInt("max") ?: 200).coerceIn(1, 1000)
        // The peeked JSON is turned into text and parsed back into a JSArray. Peeking does not
        // remove fixes; dropFixes does.
        call.resolve(JSObject().put("fixes", JSArray(track.peek(max).toString())))
    }

    @PluginMethod
    fun dropFixes(call: PluginCall) = background(call) {
        val count = call.getInt("count") ?: 0
        // A negative count clears the store. A missing count defaults to 0 and is passed to drop.
        if (count < 0) track.clear() else track.drop(count)
        call.resolve()
    }

    companion object {
        /**
         * SharedPreferences key holding the normalised organisation origin.
         */
        private const val KEY_ORIGIN = "origin"
        /**
         * SharedPreferences key for the app-lock flag, which reads as false when absent.
         */
        private const val KEY_APP_LOCK = "app_lock"

        /** The only value names getValue/setValue will touch. */
        val VALUE_NAMES = setOf("refreshToken", "deviceId", "deviceStatus", "tenant", "punchCounter", "trackCounter")
    }
}
