/*
 * Opens each message page of DispatchActivity by page name and message id after a poll, and finds
 * its views by their fixed ids, 1001 to 1004. The lists are checked for their empty text, their
 * new-message marks and the page a tapped row starts. Coupons are checked for flipping, confirmed
 * redemption and refusal before their start. Events are checked for their details, reminder alarms
 * and the reminder notification. The helpers read the HTML a WebView last loaded from disk, the
 * width of a button's image and the latest alert's message.
 */
package com.alvatec.pocketpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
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

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The message pages, with messages from a poll against the push server stand-in (a1, c1, e1 and those put here). */
public class MessagePagesTest extends PushServerTest {

	/**
	 * A start date still ahead of the clock: c3 cannot be redeemed yet, and e2 gets a reminder
	 * alongside e1's.
	 */
	private static final String START = "2040-07-04 18:30:00";

	/**
	 * Returns the controller so a test can pause and resume the page; data is the message id and
	 * is left out for list pages.
	 */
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
		// The last loaded URL is a file URL, so dropping its scheme leaves the path of the HTML
		// file to read.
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
		// Each row holds the list page, its empty text, the detail page, the id expected among the
		// rows, and that message's title.
		String[][] lists = { { "announcements_list", "no news", "announcement", "a2", "More news" },
				{ "coupons_list", "no coupons available", "coupon", "c1", "Ten percent off" },
				{ "events_list", "no events", "event", "e1", "Open day" } };
		for (String[] list : lists) {
			ViewAnimator frame = open(list[0], null).get().findViewById(1002);
			// Before the poll each list shows child 1, its empty text.
			assertEquals(1, frame.getDisplayedChild());
			assertEquals(list[1], ((TextView) frame.getChildAt(1)).getText().toString());
		}

		// a2 joins a1 so the announcements list has two rows, and opening a1 clears its new mark.
		putMessage("a2", "<messagename>More news</messagename><channel>Announcements</channel>");
		poll();
		open("announcement", "a1");
		for (String[] list : lists) {
			ActivityController<DispatchActivity> controller = open(list[0], null);
			ViewAnimator frame = controller.get().findViewById(1002);
			assertEquals(View.GONE, frame.getChildAt(1).getVisibility());
			assertEquals(View.VISIBLE, frame.getChildAt(0).getVisibility());
			ListView listView = (ListView) frame.getChildAt(0);
			// Row order is not fixed here, so the expected message is looked for at position 0 or
			// 1.
			int position = ((Message) listView.getItemAtPosition(0)).getId().equals(list[3]) ? 0 : 1;
			ViewGroup row = (ViewGroup) listView.getAdapter().getView(position, null, listView);
			assertTrue(((ImageView) row.findViewById(1001)).getDrawable() != null);
			assertEquals(list[4], ((TextView) row.findViewById(1002)).getText().toString());
			// Tapping the row starts the detail page with the message id as data.
			listView.performItemClick(row, position, position);
			Intent started = Shadows.shadowOf(controller.get()).getNextStartedActivity();
			assertEquals(list[2], started.getStringExtra("page"));
			assertEquals(list[3], started.getStringExtra("data"));
			if (list[3].equals("a2")) {
				// a1 was opened: its row keeps the mark's room, with no mark
				ViewGroup opened = (ViewGroup) listView.getAdapter().getView(1 - position, null, listView);
				assertNull(((ImageView) opened.findViewById(1001)).getDrawable());
				// opening a2 takes the last mark away when the list comes back
				Robolectric.buildActivity(DispatchActivity.class, started).setup();
				controller.pause().resume();
				// Row 0 now has no view with id 1001 at all, unlike the a1 row earlier, which kept
				// an empty one.
				assertNull(((ViewGroup) listView.getAdapter().getView(0, null, listView)).findViewById(1001));
			}
			if (list[3].equals("e1")) {
				assertEquals("Fri Jun 01, 2035 at 06:00 PM", ((TextView) row.findViewById(1003)).getText().toString());
			}
		}
	}

	@Test
	public void announcementShowsItsHtmlAndIsMarkedOpened() throws Exception {
		poll();
		NotificationManager notifications = app().getSystemService(NotificationManager.class);
		assertEquals(3, Shadows.shadowOf(notifications).size());

		WebView web = open("announcement", "a1").get().findViewById(1004);
		assertTrue(html(web).contains("The message a1."));
		assertTrue(Message.readMessagesFromDisk(app()).get("a1").isOpened());
		// Opening a1 cancels only its own notification, tagged by its id, and leaves the other
		// two.
		assertEquals(2, Shadows.shadowOf(notifications).size());
		assertNull(Shadows.shadowOf(notifications).getNotification("a1", 0));
	}

	@Test
	public void couponFlipsToTermsAndBack() throws Exception {
		poll();
		Activity activity = open("coupon", "c1").get();
		Button flip = activity.findViewById(1002);
		WebView web = activity.findViewById(1004);
		// Both the flip and redeem buttons carry 120 px payload images.
		assertEquals(120, imageWidth(flip));
		assertEquals(120, imageWidth(activity.findViewById(1003)));
		assertTrue(html(web).contains("The message c1."));
		// Flip switches the same WebView between the message and its terms, and the button keeps
		// its image.
		flip.performClick();
		assertTrue(html(web).contains("Terms of c1."));
		assertEquals(120, imageWidth(flip));
		flip.performClick();
		assertTrue(html(web).contains("The message c1."));
	}

	@Test
	public void couponRedeemsAfterConfirmUnlimitedAtOnceAndNotBeforeItsStart() throws Exception {
		// c2 is unlimited, with redemption type 1; c3 allows one use but starts at START.
		putMessage("c2", "<messagename>Free coffee</messagename><channel>Coupons</channel><redemptiontype>1</redemptiontype>");
		putMessage("c3", "<messagename>Later</messagename><channel>Coupons</channel><redemptionnum>1</redemptionnum>"
				+ "<startdate>" + START + "</startdate>");
		poll();
		// c1 has 2 uses: each asks first; the redemption is logged on the next poll
		for (String question : new String[] { "Redeem 1 of the 2 remaining uses of this coupon?", "Redeem coupon?" }) {
			Button redeem = open("coupon", "c1").get().findViewById(1003);
			redeem.performClick();
			assertEquals(question, dialogText());
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			assertEquals("Coupon redeemed!", dialogText());
			// The redeem button stays disabled after a use.
			assertFalse(redeem.isEnabled());
			if (question.startsWith("Redeem 1")) {
				PollingReceiver.doOnce(app());
				poll();
				// Only one entry is logged after the first use.
				assertEquals(1, logged("messageredeemed", "c1"));
			}
		}
		// the used-up coupon goes from the list
		ListView list = (ListView) ((ViewGroup) open("coupons_list", null).get().findViewById(1002)).getChildAt(0);
		// Only c2 and c3 are left in the list.
		assertEquals(2, list.getCount());
		assertNull(Message.read(app(), "c1"));
		// The used-up coupon is gone both from the messages read by id and from disk.
		assertFalse(app().mLocal.getMessageFile("c1").exists());

		// unlimited and without a start date: no question, and it stays
		open("coupon", "c2").get().findViewById(1003).performClick();
		assertEquals("Coupon redeemed!", dialogText());
		// The unlimited coupon still reports 1 remaining after a use, while its total counts the
		// use.
		assertEquals(1, Message.read(app(), "c2").getRemainingRedemptions());
		assertEquals(1, Message.read(app(), "c2").getTotalRedemptionCount());

		open("coupon", "c3").get().findViewById(1003).performClick();
		// c3 refuses before its start date and records no use.
		assertEquals("Coupon Not Available Yet", dialogText());
		assertEquals(0, Message.read(app(), "c3").getTotalRedemptionCount());
	}

	private List<Long> reminderAlarms(ShadowAlarmManager alarms) {
		List<Long> times = new ArrayList<Long>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// Only alarms whose intent has a reminder extra are counted, so other scheduled alarms
			// are left out.
			if (Shadows.shadowOf(alarm.operation).getSavedIntent().hasExtra("reminder")) {
				times.add(alarm.triggerAtTime);
			}
		}
		return times;
	}

	@Test
	public void eventShowsDetailsAndSetsItsReminders() throws Exception {
		putMessage("e2", "<messagename>Fair</messagename><channel>Events</channel><startdate>" + START + "</startdate>");
		poll();
		Activity activity = open("event", "e1").get();
		Button flip = activity.findViewById(1002);
		ViewGroup content = activity.findViewById(1004);
		// Child 0 of the content is the details side and child 1 the message side; flipping swaps
		// their visibility.
		View back = content.getChildAt(0);
		assertEquals(120, imageWidth(flip));
		flip.performClick();
		assertEquals(View.VISIBLE, back.getVisibility());
		assertEquals(View.GONE, content.getChildAt(1).getVisibility());
		assertEquals(120, imageWidth(flip));
		ViewGroup details = (ViewGroup) ((ViewGroup) back).getChildAt(0);
		// Joins every detail text with | so the whole layout is checked as one string; the
		// reminder checkboxes are children 10 to 13.
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < details.getChildCount(); i++) {
			texts.append(((TextView) details.getChildAt(i)).getText()).append('|');
		}
		assertEquals("Open day|Location :|\tMain hall|Address :|\t1 Example Street|\tSpringfield, IL 62701|"
				+ "Starting :|\tJun 01, 2035 at 06:00 PM|Ending :|\tJun 02, 2035 at 12:00 AM|15 minute reminder|"
				+ "1 hour reminder|24 hour reminder|1 week reminder|", texts.toString());
		// the title's 16 points are converted once, as the labels' points are
		assertEquals(new Device(activity).DIPS(16) * activity.getResources().getDisplayMetrics().scaledDensity,
				((TextView) details.getChildAt(0)).getTextSize(), 0.5f);

		ShadowAlarmManager alarms = Shadows.shadowOf(app().getSystemService(AlarmManager.class));
		long start = Server.decodeDate("2035-06-01 18:00:00").getTime();
		long[] before = { 15 * 60000L, 60 * 60000L, 24 * 3600000L, 7 * 24 * 3600000L };
		for (int i = 0; i < 4; i++) {
			CheckBox box = (CheckBox) details.getChildAt(10 + i);
			box.performClick();
			// Each box schedules one alarm at the event start minus its lead time, for example
			// start - 3600000 ms for the 1 hour box, and stores the flag as reminder i + 1;
			// unchecking the box removes the alarm.
			assertEquals(List.of(start - before[i]), reminderAlarms(alarms));
			assertTrue(Message.readMessagesFromDisk(app()).get("e1").getReminder(i + 1));
			box.performClick();
			assertEquals(List.of(), reminderAlarms(alarms));
		}

		NotificationManager notifications = app().getSystemService(NotificationManager.class);
		assertNull(Shadows.shadowOf(notifications).getNotification("e1", 0));
		// Child 11, the 1 hour reminder, is left on for the firing check.
		details.getChildAt(11).performClick();
		// event 2's 15 minute reminder keeps apart from event 1's (e1) 1 hour one
		ViewGroup back2 = (ViewGroup) ((ViewGroup) open("event", "e2").get().findViewById(1004)).getChildAt(0);
		((ViewGroup) back2.getChildAt(0)).getChildAt(3).performClick();
		// Two alarms are set, one for each event.
		assertEquals(2, reminderAlarms(alarms).size());
		// Fires e1's alarm, found by the id extra of its intent; it shows a toast and a
		// notification tagged e1.
		alarms.fireAlarm(alarms.getScheduledAlarms().stream()
				.filter(a -> "e1".equals(Shadows.shadowOf(a.operation).getSavedIntent().getStringExtra("id"))).findFirst().get());
		idle();
		assertEquals("1 hour reminder for Open day", ShadowToast.getTextOfLatestToast());
		assertEquals("Come to our open day", Shadows.shadowOf(notifications).getNotification("e1", 0).tickerText);

		flip.performClick();
		// A second flip brings the message side back.
		assertEquals(View.GONE, back.getVisibility());
		assertEquals(View.VISIBLE, content.getChildAt(1).getVisibility());
	}
}
