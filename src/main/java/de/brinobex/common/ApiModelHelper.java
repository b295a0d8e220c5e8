/*
 * Thin static wrappers that keep platform-specific calls in one place: creating a notification
 * channel on API 26 and above, and looking up a system service on the location service by class.
 */
package de.brinobex.common;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.os.Build;

import de.brinobex.location.LocationService;

public final class ApiModelHelper {
	@TargetApi(Build.VERSION_CODES.O)
	public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
		return new NotificationChannel(id, name, importance);
	}

	@SuppressWarnings("deprecation")
	public static Object getSystemService(final LocationService locationService, final Class locationManagerClass) {
		return locationService.getSystemService(locationManagerClass);
	}

	public static void noOp() {
	}
}
