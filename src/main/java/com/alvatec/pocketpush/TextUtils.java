package com.alvatec.pocketpush;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class TextUtils {

	// takes the text to be drawn, the rect to center that text within, the paint to use
	// known defect: won't work well on multi-line texts
	public static void drawTextCentered(Canvas canvas, String text, Rect where, Paint paint) {
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		// bounds.left and bounds.bottom are offsets from the drawing origin, so they are
		// subtracted to place the glyph box itself. The y sum uses integer division. Example: a
		// box 0 to 100 tall with text 20 high and bounds.bottom 4 gives a baseline of 0 + 60 - 4 =
		// 56.
		float x = where.left + ((where.width() - bounds.width() ) / 2) - bounds.left;
		float y = where.top + ((where.height() + bounds.height()) / 2) - bounds.bottom;
		canvas.drawText(text, x, y, paint);
	}

	
	public static void drawTextLeftJustified(Canvas canvas, String text, Rect where, Paint paint) {
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		float x = where.left;
		float y = where.top + ((where.height() + bounds.height()) / 2) - bounds.bottom;
		canvas.drawText(text, x, y, paint);
	}

	// takes the text to be drawn, the width and height which define the area to fit
	// the text into, and the paint to use; shrinks the paint's text size until the text fits
	public static void fitText(String text, float width, float height, Paint paint) {
		float textSize = paint.getTextSize();
		boolean pass = false;
		Rect bounds = new Rect();
		while (!pass) {
			paint.getTextBounds(text, 0, text.length(), bounds);
			if (bounds.width() < width  && bounds.height() < height) {
    			pass = true;
    		} else {
    			textSize -= 0.2f;
    			paint.setTextSize(textSize);
    		}
		}
	}
}
