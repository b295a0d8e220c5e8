package de.brinobex.abfallkalenderapp;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import de.brinobex.abfallkalenderapp.data.Standort;

/**
 * The app's push messaging service; each Standort receives pushes on its own topic.
 */
public class AbfallkalenderMessagingService extends FirebaseMessagingService
{
	public static void registerTopic(Standort standort)
	{
		FirebaseMessaging.getInstance().subscribeToTopic(standort.getNotificationTopic());
	}

	public static void unregisterTopic(Standort standort)
	{
		FirebaseMessaging.getInstance().unsubscribeFromTopic(standort.getNotificationTopic());
	}
}
