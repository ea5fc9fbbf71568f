/*
 * Stand-in for the Google Maps v1 add-on library: a view that holds its overlays, centre, zoom and
 * mode so that the app's code runs. It draws no map.
 */
package com.google.android.maps;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

	static final int MAX_ZOOM = 21;

	GeoPoint mCenter = new GeoPoint(0, 0);
	int mZoom = 1;
	private boolean mSatellite;
	private boolean mBuiltInZoomControls;
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);

	/**
	 * Ignores the key and accepts any Context; the library requires a MapActivity.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
	}

	public void setBuiltInZoomControls(boolean on) {
		mBuiltInZoomControls = on;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public void setSatellite(boolean on) {
		mSatellite = on;
	}

	public MapController getController() {
		return mController;
	}
}
