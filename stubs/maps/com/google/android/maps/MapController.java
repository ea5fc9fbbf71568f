/*
 * Stand-in for the Google Maps v1 add-on library: moves the centre and zoom of its MapView.
 */
package com.google.android.maps;

public class MapController {

	private final MapView mMap;

	MapController(MapView map) {
		mMap = map;
	}

	/**
	 * Sets the centre at once; the library animates the pan.
	 */
	public void animateTo(GeoPoint point) {
		mMap.mCenter = point;
	}

	/** Picks the deepest zoom at which the span (in microdegrees) still fits a 256 px tile. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int span = Math.max(Math.abs(latSpanE6), Math.abs(lonSpanE6));
		int zoom = MapView.MAX_ZOOM;
		while (zoom > 1 && (360000000L >> (zoom - 1)) < span) {
			zoom--;
		}
		setZoom(zoom);
	}

	public int setZoom(int zoomLevel) {
		mMap.mZoom = Math.max(1, Math.min(MapView.MAX_ZOOM, zoomLevel));
		return mMap.mZoom;
	}
}
