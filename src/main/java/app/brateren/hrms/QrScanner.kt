/*
 * Launches the ZXing scan activity for QR codes only and hands the scanned text, or null when the
 * scan is cancelled, to the callback given to scan.
 */
package app.brateren.hrms

import androidx.activity.ComponentActivity
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

/** Scans one QR code with the embedded ZXing scanner; a cancelled scan gives null. */
class QrScanner(activity: ComponentActivity) {

    /**
     * Holds only the latest callback, so a second scan before the first result replaces it.
     */
    private var done: ((String?) -> Unit)? = null

    private val launcher = activity.registerForActivityResult(ScanContract()) { result ->
        done?.invoke(result.contents)
        // Cleared after one delivery, so each result is answered once.
        done = null
    }

    fun scan(done: (String?) -> Unit) {
        this.done = done
        launcher.launch(ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE))
    }
}
