/*
 * Stand-in for Google Play services' FusedLocationProviderClient (the fused provider is a separate
 * program on a phone, absent here). It hands each call on to the platform's LocationManager: high
 * accuracy reads the GPS provider, any other priority the network provider, with the request's
 * quality, interval, minimum interval and minimum distance. Fixes reach the callback on the given
 * Looper; the answers are real Tasks from play-services-tasks.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static String provider(int priority) {
        return priority == Priority.PRIORITY_HIGH_ACCURACY
            ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback,
            Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = location ->
            callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        android.location.LocationRequest platform =
            new android.location.LocationRequest.Builder(request.intervalMillis)
                .setQuality(request.priority)
                .setMinUpdateIntervalMillis(request.minUpdateIntervalMillis)
                .setMinUpdateDistanceMeters(request.minUpdateDistanceMeters)
                .build();
        Handler handler = new Handler(looper);
        locationManager.requestLocationUpdates(provider(request.priority), platform, handler::post,
            listener);
        listeners.put(callback, listener);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) locationManager.removeUpdates(listener);
        return Tasks.forResult(null);
    }

    public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
        TaskCompletionSource<Location> result = new TaskCompletionSource<>();
        CancellationSignal signal = new CancellationSignal();
        if (token != null) token.onCanceledRequested(signal::cancel);
        locationManager.getCurrentLocation(provider(priority), signal,
            new Handler(Looper.getMainLooper())::post, result::trySetResult);
        return result.getTask();
    }
}
