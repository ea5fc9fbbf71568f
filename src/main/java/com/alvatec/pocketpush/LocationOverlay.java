/*
 * A MyLocationOverlay that adds nothing of its own; the constructor passes the context and map
 * straight through.
 */
package com.alvatec.pocketpush;

import android.content.Context;

import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

/** The device's own position on the location map. */
public class LocationOverlay extends MyLocationOverlay {

	public LocationOverlay(Context context, MapView mapView) {
		super(context, mapView);
	}
}
