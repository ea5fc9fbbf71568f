/*
 * Drives the 360 view and the options menu, bar and button inside activities opened with
 * ContentPagesTest's helpers. The four spin images differ only in width, so the view's current
 * frame is read by drawing the view onto a Canvas that records the width of the last bitmap drawn.
 * Timing is checked by idling for a number of milliseconds, so each frame change can be traced
 * from the play state and the speed set.
 */
package com.alvatec.pocketpush;

import static com.alvatec.pocketpush.ContentPagesTest.assertStarted;
import static com.alvatec.pocketpush.ContentPagesTest.first;
import static com.alvatec.pocketpush.ContentPagesTest.idle;
import static com.alvatec.pocketpush.ContentPagesTest.open;
import static com.alvatec.pocketpush.ContentPagesTest.started;
import static com.alvatec.pocketpush.ContentPagesTest.tap;
import static com.alvatec.pocketpush.ContentPagesTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Shadows;

/** 360view, and the global options: menu, bar and button. */
public class SpinAndOptionsTest extends AppTest {

	/** Width of the image the view draws: the spin images are 100, 110, 120 and 130 wide. */
	private static int shown(View view) {
		// An array lets the anonymous Canvas write the result; it stays 0 if the view draws no
		// bitmap.
		final int[] width = { 0 };
		// Only this drawBitmap overload is overridden, so a bitmap drawn through another overload
		// goes unrecorded.
		view.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
				width[0] = bitmap.getWidth();
			}
		});
		return width[0];
	}

	private static Bitmap shownOn(ImageButton button) {
		// The same Bitmap instance means the same icon, which lets assertSame tell play from
		// pause.
		return ((BitmapDrawable) button.getDrawable()).getBitmap();
	}

	@Test
	public void spinShowsTemplateImagesPlaysPausesAndTurnsOnDragFlingAndSpeed() {
		Activity activity = open("spin", null);
		Images360View view = first(activity, Images360View.class);
		ImageButton button = first(activity, ImageButton.class);
		// The first image, 100 wide, shows on opening.
		assertEquals(100, shown(view));

		// a drag of a quarter of the width's half turns one image on
		touch(view, MotionEvent.ACTION_DOWN, 200, 100);
		// One eighth of the width is a quarter of its half; the extra 5 px carries the move past
		// it, so the 110 image shows.
		touch(view, MotionEvent.ACTION_MOVE, 200 - view.getWidth() / 8 - 5, 100);
		assertEquals(110, shown(view));

		// play shows pause and turns the images back one by one; pause shows play and stops
		Bitmap play = shownOn(button);
		button.performClick();
		assertNotSame(play, shownOn(button));
		// After 400 of idling the turn has gone back from 110 to 100, and after another 400 it
		// wraps to 130, the last of the four.
		idle(400);
		assertEquals(100, shown(view));
		idle(400);
		assertEquals(130, shown(view));
		button.performClick();
		assertSame(play, shownOn(button));
		// A long idle with no change confirms that pause stopped the turn.
		idle(2000);
		assertEquals(130, shown(view));

		// a fling turns one image on, whatever its speed
		touch(view, MotionEvent.ACTION_DOWN, 200, 100);
		touch(view, MotionEvent.ACTION_MOVE, 170, 100);
		touch(view, MotionEvent.ACTION_UP, 140, 100);
		// A leftward fling from 130 wraps forward one step to 100, even though it covered 60 px.
		assertEquals(100, shown(view));

		// moving the speed bar starts the turn at its speed: 500 ms a turn, 125 ms an image
		SeekBar speed = first(activity, SeekBar.class);
		// Calls the listener as a user's drag would, with progress 100 and fromUser true.
		Shadows.shadowOf(speed).getOnSeekBarChangeListener().onProgressChanged(speed, 100, true);
		assertNotSame(play, shownOn(button));
		idle(130);
		// The turn runs backwards from 100: after 130 it shows 130, and after 125 more it shows
		// 120, one image every 125.
		assertEquals(130, shown(view));
		idle(125);
		assertEquals(120, shown(view));

		// a pause and play at once keep one turn going: one image in 125 ms
		button.performClick();
		button.performClick();
		idle(130);
		// Had the double tap started a second turn, two images would pass in 130 and 100 would
		// show; 110 means one step from 120.
		assertEquals(110, shown(view));

		// the window going with the page stops the turn
		activity.getWindowManager().removeViewImmediate(activity.getWindow().getDecorView());
		// Removing the decor view takes the view off its window, and that stops the animation.
		assertFalse(view.isAnimating());
	}

	@Test
	public void spinWithoutImagesTurnsNothing() {
		// as a template that matches no file leaves it
		Images360View view = new Images360View(open("spin", null));
		touch(view, MotionEvent.ACTION_DOWN, 10, 10);
		touch(view, MotionEvent.ACTION_MOVE, 60, 10);
		view.startAnimation();
		assertFalse(view.isAnimating());
	}

	/**
	 * Lists the option titles in menu order.
	 */
	private static List<String> menu(Activity activity) {
		Menu menu = Shadows.shadowOf(activity).getOptionsMenu();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle().toString());
		}
		return titles;
	}

	@Test
	public void optionsMenuBarAndButtonOpenGlobalOptions() {
		Activity home = started(new Intent(Intent.ACTION_MAIN));
		home.openOptionsMenu();
		assertEquals(List.of("Web", "Spin", "Browse"), menu(home));
		// Item 1 is Spin, the second title checked above.
		home.onOptionsItemSelected(Shadows.shadowOf(home).getOptionsMenu().getItem(1));
		assertStarted(home, "spin", null);

		// pages already on the trail are left out
		Activity web = open("webPage", null);
		web.openOptionsMenu();
		// Web is left out because webPage is on this activity's trail.
		assertEquals(List.of("Spin", "Browse"), menu(web));

		// the bar: one image button per listed option; the middle one is Spin
		Options.Bar bar = new Options.Bar(home, app());
		bar.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST));
		bar.layout(0, 0, 320, bar.getMeasuredHeight());
		// x 160 is the centre of 320 px, which falls on the middle of three buttons, Spin.
		tap(bar, 160, bar.getMeasuredHeight() / 2f);
		assertStarted(home, "spin", null);

		// the options button, on the carousel in that mode, opens the menu
		Activity carousel = open("carouselButton", null);
		// Clicking the button opens the same three options the home screen lists.
		first(carousel, RoundedButton.class).performClick();
		assertEquals(List.of("Web", "Spin", "Browse"), menu(carousel));
	}
}
