/*
 * Stand-in for the Google Maps v1 add-on library: one pin with its title and snippet.
 */
package com.google.android.maps;

public class OverlayItem {

	/**
	 * The library's getPoint returns this; none here.
	 */
	private final GeoPoint mPoint;
	private final String mTitle;
	private final String mSnippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}
}
