/*
 * Posts and cancels status-bar notifications for announcement, coupon and event messages, and
 * hosts the page that a tapped notification or the launcher opens. addNotification builds an
 * intent that carries the channel's list page name in "page" and the message id in "data".
 * onCreate reads those extras back, asks the payload for the page type and builds the matching
 * page object. Key, lifecycle and saved-state calls are then forwarded to that page, while onPause
 * and onResume switch polling between the background and foreground frequencies.
 */
package com.alvatec.pocketpush;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

/*
 * Generates announcement, event, and coupon notifications for the status bar
 */
public class NotificationActivity extends Activity implements PageInterface.Parent {

	/**
	 * Picks the list page for the message's channel; a message on any other channel is logged and
	 * gets no notification. When vibrate is true the system default vibration is added.
	 */
	static void addNotification(PocketPushApp app, Message msg, boolean vibrate) {
		app.logDebug("NotificationActivity.addNotification", msg.getId());

		String id = null;

		// the ID is for the list page, not detail page
		if (msg.isAnnouncement()) {
			id = app.mPayload.getGlobalAnnouncementPage();
		} else if (msg.isCoupon()) {
			id = app.mPayload.getGlobalCouponPage();
		} else if (msg.isEvents()) {
			id = app.mPayload.getGlobalEventPage();
		} else {
			app.logDebug("NotificationActivity.addNotification", "unhandled msg channel: " + msg.getChannel());
			return;
		}

		Intent intent = new Intent(app, NotificationActivity.class);
		intent.putExtra("page", id);
		intent.putExtra("data", msg.getId());
		// CLEAR_TOP brings an existing instance of this activity forward and clears whatever sits
		// above it in the task.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Extras do not count when intents are matched, so the request code keeps each message's
		// PendingIntent apart; FLAG_UPDATE_CURRENT refreshes a repeat for the same message.
		PendingIntent pendingIntent = PendingIntent.getActivity(app, msg.getId().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification(R.drawable.icon, msg.getCallToAction(), System.currentTimeMillis());

		// Auto-cancel removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		if (vibrate) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}

		notification.setLatestEventInfo(app, msg.getName(), msg.getCallToAction(), pendingIntent);
		NotificationManager notificationMgr = (NotificationManager) app.getSystemService(NOTIFICATION_SERVICE);
		// The message id is the tag and 0 is the id; removeNotification cancels by the same pair,
		// so the two methods must stay in step.
		notificationMgr.notify(msg.getId(), 0, notification);
	}

	/**
	 * Takes any Context and reaches the application object through getApplicationContext.
	 */
	static void removeNotification(Context context, Message msg) {
		PocketPushApp app = (PocketPushApp) context.getApplicationContext();
		app.logDebug("NotificationActivity.removeNotification", msg.getId());

		NotificationManager notificationMgr = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		notificationMgr.cancel(msg.getId(), 0);
	}

	private PocketPushApp mApp;
	private PageInterface mPage = null;
	private final int TEST_DEVICE_GROUP = 1;
	private final int TEST_DEVICE = 1;
	private final int GLOBAL_OPTIONS_GROUP = 2;

	/**
	 * Lock requests from the hosted page are ignored here.
	 */
	@Override
	public void lockChild(boolean lock) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent intent = getIntent();
		mApp = (PocketPushApp) getApplicationContext();

		// get page name from extras
		String name = null;
		// A launcher start opens the payload's root page; any other start must carry a "page"
		// extra, and the activity finishes when neither gives a name.
		String action = intent.getAction();
		if ((action != null) && (action.equals(Intent.ACTION_MAIN))) {
			name = mApp.mPayload.getRootPage();
		} else {
			name = intent.getStringExtra("page");
		}
		if (name == null) {
			mApp.logDebug("NotificationActivity.onCreate", "no page specified");
			finish();
			return;
		}

		// determine its type
		String type = mApp.mPayload.getPageType(name);
		if (type == null) {
			mApp.logDebug("NotificationActivity.onCreate", "no page_type defined for " + name);
			finish();
			return;
		}

		// launch the proper page class
		if (type.equals("announcement")) {
			// Coupon pages reuse the Announcement class. For all three types the "data" extra goes
			// to the page: it is the message id when the start came from addNotification, and null
			// on a launcher start.
			mPage = new Announcement(this, this, name, intent.getStringExtra("data"));
		}
		else if (type.equals("coupon")) {
			mPage = new Announcement(this, this, name, intent.getStringExtra("data"));
		} else if (type.equals("event")) {
			mPage = new EventDetails(this, this, name, intent.getStringExtra("data"));
		}

		if (mPage != null) {
			mApp.logDebug("NotificationActivity.onCreate", name + " - " + type);
		} else {
			mApp.logDebug("NotificationActivity.onCreate", "unknown page type '" + type + "'");
			finish();
			return;
		}

		// A page that returns no view leaves the activity without a content view.
		if (mPage != null) {
			View view = mPage.getView();
			if (view != null) {
				setContentView(view);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The page gets the first chance at each key press; only keys it does not consume reach
		// the default handling.
		if ((mPage != null) && (mPage.onKeyDown(keyCode, event))) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();

		// use background polling
		PollingReceiver.setPolling(this, mApp.mLocal.getBackgroundPollingFrequency());

		if (mPage != null) {
			mPage.onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// use foreground polling
		PollingReceiver.setPolling(this, mApp.mLocal.getForegroundPollingFrequency());

		if (mPage != null) {
			mPage.onResume();
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// The saved bundle is passed to the page only when one exists.
		if ((savedInstanceState != null) && (mPage != null)) {
			mPage.onRestoreInstanceState(savedInstanceState);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (mPage != null) {
			mPage.onSaveInstanceState(savedInstanceState);
		}
	}
}
