/*
 * Captures display size, density and dpi once at construction, and offers size helpers and
 * portrait and tablet checks derived from them.
 */
package com.alvatec.pocketpush;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class Device {

	private float mDIPS, mXDpi, mYDpi;
	private int mHeight, mWidth, mStatusHeight;
	private boolean mIsTablet, mIsPortrait;

	Device (Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		mXDpi = metrics.xdpi;
		mYDpi = metrics.ydpi;
		mDIPS = metrics.density;

		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		mHeight = display.getHeight();
		mWidth = display.getWidth();
		mIsPortrait = (mWidth < mHeight);
		// 25 dp rounded to pixels, which is 38 at density 1.5.
		mStatusHeight = (int)(25 * mDIPS + 0.5f);

		// Measure basic size of the screen
		double x = (double) metrics.widthPixels / mXDpi;
		double y = (double) metrics.heightPixels / mYDpi;
		// A diagonal over 7 inches counts as a tablet: 1280x800 at 160 dpi is 8x5 inches, about
		// 9.4.
		mIsTablet = (Math.sqrt(Math.pow(x,2) + Math.pow(y,2)) > 7);
	}

	//
	// API
	//

	int DIPS(float points) {
		// Points become inches (/72), then pixels at the vertical dpi in portrait or the
		// horizontal dpi otherwise, then are divided by density. For example, 8 pt at 240 dpi and
		// density 1.5 gives 17.
		return  (int) (points / 72 * ((mIsPortrait) ? mYDpi : mXDpi) / mDIPS);
	}

	int getHeight() { return mHeight; }

	int getStatusHeight() { return mStatusHeight; }

	int getWidth() { return mWidth; }

	int inchesToPixels(float inches) {
		return (int) ((mXDpi + mYDpi) * inches / 2);
	}

	boolean isPortrait() { return (mIsPortrait); }

	boolean isTablet() { return (mIsTablet); }

}
