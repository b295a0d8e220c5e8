/*
 * Stand-in for Firebase Cloud Messaging (Google Play services), which this machine lacks. Only the
 * members the app needs are here.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
