/*
 * Runs the TestDevice screen against the push server. Check asks whether the device is a test
 * device, Enable registers it with a password and Disable removes it; each answer shows in the
 * status row, and errors show in a dialog. Views are found by numeric id: 1008 is Check, 1006
 * Enable, 1007 Disable, 1004 the password row and 1001 the status row.
 */
package com.alvatec.pocketpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class TestDeviceTest extends PushServerTest {

	private TestDevice mScreen;

	// taps the button and waits until the server's answer has come back on the main thread
	private String tap(int id) throws Exception {
		Button button = (Button) mScreen.findViewById(id);
		assertTrue(button.performClick());
		return answer();
	}

	/**
	 * The loop waits until Check is enabled again, idling the main looper every 10 ms for up to 30
	 * seconds, and then reads the status.
	 */
	private String answer() throws Exception {
		long end = System.currentTimeMillis() + 30000;
		Button check = (Button) mScreen.findViewById(1008);
		do {
			assertTrue("no answer", System.currentTimeMillis() < end);
			Thread.sleep(10);
			// Idling each round lets the answer posted to the main thread update the screen.
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		} while (!check.isEnabled());
		// The status text is the second child of row 1001.
		return ((TextView) ((LinearLayout) mScreen.findViewById(1001)).getChildAt(1)).getText().toString();
	}

	private static String dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no dialog has shown since the last reset.
		return dialog == null ? null : Shadows.shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void checkEnableDisableAgainstTheServer() throws Exception {
		PocketPushApp app = app();
		ActivityController<TestDevice> controller = Robolectric.buildActivity(TestDevice.class).setup();
		mScreen = controller.get();
		assertEquals("Non-Test Device", tap(1008));
		EditText password = (EditText) ((TableRow) mScreen.findViewById(1004)).getChildAt(1);

		password.setText("wrong");
		assertEquals("Non-Test Device", tap(1006));
		assertEquals("Illegal Password", dialog());
		// A wrong password leaves the server unchanged as well as the screen.
		assertFalse(mServer.isTestDevice(app.mId));

		password.setText("tester");
		assertEquals("Test Device", tap(1006));
		assertTrue(mServer.isTestDevice(app.mId));
		assertTrue(app.mLocal.isTestDeviceRegistered());
		assertEquals("tester", app.mLocal.getTestDevicePassword());

		// Check asks the server, not the stored flag
		app.mLocal.setTestDevice(false);
		assertEquals("Test Device", tap(1008));
		assertTrue(app.mLocal.isTestDevice());

		assertEquals("Non-Test Device", tap(1007));
		assertFalse(mServer.isTestDevice(app.mId));

		// server down: an error, and the stored status stays
		mServer.stop();
		app.mLocal.setTestDevice(true);
		// The stored flag still reads Test Device because the failed check leaves it untouched.
		assertEquals("Test Device", tap(1008));
		assertEquals("Server Error", dialog());

		// the screen goes while a check runs: its answer shows nothing on the window that is gone
		ShadowAlertDialog.reset();
		mScreen.findViewById(1008).performClick();
		controller.pause().stop().destroy();
		// Still waits on the destroyed screen's Check button, which is enabled again once the
		// request ends.
		answer();
		assertNull(dialog());
	}
}
