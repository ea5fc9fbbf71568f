/*
 * Checks the notifications a poll posts for the push server's shipped messages plus a test
 * message, t1. It covers which messages get a notification, where tapping each one leads, how a
 * retraction removes one, and that t1 appears only once this device is listed as a test device.
 * Every later poll needs PollingReceiver.doOnce first, because poll() only runs a poll that some
 * earlier call started.
 */
package com.alvatec.pocketpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;

public class NotificationTest extends PushServerTest {

	@Test
	public void newMessagesPostNotificationsThatOpenTheirPage() throws Exception {
		putMessage("t1", "<channel>Announcements</channel><test>1</test>");
		poll();
		ShadowNotificationManager notes = Shadows.shadowOf(
				(NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
		// one for each announcement, coupon and event; none for the code update, nor for the test
		// message on a device that isn't a test device
		assertEquals(3, notes.size());
		String[][] pages = { { "a1", "announcement", "Read our spring news" }, { "c1", "coupon", "A coupon for you" },
				{ "e1", "event", "Come to our open day" } };
		for (String[] page : pages) {
			// Notifications are looked up by the message id as tag and 0 as id, so the first
			// column of each row must be the id the server sends.
			Notification note = notes.getNotification(page[0], 0);
			assertEquals(page[2], note.tickerText);
			// Sending the PendingIntent only queues the activity start; the main looper must idle
			// before getNextStartedActivity can see it.
			note.contentIntent.send();
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Intent tap = Shadows.shadowOf(app()).getNextStartedActivity();
			assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());
			assertEquals(page[1], tap.getStringExtra("page"));
			assertEquals(page[0], tap.getStringExtra("data"));
		}

		// a retraction takes its notification away
		retract("c1");
		PollingReceiver.doOnce(app());
		poll();
		assertNull(notes.getNotification("c1", 0));
		assertEquals(2, notes.size());

		// a test device gets the test message
		write(new File(mData, "testdevices.txt"), app().mId);
		PollingReceiver.doOnce(app());
		poll();
		assertNotNull(notes.getNotification("t1", 0));
	}
}
