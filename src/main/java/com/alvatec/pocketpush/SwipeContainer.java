/*
 * Builds a horizontally paged view from a page node in the payload: each "ChildPage" whose type is
 * loyaltyCard becomes a child view, and the children sit side by side one page width apart.
 * onInterceptTouchEvent decides when a horizontal drag of more than MIN_MOVE pixels takes the
 * gesture from the children. onTouchEvent then scrolls the content and, on release, picks a target
 * page by fling velocity or by position. FlingRunnable animates scrollX to that page and sets
 * mCurrentPage when it stops, and the touch paths share mIsScrolling, mLastMotionX and
 * mCurrentPage. dispatchDraw paints the pages, then an optional options button whose rectangle
 * onLayout computes, then one indicator dot per page, while pause, resume and state calls are
 * forwarded to every child page.
 */
package com.alvatec.pocketpush;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

// Horizontally swipeable container of child pages with an optional options button and page indicators.
public class SwipeContainer extends ViewGroup implements PageInterface,PageInterface.Parent
{
	private final PocketPushApp mApp;
	private final Activity mActivity;

	// Minimum horizontal movement before a drag becomes a page scroll
	private final int MIN_MOVE                 = 50;
	/**
	 * Chosen from the optionsBarMode attribute: "visible" gives BAR, "button" gives BUTTON, and
	 * anything else or no attribute gives NONE.
	 */
	private final int OPTIONS_MODE_NONE        = 0;
	private final int OPTIONS_MODE_BAR         = 1;
	private final int OPTIONS_MODE_BUTTON      = 2;
	/**
	 * Its measured text bounds set the button size in onLayout.
	 */
	private final String OPTIONS_BUTTON_TEXT   = "options";
	
	/**
	 * Index into both mPages and the child views. It changes only when a fling finishes or is
	 * stopped, so during the animation it still names the page being left.
	 */
	private int mCurrentPage;
	private FlingRunnable mFlingRunnable;
	private int mMaximumFlingVelocity;
	/**
	 * True while a finger is down or moving inside the options button; dispatchDraw then fills the
	 * button with the highlight color.
	 */
	private boolean mHighlightOptionsButton = false;
	/**
	 * Set once a drag passes MIN_MOVE, or when a down lands while a fling is still running; while
	 * set, the container intercepts and consumes the gesture.
	 */
	private boolean mIsScrolling;
	/**
	 * X of the last down or scrolling move; the base for both the threshold test and the per-move
	 * scroll delta.
	 */
	private int mLastMotionX;
	/**
	 * When set, interception never starts a drag, arrow-key page changes are skipped and the
	 * indicator dots are not drawn.
	 */
	private boolean mLockChild;
	/**
	 * Width from the last onMeasure; page i is fully shown at scrollX == i * mPageWidth.
	 */
	private int mPageWidth;
	/**
	 * Obtained on the first touch event and recycled on up or cancel.
	 */
	private VelocityTracker mVelocityTracker;

	private List<PageInterface> mPages;

	private int     mOptionsMode;
	private int     mOptionsBarColor;
	private int     mPageIndicatorColor;
	private int     mPageIndicatorHeight;
	private int     mOptionsButtonBgColor;
	private int     mOptionsButtonHighlightColor;
	private int     mOptionsButtonFontColor;
	private float   mOptionsButtonFontSize;
	private int     mOptionsButtonBottomMargin;
	private int     mOptionsButtonSideMargin;
	/**
	 * Computed in onLayout, in button mode only; hit-tested in onInterceptTouchEvent and drawn in
	 * dispatchDraw.
	 */
	private Rect    mOptionsButtonRect = null;

	SwipeContainer(PageInterface.Parent parent, Activity activity, String page_name)
	{
		super(activity);
		mActivity      = activity;
		mApp           = (PocketPushApp) activity.getApplicationContext();
		mCurrentPage   = 0;
		mFlingRunnable = new FlingRunnable();
		mMaximumFlingVelocity = ViewConfiguration.get(mApp).getScaledMaximumFlingVelocity();

		mHighlightOptionsButton = false;
		mIsScrolling = false;
		mLastMotionX = 0;
		mLockChild   = false;
		mVelocityTracker = null;
		
		Node      page_node  = mApp.mPayload.getPageNode(page_name);
		Device    dimensions = new Device(mActivity);
		int       height     = dimensions.getHeight();
		int       width      = dimensions.getWidth();
		// The longer screen side is the base for the pageIndicatorHeight percentage, so the dot
		// size does not follow the current orientation.
		int       max        = Math.max(width,height);
		Payload.Orientation orientation = mApp.mPayload.parseOrientation(page_node);

		// setup orientation
		if (orientation == Payload.Orientation.PORTRAIT)
		{ activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); }
		else if (orientation == Payload.Orientation.LANDSCAPE)
		{ activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); }

		mPages = new ArrayList<PageInterface>();
		for (Node childpage_node : ParseXML.getChildren(page_node,"ChildPage"))
		{
			PageInterface cpage = null;
			String child_page_name = ParseXML.getData(childpage_node);
			String page_type       = mApp.mPayload.getPageType(child_page_name);

			// Child pages with no type or an unknown type are logged and skipped, so page indices
			// count only the pages actually built.
			if      (page_type == null)
			{ mApp.logDebug("SwipeContainer","no page_type defined for " + child_page_name); }
			else if (page_type.equals("loyaltyCard"))
			{ cpage = new LoyaltyCard(this,mActivity,child_page_name); }
			else
			{
				String message =
					"unsupported page_type '" + page_type + "' for child page " + child_page_name;
				mApp.logDebug("SwipeContainer",message);
			}

			if (cpage != null)
			{
				mPages.add(cpage);
				// Adding the view in the same step keeps mPages index i equal to child view index
				// i, which key, touch, focus and drawing code rely on.
				this.addView(cpage.getView());
			}
		}

		String bgImage = mApp.mPayload.parseFilename(page_node,"bgImage","pages/");
		int    bgColor = mApp.mPayload.parseColor(page_node,"bgColor",0);

		// When the container has its own background, an image wins over a color, and every child
		// is made transparent so that background shows through all pages.
		if ((bgImage != null) || (bgColor != 0))
		{
			if (bgImage != null)
			{ this.setBackgroundDrawable(new BitmapDrawable(mApp.mPayload.getImage(bgImage))); }
			else
			{ this.setBackgroundColor(bgColor); }

			for (PageInterface pi : mPages)
			{ pi.overrideBGColor(Color.TRANSPARENT); }
		}

		String optionsBarMode = ParseXML.getAttribute(page_node,"optionsBarMode");
		if ((optionsBarMode != null) && optionsBarMode.equals("visible"))
		{
			mOptionsMode      = OPTIONS_MODE_BAR;
			mOptionsBarColor  = mApp.mPayload.parseColor(page_node,"optionsBarColor",0);
		}
		else if ((optionsBarMode != null) && optionsBarMode.equals("button"))
		{
			mOptionsMode      = OPTIONS_MODE_BUTTON;
			mOptionsButtonBgColor            = mApp.mPayload.parseColor(page_node,"optionsButtonBgColor",0);
			mOptionsButtonHighlightColor     = mApp.mPayload.parseColor(page_node,"optionsButtonHighlightColor",0);
			mOptionsButtonFontColor          = mApp.mPayload.parseColor(page_node,"optionsButtonFontColor",Color.WHITE);
			mOptionsButtonFontSize           = mApp.mPayload.parseFontSize(page_node,"optionsButtonFontSize",8.0f);
			mOptionsButtonFontSize           = dimensions.DIPS(mOptionsButtonFontSize);
			// The bottom margin is resolved against screen height and the side margin against
			// width; onLayout subtracts them from the bottom-right corner.
			mOptionsButtonBottomMargin       = mApp.mPayload.parsePercent(page_node,"optionsButtonBottomMargin",0.0f,height);
			mOptionsButtonSideMargin         = mApp.mPayload.parsePercent(page_node,"optionsButtonSideMargin",0.0f,width);
			
		}
		else
		{
			mOptionsMode      = OPTIONS_MODE_NONE;
		}
		
		// In either options mode, each child page is told through overrideOptions.
		if (mOptionsMode != OPTIONS_MODE_NONE)
		{
			for (PageInterface pi : mPages)
			{ pi.overrideOptions(); }
		}

		mPageIndicatorColor      = mApp.mPayload.parseColor(page_node,"pageIndicatorColor",Color.WHITE);
		mPageIndicatorHeight     = mApp.mPayload.parsePercent(page_node,"pageIndicatorHeight",0.05f,max);
	}

	public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		// The current page gets the key first; only keys it does not handle, or any key when there
		// are no pages, reach the default handling.
		PageInterface page = mPages.isEmpty() ? null : mPages.get(mCurrentPage);
		if ((page != null) && (page.onKeyDown(keyCode,event)))
		{ return(true); }

		return(super.onKeyDown(keyCode,event));
	}	
	
	/**
	 * Each child is measured exactly to the container size, so every page fills one screen width.
	 */
	protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec)
	{
		final int w = MeasureSpec.getSize(widthMeasureSpec);
		final int h = MeasureSpec.getSize(heightMeasureSpec);
		this.setMeasuredDimension(w,h);

		mPageWidth = w; 

		final int cw = MeasureSpec.makeMeasureSpec(w,MeasureSpec.EXACTLY);
		final int ch = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
		final int childCount = this.getChildCount();
		for (int i=0; i<childCount; i++)
		{
			final View child = this.getChildAt(i);
			child.measure(cw,ch); 
		}
	}

	/**
	 * Visible children are placed left to right with no gap; GONE children are skipped. Example:
	 * width 480 with three pages gives lefts 0, 480 and 960.
	 */
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		final int childCount = this.getChildCount();

		int left = 0;

		for (int i=0;i<childCount;i++)
		{
			final View child = this.getChildAt(i);
			if (child.getVisibility() != View.GONE)
			{
				final int childWidth  = child.getMeasuredWidth();
				child.layout(left, 0, left+childWidth, child.getMeasuredHeight());
				left += childWidth;
			}
		}
		
		if (mOptionsMode == OPTIONS_MODE_BUTTON)
		{
			Paint textPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
			textPainter.setAntiAlias(true);
			textPainter.setColor(mOptionsButtonFontColor);
			textPainter.setTextSize(mOptionsButtonFontSize);

			Rect textBounds = new Rect();
			textPainter.getTextBounds(OPTIONS_BUTTON_TEXT,0,OPTIONS_BUTTON_TEXT.length(),textBounds);
			
			// Padding on every side is half the text height. Example: text bounds 60 by 16 give
			// margin 8, so the button is 76 wide and 32 tall.
			int margin             = (int)((textBounds.height() / 2.0f));

			int right      = r - mOptionsButtonSideMargin;
			int bottom     = b - mOptionsButtonBottomMargin;
			int buttonLeft = right - textBounds.width() - (margin * 2);
			int top        = bottom - textBounds.height() - (margin * 2);

			// The button is anchored at r and b less the side and bottom margins.
			mOptionsButtonRect = new Rect(buttonLeft,top,right,bottom);
		}
	}

	/**
	 * Animates scrollX toward one page with a Scroller, reposting itself on each frame until the
	 * animation ends.
	 */
	private class FlingRunnable implements Runnable
	{
		private Scroller mScroller;
		/**
		 * The page that mCurrentPage becomes when the animation ends or is stopped.
		 */
		private int mStopPage;

		public FlingRunnable()
		{
			mScroller = new Scroller(getContext());
		}

		// Whether the scroll animation has finished
		public boolean isFinished()
		{
			return mScroller.isFinished();
		}

		/*
		* Actions to take when...
		* a user needs to scroll from one page to another
		*/
		public void start(int which_page,int distance)
		{
			// nothing to do when already in place
			if (distance == 0)
			{ return; }

			// remember the target page and drop any pending step
			mStopPage = which_page;
			// Dropping the pending step keeps a single chain of posts running when start is called
			// mid-animation.
			removeCallbacks(this);

			// start x, start y, dx, dy, duration
			mScroller.startScroll(getScrollX(),0,distance,0,500);

			// Run the animation on the UI thread
			post(this);
		}

		/*
		* Stops a running scroll and settles on its target page.
		*/
		public void stop()
		{
			// Only a running scroll is cut short; the content stays where it is, but mCurrentPage
			// jumps to the target page.
			if (!mScroller.isFinished())
			{
				removeCallbacks(this);
				mScroller.forceFinished(true);
				mCurrentPage = mStopPage;
			}
		}

		// Advances the scroll one step and reposts until it finishes.
		public void run()
		{
			// Returns true while the animation is still running, and updates getCurrX for this
			// frame.
			boolean more = mScroller.computeScrollOffset();

			scrollTo(mScroller.getCurrX(),0);
			invalidate();
			if (more)
			{ post(this); }
			else
			{ mCurrentPage = mStopPage; }
		}
	}

	/* 
	* Handles dragging between pages and flinging to the previous,
	* next or nearest page.
	*/
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Track the movement for the fling velocity.
		if (mVelocityTracker == null)
		{ mVelocityTracker = VelocityTracker.obtain(); }
		mVelocityTracker.addMovement(ev);

		// Once the container itself has taken the down, later events skip onInterceptTouchEvent,
		// so in button mode they reach the options button from here.
		if ((mOptionsMode == OPTIONS_MODE_BUTTON) && (!mIsScrolling) && (ev.getAction() != MotionEvent.ACTION_DOWN))
		{ onInterceptTouchEvent(ev); }

		final int action = ev.getAction();
		final int x      = (int) ev.getX();
		final int y      = (int) ev.getY();

		// A down during a fling halts it, so the finger catches the moving page.
		if (action == MotionEvent.ACTION_DOWN)
		{
			mFlingRunnable.stop();
			mLastMotionX = x;
		}
		else if (action == MotionEvent.ACTION_MOVE)
		{
			// Check to see if user is actively scrolling the screen.
			if (!mIsScrolling)
			{
				// start scrolling once the drag passes the threshold
				final int xDiff = Math.abs(mLastMotionX - x);
				// Example: a down at x 300 and a move to 240 gives a difference of 60, which is
				// over 50, so scrolling starts; that move itself does not scroll, and later moves
				// do.
				if (xDiff > MIN_MOVE)
				{
					mIsScrolling = true;
					enableChildrenCache();
				}
			}
			else
			{ 
				// follow the finger, at half speed past the first or last page
				int deltaX = mLastMotionX - x;
				// Example: the finger moves 20 pixels left, so deltaX is 20 and scrollX grows by
				// 20, or by 10 past either end.
				mLastMotionX = x;
				// Past the first page (scrollX < 0) or beyond the last page's left edge, the
				// finger moves the content at half speed, as it does with no page at all.
				if (getScrollX() < 0 || getChildCount() == 0 || getScrollX() > getChildAt(getChildCount() - 1).getLeft())
				{ deltaX /= 2; }

				scrollBy(deltaX, 0);
			}
		}
		else if (action == MotionEvent.ACTION_UP)
		{
			// A release without a drag is left unconsumed.
			if (!mIsScrolling)
			{ return(false); }

			mHighlightOptionsButton = false;

			// Find the velocity of the current scroll.
			final VelocityTracker velocityTracker = mVelocityTracker;
			// A unit of 1000 gives pixels per second, capped at the system maximum fling velocity.
			velocityTracker.computeCurrentVelocity(1000,mMaximumFlingVelocity);
			// A positive velocity means the finger moved right, toward the previous page. Example:
			// -400 on page 0 of three goes to page 1, while 100 settles by position.
			int initialVelocity = (int) velocityTracker.getXVelocity();

			// This if else determines if the scroll is a fling forward, fling backwards, or fling back to page.
			if ((initialVelocity > 250) && (mCurrentPage > 0))
			{ scrollToPage(mCurrentPage - 1); }
			else if ((initialVelocity < -250) && (mCurrentPage < (getChildCount() - 1)))
			{ scrollToPage(mCurrentPage + 1); }
			else
			{ scrollToBestPage(); }

			// The next gesture obtains a fresh tracker.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mIsScrolling     = false;
		}
		else if (action == MotionEvent.ACTION_CANCEL)
		{
			// A cancelled drag settles on the nearest page, as a slow release does.
			if (mIsScrolling)
			{ scrollToBestPage(); }
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mIsScrolling = false;
			if (mHighlightOptionsButton)
			{
				mHighlightOptionsButton = false;
				this.invalidate();
			}
		}

		return(true);
	}

	// Draw children from their drawing caches while scrolling.
	void enableChildrenCache()
	{
		setChildrenDrawingCacheEnabled(true);
		setChildrenDrawnWithCacheEnabled(true);
	}

	// Stop drawing children from their caches.
	void clearChildrenCache()
	{ setChildrenDrawnWithCacheEnabled(false); }

	// Intercepts touches once a horizontal drag starts
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		int action = ev.getAction();

		// if onOption button mode, check if options button is being touched
		if ((mOptionsMode == OPTIONS_MODE_BUTTON) && (!mPages.isEmpty()))
		{
			// This runs for every event before the drag logic, and onTouchEvent also feeds it
			// non-down events once the container owns the gesture.
			boolean touching_options_button = false;
			PageInterface current_page      = mPages.get(mCurrentPage);
			if (current_page.showOptions())
			{
				// The rectangle and the event use unscrolled view coordinates, matching the
				// getScrollX translate in dispatchDraw.
				if (mOptionsButtonRect.contains((int)ev.getX(),(int)ev.getY()))
				{
					// A down or move inside the rectangle highlights the button, and an up inside
					// it opens the activity's options menu; an up leaves touching false, which
					// clears the highlight.
					if ((action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_MOVE))
					{ touching_options_button = true; }
					else if (action == MotionEvent.ACTION_UP)
					{ mActivity.openOptionsMenu(); }
				}
			}

			// Redraws only when the highlight state actually changes.
			if (mHighlightOptionsButton != touching_options_button)
			{
				mHighlightOptionsButton = touching_options_button;
				this.invalidate();
			}
		}

		if (mLockChild)
		{ return(mIsScrolling); }

		if ((action == MotionEvent.ACTION_MOVE) && (!mIsScrolling))
		{
			if (Math.abs(mLastMotionX - ev.getX()) > MIN_MOVE)
			{
				mIsScrolling = true;
				enableChildrenCache();
			}
		}
		else if (action == MotionEvent.ACTION_DOWN)
		{
			mLastMotionX = (int) ev.getX();
			// A down while a fling runs makes the container take the gesture at once, instead of
			// passing it to a child.
			mIsScrolling = !mFlingRunnable.isFinished();
		}
		else if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL))
		{
			// Ends the gesture, so children are no longer drawn from their caches.
			clearChildrenCache();
			mIsScrolling = false;
		}

		return(mIsScrolling);
	}

	public View getView() { return(this); }

	public void overrideBGColor(int bgColor) {}

	private void scrollToBestPage()
	{
		// Moves at most one page from mCurrentPage, and only when scrollX is more than half a
		// width away from it. Example: width 480 on page 1 (left 480): scrollX 200 < 240 gives
		// page 0, and 800 > 720 gives page 2.
		int focusedPage = mCurrentPage;
		int left        = focusedPage * mPageWidth;
		if (getScrollX() < (left - getWidth() / 2))
		{ focusedPage = Math.max(0, focusedPage - 1); }
		else if (getScrollX() > (getWidth() / 2 + left))
		{ focusedPage = Math.min(getChildCount() - 1, focusedPage + 1); }
	
		scrollToPage(focusedPage);
	}	

	private void scrollToPage(int which_page)
	{
		enableChildrenCache();
		// The distance is the target offset minus the current scroll. Example: page 2 at width 480
		// with scrollX 700 gives 260.
		mFlingRunnable.start(which_page,which_page * mPageWidth - getScrollX());
	}

	// dispatch draw, handle drawing all child canvas objects.
	protected void dispatchDraw(Canvas canvas)
	{
		final float h = this.getHeight();
		final float w = this.getWidth();

		final long drawingTime = getDrawingTime();
		final int  count       = this.getChildCount();

		// Draw the pages.
		for (int i=0; i<count; i++)
		{ drawChild(canvas,this.getChildAt(i),drawingTime); }

		if ((mOptionsMode == OPTIONS_MODE_BUTTON) && (!mPages.isEmpty()) && (mPages.get(mCurrentPage).showOptions()))
		{
			canvas.save();
			// Translating by scrollX keeps the button fixed on screen while the pages scroll
			// beneath it.
			canvas.translate(getScrollX(),0);

			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(mHighlightOptionsButton ? mOptionsButtonHighlightColor : mOptionsButtonBgColor);

			Path  path  = new Path();
			// The corner radius is a quarter of the button height.
			float rad   = 0.25f * mOptionsButtonRect.height();
			path.addRoundRect(new RectF(mOptionsButtonRect),rad,rad,Path.Direction.CW);
			canvas.drawPath(path,paint);

			paint.reset();
			paint.setAntiAlias(true);
			paint.setColor(mOptionsButtonFontColor);
			paint.setTextSize(mOptionsButtonFontSize);
			TextUtils.drawTextCentered(canvas,OPTIONS_BUTTON_TEXT,mOptionsButtonRect,paint);

			canvas.restore();
		}

		// Draw active page indicators at the bottom of page
		if (!mLockChild)
		{
			// Uses the same half-width rule as scrollToBestPage, so the filled dot follows a drag
			// before release.
			int visibleChild = mCurrentPage;
			int left         = mCurrentPage * mPageWidth;

			if (getScrollX() < (left - getWidth() / 2))
			{ visibleChild = Math.max(0,visibleChild - 1); }
			else if (getScrollX() > (getWidth() / 2 + left))
			{ visibleChild = Math.min(getChildCount() - 1, visibleChild + 1); }

			// Example: an indicator height of 40 gives diameter 14 and radius 7, with dot centers
			// 21 above the bottom and 28 apart.
			float diameter    = 0.35f * mPageIndicatorHeight;
			float radius      = 0.5f * diameter;
			float dotY        = h - diameter - radius;
			// Centers the row of dots and adds scrollX to keep it fixed on screen. Example: three
			// dots on width 480 span 56 between the outer centers, so the first sits at 212 plus
			// scrollX.
			float dotX        = (w - ((mPages.size() * 2f) - 2f) * diameter) / 2f + getScrollX();

			Paint checkedPaint      = new Paint();
			checkedPaint.setAntiAlias(true);
			checkedPaint.setColor(mPageIndicatorColor);
			checkedPaint.setStyle(Paint.Style.FILL_AND_STROKE);

			Paint uncheckedPaint = new Paint();
			uncheckedPaint.setAntiAlias(true);
			uncheckedPaint.setColor(mPageIndicatorColor);
			uncheckedPaint.setStyle(Paint.Style.STROKE);

			for (int i=0;i<mPages.size();i++)
			{
				if (i == visibleChild)
				{ canvas.drawCircle(dotX, dotY, radius, checkedPaint); }
				else
				{ canvas.drawCircle(dotX, dotY, radius, uncheckedPaint); }

				dotX += diameter * 2f;
			}
		}
	}

	@Override
	protected boolean onRequestFocusInDescendants(int direction,Rect previouslyFocused)
	{
		// Focus goes to the current page's view, and this always returns false.
		View child = getChildAt(mCurrentPage);
		child.requestFocus(direction,previouslyFocused);
		return(false);
	}

	public boolean requestChildRectangleOnScreen(View child,Rect rectangle,boolean immediate)
	{
		int index = indexOfChild(child);
		// Returns false only for the current page once no fling is running; any other child, or
		// any child during a fling, returns true.
		return ((index != mCurrentPage) || (!mFlingRunnable.isFinished()));
	}

	public boolean dispatchUnhandledMove(View focused, int direction)
	{
		// When focus cannot move further left or right inside a page, an unlocked container
		// scrolls to the neighbouring page instead.
		if (!mLockChild)
		{
			if (direction == View.FOCUS_LEFT)
			{
				if (mCurrentPage > 0)
				{
					scrollToPage(mCurrentPage-1);
					return(true);
				}
			}
			else if (direction == View.FOCUS_RIGHT)
			{
				if (mCurrentPage < (getChildCount() - 1))
				{
					scrollToPage(mCurrentPage+1);
					return(true);
				}
			}
		}

		return(super.dispatchUnhandledMove(focused, direction));
	}

	// Locks or unlocks page swiping.
	public void lockChild(boolean shouldLock) { mLockChild = shouldLock; }

	public boolean showOptions()     { return(false); }
	public boolean showOptionsMenu() { return(true); }
	public void overrideOptions()    {}

	public void onPause()
	{
		// Lifecycle calls reach every child page in list order.
		for(PageInterface child : mPages)
		{ child.onPause(); }
	}

	public void onResume()
	{
		for(PageInterface child : mPages)
		{ child.onResume(); }
	}

	public void onSaveInstanceState(Bundle outState) 
	{
		// All child pages write into the same Bundle.
		for(PageInterface child : mPages)
		{ child.onSaveInstanceState(outState); }
	}

	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		for(PageInterface child : mPages)
		{ child.onRestoreInstanceState(savedInstanceState); }
	}
}
