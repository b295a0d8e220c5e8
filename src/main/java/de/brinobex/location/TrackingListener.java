/*
 * Callback for each location that TrackingService accepts as a tracking point.
 */
package de.brinobex.location;

import android.location.Location;

public interface TrackingListener {
	void onTrackingPointReached(Location location);
}
