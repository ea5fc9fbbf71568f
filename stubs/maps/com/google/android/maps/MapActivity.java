/*
 * Stand-in for the Google Maps v1 add-on library (com.google.android.maps), which only Google's
 * devices carried and no registry serves. It holds what the app's code calls and draws no map.
 */
package com.google.android.maps;

import android.app.Activity;

/** The activity that hosts a MapView. */
public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
