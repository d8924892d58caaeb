/*
 * A foreground service asks the fused location client for updates and appends every reported
 * location, as JSON, to a TrackStore kept in SecureStore. The companion's start first writes a
 * running flag and stopAt into private preferences, then starts the service with the request
 * settings as extras. stop clears the flag and stops the service. onStartCommand builds the
 * request from those extras and, when stopAt is set, posts a timer that clears the flag and stops
 * the service. running reads the same preferences, so callers learn the state without binding.
 */
package app.brateren.hrms.tracking

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import app.brateren.hrms.R
import app.brateren.hrms.secure.SecureStore
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

/**
 * Foreground location tracking: every fix the fused client reports is queued in a [TrackStore]
 * as Fixes.toJson(fix, true). The service stops itself once stopAt (epoch ms, 0 = never) passes.
 */
class TrackingService : Service() {

    /**
     * Lazy, so the client and the store are built only after the service has a usable Context.
     */
    private val client by lazy { LocationServices.getFusedLocationProviderClient(this) }
    private val track by lazy { TrackStore(SecureStore(this)) }
    /**
     * A main-thread handler that carries only the stopAt timer, so clearing all its messages
     * cancels just that timer.
     */
    private val stopper = Handler(Looper.getMainLooper())

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // One result can hold several locations, and each is added separately, in order.
            result.locations.forEach { track.add(Fixes.toJson(it, true)) }
        }
    }

    /**
     * Not bindable: callers work through the companion functions.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    @SuppressLint("MissingPermission")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Creating a channel that already exists changes nothing except its name, so this can run
        // on every start.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.tracking_channel), NotificationManager.IMPORTANCE_LOW),
        )
        // Comes before any early return, because a service started with startForegroundService
        // must enter the foreground promptly even when it gets no intent.
        startForeground(
            NOTIFICATION_ID,
            Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.tracking_text))
                .setOngoing(true)
                .build(),
        )
        // Without an intent there are no settings to read, so no updates are requested and the
        // system is told not to restart the service.
        val start = intent ?: return START_NOT_STICKY
        // lowPower picks balanced accuracy; otherwise high accuracy is used.
        val priority = if (start.getBooleanExtra(LOW_POWER, false)) Priority.PRIORITY_BALANCED_POWER_ACCURACY
        else Priority.PRIORITY_HIGH_ACCURACY
        // Missing extras fall back to a 600 000 ms (ten minute) interval and no minimum distance.
        val request = LocationRequest.Builder(priority, start.getLongExtra(INTERVAL_MS, 600_000))
            .setMinUpdateDistanceMeters(start.getFloatExtra(MIN_DISTANCE_M, 0f))
            .build()
        // Requesting again with the same callback replaces the earlier request. Updates arrive on
        // the main looper, so the callback and the stop timer never run at the same time.
        client.requestLocationUpdates(request, callback, Looper.getMainLooper())
        // A repeated start cancels any earlier timer, and with stopAt 0 no timer remains
        // afterwards.
        stopper.removeCallbacksAndMessages(null)
        val stopAt = start.getLongExtra(STOP_AT, 0)
        // For example, a stopAt 60 000 ms ahead posts a 60 000 ms delay, while a stopAt already
        // past gives 0 and the service stops at the next loop turn.
        if (stopAt > 0) stopper.postDelayed({
            // The timer clears RUNNING itself, because onDestroy leaves the flag alone.
            state(this).edit().putBoolean(RUNNING, false).apply()
            stopSelf()
        }, (stopAt - System.currentTimeMillis()).coerceAtLeast(0))
        // If the process is killed, the system restarts the service with the same intent, so the
        // original settings and stopAt apply again.
        return START_REDELIVER_INTENT
    }

    /**
     * Cancels a pending stop timer and the location request. The RUNNING flag is left as it is,
     * following running's rule.
     */
    override fun onDestroy() {
        stopper.removeCallbacksAndMessages(null)
        client.removeLocationUpdates(callback)
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "tracking"
        private const val NOTIFICATION_ID = 1
        private const val INTERVAL_MS = "intervalMs"
        private const val MIN_DISTANCE_M = "minDistanceM"
        private const val LOW_POWER = "lowPower"
        private const val STOP_AT = "stopAt"
        private const val RUNNING = "running"

        /**
         * Plain private preferences, separate from SecureStore, that hold only RUNNING and
         * STOP_AT.
         */
        private fun state(ctx: Context) = ctx.getSharedPreferences("brateren_tracking", Context.MODE_PRIVATE)

        fun start(ctx: Context, intervalMs: Long, minDistanceM: Float, lowPower: Boolean, stopAt: Long) {
            // apply updates the in-memory values at once, so running reports true even before
            // onStartCommand runs.
            state(ctx).edit().putBoolean(RUNNING, true).putLong(STOP_AT, stopAt).apply()
            ctx.startForegroundService(
                Intent(ctx, TrackingService::class.java)
                    .putExtra(INTERVAL_MS, intervalMs)
                    .putExtra(MIN_DISTANCE_M, minDistanceM)
                    .putExtra(LOW_POWER, lowPower)
                    .putExtra(STOP_AT, stopAt),
            )
        }

        fun stop(ctx: Context) {
            // The flag is cleared first; stopService then leads to onDestroy if the service is
            // running.
            state(ctx).edit().putBoolean(RUNNING, false).apply()
            ctx.stopService(Intent(ctx, TrackingService::class.java))
        }

        /**
         * True from start until stop or stopAt. The old service's onDestroy may come after a quick
         * restart's start, so only stop and the stopAt timer clear the flag.
         */
        fun running(ctx: Context): Boolean {
            val state = state(ctx)
            val stopAt = state.getLong(STOP_AT, 0)
            // A stopAt already in the past reads as not running even if the timer never fired, for
            // example after the process died. A stopAt of 0 means no end.
            return state.getBoolean(RUNNING, false) && (stopAt == 0L || System.currentTimeMillis() < stopAt)
        }
    }
}
