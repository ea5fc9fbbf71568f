package com.alvatec.pocketpush;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Credits extends Page {

	private static final String LOG = "PocketPush";
	private static final String COPYRIGHT_TEXT = "App copyright 2012\nExampleSoft\nwww.examplesoft.example";

	private boolean mStartedTestDialog = false;
	private RelativeLayout mView = null;

	Credits (PageInterface.Parent parent, Activity activity, String pageName) {
		super(parent, activity, pageName);

		Device device = new Device(mActivity);

		PackageManager pm = mActivity.getPackageManager();
		String packageName = mActivity.getPackageName();
		// If the package lookup fails, the version line shows an empty name instead of stopping
		// the page.
		String versionName = "";
		try {
			PackageInfo info;
			info = pm.getPackageInfo(packageName, 0);
			versionName = info.versionName;
		} catch (Exception ignored) { }

		int bgColor = mApp.mPayload.parseColor(mNode, "bgColor", Color.BLACK);
		String bgImage = mApp.mPayload.parseFilename(mNode, "bgImage", "pages/");
		int copyrightFontColor = mApp.mPayload.parseColor(mNode, "copyrightFontColor", Color.WHITE);
		float copyrightFontSize = mApp.mPayload.parseFontSize(mNode, "copyrightFontSize", 8.0f);
		Payload.Orientation orientation = mApp.mPayload.parseOrientation(mNode);
		// A file given by filePath wins, and the raw url attribute is used only when that parse
		// yields null.
		String url = mApp.mPayload.parseURLFile(mNode, "filePath", "pages/");
		if (url == null)
			url = ParseXML.getAttribute(mNode, "url");

		if (orientation == Payload.Orientation.PORTRAIT)
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if (orientation == Payload.Orientation.LANDSCAPE)
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		mView = new RelativeLayout(mActivity);

		if (bgImage != null)
			mView.setBackgroundDrawable(new BitmapDrawable(mApp.mPayload.getImage(bgImage)));
		else
			mView.setBackgroundColor(bgColor);

		RelativeLayout textLayout = new RelativeLayout(mActivity);
		textLayout.setId(1001);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams (
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
		);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textLayout.setLayoutParams(layoutParams);
		mView.addView(textLayout);

		TextView text = new TextView(mActivity);
		text.setId(1002);
		layoutParams = new RelativeLayout.LayoutParams (
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
		);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		text.setLayoutParams(layoutParams);
		text.setTextColor(copyrightFontColor);
		text.setTextSize(device.DIPS(copyrightFontSize));
		text.setGravity(Gravity.CENTER);
		text.setText(COPYRIGHT_TEXT + "\n" + "version " + versionName);
		textLayout.addView(text);

		ImageView logo = new ImageView(mActivity);
		logo.setId(1003);
		layoutParams = new RelativeLayout.LayoutParams (
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
		);
		// The logo sits right of the text and is stretched to the text's top and bottom edges;
		// FIT_CENTER then scales the drawable to that height.
		layoutParams.addRule(RelativeLayout.RIGHT_OF, 1002);
		layoutParams.addRule(RelativeLayout.ALIGN_TOP, 1002);
		layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, 1002);
		logo.setLayoutParams(layoutParams);
		logo.setImageResource(R.drawable.credits_logo);
		logo.setScaleType(ImageView.ScaleType.FIT_CENTER);

		// A registered device opens the test-device screen on a plain tap; otherwise a long hold
		// is needed.
		if (mApp.mLocal.isTestDeviceRegistered()) {
			logo.setOnClickListener (new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DispatchActivity.startTestDevice(mActivity);
					mActivity.finish();
				}
			});
		}
		else {
			logo.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// The hold is measured from the gesture's down time on each incoming touch
					// event. The check therefore fires on the first move or release that arrives
					// more than 5000 ms after the finger went down.
					long elapsed = event.getEventTime() - event.getDownTime();
					if (elapsed > 5000) { // long press for 5 seconds
						// Removing the listener stops later events of the same gesture from
						// starting the screen again before finish takes effect.
						v.setOnTouchListener(null);
						DispatchActivity.startTestDevice(mActivity);
						mActivity.finish();
					}
					// Consuming every event keeps the whole gesture, including moves and the
					// release, coming to this listener.
					return true;
				}
			});
		}

		textLayout.addView(logo);

		RoundedWebView web = new RoundedWebView(mActivity);
		web.setId(1004);
		layoutParams = new RelativeLayout.LayoutParams (
			RelativeLayout.LayoutParams.FILL_PARENT,
			RelativeLayout.LayoutParams.FILL_PARENT
		);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams.addRule(RelativeLayout.ABOVE, 1001);
		// The margin is 5% of the shorter screen side, so on 480x800 it is min(40, 24) = 24 px.
		// The same value is reused as the corner radius.
		int margin = (int) Math.min(0.05f * (float)device.getHeight(), 0.05 * (double)device.getWidth());
		layoutParams.setMargins(margin, margin, margin, margin);
		web.setLayoutParams(layoutParams);
		web.setBackgroundColor(Color.TRANSPARENT);
		// The corner colour matches the plain background colour; when a background image is used,
		// no corner colour is set.
		if (bgImage == null)
			web.setCornerBackgroundColor(bgColor);
		web.setCornerRadius(margin);
		web.getSettings().setJavaScriptEnabled(true);
		web.setVerticalScrollBarEnabled(false);
		web.setHorizontalScrollBarEnabled(false);
		web.loadUrl(url);

		mView.addView(web);
	}

	@Override
	public View getView() {
		return mView;
	}

	@Override
	public boolean showOptionsMenu () {
		return false;
	}
}
