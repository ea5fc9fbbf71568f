/*
 * Builds a page that shows one payload image with a button that makes it the device wallpaper. The
 * constructor reads the page node's colour, background image, image path and orientation. It then
 * lays out a RelativeLayout with the button at the bottom centre and the image filling the space
 * above it. getView hands that layout to the caller.
 */
package com.alvatec.pocketpush;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class Wallpaper extends Page {

	private RelativeLayout mView = null;

	Wallpaper (PageInterface.Parent parent, Activity activity, String pageName) {
		super(parent, activity, pageName);

		int bgColor = mApp.mPayload.parseColor(mNode, "bgColor", Color.BLACK);
		String bgImage = mApp.mPayload.parseFilename(mNode, "bgImage", "pages/");
		String filePath = mApp.mPayload.parseFilename(mNode, "filePath", "pages/");
		Payload.Orientation orientation = mApp.mPayload.parseOrientation(mNode);

		// Only PORTRAIT and LANDSCAPE lock the activity; any other value leaves the requested
		// orientation as it was.
		if (orientation == Payload.Orientation.PORTRAIT)
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if (orientation == Payload.Orientation.LANDSCAPE)
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		mView = new RelativeLayout(mActivity);

		// A named background image wins. The colour, black when the node gives none, applies only
		// when bgImage is null.
		if (bgImage != null)
			mView.setBackgroundDrawable(new BitmapDrawable(mApp.mPayload.getImage(bgImage)));
		else
			mView.setBackgroundColor(bgColor);

		// The bitmap is loaded once and captured by the click listener, so the wallpaper that gets
		// set is the same bitmap the page shows.
		final Bitmap image = mApp.mPayload.getImage(filePath);

		Button button = new Button(mActivity);
		// Ids 1001 and 1002 let the image's ABOVE rule find the button, and let findViewById reach
		// either view.
		button.setId(1001);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams (
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
		);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		button.setLayoutParams(layoutParams);
		button.setText("Set as Wallpaper");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any failure from the wallpaper manager is caught, logged and reported in a
				// toast, so the page stays open.
				try {
					WallpaperManager.getInstance(mActivity).setBitmap(image);
					Toast.makeText(mActivity, "The wallpaper has been set.", Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					mApp.logError("Wallpaper.onClick", e);
					Toast.makeText(mActivity, "The wallpaper could not be set.", Toast.LENGTH_LONG).show();
				}
			}
		});
		mView.addView(button);

		ImageView imageView = new ImageView(mActivity);
		imageView.setId(1002);
		layoutParams = new RelativeLayout.LayoutParams (
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT
		);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.addRule(RelativeLayout.ABOVE, 1001);
		imageView.setLayoutParams(layoutParams);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setImageBitmap(image);
		mView.addView(imageView);
	}

	@Override
	public View getView() {
		return mView;
	}
}
