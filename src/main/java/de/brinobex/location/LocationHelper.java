/*
 * Static helpers that build Location objects from nullable Float coordinates and compare two
 * locations by latitude and longitude only.
 */
package de.brinobex.location;

import android.location.Location;

public class LocationHelper {
	/**
	 * A null location counts as 0,0, so two nulls are equal, and a null also equals a real fix at
	 * exactly 0,0.
	 */
	public static boolean equalsCoordinates(Location location, Location other){
		if(location == null)
			location = LocationHelper.getLocation(0f, 0f);
		
		if(other == null)
			other = LocationHelper.getLocation(0f, 0f);
		
		if(location.getLatitude() != other.getLatitude() || location.getLongitude() != other.getLongitude())
			return false;
		
		return true;
	}
	
	public static Location getLocation(Float latitude, Float longitude) {
		final Location location = new Location("dummy");
		location.setLatitude(getValidDouble(latitude));
		location.setLongitude(getValidDouble(longitude));
		return location;
	}
	
	/**
	 * A missing coordinate becomes 0 instead of failing.
	 */
	private static double getValidDouble(Float d) {
		if (d == null)
			return 0d;
		return d.doubleValue();
	}
}
