/*
 * Stand-in for Firebase Cloud Messaging (Google Play services), which this machine lacks. Only the
 * members the app calls are here, plus a getter so tests can read the subscribed topics.
 */
package com.google.firebase.messaging;

import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps the subscribed topics in memory and logs each call instead of talking to Google's servers.
 */
public class FirebaseMessaging {
    private static final String TAG = "FirebaseMessaging";

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private final Set<String> subscribedTopics = Collections.synchronizedSet(new LinkedHashSet<String>());

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public void subscribeToTopic(String topic) {
        Log.i(TAG, "subscribeToTopic " + topic);
        subscribedTopics.add(topic);
    }

    public void unsubscribeFromTopic(String topic) {
        Log.i(TAG, "unsubscribeFromTopic " + topic);
        subscribedTopics.remove(topic);
    }

    public Set<String> getSubscribedTopics() {
        return subscribedTopics;
    }
}
