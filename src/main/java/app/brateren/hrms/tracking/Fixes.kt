/*
 * Converts an Android location fix into a JSON record; altitude, speed and bearing become JSON
 * null when the fix lacks them, while missing accuracy is written as 9999.0 and a null provider as
 * "fused".
 */
package app.brateren.hrms.tracking

import android.location.Location
import android.os.Build
import org.json.JSONObject
import java.util.UUID

/**
 * Holds no state, and toJson calls mocked for its flag; with withId each call adds a new random
 * UUID, so converting the same fix twice gives two different ids.
 */
object Fixes {

    /** Mock detection that survives both API eras. */
    fun mocked(location: Location): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) location.isMock else @Suppress("DEPRECATION") location.isFromMockProvider

    /** JSON form of a location fix, optionally with a random id. */
    fun toJson(location: Location, withId: Boolean): JSONObject =
        JSONObject()
            .put("at", location.time)
            .put("latitude", location.latitude)
            .put("longitude", location.longitude)
            .put("accuracyM", if (location.hasAccuracy()) location.accuracy.toDouble() else 9999.0)
            .put("altitudeM", if (location.hasAltitude()) location.altitude else JSONObject.NULL)
            .put("speedMps", if (location.hasSpeed()) location.speed.toDouble() else JSONObject.NULL)
            .put("bearing", if (location.hasBearing()) location.bearing.toDouble() else JSONObject.NULL)
            .put("mocked", mocked(location))
            .put("provider", location.provider ?: "fused")
            .apply { if (withId) put("id", UUID.randomUUID().toString()) }
}
