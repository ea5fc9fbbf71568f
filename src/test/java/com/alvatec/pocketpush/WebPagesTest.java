/*
 * Opens web and rootWeb pages and ViewPDF with ContentPagesTest's helpers and checks how the
 * WebViewClient routes each kind of link. nbpage links open app pages, PDFs go to ViewPDF, file
 * and http pages load in place, and other schemes go to an ACTION_VIEW intent. ViewPDF is checked
 * for three outcomes: a payload PDF is copied to external storage and handed to a viewer, an
 * online PDF gets a toast, and a missing one gets a dialog.
 */
package com.alvatec.pocketpush;

import static com.alvatec.pocketpush.ContentPagesTest.assertStarted;
import static com.alvatec.pocketpush.ContentPagesTest.first;
import static com.alvatec.pocketpush.ContentPagesTest.next;
import static com.alvatec.pocketpush.ContentPagesTest.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** web and rootWeb pages and their links, and ViewPDF. */
public class WebPagesTest extends AppTest {

	/**
	 * A PDF inside the app's assets, used by both the link test and the copy test.
	 */
	private static final String PDF = "file:///android_asset/payload/pages/content/manual.pdf";

	@Test
	public void webLoadsItsFileAndRoutesLinks() {
		Activity activity = open("webPage", null);
		WebView web = first(activity, WebView.class);
		String base = "file:///android_asset/payload/pages/content/";
		assertEquals(base + "web.html", Shadows.shadowOf(web).getLastLoadedUrl());
		// Zoom controls are on for web pages; the rootWeb check further down expects them off.
		assertTrue(web.getSettings().getBuiltInZoomControls());

		WebViewClient client = Shadows.shadowOf(web).getWebViewClient();
		// true means the client handled the link itself, so the web view loads nothing.
		assertTrue(client.shouldOverrideUrlLoading(web, "nbpage://spin"));
		assertStarted(activity, "spin", null);
		client.shouldOverrideUrlLoading(web, PDF);
		Intent pdf = next(activity);
		assertEquals(ViewPDF.class.getName(), pdf.getComponent().getClassName());
		assertEquals(PDF, pdf.getStringExtra("data"));
		// Other payload files load in the same web view instead of starting an activity.
		client.shouldOverrideUrlLoading(web, base + "more.html");
		assertEquals(base + "more.html", Shadows.shadowOf(web).getLastLoadedUrl());
		client.shouldOverrideUrlLoading(web, "http://localhost/shop");
		assertEquals("http://localhost/shop", Shadows.shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getLoadWithOverviewMode());
		client.shouldOverrideUrlLoading(web, "mailto:shop@example.com");
		Intent mail = next(activity);
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals(Uri.parse("mailto:shop@example.com"), mail.getData());
		// next consumed every activity started so far, so nothing else was started.
		assertEquals(null, next(activity));

		// back walks the web view's history while it has one
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		Shadows.shadowOf(web).setCanGoBack(true);
		// While the web view has history, the back key is consumed and goes one page back.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, Shadows.shadowOf(web).getGoBackInvocations());
		Shadows.shadowOf(web).setCanGoBack(false);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// With no history the count stays 1, so back no longer calls goBack.
		assertEquals(1, Shadows.shadowOf(web).getGoBackInvocations());

		// rootWeb: its file loads; webAutoSize counts only on web pages
		activity = open("guide", null);
		web = first(activity, WebView.class);
		assertEquals(base + "guide.html", Shadows.shadowOf(web).getLastLoadedUrl());
		assertFalse(web.getSettings().getBuiltInZoomControls());
		// The query after the page name becomes the data the page opens with, here Tools.
		Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "nbpage://categoryList?Tools");
		assertStarted(activity, "categoryList", "Tools");

		// a web page whose file is a PDF hands it to ViewPDF and closes
		activity = open("manual", null);
		assertEquals(PDF, next(activity).getStringExtra("data"));
		// The page starts ViewPDF and finishes itself in the same step.
		assertTrue(activity.isFinishing());
	}

	private static Activity pdf(String url) {
		Intent intent = new Intent().putExtra("data", url);
		return Robolectric.buildActivity(ViewPDF.class, intent).setup().get();
	}

	@Test
	public void viewPdfCopiesThePayloadPdfAndStartsAViewer() throws Exception {
		Activity activity = pdf(PDF);
		File copy = new File(Environment.getExternalStorageDirectory(), "AlvaTec/exampleappmanual.pdf");
		byte[] original;
		try (InputStream in = app().getAssets().open("payload/pages/content/manual.pdf")) {
			original = in.readAllBytes();
		}
		// The copy must match the asset byte for byte.
		assertArrayEquals(original, Files.readAllBytes(copy.toPath()));
		Intent viewer = next(activity);
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals(Uri.fromFile(copy), viewer.getData());
		// The viewer intent carries the file URI and the PDF MIME type, and names no component.
		assertEquals("application/pdf", viewer.getType());
		assertTrue(activity.isFinishing());

		// an online PDF gets a notice
		activity = pdf("http://localhost/manual.pdf");
		assertEquals("Online PDFs are not supported at this time", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		// An online PDF starts nothing and finishes at once.
		assertEquals(null, next(activity));

		// a PDF missing from the payload: the notice, and dismissing it closes
		activity = pdf("file:///android_asset/payload/pages/content/none.pdf");
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please insert an SD card to permit PDF viewing",
				Shadows.shadowOf(dialog).getMessage().toString());
		// Unlike the other two cases, the activity stays open until the dialog is dismissed.
		assertFalse(activity.isFinishing());
		dialog.dismiss();
		// idle(0) lets the dismissal reach the activity before the finishing check.
		ContentPagesTest.idle(0);
		assertTrue(activity.isFinishing());
	}
}
