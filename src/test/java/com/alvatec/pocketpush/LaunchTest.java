/*
 * Checks what a fresh Main holds after start, and what it keeps across a simulated process
 * restart.
 */
package com.alvatec.pocketpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;

import org.json.JSONObject;
import org.junit.Test;

import com.alvatec.sti.Main;

public class LaunchTest extends AppTest {

	@Test
	public void mainStartsWithPayloadAndDefaults() {
		Main app = app();
		assertNotNull(app.mId);
		assertEquals("home", app.mPayload.getRootPage());
		assertEquals(60 * 60, app.mLocal.getBackgroundPollingFrequency());
		assertEquals(15 * 60, app.mLocal.getForegroundPollingFrequency());
		Bitmap missing = app.mPayload.getImage("pages/none.png");
		// A missing image still yields a bitmap, 64 px wide, rather than null.
		assertEquals(64, missing.getWidth());
	}

	@Test
	public void newStartKeepsDeviceIdSettingsAndStoredMessages() throws Exception {
		Main app = app();
		String id = app.mId;
		app.mLocal.setForegroundPollingFrequency(120);
		Message msg = Message.create(app, new Message(new JSONObject().put(Message.MSGID, "m1")
				.put(Message.CHANNEL, Message.CHANNEL_EVENTS)));
		msg.write(app);
		// a new process: no static state, a new Local, Crypto and message map
		new AppTest() {}.clearStaticState();
		// The reset above needs an anonymous subclass because AppTest is abstract. Clearing
		// mMessages also drops the in-memory message map, so the message checked below must come
		// from storage.
		PocketPushApp.mMessages = null;
		app.onCreate();
		assertEquals(id, app.mId);
		assertEquals(120, app.mLocal.getForegroundPollingFrequency());
		assertEquals(60 * 60, app.mLocal.getBackgroundPollingFrequency());
		assertEquals(Message.CHANNEL_EVENTS, Message.read(app, "m1").getChannel());
	}
}
