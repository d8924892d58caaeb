/*
 * Hosts the Capacitor bridge, registers BraterenPlugin, owns the QR scanner and passes approval
 * links to the plugin as routes.
 */
package app.brateren.hrms

import android.content.Intent
import android.os.Bundle
import app.brateren.hrms.core.DeepLinks
import app.brateren.hrms.plugin.BraterenPlugin
import com.getcapacitor.BridgeActivity

/** The app's start: the Capacitor bridge with the Brateren plugin, the QR scanner and deep links. */
class MainActivity : BridgeActivity() {

    /** Registered while the activity is created, as activity results require. */
    val qrScanner = QrScanner(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Registered before super.onCreate, because that is where the bridge is built and loads
        // its plugins.
        registerPlugin(BraterenPlugin::class.java)
        super.onCreate(savedInstanceState)
    }

    /**
     * BridgeActivity hands the intent that created the activity to onNewIntent once the bridge and
     * its plugins are loaded, so a cold start and a warm one both route from here.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Intents without data, and links that DeepLinks.route refuses, end here and send no
        // route.
        val path = intent?.dataString?.let(DeepLinks::route) ?: return
        (bridge?.getPlugin("Brateren")?.instance as? BraterenPlugin)?.openRoute(path)
    }
}
