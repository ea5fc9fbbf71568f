/*
 * Stand-in for the Google Maps v1 add-on library: the device's own position. While enabled,
 * getMyLocation gives the last known fix from LocationManager, else null. The compass is only a
 * flag.
 */
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class MyLocationOverlay extends Overlay {

	private final Context mContext;
	private boolean mMyLocationEnabled;
	private boolean mCompassEnabled;

	public MyLocationOverlay(Context context, MapView mapView) {
		mContext = context;
	}

	/**
	 * Always true, with no listener; the library subscribes to location updates and returns false
	 * when no provider is available.
	 */
	public boolean enableMyLocation() {
		mMyLocationEnabled = true;
		return true;
	}

	public void disableMyLocation() {
		mMyLocationEnabled = false;
	}

	public boolean enableCompass() {
		mCompassEnabled = true;
		return true;
	}

	public void disableCompass() {
		mCompassEnabled = false;
	}

	public GeoPoint getMyLocation() {
		if (!mMyLocationEnabled) {
			return null;
		}
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String provider : manager.getProviders(true)) {
			Location fix = manager.getLastKnownLocation(provider);
			if (fix != null && (best == null || fix.getTime() > best.getTime())) {
				best = fix;
			}
		}
		if (best == null) {
			return null;
		}
		return new GeoPoint((int) (best.getLatitude() * 1E6), (int) (best.getLongitude() * 1E6));
	}
}
