/*
 * Listener that keeps the latest fix from the best enabled fine-accuracy provider and hands it out
 * only while it is recent and accurate enough. The constructor registers a single update and
 * periodic updates, then seeds lastLocation from the last known fix; onLocationChanged replaces it
 * after that. getNmeaGprmcGeoPoint turns a fresh fix into a GPRMC sentence through
 * NmeaGprmcGeoPoint.
 */
package de.brinobex.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import java.util.Date;

public class LocationRetreiver implements LocationListener {

	private static final int MAX_ACCURACY = 50;

	private static final long MAX_TIME_DIFFERENCE = 60 * 1000;

	private static final long MIN_DISTANCE = 0;

	private static final long MIN_TIME = 10 * 1000;

	LocationManager locationManager;

	Location lastLocation;

	public LocationRetreiver(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		// When this is null, no updates are registered and lastLocation stays null, so getLocation
		// returns null.
		String provider = locationManager.getBestProvider(criteria, true);
		
		if(locationManager != null && provider != null) {
			// Either permission is enough. With neither, the constructor returns early, so
			// lastLocation is not seeded from the last known fix either.
			if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
			
			// A null Looper delivers the callback on the calling thread's looper.
			locationManager.requestSingleUpdate(criteria, this, null);
			
			// Periodic updates arrive at least 10 s apart, at any distance.
			locationManager.requestLocationUpdates(provider, LocationRetreiver.MIN_TIME, LocationRetreiver.MIN_DISTANCE, this);
		}
		
		if (provider != null)
			lastLocation = locationManager.getLastKnownLocation(provider);
	}


	public Location getLocation() {
		// The fix is returned only when its accuracy is under 50 m and it is less than 60 s old.
		// For example, a fix accurate to 30 m but taken 70 s ago yields null.
		if (lastLocation != null && lastLocation.hasAccuracy() && lastLocation.getAccuracy() < LocationRetreiver.MAX_ACCURACY) {
			@SuppressWarnings("deprecation")
			final long deltaTime = (new Date()).getTime() - lastLocation.getTime();
			if (deltaTime < LocationRetreiver.MAX_TIME_DIFFERENCE)
				return lastLocation;
		}
		return null;
	}

	public String getNmeaGprmcGeoPoint() {
		if (getLocation() != null) {
			// Degrees are scaled by 1e6 and truncated to int, so 48.5 becomes 48500000. isValid
			// rejects a sentence whose parsed position is 0,0, and that case gives null.
			final NmeaGprmcGeoPoint geoPoint = new NmeaGprmcGeoPoint((int) (lastLocation.getLatitude() * 1e6), (int) (lastLocation.getLongitude() * 1e6));
			if (geoPoint.isValid())
				return geoPoint.getNmeaGprmc();
		}
		return null;
	}

	@Override
	public void onLocationChanged(Location location) {
		lastLocation = location;
	}

	/**
	 * Provider state changes are ignored; the registered updates stay as they are.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
}
