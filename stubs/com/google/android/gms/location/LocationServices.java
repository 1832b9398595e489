/*
 * Stand-in for Google Play services' LocationServices (the fused location provider is a separate
 * program on a phone, absent here): hands out a client that works through the platform's
 * LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {

    private LocationServices() { }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
