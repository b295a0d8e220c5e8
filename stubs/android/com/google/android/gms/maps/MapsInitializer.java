/*
 * Stand-in for Google Play services (Maps), which this machine lacks. Only the members the app
 * calls are here.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    /**
     * No-op: there is no maps renderer to prepare.
     */
    public static void initialize(Context context) {
    }
}
