/*
 * Stand-in for Firebase Cloud Messaging (Google Play services), which this machine lacks. Only the
 * members the app calls are here.
 */
package com.google.firebase.messaging;

import android.util.Log;

/**
 * Logs each call instead of talking to Google's servers.
 */
public class FirebaseMessaging {
    private static final String TAG = "FirebaseMessaging";

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public void subscribeToTopic(String topic) {
        Log.i(TAG, "subscribeToTopic " + topic);
    }

    public void unsubscribeFromTopic(String topic) {
        Log.i(TAG, "unsubscribeFromTopic " + topic);
    }
}
