/*
 * Launches the app for a person to look at rather than to assert anything. It runs the first poll,
 * opens one page, prints its visible texts, its web view URLs and any activity it started, and
 * writes a PNG of the window. The runner chooses the graphics mode before Robolectric starts.
 */
package com.alvatec.pocketpush;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The start command, not a test (the test command's default includes don't match its name):
 * {@code mvn -q test -Dtest=StartApp [-Dpage=<pageName>]}. Robolectric creates Main; the push
 * server stand-in runs on loopback with pocketpush.server pointed at it (PushServerTest) and the
 * poll Main started runs; then DispatchActivity opens with MAIN (or the named page, or the activity
 * it hands that page to), prints the page's texts and saves target/screen.png. Robolectric's native
 * graphics draw the screenshot; it ships them for all but Linux on Arm, where the start runs with
 * its plain graphics and the screenshot stays blank.
 */
@RunWith(StartApp.Runner.class)
public class StartApp extends PushServerTest {

	/**
	 * The property is set while the argument to the super constructor is built, which is the only
	 * point before RobolectricTestRunner's constructor runs.
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> klass) throws InitializationError {
			super(withNativeGraphicsWhereShipped(klass));
		}

		private static Class<?> withNativeGraphicsWhereShipped(Class<?> klass) {
			// Only Linux on an architecture other than amd64 keeps the default mode; every other
			// system, and Linux on amd64, gets NATIVE.
			if (!System.getProperty("os.name").startsWith("Linux") || System.getProperty("os.arch").equals("amd64")) {
				System.setProperty("robolectric.graphicsMode", "NATIVE");
			}
			return klass;
		}
	}

	@Test
	public void start() throws Exception {
		// Runs the poll Main.onCreate started, so the messages are in place before the page opens.
		poll();
		String page = System.getProperty("page");
		Intent intent = new Intent(Intent.ACTION_MAIN);
		if (page != null && !page.isEmpty()) {
			// The fresh intent drops ACTION_MAIN, and the pages list puts the root page before the
			// named page as the trail.
			intent = new Intent().putExtra("page", page);
			intent.putStringArrayListExtra("pages", new ArrayList<String>(Arrays.asList(app().mPayload.getRootPage(), page)));
		}
		Activity activity = ContentPagesTest.started(intent);
		// a page in an activity of its own (location_map): the dispatcher hands it on and finishes
		Intent handedOn = activity.isFinishing() ? Shadows.shadowOf(activity).getNextStartedActivity() : null;
		if (handedOn != null) {
			activity = Robolectric.buildActivity(Class.forName(handedOn.getComponent().getClassName())
					.asSubclass(Activity.class), handedOn).setup().get();
		}
		View screen = activity.getWindow().getDecorView();
		System.out.println("== " + (page == null ? app().mPayload.getRootPage() : page) + " ("
				+ PocketPushApp.mMessages.size() + " messages from the push server)");
		for (TextView text : ContentPagesTest.find(screen, TextView.class, new ArrayList<TextView>())) {
			// Hidden or empty text views are skipped, so only text that shows on screen is
			// printed.
			if (text.isShown() && text.getText().length() > 0) {
				System.out.println(text.getText());
			}
		}
		for (WebView web : ContentPagesTest.find(screen, WebView.class, new ArrayList<WebView>())) {
			System.out.println("web view: " + Shadows.shadowOf(web).getLastLoadedUrl());
		}
		Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
		if (next != null) {
			System.out.println("started: " + next);
		}
		// Math.max keeps the bitmap at least 1 by 1, because createBitmap rejects a zero size, as
		// for a window never laid out.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
				Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream fails if the target
		// folder does not exist.
		File file = new File("target/screen.png");
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file.getAbsolutePath());
	}
}
