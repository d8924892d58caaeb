// Stand-in for Google Play services' fused location client, over android.location.LocationManager:
// high accuracy listens to GPS, any other priority to the network provider. A request whose token
// is cancelled before a fix comes has its task cancelled; a callback's new request replaces its earlier one.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private final LocationManager manager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        manager = context.getSystemService(LocationManager.class);
    }

    /**
     * A null token throws NullPointerException here, though Play services accepts one; and with no
     * fix the task just stays pending, where Play services may complete it with null.
     */
    public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
        Task<Location> task = new Task<>();
        LocationListener once = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                manager.removeUpdates(this);
                task.setResult(location);
            }
        };
        manager.requestLocationUpdates(provider(priority), 0, 0f, once, Looper.getMainLooper());
        token.onCanceledRequested(() -> {
            manager.removeUpdates(once);
            task.cancel();
        });
        return task;
    }

    public synchronized void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        LocationListener replaced = listeners.put(callback, listener);
        if (replaced != null) manager.removeUpdates(replaced);
        manager.requestLocationUpdates(provider(request.getPriority()), request.getIntervalMillis(),
            request.getMinUpdateDistanceMeters(), listener, looper);
    }

    public synchronized void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) manager.removeUpdates(listener);
    }

    private static String provider(int priority) {
        return priority == Priority.PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }
}
