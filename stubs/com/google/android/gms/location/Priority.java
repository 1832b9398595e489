/*
 * Stand-in for Google Play services' Priority: the request priorities RastreioService asks for.
 * The values equal the platform's LocationRequest qualities, which the stand-in client passes on.
 */
package com.google.android.gms.location;

public final class Priority {

    private Priority() { }

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
}
