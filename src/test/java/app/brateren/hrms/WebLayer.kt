/*
 * Stands in for the web side of the Capacitor bridge. It starts MainActivity, posts plugin calls
 * as JSON to the androidBridge JavaScript interface, and finds each answer in the last script the
 * bridge evaluated on the shadowed WebView. Sending a call and reading its answer are separate
 * steps, so a test can act in between, for example by finishing a scan or answering a dialog;
 * call, data and rejected combine the two for simple cases.
 */
package app.brateren.hrms

import android.content.Intent
import android.os.Looper
import com.getcapacitor.MessageHandler
import keystore.AndroidKeyStoreProvider
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.security.Security
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Plays the web layer: starts MainActivity as Android does (with the device's keystore provider)
 * and talks to its bridge as Capacitor's JavaScript does.
 */
class WebLayer(intent: Intent? = null) {

    /**
     * Replaces any provider registered as AndroidKeyStore before the activity is built.
     * addProvider ignores a name that is already installed, so the old one is removed first.
     */
    init {
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStoreProvider())
    }

    /**
     * setup runs create, start and resume, so the bridge and its plugins exist once the
     * constructor returns.
     */
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity: MainActivity get() = controller.get()
    private val webView get() = shadowOf(activity.bridge.webView)
    /**
     * Counts posts so that each call gets its own callback id.
     */
    private var calls = 0

    /** Posts one plugin call; its answer comes from [answer]. */
    fun post(method: String, options: String = "{}"): String {
        val id = "c${++calls}"
        (webView.getJavascriptInterface("androidBridge") as MessageHandler).postMessage(
            """{"type":"message","callbackId":"$id","pluginId":"Brateren","methodName":"$method","options":$options}""",
        )
        return id
    }

    fun call(method: String, options: String = "{}"): JSONObject = answer(post(method, options))

    fun data(method: String, options: String = "{}"): JSONObject = call(method, options).getJSONObject("data")

    fun rejected(method: String, options: String = "{}"): String = rejection(call(method, options))

    /** What a rejected answer carries: its message, and ":code" when it has one. */
    fun rejection(answer: JSONObject): String =
        answer.getJSONObject("error").run { getString("message") + optString("code").let { if (it.isEmpty()) "" else ":$it" } }

    /** The bridge's window.Capacitor.fromNative({...}) for [id]: success and data, or error. */
    fun answer(id: String): JSONObject {
        // Polls up to 300 times, about three seconds plus settling, because the plugin answers
        // from its own thread.
        repeat(300) {
            settle()
            val js = webView.lastEvaluatedJavascript.orEmpty()
            // Only the latest evaluated script is checked, so the answer must be read before
            // another script replaces it. The JSON is cut from between fromNative( and the final
            // ).
            if ("\"callbackId\":\"$id\"" in js) return JSONObject(js.substringAfter("fromNative(").removeSuffix(")"))
            Thread.sleep(10)
        }
        error("no answer to $id")
    }

    /** Lets the plugin thread take what was posted, then runs what it handed to the main thread. */
    fun settle() {
        val done = CountDownLatch(1)
        // A task queued on the bridge's thread runs after everything posted before it, so its
        // countdown shows that the earlier calls were picked up. The wait lasts at most five
        // seconds.
        activity.bridge.execute { done.countDown() }
        done.await(5, TimeUnit.SECONDS)
        // Then runs whatever the plugin handed to the main thread.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Answers the last permission request as the system dialog would. */
    fun answerPermissions(granted: Boolean) {
        // Settles first so the plugin has already made its permission request.
        settle()
        val request = shadowOf(activity).lastRequestedPermission
        // Also grants in the shadow application, so later permission checks agree with the answer.
        if (granted) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        // Each requested permission gets 0 (PERMISSION_GRANTED) or -1 (PERMISSION_DENIED).
        activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { if (granted) 0 else -1 },
        )
        settle()
    }
}
