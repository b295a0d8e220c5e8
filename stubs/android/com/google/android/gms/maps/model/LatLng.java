/*
 * Stand-in for Google Play services (Maps), which this machine lacks. Only the members the app
 * calls are here.
 */
package com.google.android.gms.maps.model;

/**
 * A latitude/longitude value in degrees.
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
