package com.alvatec.pocketpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;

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
		assertEquals(64, missing.getWidth());
	}
}
