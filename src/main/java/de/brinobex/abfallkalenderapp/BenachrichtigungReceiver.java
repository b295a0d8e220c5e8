package de.brinobex.abfallkalenderapp;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import de.brinobex.abfallkalenderapp.data.Benachrichtigung;
import de.brinobex.abfallkalenderapp.data.Preferences;
import de.brinobex.abfallkalenderapp.data.Standort;
import de.brinobex.common.ApiModelHelper;

import java.util.Calendar;

/**
 * Daily reminder per Standort: an alarm at Stunde:Minute of the Standort's first Benachrichtigung
 * reaches the app's subclass, which loads that day's pickups in loadData and posts them with
 * createNotification. Each Standort's alarm uses its index as request code, so it can be replaced
 * and cancelled on its own.
 */
public abstract class BenachrichtigungReceiver extends BroadcastReceiver
{
	private static final String EXTRA_STANDORTE_ID = "standorteId";

	private static final String CHANNEL_ID = "benachrichtigung";

	private static final long RETRY_DELAY = 15 * 60 * 1000L;

	private PowerManager.WakeLock wakeLock;

	/**
	 * Sets the alarm of every stored Standort with an active Benachrichtigung and cancels the
	 * alarm of every other one.
	 */
	public static void scheduleAlarms(Context context, Class<? extends BenachrichtigungReceiver> receiverClass)
	{
		Preferences preferences = new Preferences(context);

		if (preferences.Standorte == null)
			return;

		for (int i = 0; i < preferences.Standorte.size(); i++)
			scheduleAlarm(context, receiverClass, i, preferences.Standorte.get(i));
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Held until loadData's callback calls releaseWakeLock.
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "abfallkalender:benachrichtigung");
		wakeLock.acquire();

		int standorteId = intent.getIntExtra(EXTRA_STANDORTE_ID, -1);
		Preferences preferences = new Preferences(context);

		// The index may be stale after a Standort was deleted.
		if (preferences.Standorte == null || standorteId < 0 || standorteId >= preferences.Standorte.size())
		{
			releaseWakeLock();
			return;
		}

		Standort standort = preferences.Standorte.get(standorteId);
		Benachrichtigung benachrichtigung = getAktiveBenachrichtigung(standort);

		// Sets the next day's alarm again, or cancels it when the reminder is off.
		scheduleAlarm(context, getClass(), standorteId, standort);

		if (benachrichtigung == null)
		{
			releaseWakeLock();
			return;
		}

		Calendar tag = Calendar.getInstance();
		if (benachrichtigung.Vortag == 1)
			tag.add(Calendar.DAY_OF_MONTH, 1);

		loadData(context, standorteId, standort, tag);
	}

	/**
	 * Must end with releaseWakeLock, also on errors.
	 */
	protected abstract void loadData(Context context, int standorteId, Standort standort, Calendar tag);

	/**
	 * Posts one notification per Standort (id = standorteId); the text is shown in full, one line
	 * per pickup. A tap opens the activity with the extra "id" = standorteId.
	 */
	protected void createNotification(Context context, Class<?> activity, int standorteId, String title, String text)
	{
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// From Android O on, a notification needs a channel. Creating it again does no harm.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			notificationManager.createNotificationChannel(ApiModelHelper.createNotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));

		Intent intent = new Intent(context, activity);
		intent.putExtra("id", standorteId);
		// CLEAR_TOP recreates a running activity, so it reads the new extra.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, standorteId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
			.setSmallIcon(android.R.drawable.ic_popup_reminder)
			.setContentTitle(title)
			.setContentText(text)
			.setTicker(text)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
			.setContentIntent(contentIntent)
			.setAutoCancel(true);

		notificationManager.notify(standorteId, builder.build());
	}

	/**
	 * Sets the Standort's alarm to fire once more in 15 minutes. It replaces the daily alarm, which
	 * that receive sets again.
	 */
	protected void retryAlarm(Context context, Class<? extends BenachrichtigungReceiver> receiverClass, int standorteId)
	{
		setAlarm(context, System.currentTimeMillis() + RETRY_DELAY, getPendingIntent(context, receiverClass, standorteId));
	}

	protected void releaseWakeLock()
	{
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
	}

	private static void scheduleAlarm(Context context, Class<? extends BenachrichtigungReceiver> receiverClass, int standorteId, Standort standort)
	{
		Benachrichtigung benachrichtigung = getAktiveBenachrichtigung(standort);
		PendingIntent pendingIntent = getPendingIntent(context, receiverClass, standorteId);

		if (benachrichtigung != null)
		{
			// The next Stunde:Minute, today if it is still ahead, otherwise tomorrow.
			Calendar calendar = Calendar.getInstance();
			long now = calendar.getTimeInMillis();
			calendar.set(Calendar.HOUR_OF_DAY, benachrichtigung.Stunde);
			calendar.set(Calendar.MINUTE, benachrichtigung.Minute);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			if (calendar.getTimeInMillis() <= now)
				calendar.add(Calendar.DAY_OF_MONTH, 1);

			setAlarm(context, calendar.getTimeInMillis(), pendingIntent);
		}
		else
		{
			((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
		}
	}

	/**
	 * Only the first Benachrichtigung counts; null when it is missing or off.
	 */
	private static Benachrichtigung getAktiveBenachrichtigung(Standort standort)
	{
		if (standort.Benachrichtigungen != null && standort.Benachrichtigungen.length > 0 && standort.Benachrichtigungen[0].Aktiv == 1)
			return standort.Benachrichtigungen[0];

		return null;
	}

	/**
	 * Inexact alarms need no exact-alarm permission; from Android M on they also fire in doze.
	 */
	private static void setAlarm(Context context, long triggerAtMillis, PendingIntent pendingIntent)
	{
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
		else
			alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
	}

	private static PendingIntent getPendingIntent(Context context, Class<? extends BenachrichtigungReceiver> receiverClass, int standorteId)
	{
		Intent intent = new Intent(context, receiverClass);
		intent.putExtra(EXTRA_STANDORTE_ID, standorteId);

		return PendingIntent.getBroadcast(context, standorteId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
