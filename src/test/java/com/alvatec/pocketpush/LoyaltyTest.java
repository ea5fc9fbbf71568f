/*
 * Drives the loyalty page in Robolectric through taps, swipes and back keys, and checks what the
 * cards draw, which activities they start, and what the punch and redeem dialogs store and log.
 * The helpers share the open activity, its swipe container and a running event clock, so open()
 * must run before any of them. card() and swipe() draw one frame of the decor view before they
 * send touches. Every tap and key press ends by idling the main looper, so posted work has run
 * before the next assertion reads the views, dialogs or stored messages. Two Paint shadows give
 * text a measurable size for the tests that depend on it.
 */
package com.alvatec.pocketpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowPaint;

/**
 * The loyalty payload (pages.xml "loyalty"): a swipe_container of the cards loyalty_coffee (5
 * punches a reward, 12 h apart, 2 at a time) and loyalty_lunch. LoyaltyCard asks for landscape,
 * so the device is landscape (470x320); the 280x180 punch card then draws unscaled and centred.
 * Robolectric draws nothing on its own: draw() runs one frame, and its legacy graphics (on every
 * host) record the calls: the texts and the page dots drawn.
 */
@Config(qualifiers = "land")
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class LoyaltyTest extends PushServerTest {

	private static final String EMPLOYEE = "782331", MANAGER = "267799"; // STAFF1, BOSS99 of codes1
	private ActivityController<DispatchActivity> mController;
	private DispatchActivity mActivity;
	private ViewGroup mSwipe;
	/**
	 * Event time for touch(): each event takes 10 ms more than the one before, so a down and its
	 * up never share a timestamp.
	 */
	private long mTime;

	private void open() {
		Intent intent = new Intent(app(), DispatchActivity.class).putExtra("page", "loyalty");
		// setup() runs the activity through create, start and resume in one call; the page is
		// chosen by the page extra alone.
		mController = Robolectric.buildActivity(DispatchActivity.class, intent).setup();
		mActivity = mController.get();
		idle();
		// The swipe container is the first child of the content frame, and display() indexes its
		// children by card position.
		mSwipe = (ViewGroup) ((ViewGroup) mActivity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** The display (front, back or terms) card i shows. */
	private View display(int card) {
		// Each card is a group whose first child is the view shown now, so the result changes as
		// the card goes between front, punch card and terms.
		return ((ViewGroup) mSwipe.getChildAt(card)).getChildAt(0);
	}

	private ShadowCanvas draw(View view) {
		// The bitmap matches the landscape device size so the whole decor view fits; every call
		// makes a new canvas, so the shadow holds the drawing calls of this one frame only.
		Canvas canvas = new Canvas(Bitmap.createBitmap(470, 320, Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		return Shadow.extract(canvas);
	}

	private void touch(View view, int action, float x, float y) {
		// The down time stays 0 while each event time grows by 10; the event is recycled once it
		// has been dispatched.
		MotionEvent event = MotionEvent.obtain(0, mTime += 10, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private void tap(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
		idle();
	}

	/** Taps a row (1 coupons, 2 punches, 3 rewards) of the front's count panel: half the card wide and high, 0.1 down, 0.05 in from the right. */
	private void row(int row) {
		// The panel spans 0.1 to 0.6 of the height in three equal rows, and the tap hits the
		// middle of a row: row 2 gives (0.1 + 0.5 * 3 / 6) * 320 = 112, and x is 0.7 * 470 = 329.
		tap(mSwipe, 0.7f * 470, (0.1f + 0.5f * (2 * row - 1) / 6) * 320);
	}

	/** Taps the punch card at dx, dy from its centre: 0,0 is a punch slot; back, redeem, terms sit at -90, 0, 90 by 65. */
	private void card(float dx, float dy) {
		draw(mActivity.getWindow().getDecorView());
		// 235,160 is the middle of the 470x320 screen, where the unscaled card is centred; for
		// example card(90, 65) taps 325,225, the terms spot.
		tap(mSwipe, 235 + dx, 160 + dy);
	}

	private void swipe(float from, float to) {
		draw(mActivity.getWindow().getDecorView());
		touch(mSwipe, MotionEvent.ACTION_DOWN, from, 300);
		// The two moves go a quarter of the way, then to a tenth short of the end: swipe(400, 80)
		// moves to 320, then to 112, then lifts at 80.
		touch(mSwipe, MotionEvent.ACTION_MOVE, from + (to - from) / 4, 300);
		touch(mSwipe, MotionEvent.ACTION_MOVE, to + (from - to) / 10, 300);
		touch(mSwipe, MotionEvent.ACTION_UP, to, 300);
		// Moves the clock a second ahead so that delayed work posted by the release is due when
		// idle() runs.
		SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 1000);
		idle();
	}

	/** Coupons available, punches needed, rewards earned as the front draws them. */
	private String counts(int card) {
		// The first three texts the front draws are read in order, so this relies on the panel
		// drawing coupons, punches needed and rewards before any other text.
		ShadowCanvas canvas = draw(display(card));
		return canvas.getDrawnTextEvent(0).text + " " + canvas.getDrawnTextEvent(1).text + " "
				+ canvas.getDrawnTextEvent(2).text;
	}

	/** Opens the punch card of card i through the notice Main's missing default codes bring. */
	private void showBack(int card) {
		// The punches row does not go straight to the punch card: it first raises a notice, and
		// only that notice's positive button goes on.
		row(2);
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Appsmiths - this app needs default punchcodes", Shadows.shadowOf(notice).getMessage());
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(display(card) instanceof Punchcard);
	}

	private static <T extends Activity> T start(Class<T> klass, Intent intent) {
		// Builds and sets up any activity from an intent, then idles so its posted work has run
		// before the caller inspects it.
		T activity = Robolectric.buildActivity(klass, intent).setup().get();
		idle();
		return activity;
	}

	private static Keypad keypad(Activity dialog) {
		// The keypad is the first child of the dialog's root view inside the content frame.
		return (Keypad) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	/** Keys: the picker strip on top (minus, title, value, plus), then 1-4, 5-8, 9 0 cancel. */
	private void press(Keypad keypad, float col, float row) {
		// col and row are counted in keys, a quarter of the keypad each way, so 0.5 is the middle
		// of a key; row 0 is the picker strip.
		tap(keypad, col * keypad.getWidth() / 4, row * keypad.getHeight() / 4);
	}

	private void type(Keypad keypad, String digits) {
		for (char c : digits.toCharArray()) {
			// Maps a digit to its key index: 1 to 9 become 0 to 8 and 0 becomes 9, four to a row
			// below the strip; for example '6' is index 5, so col 1.5 and row 2.5.
			int i = (c == '0') ? 9 : c - '1';
			press(keypad, i % 4 + 0.5f, i / 4 + 1.5f);
		}
	}

	private void plus(Keypad keypad) {
		// 11/3 keys is about 0.92 of the keypad width, inside the plus key at the right end of the
		// strip.
		press(keypad, 11 / 3f, 0.5f);
	}

	private static String alert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog has been shown or the latest one is no longer showing, so a test can
		// assert that a key press raised nothing.
		return (dialog == null || !dialog.isShowing()) ? null : Shadows.shadowOf(dialog).getMessage().toString();
	}

	private static void button(int which) {
		// Clicks a button of the latest dialog, then idles so its handler and whatever it posts
		// have run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	private Message coffee() {
		// Looks up the coffee card's message by id on every call, so the counts checked after a
		// dialog are the ones it stored.
		return Message.read(app(), "loyalty_coffee");
	}

	@Test
	public void loyaltyCardFrontRowsPunchCardTermsAndBack() throws Exception {
		open();
		// Before any poll the card has no coupons, needs all 5 punches and holds no rewards.
		assertEquals("0 5 0", counts(0));
		// a poll brings coupon c1 and refreshes the front whose handler the poll holds (the last
		// card resumed)
		poll();
		// Only card 1, the last one resumed, is refreshed by the poll; card 0 keeps its old counts
		// until the activity is paused and resumed.
		assertEquals("1 4 0", counts(1));
		mController.pause().resume();
		assertEquals("1 5 0", counts(0));
		// The coupons row opens the global coupons list page in a new DispatchActivity.
		row(1);
		Intent coupons = Shadows.shadowOf(mActivity).getNextStartedActivity();
		assertEquals(DispatchActivity.class.getName(), coupons.getComponent().getClassName());
		assertEquals(app().mPayload.getGlobalCouponsListPage(), coupons.getStringExtra("page"));

		showBack(0);
		// A tap on a punch slot opens the punch dialog, with the card's message id as data.
		card(0, 0);
		Intent punch = Shadows.shadowOf(mActivity).getNextStartedActivity();
		assertEquals(PunchDialog.class.getName(), punch.getComponent().getClassName());
		assertEquals("loyalty_coffee", punch.getStringExtra("data"));

		// The terms spot replaces the card with a WebView that loads the card's terms asset.
		card(90, 65);
		WebView terms = (WebView) ((ViewGroup) display(0)).getChildAt(0);
		assertEquals("file:///android_asset/payload/pages/loyalty/coffee/terms.html",
				Shadows.shadowOf(terms).getLastLoadedUrl());
		// the back key steps out: terms, punch card, front, then the page closes
		key();
		assertTrue(display(0) instanceof Punchcard);
		key();
		assertTrue(display(0) instanceof Rewardzone);
		assertFalse(mActivity.isFinishing());
		showBack(0);
		// The back spot at -90, 65 returns straight to the front, without a back key.
		card(-90, 65);
		assertTrue(display(0) instanceof Rewardzone);
		key();
		// With the front showing, the back key finishes the page.
		assertTrue(mActivity.isFinishing());

		// on its own (no container's options button) the front has its options button below the
		// panel; legacy graphics give its text no size, so it is its margins (431,202 to 446,217)
		DispatchActivity lunch = start(DispatchActivity.class, new Intent(app(), DispatchActivity.class).putExtra("page", "loyalty_lunch"));
		tap(lunch.findViewById(android.R.id.content), 440, 210);
		assertNotNull(Shadows.shadowOf(lunch).getOptionsMenu());
	}

	/** The punch dialog the coffee card's punch card opens. */
	private Intent punchIntent() {
		// Opens the loyalty page again on every call, so mController and mActivity then point at
		// this new activity.
		open();
		showBack(0);
		card(0, 0);
		return Shadows.shadowOf(mActivity).getNextStartedActivity();
	}

	@Test
	@Config(shadows = FontPaint.class)
	public void punchDialogAddsPunchesByCodeRefusesTooManyOrTooSoonAndLogsThemOnThePoll() throws Exception {
		// The same intent opens several dialogs in turn; each one is a fresh activity on the
		// coffee message.
		Intent intent = punchIntent();
		// no codes yet: digits do nothing
		Keypad keypad = keypad(start(PunchDialog.class, intent));
		// the title is fitted to its own half of the strip, so it starts right of the minus key
		assertTrue(draw(keypad).getDrawnTextEvent(0).x >= keypad.getWidth() / 6f);
		type(keypad, EMPLOYEE + MANAGER);
		assertNull(alert());
		// This poll brings the codes that the later dialogs accept.
		poll();

		PunchDialog dialog = start(PunchDialog.class, intent);
		keypad = keypad(dialog);
		// The count starts at 1, so one plus makes it 2 before the employee code is typed.
		plus(keypad);
		type(keypad, EMPLOYEE);
		assertEquals("Added 2 punches.", alert());
		button(AlertDialog.BUTTON_POSITIVE);
		assertTrue(dialog.isFinishing());
		assertEquals(2, coffee().getFreqCouponPunchCount());

		// too soon after the last punch (12 h) for the employee code, not for the manager's
		keypad = keypad(start(PunchDialog.class, intent));
		type(keypad, EMPLOYEE);
		// The employee code is held to the 12 h wait after the punch just made; the manager's code
		// is not.
		assertTrue(alert().startsWith("Sorry, this card may not be punched again until "));
		button(AlertDialog.BUTTON_NEGATIVE);
		type(keypad, MANAGER);
		assertEquals("Added 1 punch.", alert());
		button(AlertDialog.BUTTON_POSITIVE);

		// more than 2 at a time
		keypad = keypad(start(PunchDialog.class, intent));
		// Two pluses take the count to 3, over the employee code's limit of 2.
		plus(keypad);
		plus(keypad);
		type(keypad, EMPLOYEE);
		assertEquals("Sorry, only 2 punches may be entered at a time. You may enter the manager override code to bypass this restriction.", alert());
		button(AlertDialog.BUTTON_NEGATIVE);
		type(keypad, MANAGER);
		// 3 punches already on the card plus 3 makes 6, past the 5 a reward, so 1 reward is earned
		// and 1 punch is left.
		assertEquals("Congratulations, you've earned 1 reward.\n\nAdded 3 punches.", alert());
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, coffee().getFreqCouponAvailableRedemptions());
		assertEquals(1, coffee().getFreqCouponPunchCount());

		dialog = start(PunchDialog.class, intent);
		// 3, 3.5 is the last key of the bottom row, cancel, which closes the dialog without a
		// punch.
		press(keypad(dialog), 3, 3.5f); // cancel
		assertTrue(dialog.isFinishing());
		// 2 + 1 + 3 = 6 punches in all.
		assertEquals(6, coffee().getTotalPunchCount());

		assertEquals(0, logged("messagepunched", "loyalty_coffee"));
		poll();
		// Each accepted entry is logged once on the poll, and the last log line carries the
		// running total of 6.
		assertEquals(3, logged("messagepunched", "loyalty_coffee"));
		assertTrue(mServer.log().get(mServer.log().size() - 1).contains(" loyalty_coffee 6 "));
	}

	@Test
	public void redeemDialogOpensOnlyWithARewardAndRedeemsByCodeLoggedOnThePoll() throws Exception {
		// This first poll brings the codes before any dialog opens.
		poll();
		// ten punches by the manager's code: two rewards
		Intent punch = punchIntent();
		Keypad keypad = keypad(start(PunchDialog.class, punch));
		// Nine pluses from a count of 1 give 10 punches, which at 5 a reward make 2 rewards with
		// none left over.
		for (int i = 1; i < 10; i++) {
			plus(keypad);
		}
		type(keypad, MANAGER);
		button(AlertDialog.BUTTON_POSITIVE);
		// Back goes from the punch card to the front, and pause and resume redraw its counts.
		key();
		mController.pause().resume();
		assertEquals("1 5 2", counts(0));

		// The rewards row starts the redeem dialog.
		row(3);
		Intent intent = Shadows.shadowOf(mActivity).getNextStartedActivity();
		assertEquals(RedeemDialog.class.getName(), intent.getComponent().getClassName());
		RedeemDialog dialog = start(RedeemDialog.class, intent);
		keypad = keypad(dialog);
		plus(keypad);
		plus(keypad); // no more than the rewards earned
		// An extra digit typed before the employee code does not stop the code from being
		// accepted.
		type(keypad, "9" + EMPLOYEE);
		assertEquals("Redeemed 2 rewards.", alert());
		button(AlertDialog.BUTTON_POSITIVE);
		assertTrue(dialog.isFinishing());
		assertEquals(0, coffee().getFreqCouponAvailableRedemptions());
		// nothing left to redeem: it closes at once
		assertTrue(start(RedeemDialog.class, intent).isFinishing());

		poll(); // the punch dialog's
		poll();
		// The redemption is logged once, although two polls ran.
		assertEquals(1, logged("messageredeemed", "loyalty_coffee"));
	}

	private void key() {
		// Sends a full back press, down then up, to the activity; idling lets the flip or finish
		// it causes take effect.
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** Legacy graphics measure no text; this gives text the width measureText gives and the text size as height. */
	@Implements(Paint.class)
	public static class TextBoundsPaint extends ShadowPaint {
		@Implementation
		protected void getTextBounds(String text, int start, int end, Rect bounds) {
			// The bounds run from 0 to the measured width across and from -size to 0 up from the
			// baseline; for example under FontPaint, "ab" at size 10 gives 0,-10 to 10,0.
			bounds.set(0, -(int) getTextSize(), (int) measureText(text, start, end), 0);
		}
	}

	/** Text as a font draws it: each character half the text size wide. */
	@Implements(Paint.class)
	public static class FontPaint extends TextBoundsPaint {
		@Implementation
		protected float measureText(String text, int start, int end) {
			// For example, 4 characters at size 12 measure 24.
			return (end - start) * getTextSize() / 2;
		}
	}

	/** Which page dot is filled; -1 when the locked container draws none. */
	private int dot() {
		ShadowCanvas canvas = draw(mActivity.getWindow().getDecorView());
		if (canvas.getCirclePaintHistoryCount() == 0) {
			return -1;
		}
		assertEquals(2, canvas.getCirclePaintHistoryCount());
		// Two dots are drawn, one per card, and the current card's dot is the filled one, so a
		// stroked first circle means card 1 is current.
		return (canvas.getDrawnCircle(0).paint.getStyle() == Paint.Style.STROKE) ? 1 : 0;
	}

	@Test
	@Config(shadows = TextBoundsPaint.class)
	public void swipeMovesToNextCardAndDotUnlessLockedOptionsButtonOpensMenu() {
		open();
		assertEquals(0, dot());
		swipe(400, 370); // within the threshold: stays
		assertEquals(0, mSwipe.getScrollX());
		swipe(400, 80);
		// A full swipe scrolls by one screen width, 470, to card 1.
		assertEquals(470, mSwipe.getScrollX());
		assertEquals(1, dot());

		// the options button in the bottom right corner
		assertNull(Shadows.shadowOf(mActivity).getOptionsMenu());
		// The bottom-right pixel, 469,319, lies within the options button.
		tap(mSwipe, 469, 319);
		assertNotNull(Shadows.shadowOf(mActivity).getOptionsMenu());

		// locked while the punch card or the terms show (Robolectric's WebView takes no touches, so
		// the terms' lock shows in the dots alone)
		showBack(1);
		assertEquals(-1, dot());
		// While the container is locked, a swipe back leaves the scroll on card 1.
		swipe(80, 400);
		assertEquals(470, mSwipe.getScrollX());
		card(90, 65);
		assertEquals(-1, dot());
		// Two back presses step out of the terms and then the punch card, which unlocks the
		// container.
		key();
		key();
		swipe(80, 400);
		assertEquals(0, mSwipe.getScrollX());
		assertEquals(0, dot());
	}
}
