/*
 * Reads the payload's global options group and turns it into either a row of image buttons or a
 * single "options" button that opens the options menu. The Options constructor derives button
 * height and spacing from the screen size, and getList filters the group's ChildOption entries
 * down to pages that may be opened from the current activity. Bar copies those entries, sizes the
 * row to fit its measure spec, lays the buttons out centred, draws them, and starts the tapped
 * page through DispatchActivity. isBar and isButton read the optionsBarMode attribute to choose
 * between the two forms.
 */
package com.alvatec.pocketpush;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

public class Options {

	/**
	 * Raw entry from getList; mPage or mImage may be null, and Bar skips such entries.
	 */
	public static class Option {
		String mName; // special or group name
		String mPage; // page name
		String mImage; // button image
	}

	public static class Bar extends View implements View.OnTouchListener {

		/**
		 * Per-button layout state: scale is set in onMeasure and the layout fields in onLayout,
		 * which runs after it, and onDraw and onTouch read both.
		 */
		private class Option {
			public int layoutX;
			public int layoutY;
			public int layoutWidth;
			public int layoutHeight;
			public float scale;
			public String page;
			public String image;
			public int imageWidth;
			public int imageHeight;
		}

		private Activity mActivity;
		private PocketPushApp mApp;
		private List<Option> mOptions;
		private float mButtonHeight;
		private float mButtonSpacing;
		private float mScale;
		private float mWidth;
		private float mHeight;
		private float mClickX = 0;
		private float mClickY = 0;

		public Bar(Activity activity, PocketPushApp app) {
			super(activity);

			mActivity = activity;
			mApp = app;
			setPadding(4, 4, 4, 4);
			setOnTouchListener(this);

			// A fresh Options supplies the sizes and the list. The list depends on the activity's
			// intent, so the bar shows only pages not already in that activity's history.
			Options options = new Options(activity);
			mButtonHeight = options.getButtonHeight();
			mButtonSpacing = options.getButtonSpacing();

			// create list of visible options
			mOptions = new ArrayList<Option>();
			for (Options.Option option : options.getList()) {
				if ((option.mImage == null) || (option.mPage == null)) {
					continue;
				}

				Option entry = new Option();
				entry.image = option.mImage;
				entry.page = option.mPage;
				// The native image size from the payload is kept so onMeasure can scale each
				// button to the common height.
				Rect rect = mApp.mPayload.getImageSize(entry.image);
				entry.imageWidth = rect.width();
				entry.imageHeight = rect.height();
				mOptions.add(entry);
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int widthMax = MeasureSpec.getSize(widthMeasureSpec);
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			int heightMax = MeasureSpec.getSize(heightMeasureSpec);
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);

			// calculate live size
			mWidth = 0;
			// Each button is scaled to mButtonHeight, keeping its aspect ratio. Example: height 40
			// and images of 80x40 and 60x20 give scales 0.5 and 2 and widths 40 and 120; with
			// spacing 10 and padding 4 on each side, the width is 40+120+10+8 = 178 and the height
			// is 40+8 = 48.
			for (Option option : mOptions) {
				option.scale = mButtonHeight / option.imageHeight;
				mWidth += option.scale * option.imageWidth;
			}
			if (mOptions.size() > 1) {
				mWidth += (mOptions.size() - 1) * mButtonSpacing;
			}
			mWidth += getPaddingLeft() + getPaddingRight();
			mHeight = mButtonHeight + getPaddingTop() + getPaddingBottom();

			// calculate width scale
			float widthScale;
			// When the spec is EXACTLY or AT_MOST and larger than the live size, the scale stays
			// 1, so the bar never grows beyond its natural size.
			if (widthMode == MeasureSpec.UNSPECIFIED || mWidth <= widthMax) {
				widthScale = 1.0f;
			} else {
				widthScale = widthMax / mWidth;
			}

			// calculate height scale
			float heightScale;
			if (heightMode == MeasureSpec.UNSPECIFIED || mHeight <= heightMax) {
				heightScale = 1.0f;
			} else {
				heightScale = heightMax / mHeight;
			}

			// take the smallest scale
			mScale = Math.min(widthScale, heightScale);
			// Taking the smaller factor keeps the aspect ratio. With 178 wide in an 89 pixel limit
			// the scale is 0.5, and every size halves, option scales included, giving 89 by 24.
			if (mScale < 1.0f) {
				mWidth *= mScale;
				mHeight *= mScale;

				for (Option option : mOptions) {
					option.scale *= mScale;
				}
			}

			setMeasuredDimension((int) mWidth, (int) mHeight);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			// Spacing is scaled here because mButtonSpacing itself stays unscaled. The row is
			// centred in the given bounds and starts after the left and top padding.
			float spacing = mButtonSpacing * mScale;
			float x = (right - left - mWidth) / 2.0f + getPaddingLeft();
			float y = (bottom - top - mHeight) / 2.0f + getPaddingTop();

			for (Option option : mOptions) {
				option.layoutX = (int) x;
				option.layoutY = (int) y;
				option.layoutWidth = (int) (option.scale * option.imageWidth);
				option.layoutHeight = (int) (option.scale * option.imageHeight);

				// Truncating to int can leave the row up to a pixel per button narrower than
				// mWidth.
				x += option.layoutWidth + spacing;
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			for (Option option : mOptions) {
				// On each draw the full payload image is scaled to the laid-out size, and the
				// scaled copy is freed after it is drawn.
				Bitmap bitmap = mApp.mPayload.getImage(option.image);
				bitmap = Bitmap.createScaledBitmap(bitmap, option.layoutWidth, option.layoutHeight, true);
				canvas.drawBitmap(bitmap, option.layoutX, option.layoutY, null);
				bitmap.recycle();
			}
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			// The down position is stored and the event consumed, so that the matching up event
			// reaches this listener.
			if (action == MotionEvent.ACTION_DOWN) {
				mClickX = event.getX();
				mClickY = event.getY();
				return true;
			}

			if (action != MotionEvent.ACTION_UP) {
				return false;
			}

			// make sure the finger didn't move too far
			final int SEP = 10; // arbitrary number
			int x = (int) event.getX();
			int y = (int) event.getY();
			// An up more than 10 pixels from the down on either axis counts as a drag, not a tap.
			if (x < mClickX - SEP || x > mClickX + SEP || y < mClickY - SEP || y > mClickY + SEP) {
				return false;
			}

			// check if click matches an option
			for (Option option : mOptions) {
				// Hit testing uses the rectangles from onLayout with inclusive edges, so when
				// buttons touch, a point on the shared edge goes to the first button in list
				// order.
				if (x < option.layoutX || x > option.layoutX + option.layoutWidth) {
					continue;
				}
				if (y < option.layoutY || y > option.layoutY + option.layoutHeight) {
					continue;
				}

				// start the desired page
				DispatchActivity.startPage(mActivity, option.page);
				return true;
			}

			return false;
		}
	}

	/**
	 * Builds the floating "options" button, anchored bottom-right in a RelativeLayout. Colours,
	 * margins and font size come from the given node, with transparent backgrounds, white text and
	 * size 8 as fallbacks.
	 */
	static RoundedButton createButton(final Activity activity, Node node) {
		PocketPushApp app = (PocketPushApp) activity.getApplicationContext();

		Device device = new Device(activity);
		int width = device.getWidth();
		int height = device.getHeight();

		// create the button
		RoundedButton button = new RoundedButton(activity);

		// set normal background color
		int defaultColor = Color.TRANSPARENT;
		int color = app.mPayload.parseColor(node, "optionsButtonBgColor", defaultColor);
		button.setBackgroundColor(color);

		// set highlighted background color
		defaultColor = Color.TRANSPARENT;
		color = app.mPayload.parseColor(node, "optionsButtonHighlightColor", defaultColor);
		button.setPressedBgColor(color);

		// determine location in parent container
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// The right and bottom margins are percentages of screen width and height as parsed by the
		// payload, with 0.0 as the default.
		int innerMarginRight = app.mPayload.parsePercent(node, "optionsButtonSideMargin", 0.0f, width);
		int innerMarginBottom = app.mPayload.parsePercent(node, "optionsButtonBottomMargin", 0.0f, height);
		params.setMargins(0, 0, innerMarginRight, innerMarginBottom);
		button.setLayoutParams(params);

		// set text color
		defaultColor = Color.WHITE;
		color = app.mPayload.parseColor(node, "optionsButtonFontColor", defaultColor);
		button.setTextColor(color);

		// set text size
		float textSize = 8.0f;
		textSize = app.mPayload.parseFontSize(node, "optionsButtonFontSize", textSize);
		textSize = device.DIPS(textSize);
		button.setTextSize(textSize);

		// set text label
		button.setText("options");

		// set inner padding
		int padding = (int) textSize;
		// Padding and corner radius reuse the text size in pixels, so both grow with the font.
		button.setPadding(padding, padding, padding, padding);

		// set corner radius
		button.setRadius(padding);

		// set event handler
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.openOptionsMenu();
			}
		});

		return button;
	}

	private Activity mActivity;
	private PocketPushApp mApp;

	private int mButtonHeight;
	private int mButtonSpacing;

	Options(Activity activity) {
		mActivity = activity;
		mApp = (PocketPushApp) activity.getApplicationContext();

		Device device = new Device(activity);
		// Height is based on the larger screen side and spacing on the smaller, so neither changes
		// when the device rotates.
		int smallestScreenSize = Math.min(device.getWidth(), device.getHeight());
		int largestScreenSize = Math.max(device.getWidth(), device.getHeight());

		Node node = mApp.mPayload.getGlobalOptionsGroupNode();
		mButtonHeight = mApp.mPayload.parsePercent(node, "buttonHeight", 1.0f, largestScreenSize);
		mButtonSpacing = mApp.mPayload.parsePercent(node, "buttonSpacing", 1.0f, smallestScreenSize);
	}

	int getButtonHeight() {
		return mButtonHeight;
	}

	int getButtonSpacing() {
		return mButtonSpacing;
	}

	/**
	 * True only for optionsBarMode "visible"; isButton checks for "button", so any other value or
	 * a missing attribute selects neither form.
	 */
	static boolean isBar(Node node) {
		String mode = ParseXML.getAttribute(node, "optionsBarMode");
		return ((mode != null) && (mode.equals("visible")));
	}

	// pages in the intent's history stack, to avoid recursive page loops
	List<Option> getList() {
		List<String> stack = mActivity.getIntent().getStringArrayListExtra("pages");
		// Without a "pages" extra, the root page stands in for the history, so options that point
		// at the root are dropped.
		if (stack == null) {
			stack = new ArrayList<String>();
			stack.add(mApp.mPayload.getRootPage());
		}

		// parse all the options in the special/options group
		List<Option> options = new ArrayList<Option>();
		List<Node> nodes = ParseXML.getChildren(mApp.mPayload.getGlobalOptionsGroupNode(), "ChildOption");
		for (Iterator<Node> ii = nodes.iterator(); ii.hasNext();) {
			Node node = ii.next();

			Option option = new Option();

			// get name
			option.mName = ParseXML.getData(node);
			// Entries with no text content or no matching option node are skipped without logging.
			if (option.mName == null) {
				continue;
			}

			// get option node
			node = mApp.mPayload.getOptionNode(option.mName);
			if (node == null) {
				continue;
			}

			// get referenced page
			option.mPage = ParseXML.getAttribute(node, "page");

			// get image name
			option.mImage = mApp.mPayload.parseFilename(node, "imageFile", "pages/");

			// determine page type
			String type = mApp.mPayload.getPageType(option.mPage);
			// Options whose page type DispatchActivity does not support are logged and skipped
			// first; then any option whose page name is already in the stack is dropped.
			if (!DispatchActivity.supportedPageType(type)) {
				mApp.logDebug("Options.getList", "ignored unsupported page type '" + type + "'");
				continue;
			}

			// don't allow page to be referenced more than once
			if (stack.contains(option.mPage)) {
				mApp.logDebug("Options.getList", "ignored recursive page type '" + type + "'");
				continue;
			}

			options.add(option);
		}

		return options;
	}

	static boolean isButton(Node node) {
		String mode = ParseXML.getAttribute(node, "optionsBarMode");
		return ((mode != null) && (mode.equals("button")));
	}
}
