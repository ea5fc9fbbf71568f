package com.alvatec.pocketpush;

import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

/**
 * View that supports flowing left or right
 *  
 */
public class FlowView extends View implements GestureDetector.OnGestureListener {
    /**
     * Not referenced anywhere in this class.
     */
    private static final String LOG = "PocketPush";

    private GestureDetector mGestureDetector;

    /**
     * Handles left, right, and centering the currently selected view
     */
    private FlingRunnable mFlingRunnable;

    private int mAnimationDuration = 250;

    private int mSelection;

    private int mTouchSelection;

    private OnItemSelectedListener mOnItemSelectedListener = null;

    private OnItemClickedListener mOnItemClickedListener = null;

    private FlowAdapter mAdapter;

    private PocketPushApp mApp;
    
    public FlowView(PocketPushApp app) {
	super(app.getApplicationContext());
	mApp = app;
	mAdapter = new FlowAdapter(app);
	mFlingRunnable = new FlingRunnable();
	mGestureDetector = new GestureDetector(app.getApplicationContext(), this);
	// With long press enabled, holding a finger still would stop later onScroll and onFling calls.
	// Disabling it keeps drags working after a pause.
	mGestureDetector.setIsLongpressEnabled(false);
	// -1 differs from any valid index, so the first updateSelection with a real selection always
	// notifies the listener.
	mSelection = -1;
    }

    public void addImage(String filename) {
	mAdapter.addImage(filename);
    }
    
    /**
     * Scroll the selected child to the center, or just update the selection
     * if it is already centered
     */
    private void centerOnSelection() {
	// When this is 0, nothing moves and only the selection is published. Otherwise the distance
	// scroll ends in run(), which calls back here until the amount reaches 0.
	int scrollAmount = mAdapter.getScrollToCenter(mAdapter.getSelection());

	if (scrollAmount != 0) {
	    mFlingRunnable.startUsingDistance(scrollAmount);
	} else {
	    updateSelection();
	}
    }

    /**
     * Responsible for fling behavior. Use {@link #startUsingVelocity(int)} to
     * initiate a fling. Each frame of the fling is handled in {@link #run()}.
     * A FlingRunnable will keep re-posting itself until the fling is done.
     *
     */
    private class FlingRunnable implements Runnable {
        /**
         * Tracks the decay of a fling scroll
         */
        private Scroller mScroller;

        /**
         * X value reported by mScroller on the previous fling
         */
        private int mLastFlingX;

        public FlingRunnable() {
            mScroller = new Scroller(getContext());
        }

        private void startCommon() {
            // Remove any pending flings
            removeCallbacks(this);
        }

        public void startUsingVelocity(int initialVelocity) {
            if (initialVelocity == 0) return;

            startCommon();

            // The scroller is bounded to [0, MAX_VALUE]. A negative velocity decreases x, so it
            // starts at the top of the range and a positive one at 0. Either way the fling has
            // room to decay.
            int initialX = initialVelocity < 0 ? Integer.MAX_VALUE : 0;
            mLastFlingX = initialX;
            mScroller.fling(initialX, 0, initialVelocity, 0,
                    0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
            post(this);
        }

        public void startUsingDistance(int distance) {
            if (distance == 0) return;

            startCommon();

            mLastFlingX = 0;
            // The end x is -distance because run() computes delta as last minus current. Over the
            // whole animation the deltas add up to +distance, e.g. distance 120 gives x from 0 to
            // -120 and deltas totalling 120.
            mScroller.startScroll(0, 0, -distance, 0, mAnimationDuration);
            post(this);
        }

        public void stop() {
            FlowView.this.removeCallbacks(this);
            mScroller.forceFinished(true);
        }

        public void run() {

            Scroller scroller = mScroller;
            boolean more = scroller.computeScrollOffset();
            int x = scroller.getCurrX();

            // Flip sign to convert finger direction to list items direction
            int delta = mLastFlingX - x;

            // Pretend that each frame of a fling scroll is a touch scroll
            if (delta > 0) {
		// Don't fling more than 1 screen
		delta = Math.min(getWidth() - getPaddingLeft() - getPaddingRight() - 1, delta);
            } else {
		// Don't fling more than 1 screen
		delta = Math.max(-(getWidth() - getPaddingRight() - getPaddingLeft() - 1), delta);
            }

            // A zero result from doScroll ends the fling early, and control falls through to
            // re-centering.
            if (delta != 0) {
		if (mAdapter.doScroll(delta) == 0) {
		    more = false;
		} else {
		    updateSelection();
		    invalidate();
		}
            }

            if (more) {
                // Update only when continuing, so the next frame's delta is measured from this
                // frame's x.
                mLastFlingX = x;
                FlowView.this.post(this);
            } else {
                mScroller.forceFinished(true);
		// Every fling or distance scroll finishes by re-centering. A centering scroll therefore
		// repeats until getScrollToCenter returns 0.
		centerOnSelection();
            }
        }
    }

    protected int getChildDrawingOrder(int childCount, int i) {
	int selection = mAdapter.getSelection();

        // Children before the selection keep their order, and those after it are reversed, so the
        // selection is drawn last. With 5 children and selection 2, i = 0..4 maps to 0, 1, 4, 3,
        // 2.
        return i < selection ? i : childCount - 1 - (i - selection);
    }

    /**
     * Stop any running fling and remember which child was touched.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        // Kill any existing fling/scroll
        mFlingRunnable.stop();

	// A negative value means no child was hit, and onSingleTapUp then ignores the tap.
	mTouchSelection = mAdapter.getChildAt((int)e.getX(), (int)e.getY());
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
	int selection = mAdapter.getSelection();
	
	for (int j=0; j<selection; j++) {
	    mAdapter.drawChild(canvas, j);
	}
	for (int j=mAdapter.getChildCount()-1; j>selection; j--) {
	    mAdapter.drawChild(canvas, j);
	}
	// Same order as getChildDrawingOrder. Neighbours are drawn outside-in, and the selection last
	// so it sits on top.
	mAdapter.drawChild(canvas, selection);
    }

    @Override
    public boolean onFling(
	MotionEvent e1, 
	MotionEvent e2,
	float velocityX, 
	float velocityY) {
	// Negated here and flipped again in run(), so the fling moves the same way as onScroll's
	// -distanceX.
	mFlingRunnable.startUsingVelocity((int)-velocityX);
	return true;
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
	if (changed) {
	    int childHeight = (b - t);
	    int childWidth = (r - l);

	    mAdapter.setViewSize(childWidth, childHeight);
	    // The selection can change once the adapter knows the new size.
	    updateSelection();
	}
    }

    public void onLongPress(MotionEvent e) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	// The measure mode is ignored, so the view always takes the full size offered.
	int width = MeasureSpec.getSize(widthMeasureSpec);
	int height = MeasureSpec.getSize(heightMeasureSpec);

	setMeasuredDimension(width, height);
    }

    public void onPause() {
	mAdapter.purgeBitmaps();
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
	int distance = (int)-distanceX;

	if (distance != 0) {
	    if (mAdapter.doScroll(distance) == 0) {
		mFlingRunnable.stop();
	    } else {
		updateSelection();
		invalidate();
	    }
	}

        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * Notify the click listener when the already selected item is tapped.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
	if (mTouchSelection < 0) {
	    return false;
	}

	// A tap fires the click only for the child that is already selected. Tapping another child
	// does not select it.
	if (mTouchSelection == mSelection && mOnItemClickedListener != null) {
	    mOnItemClickedListener.onItemClick(mTouchSelection);
	}

	return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Give everything to the gesture detector
        mGestureDetector.onTouchEvent(event);

        int action = event.getAction();
        // The gesture detector runs first, so a fling started by onFling is already active here.
        // That fling re-centers itself when it ends, so centering here happens only when no scroll
        // is running.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {

            // Helper method for lifted finger
            if (mFlingRunnable.mScroller.isFinished()) {
		centerOnSelection();
            }
        }

        return true;
    }

    /**
     * Register a callback to be invoked when an item is clicked.
     */
    public void setOnItemClickedListener(OnItemClickedListener listener) {
	mOnItemClickedListener = listener;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
	mOnItemSelectedListener = listener;
    }
    
    private void updateSelection() {
	int sel = mAdapter.getSelection();
	// Listeners hear only actual changes, not every scroll step.
	if (sel != mSelection) {
	    mSelection = sel;
	    if (mOnItemSelectedListener != null) {
		mOnItemSelectedListener.onItemSelect(mSelection);
	    }
	}
    }

    /**
     * Interface definition for a callback to be invoked when an item in this
     * view is clicked.
     */
    public interface OnItemClickedListener {
	/**
	 * Callback method to be invoked when an item in this view has been clicked.
	 * 
	 * @param position The position of the item.
	 */
	void onItemClick(int position);
    }

    public interface OnItemSelectedListener {
	void onItemSelect(int position);
    }
}
