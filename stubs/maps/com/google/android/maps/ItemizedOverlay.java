/*
 * Stand-in for the Google Maps v1 add-on library: a list of pins drawn with one marker. populate
 * has nothing to cache. The stand-in draws no pins, so it turns no touch into onTap; a caller
 * names the pin's index.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable mDefaultMarker;

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	/** Sets the marker's bounds so that its bottom centre lies on the point. */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int width = marker.getIntrinsicWidth();
		int height = marker.getIntrinsicHeight();
		marker.setBounds(-width / 2, -height, width - width / 2, 0);
		return marker;
	}

	/** The stand-in draws no pins, so there is nothing to read ahead: items come from createItem. */
	protected final void populate() {
	}

	/**
	 * Nothing here calls createItem; the library's populate calls it for every index below size.
	 */
	protected abstract Item createItem(int i);

	public abstract int size();

	protected boolean onTap(int index) {
		return false;
	}
}
