package com.alvatec.pocketpush;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView with drag and pinch zoom through its image matrix. On release the image is snapped
 * back toward the view, and a tap that never moved calls imageClicked.
 */
public class ViewImage extends ImageView implements View.OnTouchListener {

	private enum State {
		NONE,
		DRAG, 		// image dragged to one side
		ZOOM  		// image pinched to resize
	}
	
    ////////////////////////////////////////////////////////////////////////////////
    //
    //  configuration
    //
    ////////////////////////////////////////////////////////////////////////////////

	private static final float MIN_SEP = 50f;							// two fingers must be at least this many pixels apart for a pinch to resize
	private static final float MIN_MOVE = 10f;							// minimum drag distance, or finger separation while pinching, to count as a move
	
    ////////////////////////////////////////////////////////////////////////////////
    //
    //  private variables
    //
    ////////////////////////////////////////////////////////////////////////////////

    private boolean mDoDismiss;
    
	private State mTouchState = State.NONE;					// indicates if we are doing a drag or a zoom

    private Matrix mEventMatrix = new Matrix();				// matrix for event start mode (when the event is pinch or drag, we resume from this mode)
    private float mEventDistance = 0f;						// distance for pinch move (at event start mode)
    private float mCenterX = 0f;						    // center of event
    private float mCenterY = 0f;						    // center of event

    ////////////////////////////////////////////////////////////////////////////////
    //
    //  Constructor and initialization
    //
    ////////////////////////////////////////////////////////////////////////////////

	public ViewImage(Context context) {
		super(context);
		// setImageMatrix affects drawing only in MATRIX scale type.
		setScaleType(ScaleType.MATRIX);								// allow us to use our own custom matrix
		setOnTouchListener(this);
	}

    ////////////////////////////////////////////////////////////////////////////////
    //
    //  Event Handlers
    //
    ////////////////////////////////////////////////////////////////////////////////

	public boolean onTouch(View eventView, MotionEvent event) {
		ViewImage view = (ViewImage) eventView;
		// ACTION_MASK drops the pointer-index bits, so POINTER_DOWN and POINTER_UP match whichever
		// pointer changed.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			// primary finger down
			case MotionEvent.ACTION_DOWN:
				mTouchState = State.DRAG;
				mDoDismiss = true;
                mCenterX = event.getX(0) ;	// remember the start point
                mCenterY = event.getY(0) ;
				// Every move is applied to this saved matrix, not to the last result. Each
				// ACTION_MOVE therefore replaces the previous transform instead of adding to it.
				mEventMatrix.set(view.getImageMatrix());		// save current matrix
				break;
			// secondary finger down
			case MotionEvent.ACTION_POINTER_DOWN:
		        mEventDistance = calcDistance(event);
		        mCenterX = (event.getX(0) + event.getX(1)) / 2f;			// get center of both points
                mCenterY = (event.getY(0) + event.getY(1)) / 2f;
		        // enter pinch mode
				if (mEventDistance > MIN_SEP) {
					mEventMatrix.set(view.getImageMatrix());
					mTouchState = State.ZOOM;
				}
				break;
			// primary finger up
			case MotionEvent.ACTION_UP:
				mTouchState = State.NONE;
				RectF viewRect = new RectF(0,0,view.getWidth(), view.getHeight());
				// get the bounds of the drawable, apparently this does not bound the current image, but the original image
				Rect origRect = view.getDrawable().getBounds();
				// get the current draw matrix
				Matrix currMatrix = view.getImageMatrix();
		        // map the original drawable bounds to view bounds after matrix scaling and translation
				RectF currRect = new RectF(origRect);
				currMatrix.mapRect(currRect);
				// the result of this should be bounds that reflect the view in its current state
				// boolean does this have to be updated, any changes from now?
				boolean update = false;

				// if the image is smaller than the view in both dimensions,
				// scale it up until it fills the view in one of them
		        if (currRect.width() < viewRect.width() && currRect.height() < viewRect.height()) {
		        	// The smaller ratio fills one axis without overflowing the other. Example:
		        	// view 400x300 and image 200x100 give x=2, y=3, s=2, so the image becomes
		        	// 400x200. The rect is then remapped for the offset step.
		        	float x = viewRect.width() / currRect.width();
		        	float y = viewRect.height() / currRect.height();
		        	float s = (x<y) ? x : y;
		            currMatrix.postScale(s, s, currRect.centerX(), currRect.centerY());
		            update = true;
		            currRect.set(origRect);
		            currMatrix.mapRect(currRect);
		        }

		        // make sure the image REACHES THE ENDS OF AN AXIS, using the minimal offset
		        // doesn't have to bring BOTH sides into view
				float xOffset = 0;
				// A shift happens only when both edges lie past the same side, which leaves a gap
				// on the other side. The smaller of the two shifts wins. Example: view 0..400 and
				// image 30..480 give left -30 and right -80, so the image moves 30 to 0..450.
				if ((currRect.left > viewRect.left && currRect.right > viewRect.right) || (currRect.left < viewRect.left && currRect.right < viewRect.right)) {
					float left = viewRect.left - currRect.left;
					float right = viewRect.right - currRect.right;
					xOffset = (Math.abs(left) < Math.abs(right)) ? left : right;
				}
				float yOffset = 0;
				if ((currRect.top > viewRect.top && currRect.bottom > viewRect.bottom) || (currRect.top < viewRect.top && currRect.bottom < viewRect.bottom)) {
					float top = viewRect.top - currRect.top;
					float bottom = viewRect.bottom - currRect.bottom;
					yOffset = (Math.abs(top) < Math.abs(bottom)) ? top : bottom;
				}

		        if (xOffset != 0 || yOffset != 0) {
		        	currMatrix.postTranslate(xOffset,yOffset);
		        	update = true;
		        }
		        
				if (update) {
					view.setImageMatrix(currMatrix);
					view.invalidate();
				}

				// Any move beyond MIN_MOVE clears mDoDismiss, so only a tap calls imageClicked.
				// Snapping happens first.
				if (mDoDismiss) {
					imageClicked();
				}
				break;
			// secondary finger up
			case MotionEvent.ACTION_POINTER_UP:
				// The remaining finger does nothing until the next ACTION_DOWN.
				mTouchState = State.NONE;
				break;
			// move event
			case MotionEvent.ACTION_MOVE:
				if (mTouchState == State.DRAG) {
	                // if the finger hasn't moved MIN_MOVE, then it's still a click
					float dX = event.getX(0) - mCenterX;
	                float dY = event.getY(0) - mCenterY;
					float distance = FloatMath.sqrt(dX * dX + dY * dY);
	                if (distance > MIN_MOVE) {
	                	mDoDismiss = false;
	                	// move mode: start with the original view matrix and move by the current translation.
	                	Matrix matrix = new Matrix();
	                	matrix.set(mEventMatrix);
	                	matrix.postTranslate(event.getX(0) - mCenterX, event.getY(0) - mCenterY);
	                	view.setImageMatrix(matrix);
	                }
				} else if (mTouchState == State.ZOOM) {
					float newDistance = calcDistance(event);
	                if (newDistance > MIN_MOVE) {
	                	mDoDismiss = false;
	                	// pinch mode: start with the original view matrix and scale by the pinch ratio
	                    Matrix matrix = new Matrix();
	                    matrix.set(mEventMatrix);
	                    // Scale is relative to the spacing at POINTER_DOWN. Example: 100 growing
	                    // to 150 gives 1.5 about the start midpoint.
	                    float scale = (newDistance / mEventDistance);
	                    matrix.postScale(scale, scale, mCenterX, mCenterY);
	                    view.setImageMatrix(matrix);
	                }
				}
				break;
		}
		// Consuming every event keeps the rest of the gesture coming to this listener.
		return true;
	}

	// override this
	public void imageClicked() {
	}
	
    ////////////////////////////////////////////////////////////////////////////////
    //
    //  Utility Functions
    //
    ////////////////////////////////////////////////////////////////////////////////

	// calculate distance between touch points
	private float calcDistance(MotionEvent event) {
		// Reads pointers 0 and 1. It is called only from POINTER_DOWN and from ZOOM, which is
		// entered only there and left when a pointer goes up.
		float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
	}
	
}
