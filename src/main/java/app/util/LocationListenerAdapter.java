/*
 * Adapts the platform LocationListener to LocationCallback. It forwards each non-null fix and
 * reports provider events as the numeric state codes 0 to 4 that the callback interface documents.
 * onStatusChanged first passes the raw status through, then reports its mapped code.
 */
package app.util;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;

/**
 * Adapter class for LocationListener.
 * 
 */
public class LocationListenerAdapter implements LocationListener {
	private LocationCallback locationCallback;

	/**
	 * @param locationCallback
	 *            Must be nonnull
	 */
	public LocationListenerAdapter(LocationCallback locationCallback) {
		this.locationCallback = locationCallback;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Null fixes are dropped, so onLocationUpdated only ever receives a location object.
		if (location != null) {
			locationCallback.onLocationUpdated(location);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		locationCallback.onProviderStatus(provider, status, extras);
		// OUT_OF_SERVICE maps to 2, TEMPORARILY_UNAVAILABLE to 3 and AVAILABLE to 4. Any other
		// status reaches the callback only through the raw call above.
		switch (status) {
		case LocationProvider.OUT_OF_SERVICE:
			locationCallback.onProviderState(2);
			break;
		case LocationProvider.AVAILABLE:

			locationCallback.onProviderState(4);
			break;
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			locationCallback
					.onProviderState(3);
			break;

		default:
			break;
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		locationCallback.onProviderState(0);
	}

	@Override
	public void onProviderDisabled(String provider) {
		locationCallback.onProviderState(1);
	}
}
