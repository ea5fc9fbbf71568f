package com.alvatec.pocketpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MessagePagesTest extends AppTest {

	private static final String START = "2040-07-04 18:30:00";

	/** Stores messages as a poll does: a getmessages reply read by Server, the content zip unpacked by Local. */
	private void store(String... infos) throws Exception {
		StringBuilder xml = new StringBuilder("<alvatec><success>1</success>");
		for (String info : infos) {
			xml.append("<messageinfo>").append(info).append("</messageinfo>");
		}
		for (JSONObject json : Server.decodeGetMessages(app(), xml.append("</alvatec>").toString())) {
			Message msg = Message.create(app(), new Message(json));
			if (msg.isEvents()) {
				msg.setEventId(app().mLocal.getUniqueId());
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(bytes);
			for (String page : new String[] { "index", "terms" }) {
				zip.putNextEntry(new ZipEntry(msg.getId() + "/" + page + ".html"));
				zip.write(("<p>" + msg.getId() + " " + page + "</p>").getBytes());
			}
			zip.close();
			app().mLocal.writeMessageZip(msg.getId(), new ByteArrayInputStream(bytes.toByteArray()));
			msg.setDownloaded();
			msg.write(app());
		}
	}

	private static String info(String id, String channel, String more) {
		return "<messageid>" + id + "</messageid><channel>" + channel + "</channel><messagename>" + id
				+ " name</messagename>" + more;
	}

	private ActivityController<DispatchActivity> open(String page, String data) {
		Intent intent = new Intent(app(), DispatchActivity.class).putExtra("page", page);
		if (data != null) {
			intent.putExtra("data", data);
		}
		return Robolectric.buildActivity(DispatchActivity.class, intent).setup();
	}

	private static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	private String html(WebView web) throws Exception {
		String url = Shadows.shadowOf(web).getLastLoadedUrl();
		return new String(Files.readAllBytes(Paths.get(url.substring("file://".length()))));
	}

	/** The payload image on a button, told apart by its size from the built-in drawables. */
	private static int imageWidth(View button) {
		return ((BitmapDrawable) button.getBackground()).getBitmap().getWidth();
	}

	private static String dialogText() {
		return Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void listsMarkNewMessagesShowEmptyTextAndOpenTheTappedOne() throws Exception {
		String[][] lists = { { "announcements_list", "no news", "announcement", "a2" },
				{ "coupons_list", "no coupons available", "coupon", "c1" }, { "events_list", "no events", "event", "e1" } };
		for (String[] list : lists) {
			ViewAnimator frame = open(list[0], null).get().findViewById(1002);
			assertEquals(1, frame.getDisplayedChild());
			assertEquals(list[1], ((TextView) frame.getChildAt(1)).getText().toString());
		}

		store(info("a1", "Announcements", ""), info("a2", "Announcements", ""),
				info("c1", "Coupons", "<redemptionnum>1</redemptionnum>"),
				info("e1", "Events", "<startdate>" + START + "</startdate>"));
		Message.read(app(), "a1").setOpened();
		for (String[] list : lists) {
			ActivityController<DispatchActivity> controller = open(list[0], null);
			ViewAnimator frame = controller.get().findViewById(1002);
			assertEquals(View.GONE, frame.getChildAt(1).getVisibility());
			ListView listView = (ListView) frame.getChildAt(0);
			int position = ((Message) listView.getItemAtPosition(0)).getId().equals(list[3]) ? 0 : 1;
			ViewGroup row = (ViewGroup) listView.getAdapter().getView(position, null, listView);
			assertTrue(((ImageView) row.findViewById(1001)).getDrawable() != null);
			assertEquals(list[3] + " name", ((TextView) row.findViewById(1002)).getText().toString());
			listView.performItemClick(row, position, position);
			Intent started = Shadows.shadowOf(controller.get()).getNextStartedActivity();
			assertEquals(list[2], started.getStringExtra("page"));
			assertEquals(list[3], started.getStringExtra("data"));
			if (list[3].equals("a2")) {
				ViewGroup opened = (ViewGroup) listView.getAdapter().getView(1 - position, null, listView);
				assertNull(((ImageView) opened.findViewById(1001)).getDrawable());
				// opening the message takes its mark away when the list comes back
				Robolectric.buildActivity(DispatchActivity.class, started).setup();
				controller.pause().resume();
				assertNull(((ViewGroup) listView.getAdapter().getView(0, null, listView)).findViewById(1001));
			}
			if (list[3].equals("e1")) {
				assertEquals("Wed Jul 04, 2040 at 06:30 PM", ((TextView) row.findViewById(1003)).getText().toString());
			}
		}
	}

	@Test
	public void announcementShowsItsHtmlAndIsMarkedOpened() throws Exception {
		store(info("a1", "Announcements", ""));
		NotificationManager notifications = app().getSystemService(NotificationManager.class);
		NotificationActivity.addNotification(app(), Message.read(app(), "a1"), false);
		assertEquals(1, Shadows.shadowOf(notifications).size());

		WebView web = open("announcement", "a1").get().findViewById(1004);
		assertEquals("<p>a1 index</p>", html(web));
		assertTrue(Message.readMessagesFromDisk(app()).get("a1").isOpened());
		assertEquals(0, Shadows.shadowOf(notifications).size());
	}

	@Test
	public void couponFlipsToTermsAndBack() throws Exception {
		store(info("c1", "Coupons", "<redemptionnum>1</redemptionnum>"));
		Activity activity = open("coupon", "c1").get();
		Button flip = activity.findViewById(1002);
		WebView web = activity.findViewById(1004);
		assertEquals(120, imageWidth(flip));
		assertEquals(120, imageWidth(activity.findViewById(1003)));
		assertEquals("<p>c1 index</p>", html(web));
		flip.performClick();
		assertEquals("<p>c1 terms</p>", html(web));
		assertEquals(120, imageWidth(flip));
		flip.performClick();
		assertEquals("<p>c1 index</p>", html(web));
	}

	@Test
	public void couponRedeemsAfterConfirmUnlimitedAtOnceAndNotBeforeItsStart() throws Exception {
		store(info("c1", "Coupons", "<redemptionnum>2</redemptionnum><startdate>2000-01-01 00:00:00</startdate>"),
				info("c2", "Coupons", "<redemptiontype>1</redemptiontype>"),
				info("c3", "Coupons", "<redemptionnum>1</redemptionnum><startdate>" + START + "</startdate>"));
		for (String remaining : new String[] { "Redeem 1 of the 2 remaining uses of this coupon?", "Redeem coupon?" }) {
			Button redeem = open("coupon", "c1").get().findViewById(1003);
			redeem.performClick();
			assertEquals(remaining, dialogText());
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			assertEquals("Coupon redeemed!", dialogText());
			assertFalse(redeem.isEnabled());
		}
		Message c1 = Message.readMessagesFromDisk(app()).get("c1");
		assertEquals(2, c1.getPendingRedemptionLogs().size());
		assertEquals(0, c1.getRemainingRedemptions());
		// a used-up coupon goes from the list
		ListView list = (ListView) ((ViewGroup) open("coupons_list", null).get().findViewById(1002)).getChildAt(0);
		assertEquals(2, list.getCount());
		assertNull(Message.read(app(), "c1"));

		// unlimited and without a start date: no question, and it stays
		open("coupon", "c2").get().findViewById(1003).performClick();
		assertEquals("Coupon redeemed!", dialogText());
		assertEquals(1, Message.read(app(), "c2").getRemainingRedemptions());
		assertEquals(1, Message.read(app(), "c2").getTotalRedemptionCount());

		open("coupon", "c3").get().findViewById(1003).performClick();
		assertEquals("Coupon Not Available Yet", dialogText());
		assertEquals(0, Message.read(app(), "c3").getTotalRedemptionCount());
	}

	private List<Long> reminderAlarms(ShadowAlarmManager alarms) {
		List<Long> times = new ArrayList<Long>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (Shadows.shadowOf(alarm.operation).getSavedIntent().hasExtra("reminder")) {
				times.add(alarm.triggerAtTime);
			}
		}
		return times;
	}

	@Test
	public void eventShowsDetailsAndSetsItsReminders() throws Exception {
		store(info("e1", "Events", "<location>Town Hall</location><street>1 Main St</street><city>Springfield</city>"
				+ "<state>IL</state><postalcode>62701</postalcode><startdate>" + START + "</startdate>"
				+ "<expirationdate>2040-07-04 21:00:00</expirationdate>"));
		Activity activity = open("event", "e1").get();
		Button flip = activity.findViewById(1002);
		ViewGroup content = activity.findViewById(1004);
		View back = content.getChildAt(0);
		assertEquals(120, imageWidth(flip));
		flip.performClick();
		assertEquals(View.VISIBLE, back.getVisibility());
		assertEquals(View.GONE, content.getChildAt(1).getVisibility());
		assertEquals(120, imageWidth(flip));
		ViewGroup details = (ViewGroup) ((ViewGroup) back).getChildAt(0);
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < details.getChildCount(); i++) {
			texts.append(((TextView) details.getChildAt(i)).getText()).append('|');
		}
		assertEquals("e1 name|Location :|\tTown Hall|Address :|\t1 Main St|\tSpringfield, IL 62701|"
				+ "Starting :|\tJul 04, 2040 at 06:30 PM|Ending :|\tJul 04, 2040 at 09:00 PM|15 minute reminder|"
				+ "1 hour reminder|24 hour reminder|1 week reminder|", texts.toString());

		ShadowAlarmManager alarms = Shadows.shadowOf(app().getSystemService(AlarmManager.class));
		long start = Server.decodeDate(START).getTime();
		long[] before = { 15 * 60000L, 60 * 60000L, 24 * 3600000L, 7 * 24 * 3600000L };
		for (int i = 0; i < 4; i++) {
			CheckBox box = (CheckBox) details.getChildAt(10 + i);
			box.performClick();
			assertEquals(List.of(start - before[i]), reminderAlarms(alarms));
			assertTrue(Message.readMessagesFromDisk(app()).get("e1").getReminder(i + 1));
			box.performClick();
			assertEquals(List.of(), reminderAlarms(alarms));
		}

		details.getChildAt(11).performClick();
		alarms.fireAlarm(alarms.getScheduledAlarms().stream()
				.filter(a -> Shadows.shadowOf(a.operation).getSavedIntent().hasExtra("reminder")).findFirst().get());
		idle();
		assertEquals("1 hour reminder for e1 name", ShadowToast.getTextOfLatestToast());
		NotificationManager notifications = app().getSystemService(NotificationManager.class);
		assertEquals("e1 name", Shadows.shadowOf(notifications).getAllNotifications().get(0)
				.extras.getString("android.title"));

		flip.performClick();
		assertEquals(View.GONE, back.getVisibility());
		assertEquals(View.VISIBLE, content.getChildAt(1).getVisibility());
	}
}
