/*
 * Exercises the location calls end to end. Robolectric's LocationManager shadow plays the GPS, and
 * the main looper is advanced by hand so that timeouts and the stopAt timer fire when the test
 * chooses. The tracking tests build TrackingService from the intent the plugin started and read
 * the queue back through peekFixes, dropFixes and tracking. The last test fills SecureStore's
 * track entry directly to check TrackStore's size limit.
 */
package app.brateren.hrms

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import app.brateren.hrms.secure.SecureStore
import app.brateren.hrms.tracking.TrackStore
import app.brateren.hrms.tracking.TrackingService
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Current fix, tracking and the fix queue through MainActivity's bridge, with the device's GPS played by Robolectric. */
@RunWith(RobolectricTestRunner::class)
class LocationJobsTest {

    /**
     * JUnit creates a new instance for each test, so every test gets a fresh activity.
     */
    private val web = WebLayer()
    private val app get() = web.activity.application

    /**
     * Grants both location permissions without a dialog, for tests that skip the request flow.
     */
    private fun grantLocation() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    private fun report(latitude: Double) {
        // Only the latitude changes between calls, and tests use it to tell fixes apart.
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude; longitude = 29.0; accuracy = 8f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        // Idling the main looper delivers the simulated fix to listeners that run there.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun currentFixAsksForPermissionAndAnswersTheReportedFix() {
        // The app has no permission yet, so the call first asks. Once permission is granted, the
        // reported fix answers it.
        val asked = web.post("currentFix", """{"timeoutMs":5000}""")
        web.answerPermissions(granted = true)
        report(41.0)
        val fix = web.answer(asked).getJSONObject("data")
        assertEquals(41.0, fix.getDouble("latitude"), 0.0)
        assertEquals(8.0, fix.getDouble("accuracyM"), 0.0)
        // mocked false and provider gps come from the simulated Location.
        assertEquals(false, fix.getBoolean("mocked"))
        assertEquals("gps", fix.getString("provider"))
    }

    @Test
    fun currentFixRefusalsAndTimeout() {
        val denied = web.post("currentFix")
        web.answerPermissions(granted = false)
        // A denied dialog answers with the location_denied rejection.
        assertEquals("location_denied", web.rejection(web.answer(denied)))

        grantLocation()
        val waiting = web.post("currentFix", """{"timeoutMs":3000}""")
        web.settle()
        // Permission is already held, so no dialog appears. Advancing the clock by timeoutMs, 3
        // seconds, with no fix reported rejects the call with no_fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("no_fix", web.rejection(web.answer(waiting)))
    }

    @Test
    fun trackingQueuesFixesUntilStopped() {
        // Without permission the call rejects at once; the answer comes back with no dialog being
        // answered.
        assertEquals("location_denied", web.rejected("startTracking", """{"intervalMs":60000}"""))
        grantLocation()
        assertTrue(web.data("startTracking", """{"intervalMs":60000}""").getBoolean("running"))
        val started = shadowOf(app).nextStartedService
        // Robolectric does not run started services by itself, so the recorded intent is passed
        // through create and startCommand by hand.
        val service = Robolectric.buildService(TrackingService::class.java, started).create().startCommand(0, 1)
        report(41.0)
        // Advances one full interval so that the second fix comes a whole period after the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        report(42.0)
        assertEquals(2, web.data("tracking").getInt("waiting"))

        // peekFixes returns the oldest fixes first without removing them, and max 1 limits the
        // answer to one.
        val oldest = web.data("peekFixes", """{"max":1}""").getJSONArray("fixes")
        assertEquals(1, oldest.length())
        assertEquals(41.0, oldest.getJSONObject(0).getDouble("latitude"), 0.0)
        assertTrue(oldest.getJSONObject(0).getString("id").isNotEmpty())
        web.call("dropFixes", """{"count":1}""")
        assertEquals(42.0, web.data("peekFixes").getJSONArray("fixes").getJSONObject(0).getDouble("latitude"), 0.0)
        // As the next line checks, a count of -1 leaves no fixes waiting.
        web.call("dropFixes", """{"count":-1}""")
        assertEquals(0, web.data("tracking").getInt("waiting"))

        assertFalse(web.data("stopTracking").getBoolean("running"))
        // A quick restart: the old service ends only after the new start.
        web.call("startTracking", """{"intervalMs":60000}""")
        // The old service is destroyed after the new start, and the flag survives because
        // onDestroy does not clear it.
        service.destroy()
        assertTrue(web.data("tracking").getBoolean("running"))
    }

    @Test
    fun trackingStopsItselfAtStopAt() {
        // stopAt is one minute ahead, so 61 seconds of looper time lets the timer fire.
        val stopAt = System.currentTimeMillis() + 60_000
        TrackingService.start(app, 60_000, 0f, true, stopAt)
        val service = Robolectric.buildService(TrackingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        assertTrue(TrackingService.running(app))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        // The timer calls stopSelf, which the shadow records; destroying the service is still done
        // by hand.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        // The timer cleared the flag, so running is now false.
        assertFalse(TrackingService.running(app))
    }

    @Test
    fun trackStoreKeepsTheNewestAndDropsTheOldest() {
        val store = SecureStore(app)
        // Seeds the store with MAX_POINTS entries numbered 0 to MAX_POINTS - 1 under TrackStore's
        // name.
        val full = JSONArray((0 until TrackStore.MAX_POINTS).map { JSONObject().put("n", it) })
        store.putBytes(TrackStore.NAME, full.toString().toByteArray())
        val track = TrackStore(store)
        // Two more adds push out the two oldest entries, so the size stays at MAX_POINTS and the
        // oldest remaining is n = 2.
        repeat(2) { track.add(JSONObject().put("n", TrackStore.MAX_POINTS + it)) }
        assertEquals(TrackStore.MAX_POINTS, track.size())
        assertEquals(2, track.peek(1).getJSONObject(0).getInt("n"))
        // drop(0) removes nothing.
        track.drop(0)
        assertEquals(TrackStore.MAX_POINTS, track.size())
        // Dropping MAX_POINTS - 1 entries from 2..MAX_POINTS + 1 leaves only the newest, n =
        // MAX_POINTS + 1.
        track.drop(TrackStore.MAX_POINTS - 1)
        assertEquals(TrackStore.MAX_POINTS + 1, track.peek(5).getJSONObject(0).getInt("n"))
        // Dropping more than remain empties the store without an error.
        track.drop(10)
        assertEquals(0, track.size())
    }
}
