/*
 * Paints corner slivers over a WebView after the page itself draws, so the content looks rounded
 * against a chosen colour. Each setter stores its value and invalidates, so the next onDraw uses
 * it.
 */
package com.alvatec.pocketpush;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.webkit.WebView;

/**
 * A WebView with rounded corners. The area outside the rounding is painted in the corner
 * background colour; with no colour set it is left alone.
 */
public class RoundedWebView extends WebView {

	private int mCornerRadius = 0;
	/**
	 * Null means no colour has been set. A boxed Integer is used because every int is a valid
	 * colour.
	 */
	private Integer mCornerBackgroundColor = null;

	public RoundedWebView(Context context) {
		super(context);
	}

	public void setCornerBackgroundColor(int color) {
		mCornerBackgroundColor = color;
		invalidate();
	}

	public void setCornerRadius(int radius) {
		mCornerRadius = radius;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mCornerBackgroundColor == null || mCornerRadius <= 0)
			return;

		// the rectangle that is on screen, which moves with the scrolled content
		float left = getScrollX();
		float top = getScrollY();
		RectF bounds = new RectF(left, top, left + getWidth(), top + getHeight());

		// the view's rectangle less its rounded rectangle: the four corners
		Path corners = new Path();
		// With EVEN_ODD, the area inside both the rectangle and the rounded rectangle is covered
		// twice and stays unfilled, so only the corners are painted. For example, radius 10 fills
		// the part of each 10 by 10 corner square that lies outside its quarter circle.
		corners.setFillType(Path.FillType.EVEN_ODD);
		corners.addRect(bounds, Path.Direction.CW);
		corners.addRoundRect(bounds, mCornerRadius, mCornerRadius, Path.Direction.CW);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(mCornerBackgroundColor);
		canvas.drawPath(corners, paint);
	}
}
