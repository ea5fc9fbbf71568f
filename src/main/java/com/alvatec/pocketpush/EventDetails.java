/*
 * Builds the page for one calendar-event message. The constructor reads colours, font sizes and
 * image paths from this page's payload node, loads the message, marks it opened, and builds a
 * two-sided panel above a bottom button bar. The front is a WebView showing the message's local
 * HTML. The back is a scrolling list of location, address, start and end dates, and reminder
 * checkboxes. The button calls doFlip, which uses mIsShowingFront to swap the visible side and the
 * button image. If the message cannot be read, nothing is built and getView returns null.
 */
package com.alvatec.pocketpush;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.w3c.dom.Node;

/**
 * This is the Page object for the calendar type events.  
 */
public class EventDetails extends Page {

	private static final String LOG = "PocketPush";

	// my components
	private RelativeLayout mView = null;
	/**
	 * Field initializers run after the super constructor returns, so mActivity here is whatever
	 * Page's constructor stored.
	 */
	private Device mDevice = new Device(mActivity);

	// the message
	private Message mMessage;

	// other page settings pulled from payload
	private int mBGColor;
	/**
	 * When null, the constructor paints mBGColor instead of a background image.
	 */
	private String mBGImage;
	private int mCellBGColor;
	private int mDetailsFontColor; 
	/**
	 * Each of these font sizes is stored after passing through mDevice.DIPS, not as the raw
	 * payload value.
	 */
	private float mDetailsFontSize;
	/**
	 * Optional payload images for the flip button; when null, createDrawable falls back to the
	 * bundled R.drawable.details and R.drawable.front.
	 */
	private String mDetailsImage;   
	private String mFrontImage; 
	private int mLabelFontColor;
	private float mLabelFontSize; 
	private int mRemindersFontColor;
	private float mRemindersFontSize;
	private int mTitleFontColor;
	private float mTitleFontSize;

	// my components that are referenced
	private boolean mIsShowingFront;    
	/**
	 * mIsShowingFront above must always agree with which of mFront and mBack is visible, because
	 * doFlip decides its direction from the flag alone.
	 */
	private Button mFlipButton;
	private ScrollView mBack; 
	private WebView mFront;
	private FrameLayout mContent;

	/**
	 * All styling is read even when the message lookup fails, but mView is only built when the
	 * message exists.
	 */
	EventDetails(
			PageInterface.Parent parent, 
			Activity activity,
			String page,
			String msgId) {
		super(parent, activity, page);

		// get margin padding
		int p = mDevice.DIPS(5.0F);

		// pull my page node
		Node node = mApp.mPayload.getPageNode(page);

		// add in my defaults
		mBGColor = mApp.mPayload.parseColor(node, "bgColor", Color.WHITE);		
		mBGImage = mApp.mPayload.parseFilename(node, "bgImage", "pages/");
		mCellBGColor = mApp.mPayload.parseColor(node, "cellBgColor", Color.WHITE);
		mDetailsFontColor = mApp.mPayload.parseColor(node, "detailsFontColor", Color.BLACK);
		mDetailsFontSize = mApp.mPayload.parseFontSize(node, "detailsFontSize", 14);
		mDetailsFontSize = mDevice.DIPS(mDetailsFontSize);    	
		mDetailsImage = mApp.mPayload.parseFilename(node, "detailsImage", "pages/");
		mFrontImage = mApp.mPayload.parseFilename(node, "frontImage", "pages/");
		mLabelFontColor = mApp.mPayload.parseColor(node, "labelFontColor", Color.BLUE);
		mLabelFontSize = mApp.mPayload.parseFontSize(node, "labelFontSize", 14);
		mLabelFontSize = mDevice.DIPS(mLabelFontSize);
		mRemindersFontColor = mApp.mPayload.parseColor(node, "remindersFontColor", Color.BLACK);
		mRemindersFontSize = mApp.mPayload.parseFontSize(node, "remindersFontSize", 14);
		mRemindersFontSize = mDevice.DIPS(mRemindersFontSize);
		mTitleFontColor = mApp.mPayload.parseColor(node, "titleFontColor", Color.BLACK);
		mTitleFontSize = mApp.mPayload.parseFontSize(node, "titleFontSize", 16);
		mTitleFontSize = mDevice.DIPS(mTitleFontSize);

		// pull in the message
		mMessage = Message.read(mApp, msgId);
		// With no message, mView stays null and no listeners or panels are created, so doFlip must
		// never run in this state.
		if (mMessage == null) {
			mApp.logDebug("EventDetails", "no msg for id=" + msgId);
		} else {

			// was it opened ? if not, mark as opened
			if (mMessage.isOpened() == false) {
				// Opening happens only on the first view: the flag is set, persisted with write,
				// and any posted notification for the message is removed, so later visits skip all
				// three steps.
				mMessage.setOpened();

				// write it back
				mMessage.write(mApp);

				// remove notification (if any)
				NotificationActivity.removeNotification(mApp, mMessage);
			}

			// change orientation of the activity if needed
			if (mMessage.isPortrait()) {
				// The message alone decides the orientation: anything that is not portrait forces
				// landscape.
				mActivity.setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				mActivity.setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);				
			}			

			// create my view
			mView = new RelativeLayout(mActivity);

			// set bg color or bg image
			if (mBGImage != null) {	
				// A payload image takes priority over the background colour.
				mView.setBackgroundDrawable(
						new BitmapDrawable(mApp.mPayload.getImage(mBGImage)));
			} else {
				mView.setBackgroundColor(mBGColor);
			}

			// create a layout for my button and position it at the bottom of the view
			RelativeLayout bl = new RelativeLayout(mActivity);
			// Id 1001 is the anchor for the ABOVE rule on the content layout, so it must match
			// that rule.
			bl.setId(1001);
			// The bar spans the full width and is pinned to the bottom, with its height set by the
			// button.
			RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rllp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			rllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rllp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			bl.setLayoutParams(rllp); 
			// Top padding only: this is the gap between the content panel and the button.
			bl.setPadding(0, p, 0, 0);
			mView.addView(bl);

			// create my button that I will use to flip between the two
			// panels
			mIsShowingFront = true; // yes for now
			// The button starts with the details image because the front is showing and a press
			// reveals the details side.
			mFlipButton = new Button(mActivity);
			mFlipButton.setId(1002);
			rllp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rllp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			mFlipButton.setLayoutParams(rllp);
			mFlipButton.setPadding(p,p,p,p);
			mFlipButton.setGravity(Gravity.CENTER);
			mFlipButton.setBackgroundDrawable(
					createDrawable(mDetailsImage, R.drawable.details));
			mFlipButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					doFlip();
				}
			});
			bl.addView(mFlipButton);

			// create my back
			mBack = new ScrollView(mActivity);
			// Back starts hidden, matching mIsShowingFront being true.
			mBack.setVisibility(View.GONE);
			mBack.setPadding(p, p, p, p);

			// create a parent linear layout to place all my data content in
			LinearLayout dll = new LinearLayout(mActivity);
			dll.setOrientation(LinearLayout.VERTICAL);
			// A ScrollView takes a single child, so every row goes into this vertical layout.
			mBack.addView(dll);

			// add our title first
			TextView tv = new TextView(mActivity);
			tv.setTextSize(mTitleFontSize);
			tv.setTextColor(mTitleFontColor);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setText(mMessage.getName());
			dll.addView(tv);

			// if we have a location to show
			if ((mMessage.getLocation().equals("") == false)) { 
				// The getters are compared with "" rather than checked for null, so each is
				// expected to return a non-null string, with "" meaning absent.
				tv = new TextView(mActivity);
				tv.setTextSize(mLabelFontSize);
				tv.setTextColor(mLabelFontColor);
				// The label's top padding equals its font size, which puts a one-line gap between
				// sections.
				tv.setPadding(0, (int)mLabelFontSize, 0, 0);
				tv.setText("Location :");
				dll.addView(tv);
				tv = new TextView(mActivity);
				tv.setTextSize(mDetailsFontSize);
				tv.setTextColor(mDetailsFontColor);
				tv.setText("\t" + mMessage.getLocation());
				dll.addView(tv);
			}

			// if we have an address to show
			String street = mMessage.getStreet();
			// Builds the second address line from city, state and postal code. For example,
			// Springfield, IL and 62701 give "Springfield, IL 62701". A state with no city gives
			// "IL". A postal code is only added when the merged city/state text is non-empty, so a
			// lone postal code is dropped.
			String city = mMessage.getCity();
			if (mMessage.getState().equals("") == false) {
				if (city.equals("")) {
					city = mMessage.getState();
				} else {
					city = city + ", " + mMessage.getState();
				}
			}
			if ((city.equals("") == false) && 
					(mMessage.getPostalcode().equals("") == false)) {
				city = city + " " + mMessage.getPostalcode();
			}
			// The Address label appears if either line has text; each line is then added only when
			// non-empty.
			if ((street.equals("") == false) || (city.equals("") == false)) { 
				tv = new TextView(mActivity);
				tv.setTextSize(mLabelFontSize);
				tv.setTextColor(mLabelFontColor);
				tv.setPadding(0, (int)mLabelFontSize, 0, 0);
				tv.setText("Address :");
				dll.addView(tv);
				if ((street.equals("") == false)) {
					tv = new TextView(mActivity);
					tv.setTextSize(mDetailsFontSize);
					tv.setTextColor(mDetailsFontColor);
					tv.setText("\t" + street);
					dll.addView(tv);
				}
				if ((city.equals("") == false)) {
					tv = new TextView(mActivity);
					tv.setTextSize(mDetailsFontSize);
					tv.setTextColor(mDetailsFontColor);
					tv.setText("\t" + city);
					dll.addView(tv);
				}
			}

			// if we have a starting date to show
			if (mMessage.getStart().equals("") == false) { 
				// The start value is decoded by Server.decodeDate and shown in US format as
				// abbreviated month, two-digit day, year, "at", and 12-hour time with an AM/PM
				// marker.
				tv = new TextView(mActivity);
				tv.setTextSize(mLabelFontSize);
				tv.setTextColor(mLabelFontColor);
				tv.setPadding(0, (int)mLabelFontSize, 0, 0);
				tv.setText("Starting :");
				dll.addView(tv);
				tv = new TextView(mActivity);
				tv.setTextSize(mDetailsFontSize);
				tv.setTextColor(mDetailsFontColor);
				// A new formatter is created in each branch; the end-date branch uses the same
				// pattern.
				SimpleDateFormat sdf = new SimpleDateFormat(
						"MMM dd, yyyy 'at' hh:mm a", 
						Locale.US);
				tv.setText("\t" 
						+ sdf.format(Server.decodeDate(mMessage.getStart())));
				dll.addView(tv);
			}

			// if we have an ending date to show
			if (mMessage.getExpiration().equals("") == false) { 
				// The expiration value is shown as the ending time.
				tv = new TextView(mActivity);
				tv.setTextSize(mLabelFontSize);
				tv.setTextColor(mLabelFontColor);
				tv.setPadding(0, (int)mLabelFontSize, 0, 0);
				tv.setText("Ending :");
				dll.addView(tv);
				tv = new TextView(mActivity);
				tv.setTextSize(mDetailsFontSize);
				tv.setTextColor(mDetailsFontColor);
				SimpleDateFormat sdf = new SimpleDateFormat(
						"MMM dd, yyyy 'at' hh:mm a", 
						Locale.US);
				tv.setText("\t" 
						+ sdf.format(Server.decodeDate(mMessage.getExpiration())));
				dll.addView(tv);
			}

			// if we have a reminder to show
			if (mMessage.isReminderRelevant(1)) { 
				// Reminder slots 1 to 4 map to 15 minutes, 1 hour, 24 hours and 1 week; each
				// checkbox appears only when the message says that slot is relevant.
				CheckBox cb = new CheckBox(mActivity);
				cb.setText("15 minute reminder");
				cb.setTextSize(mRemindersFontSize);
				cb.setTextColor(mRemindersFontColor);
				// The checked state is set before the listener is attached, so filling in the
				// initial value does not trigger a write.
				cb.setChecked(mMessage.getReminder(1));
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton v, boolean checked) {
						// On toggle, the message is updated in memory, written, and then passed to
						// PollingReceiver.updateReminder for that slot.
						mMessage.setReminder(1, checked);
						mMessage.write(mApp);
						PollingReceiver.updateReminder(mApp, mMessage, 1);
					}
				});
				dll.addView(cb);
			}

			// if we have a reminder to show
			if (mMessage.isReminderRelevant(2)) { 
				CheckBox cb = new CheckBox(mActivity);
				cb.setText("1 hour reminder");
				cb.setTextSize(mRemindersFontSize);
				cb.setTextColor(mRemindersFontColor);
				cb.setChecked(mMessage.getReminder(2));
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton v, boolean checked) {
						mMessage.setReminder(2, checked);
						mMessage.write(mApp);
						PollingReceiver.updateReminder(mApp, mMessage, 2);
					}
				});
				dll.addView(cb);
			}			

			// if we have a reminder to show
			if (mMessage.isReminderRelevant(3)) { 
				CheckBox cb = new CheckBox(mActivity);
				cb.setText("24 hour reminder");
				cb.setTextSize(mRemindersFontSize);
				cb.setTextColor(mRemindersFontColor);
				cb.setChecked(mMessage.getReminder(3));
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton v, boolean checked) {
						mMessage.setReminder(3, checked);
						mMessage.write(mApp);
						PollingReceiver.updateReminder(mApp, mMessage, 3);
					}
				});
				dll.addView(cb);
			}

			// if we have a reminder to show
			if (mMessage.isReminderRelevant(4)) { 
				CheckBox cb = new CheckBox(mActivity);
				cb.setText("1 week reminder");
				cb.setTextSize(mRemindersFontSize);
				cb.setTextColor(mRemindersFontColor);
				cb.setChecked(mMessage.getReminder(4));
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton v, boolean checked) {
						mMessage.setReminder(4, checked);
						mMessage.write(mApp);
						PollingReceiver.updateReminder(mApp, mMessage, 4);
					}
				});
				dll.addView(cb);
			}

			// now create my front
			mFront = new WebView(mActivity);
			// JavaScript and built-in zoom are enabled for the message HTML; scroll bars are
			// hidden.
			mFront.getSettings().setJavaScriptEnabled(true);
			mFront.getSettings().setBuiltInZoomControls(true);
			mFront.setVerticalScrollBarEnabled(false);
			mFront.setHorizontalScrollBarEnabled(false);			
			// A transparent background lets the rounded cell background behind the web view show
			// through.
			mFront.setBackgroundColor(Color.TRANSPARENT);
			// The front loads the message's index HTML from local storage as a file URL keyed by
			// the message id.
			mFront.loadUrl("file://" + 
					mApp.mLocal.getMessageIndexHtml(mMessage.getId()));

			// create my content relative layout that I will use to hold either one
			// so we can use the same sizing for the layouts.
			RelativeLayout crl = new RelativeLayout(mActivity);
			// The content area fills the space above the button bar (id 1001). Its bottom padding
			// is 0 because the bar already adds p of top padding.
			rllp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, 
					RelativeLayout.LayoutParams.FILL_PARENT);
			rllp.addRule(RelativeLayout.ALIGN_TOP);
			rllp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			rllp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rllp.addRule(RelativeLayout.ABOVE, 1001);
			crl.setLayoutParams(rllp);
			crl.setPadding(p, p, p, 0);
			mView.addView(crl);

			// create a frame layout to place either my back or front in
			mContent = new FrameLayout(mActivity);
			// Both sides are stacked in this one frame so they share the same size and the rounded
			// background; visibility decides which one shows.
			mContent.setId(1004);
			rllp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, 
					RelativeLayout.LayoutParams.FILL_PARENT);
			rllp.addRule(RelativeLayout.ALIGN_TOP);
			rllp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			rllp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rllp.addRule(RelativeLayout.ALIGN_BOTTOM);
			mContent.setLayoutParams(rllp);

			// create a rounded background for my content panel
			float rs = mDevice.DIPS(10.0F); 
			// Eight radii give x and y values for each of the four corners, each DIPS(10), with no
			// inner cut-out.
			RoundRectShape roundrect = new RoundRectShape(
					new float[] { rs, rs, rs, rs, rs, rs, rs, rs }, 
					null, 
					null);

			// now set the background on the content frame from the designer given
			// color
			ShapeDrawable sd = new ShapeDrawable(roundrect);
			// The cell colour fills the rounded shape behind whichever side is shown, which is why
			// the WebView is transparent.
			sd.getPaint().setColor(mCellBGColor);
			mContent.setBackgroundDrawable(sd);
			// The back is added first, so the front is drawn over it; with only one side visible,
			// this order never shows.
			mContent.addView(mBack);
			mContent.addView(mFront);
			crl.addView(mContent);

		}

	}

	@Override
	public boolean showOptionsMenu() {
		// The page offers no options menu.
		return false;
	}   

	@Override
	public View getView() {
		// This is null when the message could not be read in the constructor.
		return mView;
	}

	/**
	 * Decodes the payload image when a path is given, otherwise loads the bundled resource.
	 */
	private Drawable createDrawable(String path, int resId) {
		if (path != null) {
			return new BitmapDrawable(mApp.mPayload.getImage(path));
		}
		return mActivity.getResources().getDrawable(resId);
	}

	/**
	 * Toggles the flag and swaps visibility. The button then shows the image for the other side:
	 * the front image while details are shown, and the details image while the front is shown.
	 */
	private void doFlip() {
		if (mIsShowingFront) {
			mIsShowingFront = false;
			mFlipButton.setBackgroundDrawable(
					createDrawable(mFrontImage, R.drawable.front));
			mFront.setVisibility(View.GONE);
			mBack.setVisibility(View.VISIBLE);
		} else {
			mIsShowingFront = true;
			mFlipButton.setBackgroundDrawable(
					createDrawable(mDetailsImage, R.drawable.details));
			mBack.setVisibility(View.GONE);
			mFront.setVisibility(View.VISIBLE);
		}
	}

}
