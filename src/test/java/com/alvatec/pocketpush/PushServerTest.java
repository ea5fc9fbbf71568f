/*
 * Starts a push server before each test and stops it afterwards, and gives the tests helpers to
 * run a poll, count logged requests and edit the server's messages. Each test gets its own
 * temporary copy of the data folder, so edits made by putMessage, retract or write never reach
 * stubs/pushserver/data or another test. startServer must run before any helper, since they all
 * use mServer or mData. The system property is set only after the server has its port.
 */
package com.alvatec.pocketpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import pushserver.PushServer;

/**
 * Base of the tests that talk to the push server: before each test the stand-in
 * (stubs/pushserver) starts on a free loopback port with a fresh copy of stubs/pushserver/data in
 * {@link #mData}, and the system property pocketpush.server points the app at it.
 * <p>
 * {@link #poll()} runs the poll that {@link PollingReceiver#doOnce} started as the platform runs
 * it (Main.onCreate starts the first one; start another with
 * {@code PollingReceiver.doOnce(app())}). The shipped data gives messages a1 (announcement), c1
 * (coupon, 2 redemptions), e1 (event) and codes1 (CodeUpdate: STAFF1, BOSS99).
 * <p>
 * To add or change a message, call {@link #putMessage} (or write {@code mData/messages/<id>/}:
 * message.xml holds one messageinfo element, the other files are the content zip); the server
 * reads them on each request and sends a changed message again. {@link #retract} retracts one.
 * {@link #logged} counts this device's logged requests of a type for a message;
 * {@code mServer.log()} gives them all ("messageredeemed <device> <id> <total> <date>").
 */
public abstract class PushServerTest extends AppTest {

	/**
	 * PollingTest sets this to an unreachable address mid-test; stopServer clears it so no later
	 * test inherits that value.
	 */
	protected static final String PROPERTY = "pocketpush.server";

	protected PushServer mServer;
	protected File mData;

	@Before
	public void startServer() throws Exception {
		Path from = new File("stubs/pushserver/data").toPath();
		Path to = Files.createTempDirectory("pushserver");
		try (Stream<Path> paths = Files.walk(from)) {
			// Files.walk lists a folder before its contents, so each folder is created before its
			// files are copied into it.
			for (Path p : (Iterable<Path>) paths::iterator) {
				// The root is skipped because createTempDirectory already made it; copying it
				// would fail with FileAlreadyExistsException.
				if (!p.equals(from)) {
					Files.copy(p, to.resolve(from.relativize(p).toString()));
				}
			}
		}
		mData = to.toFile();
		// Port 0 lets the server take any free port; getUrl then reports the port it chose.
		mServer = PushServer.start(0, mData);
		System.setProperty(PROPERTY, mServer.getUrl());
	}

	@After
	public void stopServer() throws Exception {
		System.clearProperty(PROPERTY);
		// mServer stays null if startServer failed before the server started.
		if (mServer != null) {
			mServer.stop();
		}
		try (Stream<Path> paths = Files.walk(mData.toPath())) {
			// Reverse order deletes children before their folders, since a folder must be empty
			// before it can be deleted.
			paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	/**
	 * Runs the next poll started by PollingReceiver.doOnce: PollingService is created and started
	 * with that intent, handles it on its own worker thread and stops itself; then the main looper
	 * runs what the poll posted.
	 */
	protected void poll() throws Exception {
		Intent intent = Shadows.shadowOf(app()).getNextStartedService();
		assertNotNull("no poll started", intent);
		assertEquals(PollingService.class.getName(), intent.getComponent().getClassName());
		ServiceController<PollingService> service = Robolectric.buildService(PollingService.class, intent);
		service.create().startCommand(0, 1);
		// The loop checks every 10 ms for stopSelf against a 30 second deadline, so a poll that
		// hangs fails the test instead of blocking it.
		long end = System.currentTimeMillis() + 30000;
		while (!Shadows.shadowOf(service.get()).isStoppedBySelf()) {
			assertTrue("poll did not finish", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		service.destroy();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** How many log lines of this type this device sent for message id ("-" for none). */
	protected int logged(String type, String id) {
		int count = 0;
		for (String line : mServer.log()) {
			// The trailing space keeps id a1 from also counting a10; the prefix fixes type, device
			// and id in that order.
			if (line.startsWith(type + " " + app().mId + " " + id + " ")) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Writes message id to the server's data folder: elements are the children of its messageinfo
	 * after messageid (channel, messagename, dates, ...); index.html and terms.html hold the id.
	 * Returns the message's folder.
	 */
	protected File putMessage(String id, String elements) throws Exception {
		File dir = new File(mData, "messages/" + id);
		dir.mkdirs();
		// elements goes in as raw XML with nothing escaped, so it must be well formed.
		write(new File(dir, "message.xml"), "<messageinfo><messageid>" + id + "</messageid>" + elements + "</messageinfo>");
		write(new File(dir, "index.html"), "<html><body>index " + id + "</body></html>");
		write(new File(dir, "terms.html"), "<html><body>terms " + id + "</body></html>");
		return dir;
	}

	/** Marks message id retracted in the server's data folder. */
	protected void retract(String id) throws Exception {
		File file = new File(mData, "messages/" + id + "/message.xml");
		String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// The retract element goes just before the closing tag; retracting twice adds a second
		// one.
		write(file, xml.replace("</messageinfo>", "<retract>1</retract></messageinfo>"));
	}

	protected static void write(File file, String text) throws Exception {
		// Creates the file or overwrites an existing one; the parent folder must already exist.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
