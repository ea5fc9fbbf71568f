/*
 * Drives PollingService through the push server to check polling from end to end. It covers
 * registration, which happens once and is tried again after a failure, encrypted message storage
 * and unpacked content, and the logs a later poll sends for opened, redeemed and retracted
 * messages. It also covers dropping expired and used-up messages, and the poll and reminder
 * alarms. Alarms are told apart by the saved intent's id extra: reminders carry the message id and
 * the poll alarm carries none.
 */
package com.alvatec.pocketpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class PollingTest extends PushServerTest {

	/**
	 * Reads the whole file as text in the platform's default charset, so the encrypted message
	 * file can be searched and passed to decrypt as a string.
	 */
	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void pollRegistersOnceStoresEncryptedUnpacksAndIsReadBack() throws Exception {
		PocketPushApp app = app();
		// server down: the registration fails and the poll stops there
		System.setProperty(PROPERTY, "http://127.0.0.1:1/api/service_api.php");
		poll();
		assertFalse(app.mLocal.isDeviceRegistered());
		assertTrue(PocketPushApp.mMessages.isEmpty());

		System.setProperty(PROPERTY, mServer.getUrl());
		// The failed poll left the device unregistered, so this poll registers before it
		// downloads; the 4 messages are a1, c1, e1 and codes1.
		PollingReceiver.doOnce(app);
		poll();
		assertTrue(mServer.isRegistered(app.mId));
		assertTrue(app.mLocal.isDeviceRegistered());
		assertEquals(4, PocketPushApp.mMessages.size());
		String stored = read(app.mLocal.getMessageFile("a1").getPath());
		// The message file holds ciphertext: the plain title appears only after
		// PocketPushApp.mCrypto decrypts it.
		assertFalse(stored.contains("Spring news"));
		assertTrue(PocketPushApp.mCrypto.decrypt(stored).contains("Spring news"));
		assertTrue(read(app.mLocal.getMessageIndexHtml("a1")).contains("Spring news"));
		assertTrue(read(app.mLocal.getMessageTermsHtml("c1")).contains("Terms of c1"));
		for (String id : new String[] { "a1", "c1", "e1", "codes1" }) {
			assertEquals(id, 1, logged("messagedownloaded", id));
		}

		// the next poll neither registers again nor fetches what the device holds
		PollingReceiver.doOnce(app);
		poll();
		// One updatedevice line across both successful polls shows that the second poll skipped
		// registration.
		assertEquals(1, logged("updatedevice", "-"));
		assertEquals(1, logged("messagedownloaded", "a1"));

		// a new Main reads the stored messages back
		PocketPushApp.mMessages = null;
		app.onCreate();
		assertEquals(4, PocketPushApp.mMessages.size());
		Message event = Message.read(app, "e1");
		assertEquals("Open day", event.getName());
		assertTrue(event.isDownloaded() && event.isDownloadLogged());
		assertEquals("Codes", Message.read(app, Message.CODES_ID).getName());
	}

	@Test
	public void nextPollLogsOpenedRedeemedRetractedAndDropsExpiredAndUsedUp() throws Exception {
		PocketPushApp app = app();
		// A coupon with one redemption: after the single doRedemption below it is used up, and the
		// next poll drops it.
		putMessage("c2", "<messagename>Last one</messagename><channel>Coupons</channel><redemptionnum>1</redemptionnum>");
		poll();
		Message a1 = Message.read(app, "a1");
		a1.setOpened();
		a1.write(app);
		Message c1 = Message.read(app, "c1");
		c1.doRedemption();
		c1.write(app);
		Message c2 = Message.read(app, "c2");
		c2.doRedemption();
		c2.write(app);
		Message e1 = Message.read(app, "e1");
		e1.setReminder(2, true);
		e1.write(app);
		// Writing the reminder flag does not schedule anything; updateReminder sets the alarm that
		// the retraction of e1 must later cancel.
		PollingReceiver.updateReminder(app, e1, 2);
		assertEquals(1, reminderAlarms().size());
		// The expiration date is in the past, so x1 is gone after the next poll even though the
		// server offers it.
		putMessage("x1", "<messagename>Old</messagename><channel>Announcements</channel><expirationdate>2020-01-01 00:00:00</expirationdate>");
		retract("e1");

		PollingReceiver.doOnce(app);
		poll();
		assertEquals(1, logged("messageopened", "a1"));
		// a1 was read before the poll, so this holds only if Message.read hands out the same
		// instance that the poll updates.
		assertTrue(a1.isOpenLogged());
		assertEquals(1, logged("messageredeemed", "c1"));
		assertTrue(c1.getPendingRedemptionLogs().isEmpty());
		assertEquals(1, logged("messageretracted", "e1"));
		assertNull(Message.read(app, "e1"));
		assertFalse(app.mLocal.getMessageFile("e1").exists());
		assertTrue(reminderAlarms().isEmpty());
		assertNull(Message.read(app, "x1"));
		assertFalse(app.mLocal.getMessageFile("x1").exists());
		assertNull(Message.read(app, "c2"));
		assertFalse(app.mLocal.getMessageFile("c2").exists());
		assertNotNull(Message.read(app, "c1"));

		// a retraction is logged once; the server stops sending it
		PollingReceiver.doOnce(app);
		poll();
		assertEquals(1, logged("messageretracted", "e1"));
		assertEquals(1, logged("messageopened", "a1"));
	}

	@Test
	public void frequenciesSwitchWithDispatchActivityAndAlarmPolls() throws Exception {
		PocketPushApp app = app();
		// The base interval is one hour; an open DispatchActivity shortens it to 15 minutes, and
		// pausing the activity restores the hour.
		assertEquals(60 * 60 * 1000, pollAlarm().interval);
		Intent intent = new Intent(app, DispatchActivity.class);
		intent.putExtra("page", "home");
		ActivityController<DispatchActivity> page = Robolectric.buildActivity(DispatchActivity.class, intent).setup();
		assertEquals(15 * 60 * 1000, pollAlarm().interval);
		page.pause();
		assertEquals(60 * 60 * 1000, pollAlarm().interval);

		// the alarm's broadcast starts a poll
		Shadows.shadowOf(app).clearStartedServices();
		pollAlarm().operation.send();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		poll();
		// Registration proves the alarm's poll ran, since no earlier poll was run in this test.
		assertTrue(app.mLocal.isDeviceRegistered());
	}

	@Test
	public void bootCompletedSetsPollingAndRemindersAgain() throws Exception {
		PocketPushApp app = app();
		poll();
		Message e1 = Message.read(app, "e1");
		e1.setReminder(3, true);
		e1.write(app);
		// after a reboot no alarm is left
		PollingReceiver.setPolling(app, -1);
		assertTrue(alarms().getScheduledAlarms().isEmpty());

		// The boot receiver must rebuild both the hourly poll alarm and e1's reminder from the
		// stored message alone.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals(60 * 60 * 1000, pollAlarm().interval);
		List<ScheduledAlarm> reminders = reminderAlarms();
		assertEquals(1, reminders.size());
		Intent reminder = Shadows.shadowOf(reminders.get(0).operation).getSavedIntent();
		assertEquals("e1", reminder.getStringExtra("id"));
		assertEquals(3, reminder.getIntExtra("reminder", 0));
		// The trigger time must equal the time the message computes for reminder 3, so the rebuilt
		// alarm matches one set directly.
		assertEquals(e1.getReminderTime(3).getTimeInMillis(), reminders.get(0).triggerAtTime);
	}

	private ShadowAlarmManager alarms() {
		return Shadows.shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Returns the one alarm whose saved intent has no id extra, and fails if there is none or more
	 * than one.
	 */
	private ScheduledAlarm pollAlarm() {
		ScheduledAlarm poll = null;
		for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			if (!Shadows.shadowOf(alarm.operation).getSavedIntent().hasExtra("id")) {
				assertNull("one poll alarm", poll);
				poll = alarm;
			}
		}
		assertNotNull("poll alarm", poll);
		return poll;
	}

	/**
	 * Collects every alarm whose saved intent carries an id extra, in the order the shadow lists
	 * them.
	 */
	private List<ScheduledAlarm> reminderAlarms() {
		List<ScheduledAlarm> reminders = new ArrayList<ScheduledAlarm>();
		for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			if (Shadows.shadowOf(alarm.operation).getSavedIntent().hasExtra("id")) {
				reminders.add(alarm);
			}
		}
		return reminders;
	}
}
