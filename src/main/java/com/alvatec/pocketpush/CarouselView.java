/*
 * Shows a list of bitmaps as a carousel, each item an ImageView that holds one bitmap.
 */
package com.alvatec.pocketpush;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

/** A carousel of images, each in an ImageView of its own. */
public class CarouselView extends CarouselAdapter<Bitmap> {

	public CarouselView(Context context, List<Bitmap> images) {
		super(context, images);
	}

	@Override
	protected View createItemView(Bitmap image) {
		ImageView view = new ImageView(getContext());
		view.setImageBitmap(image);
		// The item is sized to the bitmap's own width and height in pixels, so every bitmap in the
		// list must be non-null.
		view.setLayoutParams(new LayoutParams(image.getWidth(), image.getHeight()));
		return view;
	}
}
