package com.alvatec.pocketpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.alvatec.sti.Main;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void mainStartsWithPayloadAndDefaults() {
		Main app = (Main) RuntimeEnvironment.getApplication();
		assertNotNull(app.mId);
		assertEquals("home", app.mPayload.getRootPage());
		assertEquals(60 * 60, app.mLocal.getBackgroundPollingFrequency());
		Bitmap missing = app.mPayload.getImage("pages/none.png");
		assertEquals(64, missing.getWidth());
	}
}
