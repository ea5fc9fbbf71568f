/*
 * Test base that hands out the application object and resets static fields by reflection after
 * each test.
 */
package com.alvatec.pocketpush;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.alvatec.sti.Main;

/**
 * Base of the tests: Robolectric makes a new Main for each test, while the app's static state
 * (Local's instance, PollingReceiver's frequency, PollingService's handler) lives on across tests in
 * one sandbox. It is cleared after each test, as a new process would have it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected Main app() {
		return (Main) RuntimeEnvironment.getApplication();
	}

	@After
	public void clearStaticState() throws Exception {
		// Fields are looked up by name, so renaming any of them makes every test fail here with
		// NoSuchFieldException.
		clear(Local.class, "mInstance", null);
		clear(PollingReceiver.class, "mPollingFrequency", 0);
		clear(PollingService.class, "mHandler", null);
	}

	private static void clear(Class<?> klass, String name, Object value) throws Exception {
		Field field = klass.getDeclaredField(name);
		field.setAccessible(true);
		// The null receiver works because these fields are static. For the int field, Field.set
		// unboxes the boxed 0.
		field.set(null, value);
	}
}
