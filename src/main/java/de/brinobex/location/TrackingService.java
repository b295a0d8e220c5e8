/*
 * Drives periodic tracking for an Activity. startTracking starts and binds LocationService, then a
 * timer polls the binder every 20 s and passes accepted fixes to the listener. A fix is accepted
 * if it is the first one, has moved at least 5 m from the last accepted fix, or comes at least 120
 * s after the last acceptance. stopTracking unbinds, stops the service and cancels the timer, so
 * it must follow a startTracking call.
 */
package de.brinobex.location;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class TrackingService {
	private static final long MIN_TIME_BETWEEN_GPS = 20 * 1000;

	private static final long MAX_TIME_BETWEEN_GPS = 120 * 1000;

	private static final long MIN_DISTANCE_BETWEEN_GPS = 5;

	private final Activity activity;

	/**
	 * Volatile because the connection callbacks set it on the main thread while the timer thread
	 * reads it.
	 */
	private volatile LocationService.LocationBinder locationBinder;

	private Timer trackingTimer;

	private Location lastLocation;

	private long lastLocationTime;

	private final TrackingListener trackingListener;

	private final ServiceConnection locationConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			locationBinder = (LocationService.LocationBinder)service;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			locationBinder = null;
		}
	};

	public TrackingService(Activity activity, TrackingListener trackingListener) {
		this.activity = activity;
		this.trackingListener = trackingListener;
	}

	public void startTracking() {
		final Intent intent = new Intent(activity, LocationService.class);
		intent.putExtra(LocationService.EXTRA_START_IN_FOREGROUND, true);

		// From Android 13 on, startForegroundService obliges the service to call startForeground;
		// the extra above makes it do so.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			activity.startForegroundService(intent);
		} else {
			activity.startService(intent);
		}

		// The binder arrives asynchronously, so early timer ticks see null and skip.
		activity.bindService(intent, locationConnection, Context.BIND_AUTO_CREATE);

		// This guard stops a repeated startTracking from creating a second timer, although the
		// service is still started and bound again.
		if (trackingTimer == null) {
			trackingTimer = new Timer();
			// Runs at once and then every 20 s on the Timer's own background thread, so the
			// listener is called on that thread, not the UI thread.
			trackingTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					trackingPointReached();
				}
			}, 0, MIN_TIME_BETWEEN_GPS);
		}
	}

	private void trackingPointReached() {
		final long time = (new Date()).getTime();
		final Location location = locationBinder != null ? locationBinder.getLocation() : null;

		// Example: a fix is accepted at 0 s; a fix 3 m away at 20 s is skipped; the same spot is
		// accepted at the tick about 120 s after the first.
		if (location == null)
			return;
		else if (lastLocation == null
				|| location.distanceTo(lastLocation) >= MIN_DISTANCE_BETWEEN_GPS
				|| time - lastLocationTime >= MAX_TIME_BETWEEN_GPS) {
			// lastLocationTime records when the fix was accepted, not the fix's own timestamp.
			lastLocation = location;
			lastLocationTime = time;

			if (trackingListener != null)
				trackingListener.onTrackingPointReached(location);
		}
	}

	public void stopTracking() {
		activity.unbindService(locationConnection);
		activity.stopService(new Intent(activity, LocationService.class));
		
		if (trackingTimer != null) {
			// cancel stops future runs, and clearing the field lets a later startTracking create a
			// fresh timer.
			trackingTimer.cancel();
			trackingTimer.purge();
			trackingTimer = null;
		}
	}
}
