/*
 * Draws a scalable numeric keypad from bitmaps. The top row is a picker key showing a title and a
 * value, with minus and plus zones at its ends. Below it is a grid of four columns: 1 to 4, then 5
 * to 8, then 9, 0 and a double-width cancel key. onMeasure picks a scale that fits the pad in 90%
 * of the space, never above 1, and drops every cached bitmap, rectangle and paint when the scale
 * changes. onLayout rebuilds whatever is null, and onDraw relies on that having run. onTouch
 * highlights the key under the finger. On release it calls the cancel listener, records a digit
 * and calls the numeric listener, or steps the value within its limits.
 */
package com.alvatec.pocketpush;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

public class Keypad
	extends View
	implements View.OnTouchListener
{

	private final int BG_COLOR = Color.TRANSPARENT;
	private final float MIN_MARGIN = 0.05f;
	
	private Activity mActivity;
	private PocketPushApp mApp;

	/**
	 * Zero until the first measure, so the first onMeasure always sees a new scale and clears the
	 * caches.
	 */
	private float mScale = 0.0f;
	/**
	 * Indices into mRects beyond the digits, which use 0 to 9 directly; PICKER and CANCEL also
	 * index mImages and mHighlights.
	 */
	private final int PICKER = 10;
	private final int CANCEL = 11;
	private final int MINUS = 12;
	private final int PLUS = 13;
	/**
	 * Index of the highlighted key, or -1 for none.
	 */
	private int mSelected = -1;

	private Bitmap[] mImages = null;
	private Bitmap[] mHighlights = null;
	private Rect[] mRects = null;
	private Paint mPaint = null;
	private Rect mTitleRect = null;
	private Rect mValueRect = null;

	private OnClickListener mCancelListener = null;
	private OnClickListener mNumericListener = null;

	private String mTitle = null;
	private int mValue = 1;
	private int mValueMin = 1;
	/**
	 * -1 means the value has no upper limit.
	 */
	private int mValueMax = -1;

	/**
	 * Digit of the last released numeric key, -1 until one is released; numeric listeners read it
	 * through getLastNumericKey.
	 */
	private int mLastNumericKey;

	Keypad(Activity activity) {
		super(activity);

		mActivity = activity;
		mApp = (PocketPushApp) activity.getApplicationContext();

		mLastNumericKey = -1;

		setBackgroundColor(BG_COLOR);
		setOnTouchListener(this);
	}

	int getLastNumericKey() {
		return mLastNumericKey;
	}

	int getValue() {
		return mValue;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		canvas.setDensity(Bitmap.DENSITY_NONE);
		// Only the 12 bitmap keys are drawn; minus and plus (12 and 13) have no bitmap of their
		// own, so selecting them shows no highlight.
		for (int i = 0; i < mImages.length; i++) {
			Bitmap bitmap = (i == mSelected) ? mHighlights[i] : mImages[i];
			if (bitmap != null) {
				canvas.drawBitmap(bitmap, mRects[i].left, mRects[i].top, null);
			}
		}
		if (mTitle != null) {
			TextUtils.drawTextCentered(canvas, mTitle, mTitleRect, mPaint);
		}
		String value = String.valueOf(mValue);
		TextUtils.drawTextCentered(canvas, value, mValueRect, mPaint);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		mApp.logDebug("Keypad.onLayout", Integer.toString(left) + "," + Integer.toString(top)
					+ " x " + Integer.toString(right) + "," + Integer.toString(bottom));

		// Compute rectangles which will receive touch events
		Resources res = mApp.getResources();

		// Centers the measured pad inside the bounds the view was given.
		final int offset_x = ((right - left) - getMeasuredWidth()) / 2;
		final int offset_y = ((bottom - top) - getMeasuredHeight()) / 2;

		// Each cache below is built only when null, which onMeasure arranges after a scale change.
		if (mImages == null) {
			mImages = new Bitmap[12];					// 0-9, picker, cancel
			mImages[ 0] = mApp.mPayload.getImageScaled(res, R.drawable.kp0, mScale);
			mImages[ 1] = mApp.mPayload.getImageScaled(res, R.drawable.kp1, mScale);
			mImages[ 2] = mApp.mPayload.getImageScaled(res, R.drawable.kp2, mScale);
			mImages[ 3] = mApp.mPayload.getImageScaled(res, R.drawable.kp3, mScale);
			mImages[ 4] = mApp.mPayload.getImageScaled(res, R.drawable.kp4, mScale);
			mImages[ 5] = mApp.mPayload.getImageScaled(res, R.drawable.kp5, mScale);
			mImages[ 6] = mApp.mPayload.getImageScaled(res, R.drawable.kp6, mScale);
			mImages[ 7] = mApp.mPayload.getImageScaled(res, R.drawable.kp7, mScale);
			mImages[ 8] = mApp.mPayload.getImageScaled(res, R.drawable.kp8, mScale);
			mImages[ 9] = mApp.mPayload.getImageScaled(res, R.drawable.kp9, mScale);
			mImages[10] = mApp.mPayload.getImageScaled(res, R.drawable.picker_key, mScale);
			mImages[11] = mApp.mPayload.getImageScaled(res, R.drawable.kp_cancel, mScale);
		}
		if (mHighlights == null) {
			mHighlights = new Bitmap[12];				// 0-9, picker, cancel
			mHighlights[ 0] = mApp.mPayload.getImageScaled(res, R.drawable.kp0_hl, mScale);
			mHighlights[ 1] = mApp.mPayload.getImageScaled(res, R.drawable.kp1_hl, mScale);
			mHighlights[ 2] = mApp.mPayload.getImageScaled(res, R.drawable.kp2_hl, mScale);
			mHighlights[ 3] = mApp.mPayload.getImageScaled(res, R.drawable.kp3_hl, mScale);
			mHighlights[ 4] = mApp.mPayload.getImageScaled(res, R.drawable.kp4_hl, mScale);
			mHighlights[ 5] = mApp.mPayload.getImageScaled(res, R.drawable.kp5_hl, mScale);
			mHighlights[ 6] = mApp.mPayload.getImageScaled(res, R.drawable.kp6_hl, mScale);
			mHighlights[ 7] = mApp.mPayload.getImageScaled(res, R.drawable.kp7_hl, mScale);
			mHighlights[ 8] = mApp.mPayload.getImageScaled(res, R.drawable.kp8_hl, mScale);
			mHighlights[ 9] = mApp.mPayload.getImageScaled(res, R.drawable.kp9_hl, mScale);
			// The picker uses its plain image as its highlight too.
			mHighlights[10] = mApp.mPayload.getImageScaled(res, R.drawable.picker_key, mScale);
			mHighlights[11] = mApp.mPayload.getImageScaled(res, R.drawable.kp_cancel_hl, mScale);
		}
		if (mRects == null) {

			int pkWidth = mImages[PICKER].getWidth();
			int pkHeight = mImages[PICKER].getHeight();

			int kpWidth = mImages[0].getWidth();
			int kpHeight = mImages[0].getHeight();

			// x1 to x5 are the edges of the four key columns, and y1 starts the grid just below
			// the picker row.
			int x1 = offset_x;
			int x2 = x1 + kpWidth;
			int x3 = x2 + kpWidth;
			int x4 = x3 + kpWidth;
			int x5 = x4 + kpWidth;

			int y1 = offset_y + pkHeight;
			int y2 = y1 + kpHeight;
			int y3 = y2 + kpHeight;
			int y4 = y3 + kpHeight;

			mRects = new Rect[14];
			mRects[PICKER] = new Rect(offset_x, offset_y, offset_x + pkWidth - 1, offset_y + pkHeight - 1);
			mRects[ 1] = new Rect(x1, y1, x2 - 1, y2 - 1);
			mRects[ 2] = new Rect(x2, y1, x3 - 1, y2 - 1);
			mRects[ 3] = new Rect(x3, y1, x4 - 1, y2 - 1);
			mRects[ 4] = new Rect(x4, y1, x5 - 1, y2 - 1);
			mRects[ 5] = new Rect(x1, y2, x2 - 1, y3 - 1);
			mRects[ 6] = new Rect(x2, y2, x3 - 1, y3 - 1);
			mRects[ 7] = new Rect(x3, y2, x4 - 1, y3 - 1);
			mRects[ 8] = new Rect(x4, y2, x5 - 1, y3 - 1);
			mRects[ 9] = new Rect(x1, y3, x2 - 1, y4 - 1);
			mRects[ 0] = new Rect(x2, y3, x3 - 1, y4 - 1);
			// Cancel spans the third and fourth columns of the bottom row.
			mRects[CANCEL] = new Rect(x3, y3, x5 - 1, y4 - 1);
			// Minus takes the left sixth of the picker key and plus the right sixth; both lie
			// inside the picker rectangle, which is why onTouch skips PICKER.
			mRects[MINUS] = new Rect(offset_x, offset_y, pkWidth / 6 + offset_x, offset_y + pkHeight - 1);
			mRects[PLUS] = new Rect(pkWidth * 5 / 6 + offset_x, offset_y, offset_x + pkWidth, offset_y + pkHeight - 1);
		}
		if (mTitleRect == null) {
			int title_left = mRects[MINUS].right + 1;
			int title_top = mRects[PICKER].top;
			// The title fills half the picker width from the minus zone, and the value fills the
			// rest up to the plus zone.
			int title_right = title_left + mRects[PICKER].width() / 2;
			int title_bottom = mRects[PICKER].bottom;
			mTitleRect = new Rect(title_left, title_top, title_right, title_bottom);
		}
		if (mValueRect == null) {
			int value_left = mTitleRect.right + 1;
			int value_top = mRects[PICKER].top;
			int value_right = mRects[PLUS].left - 1;
			int value_bottom = mRects[PICKER].bottom;
			mValueRect = new Rect(value_left, value_top, value_right, value_bottom);
		}
		if (mPaint == null) {
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setColor(Color.BLACK);
			float height = mRects[PICKER].bottom - mRects[PICKER].top;
			// The text is 70% of the picker row height; fitText is handed the title width and this
			// size as its limits.
			mPaint.setTextSize(0.7f * height);
			TextUtils.fitText(mTitle, mTitleRect.width(), 0.7f * height, mPaint);

		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int MARGIN = 0;
		int w = MARGIN + MeasureSpec.getSize(widthMeasureSpec);
		int h = MARGIN + MeasureSpec.getSize(heightMeasureSpec);

		Rect kp0Rect = mApp.mPayload.getImageSize(mApp.getResources(), R.drawable.kp0);
		Rect pickerRect = mApp.mPayload.getImageSize(mApp.getResources(), R.drawable.picker_key);
		float max_width = pickerRect.width();
		// Unscaled pad size: one picker row plus three key rows high, and picker-key wide.
		float max_height = pickerRect.height() + kp0Rect.height() * 3f;

		// Set view's size to maximum; shrink to fit container if max width or height exceeds space available
		float x_scale = 0.9f * w / max_width;
		float y_scale = 0.9f * h / max_height;
		// With 1000x800 available, a 600x100 picker and 150 px keys give max 600x550, x_scale 1.5
		// and y_scale about 1.31, so the scale is capped at 1.0; with 400 px of width it drops to
		// 0.6.
		float scale = Math.min(Math.min(x_scale, y_scale), 1.0f);
		int width = (int) (scale * max_width);
		int height = (int) (scale * max_height);
		setMeasuredDimension(width, height);

		mApp.logDebug("Keypad.onMeasure", Integer.toString(width) + "x" + Integer.toString(height)
					+ " scale=" + Float.toString(scale) 
					+ " max=" + Integer.toString(w) + "x" + Integer.toString(h));

		// A new scale recycles all 24 key bitmaps and drops every derived rectangle and the paint,
		// so onLayout rebuilds them at the new size.
		if (mScale != scale) {
			mScale = scale;
			if (mImages != null) {
				for (int i = 0; i < 12; i++) {
					mImages[i].recycle();
					mImages[i] = null;
				}
			}
			mImages = null;
			if (mHighlights != null) {
				for (int i = 0; i < 12; i++) {
					mHighlights[i].recycle();
					mHighlights[i] = null;
				}
			}
			mHighlights = null;
			mRects = null;
			mPaint = null;
			mTitleRect = null;
			mValueRect = null;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		int which = -1;
		// Masking drops the pointer index bits so the action compares with the plain constants.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_CANCEL) {
			which = -1;
		} else {
			int x = (int) event.getX();
			int y = (int) event.getY();
			// The first match in index order wins, and the loop stops there.
			for (int i = 0; i < mRects.length && which == -1; i++) {
				if (i != PICKER) {	// skip over display in picker key
					if (mRects[i].contains(x, y)) {
						which = i;
					}
				}
			}
		}
		// Only a release acts, and it acts on the key under the finger at that moment, not the one
		// first pressed.
		if (action == MotionEvent.ACTION_UP) {
			if (which == CANCEL) {
				if (mCancelListener != null) {
					mCancelListener.onClick(this);
				}
			} else if (which >= 0 && which <= 9) {
				mLastNumericKey = which;
				if (mNumericListener != null) {
					mNumericListener.onClick(this);
				}
			} else if (which == MINUS) {
				if (mValue > mValueMin) {
					--mValue;
				}
			} else if (which == PLUS) {
				// Plus is unbounded while the maximum is -1.
				if (mValueMax == -1 || mValue < mValueMax) {
					++mValue;
				}
			}
			// A release clears the highlight whether or not it hit a key.
			mSelected = -1;
			invalidate();
		} else if (mSelected != which) {
			mSelected = which;
			invalidate();
		}

		return true;
	}

	void setCancelOnClickListener(OnClickListener listener) {
		mCancelListener = listener;
	}

	void setNumericOnClickListener(OnClickListener listener) {
		mNumericListener = listener;
	}

	void setTitle(String title) {
		mTitle = title;
	}

	/**
	 * Sets the value without checking it against the minimum or maximum.
	 */
	void setValue(int value) {
		mValue = value;
	}

	void setValueMin(int value) {
		mValueMin = value;
		// Raising the minimum pulls the value up to it.
		if (mValue < mValueMin) {
			mValue = mValueMin;
		}
	}

	void setValueMax(int value) {
		mValueMax = value;
		// Lowering the maximum pulls the value down, e.g. 7 with a maximum of 5 becomes 5; a
		// maximum of -1 leaves it alone.
		if (mValue > mValueMax && mValueMax != -1) {
			mValue = mValueMax;
		}
	}

}
