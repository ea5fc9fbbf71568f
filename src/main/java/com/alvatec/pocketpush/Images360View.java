/*
 * Shows a set of images one at a time as a turnable sequence, all scaled by one common factor and
 * centered. Touches go through a GestureDetector: a touch-down stops any animation and rebases the
 * drag position on the shown frame, a drag steps through frames by distance, and a fling steps
 * exactly one frame. startAnimation starts a Handler message chain that steps backward one frame
 * per tick until stopAnimation removes it. The listener hears each start and stop.
 */
package com.alvatec.pocketpush;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class Images360View
	extends View
	implements GestureDetector.OnGestureListener
{

	/**
	 * Called with true when startAnimation begins the automatic turn and false when stopAnimation
	 * ends it.
	 */
	public interface OnAnimationStateChangeListener {
		void onStateChange(View view, boolean isAnimating);
	}

	private Activity mActivity;
	private PocketPushApp mApp;
	private GestureDetector mGestureDetector;
	private List<String> mImageFiles;
	/**
	 * Index into mImageFiles of the frame onDraw shows; validImageValue keeps it in range.
	 */
	private int mShownImage = 0;
	private boolean mIsAnimating = false;
	/**
	 * Milliseconds for one full pass through all images; it is divided by the image count per
	 * frame, e.g. 1000 over 8 images gives a frame every 125 ms.
	 */
	private int mAnimationSpeed = 1000;
	/**
	 * Drag position in pixels; divided by mScrollThreshold, the pixels per frame, it picks the
	 * frame during a scroll.
	 */
	private int mScrollPosition;
	private int mScrollThreshold;

	private int mLayoutHeight = 0;
	private int mLayoutWidth = 0;
	/**
	 * Common scale for every image, set in onLayout and passed to getImageScaled in onDraw.
	 */
	private float mLayoutScale;

	private OnAnimationStateChangeListener mOnAnimationStateChangeListener = null;

	Images360View(Activity activity) {
		super(activity);

		mActivity = activity;
		mApp = (PocketPushApp) activity.getApplicationContext();
		mGestureDetector = new GestureDetector(activity, this);
		mGestureDetector.setIsLongpressEnabled(false);
		mImageFiles = new ArrayList<String>();
	}

	void addImageFile(String imageFile) {
		mImageFiles.add(imageFile);
	}

	boolean isAnimating() {
		return mIsAnimating;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		stopAnimation();
		// Half the width is spread over all frames, e.g. 800 px and 8 images give 50 px per frame,
		// and frame 3 starts at position 150.
		mScrollThreshold = mLayoutWidth / 2 / mImageFiles.size();
		mScrollPosition = mShownImage * mScrollThreshold;
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mImageFiles.size() > 0) {
			// DENSITY_NONE turns off density scaling, so the bitmap is drawn at its own pixel size.
			canvas.setDensity(Bitmap.DENSITY_NONE);
			// The scaled bitmap is recycled right after drawing, so every onDraw fetches it again.
			Bitmap image = mApp.mPayload.getImageScaled(mImageFiles.get(mShownImage), mLayoutScale);
			int offset_x = (mLayoutWidth - image.getWidth()) / 2;
			int offset_y = (mLayoutHeight - image.getHeight()) / 2;
			canvas.drawBitmap(image, offset_x, offset_y, null);
			image.recycle();
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A negative velocityX (finger moving left) goes to the next image, a positive one to the
		// previous; validImageValue wraps past either end.
		mShownImage = validImageValue(mShownImage + ((velocityX < 0) ? 1 : -1));
		// Rebases the drag position so a following scroll continues from the new frame.
		mScrollPosition = mShownImage * mScrollThreshold;
		invalidate();
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// The scale is recomputed only when the size changes.
		if (mLayoutWidth != right - left || mLayoutHeight != bottom - top) {
			mLayoutWidth = right - left;
			mLayoutHeight = bottom - top;

			// Compute a common scale for all panorama images
			mLayoutScale = 1.0f;
			for (String file : mImageFiles) {
				Rect imageRect = mApp.mPayload.getImageSize(file);
				float x_scale = (float) mLayoutWidth / (float) imageRect.width();
				float y_scale = (float) mLayoutHeight / (float) imageRect.height();
				// Takes the smallest ratio over all images and 1.0, so no image is enlarged; an
				// 800x600 view and a 1600x1000 image give min(0.5, 0.6) = 0.5.
				mLayoutScale = Math.min(mLayoutScale, Math.min(x_scale, y_scale));
			}

			mApp.logDebug("Images360View.onLayout", Integer.toString(left) + "," + Integer.toString(top) + " " +
							Integer.toString(right) + "," + Integer.toString(bottom) + " scale=" + Float.toString(mLayoutScale));
		}
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Use all available screen area
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		mApp.logDebug("Images360View.onMeasure", Integer.toString(width) + "x" + Integer.toString(height));
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

		// distanceX is the previous x minus the current x, so dragging left increases the
		// position.
		mScrollPosition += distanceX;
		// Integer division truncates toward zero: with 50 px per frame, -30 gives frame 0 while
		// -60 gives -1, which wraps to the last image.
		int shownImage = validImageValue(mScrollPosition / mScrollThreshold);
		if (shownImage != mShownImage) {
			mShownImage = shownImage;
			invalidate();
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no images there is nothing to turn.
		if (mImageFiles.size() > 0) {
			mGestureDetector.onTouchEvent(event);
		}
		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		// A page that is left stops its turn, so no frame message outlives it.
		stopAnimation();
		super.onDetachedFromWindow();
	}

	void setAnimationSpeed(int speed) {
		mAnimationSpeed = speed;
	}

	void setOnAnimationStateChangeListener(OnAnimationStateChangeListener listener) {
		mOnAnimationStateChangeListener = listener;
	}

	void startAnimation() {
		// A second start while running, or a start with no images, does nothing.
		if (!mIsAnimating && mImageFiles.size() > 0) {
			mIsAnimating = true;

			Message msg = mHandler.obtainMessage(ANIMATE_MSG);
			mHandler.sendMessageDelayed(msg, mAnimationSpeed / mImageFiles.size());

			if (mOnAnimationStateChangeListener != null) {
				mOnAnimationStateChangeListener.onStateChange(this, true);
			}
		}
	}

	void stopAnimation() {
		if (mIsAnimating) {
			mIsAnimating = false;
			// The queued frame goes too, so a quick play again starts the only chain.
			mHandler.removeMessages(ANIMATE_MSG);
			if (mOnAnimationStateChangeListener != null) {
				mOnAnimationStateChangeListener.onStateChange(this, false);
			}
		}
	}

	private int validImageValue(int image) {
		// Negative indices wrap from the end, e.g. -1 with 8 images becomes 7, and 9 becomes 1
		// through the modulo.
		while (image < 0) {
			image += mImageFiles.size();
		}
		return image % mImageFiles.size();
	}

	private final int ANIMATE_MSG = 1;
	private final Handler mHandler = new Handler() {
		@Override 
	    public void handleMessage(Message msg) {
			// stopAnimation removes the queued message; the flag check stays as a guard.
			if (msg.what == ANIMATE_MSG && mIsAnimating) {
				// The automatic turn steps backward, opposite to a left fling.
				mShownImage = validImageValue(mShownImage - 1);
				invalidate();
				// Each tick queues the next one, so the chain runs until stopAnimation clears the
				// flag and the queue.
				sendMessageDelayed(obtainMessage(ANIMATE_MSG), mAnimationSpeed / mImageFiles.size());
			}
		}
	};

}
