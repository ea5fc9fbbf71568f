/*
 * Opens the wallpaper, credits, carousel and image map pages in DispatchActivity by page name, and
 * checks what they show and what taps start. Views are found by the numeric ids the pages give
 * them. Robolectric shadows record the wallpaper bitmap, toasts, dialogs and the paths drawn on a
 * canvas.
 */
package com.alvatec.pocketpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.w3c.dom.Element;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowToast;

public class GalleryPagesTest extends AppTest {

	private DispatchActivity open(String page) {
		// An explicit intent carries only a page name. The looper is then run until idle, so any
		// work the page posts while starting has finished before the test looks.
		Intent intent = new Intent(app(), DispatchActivity.class).putExtra("page", page);
		DispatchActivity activity = Robolectric.buildActivity(DispatchActivity.class, intent).setup().get();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static ShadowCanvas drawnCorners(View web) {
		// A 1 by 1 bitmap is enough, because the shadow canvas records each drawn path and paint
		// whatever the size, and that record is what the caller reads.
		Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		web.draw(canvas);
		return Shadows.shadowOf(canvas);
	}

	@Test
	public void wallpaperButtonSetsThePictureAndTells() {
		DispatchActivity activity = open("wallpaper");
		Bitmap picture = ((BitmapDrawable) ((ImageView) activity.findViewById(1002)).getDrawable()).getBitmap();
		assertEquals(120, picture.getWidth());

		activity.findViewById(1001).performClick();
		// The shadow keeps the bitmap last set for the system wallpaper. sameAs then compares its
		// pixels with those of the bitmap the page shows.
		Bitmap set = Shadows.shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
		assertTrue(picture.sameAs(set));
		assertEquals("The wallpaper has been set.", ShadowToast.getTextOfLatestToast());

		// without a wallpaper manager the page is not offered
		app().mHasWallpaper = false;
		DispatchActivity.startPage(activity, "wallpaper");
		assertNull(ContentPagesTest.next(activity));
		// Not offered means no activity starts and an alert dialog opens instead.
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void creditsShowVersionAndTheLogoOpensTestDevice() {
		DispatchActivity activity = open("credits");
		String text = ((TextView) activity.findViewById(1002)).getText().toString();
		assertTrue(text.startsWith("App copyright 2012\n"));
		assertTrue(text.endsWith("\nversion 1.0"));
		ImageView logo = activity.findViewById(1003);
		assertNotNull(logo.getDrawable());
		RoundedWebView web = activity.findViewById(1004);
		assertEquals("file:///android_asset/payload/pages/gallery/credits.html", Shadows.shadowOf(web).getLastLoadedUrl());
		// the corners outside the rounding take the page's colour, and stay unpainted over a bgImage
		assertEquals(0xFF37474F, drawnCorners(web).getDrawnPathPaint(0).getColor());

		// a press opens the test device screen only once held over 5 seconds
		logo.dispatchTouchEvent(MotionEvent.obtain(0, 5000, MotionEvent.ACTION_MOVE, 1, 1, 0));
		assertNull(ContentPagesTest.next(activity));
		// Both presses have down time 0, so the event time is how long the logo has been held.
		// 5000 ms above was not over 5 seconds; 5001 here is.
		logo.dispatchTouchEvent(MotionEvent.obtain(0, 5001, MotionEvent.ACTION_MOVE, 1, 1, 0));
		assertEquals(TestDevice.class.getName(), ContentPagesTest.next(activity).getComponent().getClassName());
		// The credits activity finishes as it hands over to the test device screen.
		assertTrue(activity.isFinishing());

		// a registered test device opens it with a click
		app().mLocal.setTestDeviceRegistered();
		activity = open("credits");
		activity.findViewById(1003).performClick();
		assertEquals(TestDevice.class.getName(), ContentPagesTest.next(activity).getComponent().getClassName());

		((Element) app().mPayload.getPageNode("credits")).setAttribute("bgImage", "gallery/wallpaper.png");
		// The attribute is set on the payload's in-memory page node, so this new open of credits
		// reads it. The view then draws no path paint at all.
		assertEquals(0, drawnCorners(open("credits").findViewById(1004)).getPathPaintHistoryCount());
	}

	/** As the platform does and Robolectric's legacy Bitmap doesn't: an immutable source at its own size comes back itself. */
	@Implements(Bitmap.class)
	public static class PlatformScaledBitmap extends ShadowLegacyBitmap {
		@Implementation
		protected static Bitmap createScaledBitmap(Bitmap source, int width, int height, boolean filter) {
			// Only an immutable bitmap asked for at its exact size comes back unchanged. Every
			// other request still scales through the legacy shadow.
			if (!source.isMutable() && width == source.getWidth() && height == source.getHeight())
				return source;
			return ShadowLegacyBitmap.createScaledBitmap(source, width, height, filter);
		}
	}

	@Test
	@Config(shadows = PlatformScaledBitmap.class)
	public void carouselShowsTheChildImagesAndATapOpensOneAfterItsAnimation() {
		DispatchActivity activity = open("carousel");
		CarouselView carousel = activity.findViewById(1003);
		assertEquals(3, carousel.getChildCount());
		for (int i = 0; i < 3; i++)
			assertTrue(carousel.getChildAt(i) instanceof ImageView);
		// the logo, at its own size, keeps its bitmap
		assertFalse(((BitmapDrawable) ((ImageView) activity.findViewById(1001)).getDrawable()).getBitmap().isRecycled());
		assertNotNull(activity.findViewById(1002)); // options bar

		// the front image is item 0, the first child page
		View front = carousel.getSelectedView();
		ContentPagesTest.tap(carousel, front.getLeft() + front.getWidth() / 2, front.getTop() + front.getHeight() / 2);
		// The tap starts nothing at once. The page opens only after a second of looper time, once
		// the animation has run.
		assertNull(ContentPagesTest.next(activity));
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("wallpaper", ContentPagesTest.next(activity).getStringExtra("page"));
	}

	@Test
	public void imageMapTapsOpenTheirAreasPage() {
		DispatchActivity activity = open("imageMap");
		ViewGroup page = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		ImageView map = (ImageView) page.getChildAt(0);
		// points in the image's own pixels, placed on screen as the view shows the image
		float[] points = { 50, 50, 100, 100, 150, 150 };
		// mapPoints moves the three image-pixel points through the view's current image matrix, so
		// the taps land on those image pixels whatever the view size.
		map.getImageMatrix().mapPoints(points);
		ContentPagesTest.tap(map, points[2], points[3]);
		// The point (100, 100) lies in no area and opens nothing.
		assertNull(ContentPagesTest.next(activity));
		ContentPagesTest.tap(map, points[0], points[1]);
		assertEquals("credits", ContentPagesTest.next(activity).getStringExtra("page"));
		ContentPagesTest.tap(map, points[4], points[5]);
		assertEquals("wallpaper", ContentPagesTest.next(activity).getStringExtra("page"));
	}
}
