/*
 * Stand-in for Google Play services' LocationCallback: receives the fixes that the stand-in client
 * takes from the platform's LocationManager.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {

    public abstract void onLocationResult(LocationResult result);
}
