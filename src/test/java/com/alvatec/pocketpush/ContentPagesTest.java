/*
 * Drives DispatchActivity through Robolectric the way a user would. Helpers build page intents,
 * advance the main looper and the shadow clock, walk the view tree for views and texts, and
 * dispatch touches. Each test opens a page, reads what it shows, and checks the page and data of
 * the activity it starts in reply. Touches move the clock forward, so event times differ and
 * posted animation steps can be run frame by frame.
 */
package com.alvatec.pocketpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSystemClock;

/** The content pages opened as the app opens them: launch, flows, product lists, product details. */
public class ContentPagesTest extends AppTest {

	static Activity open(String page, String data) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.putExtra("page", page);
		if (data != null) {
			intent.putExtra("data", data);
		}
		// Every opened page carries the list home then the page, the same list the launch test
		// sees a tap on home produce.
		intent.putStringArrayListExtra("pages", new ArrayList<String>(Arrays.asList("home", page)));
		return started(intent);
	}

	static Activity started(Intent intent) {
		// setup takes the activity through create, start and resume until it is visible. idle(0)
		// then runs the tasks already due on the main looper without moving the clock.
		Activity activity = Robolectric.buildActivity(DispatchActivity.class, intent).setup().get();
		idle(0);
		return activity;
	}

	static void idle(long ms) {
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Frames of 16 ms: one due task each, as the platform runs posted animation steps. */
	static void frames(int count) {
		for (int i = 0; i < count; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			// A frame runs at most one task, so a burst of due tasks is spread over later frames
			// instead of all running at once.
			if (!Shadows.shadowOf(Looper.getMainLooper()).isIdle()) {
				Shadows.shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
	}

	/**
	 * Walks the tree depth first, parent before children and including the root itself. It appends
	 * matches to found in tree order and returns that same list.
	 */
	static <T extends View> List<T> find(View view, Class<T> klass, List<T> found) {
		if (klass.isInstance(view)) {
			found.add(klass.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				find(((ViewGroup) view).getChildAt(i), klass, found);
			}
		}
		return found;
	}

	static <T extends View> T first(Activity activity, Class<T> klass) {
		// Throws IndexOutOfBoundsException when no view of that class exists under the content
		// view.
		return find(activity.findViewById(android.R.id.content), klass, new ArrayList<T>()).get(0);
	}

	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		for (TextView tv : find(view, TextView.class, new ArrayList<TextView>())) {
			texts.add(tv.getText().toString());
		}
		return texts;
	}

	/** The page and data of the next activity the given one started. */
	static Intent next(Activity activity) {
		// Each call removes the intent it returns from Robolectric's queue, and gives null once
		// none are left.
		return Shadows.shadowOf(activity).getNextStartedActivity();
	}

	static void assertStarted(Activity activity, String page, String data) {
		Intent intent = next(activity);
		assertEquals(DispatchActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(page, intent.getStringExtra("page"));
		assertEquals(data, intent.getStringExtra("data"));
	}

	static void touch(View view, int action, float x, float y) {
		// The 100 ms step before each event gives every event its own time. Gesture detectors then
		// see movement over time, and a down-up pair reads as a 100 ms tap.
		ShadowSystemClock.advanceBy(Duration.ofMillis(100));
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A slow swipe that ends at rest, so it flings nothing. */
	static void swipe(View view, float x, float y, float dx) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		// Three moves to the same point, 100 ms apart, leave the last stretch with no motion, so
		// the velocity at UP is zero.
		touch(view, MotionEvent.ACTION_MOVE, x + dx, y);
		touch(view, MotionEvent.ACTION_MOVE, x + dx, y);
		touch(view, MotionEvent.ACTION_MOVE, x + dx, y);
		touch(view, MotionEvent.ACTION_UP, x + dx, y);
		// 60 frames of 16 ms, 960 ms in all, let the strip settle on its new selection before the
		// caller reads it.
		frames(60);
	}

	static void tap(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with a null convertView builds each row fresh, so every row is read, not
			// only those laid out on screen. A row's texts are joined with a bar.
			rows.add(String.join("|", texts(list.getAdapter().getView(i, null, list))));
		}
		return rows;
	}

	@Test
	public void launchShowsRootRowsAndTapOpensChild() {
		Intent main = new Intent(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		Activity activity = started(main);
		assertTrue(texts(activity.findViewById(android.R.id.content)).contains("Home"));
		ListView list = first(activity, ListView.class);
		assertEquals(Arrays.asList("Browse", "Product list", "Web page", "Guide", "Manual (PDF)", "360 view"),
				rows(list).subList(0, 6));
		Shadows.shadowOf(list).performItemClick(0);
		Intent intent = next(activity);
		assertEquals("browse", intent.getStringExtra("page"));
		assertEquals(Arrays.asList("home", "browse"), intent.getStringArrayListExtra("pages"));
	}

	@Test
	public void flowsSortSwipeAndOpenTheSelection() {
		// general_flow: children by title (All products, then the categories Garden and Tools)
		Activity activity = open("browse", null);
		FlowView flow = first(activity, FlowView.class);
		TextView title = first(activity, Button.class); // the selection's title
		assertEquals("All products", title.getText().toString());
		float y = flow.getHeight() / 2f;
		float x = flow.getWidth() / 2f;
		// The drag starts 30 px right of centre and moves 60 px left, crossing the centre by the
		// same amount. It turns the strip by one, from All products to Garden.
		swipe(flow, x + 30, y, -60);
		assertEquals("Garden", title.getText().toString());
		// the selection is 96 px wide at the centre; its left neighbour lies under its left half,
		// where a tap still opens the selection drawn on top
		tap(flow, x + 40, y);
		assertStarted(activity, "categoryFlow", "Garden");
		tap(flow, x - 30, y);
		assertStarted(activity, "categoryFlow", "Garden");

		// productsByCategory_flow: the category as the page's title, its products as children
		activity = open("categoryFlow", "Tools");
		assertTrue(texts(activity.findViewById(android.R.id.content)).containsAll(Arrays.asList("Tools", "Hammer")));
		flow = first(activity, FlowView.class);
		tap(flow, flow.getWidth() / 2f, flow.getHeight() / 2f);
		assertStarted(activity, "product", "Hammer");

		// allProducts_flow: every product sorted by name (Hammer, Rake, Saw), no title
		activity = open("allFlow", null);
		flow = first(activity, FlowView.class);
		// Starting 40 px right of centre, an 80 px drag to the left moves the selection from
		// Hammer to the second product, Rake.
		swipe(flow, x + 40, y, -80);
		assertEquals(Arrays.asList("", "Rake"), texts(activity.findViewById(android.R.id.content)));
	}

	@Test
	public void productListsShowSpecsAndOpenTheProduct() {
		Activity activity = open("allList", null);
		ListView list = first(activity, ListView.class);
		assertEquals("Products", texts(activity.findViewById(android.R.id.content)).get(0));
		// Each row joins the name with its specs text, where a product's specs sit on separate
		// lines, as with Hammer's 1 kg and Oak handle.
		assertEquals(Arrays.asList("Hammer|1 kg\nOak handle", "Saw|50 cm", "Rake|40 cm"), rows(list));
		Shadows.shadowOf(list).performItemClick(2);
		assertStarted(activity, "product", "Rake");

		activity = open("categoryList", "Tools");
		list = first(activity, ListView.class);
		assertEquals("Tools", texts(activity.findViewById(android.R.id.content)).get(0));
		assertEquals(Arrays.asList("Hammer|1 kg\nOak handle", "Saw|50 cm"), rows(list));
		Shadows.shadowOf(list).performItemClick(1);
		assertStarted(activity, "product", "Saw");
	}

	@Test
	public void productDetailsShowsHtmlImagesAndFollowsLinks() {
		Activity activity = open("product", "Hammer");
		WebView web = first(activity, WebView.class);
		assertEquals("file:///android_asset/payload/products/hammer/details.html",
				Shadows.shadowOf(web).getLastLoadedUrl());
		Gallery gallery = first(activity, Gallery.class);
		assertEquals(2, gallery.getAdapter().getCount());
		ViewAnimator frame = first(activity, ViewAnimator.class);
		AdapterView.OnItemClickListener thumbs = gallery.getOnItemClickListener();
		// Thumbnail 1 shows frame child 1 and thumbnail 0 shows child 2. Child 0 is where a tap on
		// an open image returns.
		thumbs.onItemClick(gallery, null, 1, 1);
		assertEquals(1, frame.getDisplayedChild());
		thumbs.onItemClick(gallery, null, 0, 0);
		assertEquals(2, frame.getDisplayedChild());
		View image = frame.getCurrentView();
		touch(image, MotionEvent.ACTION_DOWN, 5, 5);
		touch(image, MotionEvent.ACTION_MOVE, 60, 5);
		touch(image, MotionEvent.ACTION_UP, 60, 5);
		assertEquals(2, frame.getDisplayedChild()); // a drag moves the image, only a tap closes it
		tap(image, 5, 5);
		assertEquals(0, frame.getDisplayedChild());

		// The client's URL hook is called directly, as the WebView would call it when a link is
		// followed.
		android.webkit.WebViewClient client = Shadows.shadowOf(web).getWebViewClient();
		client.shouldOverrideUrlLoading(web, "file:///android_asset/payload/pages/content/manual.pdf");
		Intent pdf = next(activity);
		assertEquals(ViewPDF.class.getName(), pdf.getComponent().getClassName());
		assertEquals("file:///android_asset/payload/pages/content/manual.pdf", pdf.getStringExtra("data"));
		// The nbpage scheme carries the page as host and the data as query: here categoryList and
		// Tools.
		client.shouldOverrideUrlLoading(web, "nbpage://categoryList?Tools");
		assertStarted(activity, "categoryList", "Tools");
		// Null shows that each link started one activity only, since next removed both.
		assertNull(next(activity));
	}
}
