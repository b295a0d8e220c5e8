/*
 * Android service that keeps the newest GPS fix and serves it to bound clients through
 * LocationBinder. The binder returns that fix only while it is under 50 m accuracy and under 10 s
 * old. onStartCommand either stops the service or, when asked, moves it to the foreground with an
 * ongoing notification, and then registers for GPS updates; binding registers for them too.
 * onLocationChanged overwrites lastLocation, which the binder reads, and provider enable and
 * disable events run the registration again. onDestroy removes the listener.
 */
package de.brinobex.location;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import de.brinobex.R;

import java.util.Date;

public class LocationService extends Service implements LocationListener {

	private final IBinder binder = new LocationBinder();

	/**
	 * Handed to clients from onBind. As an inner class it reads the service's lastLocation field
	 * directly, so each call sees the latest value.
	 */
	public class LocationBinder extends Binder {
		public Location getLocation() {
			// Example: a fix accurate to 20 m but 12 s old returns null, because the age limit
			// here is 10 s, not the 60 s used by LocationRetreiver.
			if (lastLocation != null && lastLocation.hasAccuracy()
					&& lastLocation.getAccuracy() < LocationService.MAX_ACCURACY) {
				final long deltaTime = (new Date()).getTime() - lastLocation.getTime();
				if (deltaTime < LocationService.MAX_TIME_DIFFERENCE)
					return lastLocation;
			}
			return null;
		}

		public String getNmeaGprmcGeoPoint() {
			if (getLocation() != null) {
				// The double degrees are narrowed to float first; the float constructor then
				// multiplies by 1000000 and truncates to int microdegrees.
				final NmeaGprmcGeoPoint geoPoint = new NmeaGprmcGeoPoint((float)lastLocation.getLatitude(), (float)lastLocation.getLongitude());
				if (geoPoint.isValid()) {
					return geoPoint.getNmeaGprmc();
				}
			}
			return null;
		}
	}

	/**
	 * Boolean extra keys read by onStartCommand. When both are set, the stop key wins because it
	 * is checked first.
	 */
	public static final String EXTRA_STOP_IN_FOREGROUND = "stop_in_foreground";

	public static final String EXTRA_START_IN_FOREGROUND = "start_in_foreground";

	private static final String NOTIFICATION_CHANNEL_ID = "Tracking";

	/**
	 * A fixed id, so repeated start requests reuse the same foreground notification.
	 */
	private static final int NOTIFICATION_ID = 1;

	private static final int MAX_ACCURACY = 50; // Meter

	/**
	 * Equal to MIN_TIME, so a fix stays usable roughly until the next GPS update is due.
	 */
	private static final long MAX_TIME_DIFFERENCE = 10 * 1000;

	private static final long MIN_DISTANCE = 0; // Meter

	private static final long MIN_TIME = 10 * 1000; // Millisekunden -> 10
													// Sekunden

	LocationManager locationManager;

	Location lastLocation;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Returns before startRequesting, so a stop request never registers new updates.
		if (intent != null && intent.getBooleanExtra(EXTRA_STOP_IN_FOREGROUND, false)) {
			stopForeground(true);
			stopSelf();
			return START_STICKY;
		} else if (intent != null && intent.getBooleanExtra(EXTRA_START_IN_FOREGROUND, false)) {
			// Notification channels exist from Android O on, and on those versions the channel
			// must exist before a notification can be posted to it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Low importance, with vibration and lights off, keeps the ongoing notification
				// unobtrusive.
				final NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_LOW);
				channel.setDescription(NOTIFICATION_CHANNEL_ID);
				channel.enableVibration(false);
				channel.enableLights(false);
				NotificationManager manager = getSystemService(NotificationManager.class);
				if(manager != null)
					manager.createNotificationChannel(channel);
			}

			final Notification notification = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
					.setSmallIcon(R.drawable.ic_my_location)
					.setContentTitle(getString(R.string.title_tracking_aktiv))
					.setPriority(NotificationCompat.PRIORITY_DEFAULT)
					.setDefaults(Notification.DEFAULT_LIGHTS)
					.setOngoing(true)
					.build();
			// Must be called soon after a startForegroundService call, which TrackingService makes
			// on newer versions, and this extra is what brings the service here.
			startForeground(NOTIFICATION_ID, notification);
		}

		// Runs for every start command that is not a stop, including repeated ones.
		startRequesting();

		// START_STICKY asks the system to recreate the service after it is killed; the intent may
		// then be null, which the null checks above allow for.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding alone also registers updates, so a bound client gets fixes even without a start
		// command.
		startRequesting();

		return this.binder;
	}

	@Override
	public void onDestroy() {
		// Null when neither a start command nor a bind has run yet.
		if (locationManager != null)
			locationManager.removeUpdates(this);

		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {
		lastLocation = location;
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Re-evaluates the GPS state: the listener stays registered while GPS is off, so it hears
		// onProviderEnabled, which registers the updates again.
		startRequesting();
	}

	@Override
	public void onProviderEnabled(String provider) {
		startRequesting();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Only the GPS provider is used, with updates at least 10 s apart at any distance, so a fix
	 * stays fresh while the device does not move. GPS needs the fine location permission; without
	 * it any existing registration stays unchanged.
	 */
	private void startRequesting() {
		// Stored so that onDestroy can remove the updates through it.
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (isGPSEnabled(this)) {
			if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
		}
	}

	/**
	 * Needs only a Context, not a running service. Returns false when no location manager is
	 * available or GPS is off.
	 */
	public static boolean isGPSEnabled(Context context) {
		final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
}
