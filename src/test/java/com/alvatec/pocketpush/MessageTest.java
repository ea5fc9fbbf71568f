/*
 * Checks message storage and counting without the UI. store() builds a message from a server reply
 * the way polling does and writes it. reload() replaces the in-memory map with what is read from
 * disk, so each check sees only what a write kept. The tests cover punch-card arithmetic and logs,
 * limited and unlimited coupon redemptions with removal of used-up ones, and expiry and test-only
 * filtering on load.
 */
package com.alvatec.pocketpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class MessageTest extends AppTest {

	// a message as the polling service stores one from the server's reply
	private Message store(String info) {
		String reply = "<a><success>1</success><messageinfo>" + info + "</messageinfo></a>";
		// Decodes the first messageinfo of the reply, then Message.create and write put it in the
		// app's messages and on disk.
		Message msg = Message.create(app(), new Message(Server.decodeGetMessages(app(), reply).get(0)));
		msg.write(app());
		return msg;
	}

	// the messages as a new start reads them from the encrypted store
	private Message reload(String id) {
		// Replaces the static map, so Message.read then goes through what readMessagesFromDisk
		// loaded.
		PocketPushApp.mMessages = Message.readMessagesFromDisk(app());
		return Message.read(app(), id);
	}

	private static String date(long fromNow) {
		// A date in server format, offset from now by fromNow ms; a negative offset is in the
		// past.
		return Server.encodeDate(new Date(System.currentTimeMillis() + fromNow));
	}

	private static HashSet<String> ids(List<Message> msgs) {
		HashSet<String> ids = new HashSet<String>();
		for (Message msg : msgs)
			ids.add(msg.getId());
		return ids;
	}

	@Test
	public void freqCouponCountsPunchesAndRedemptionsThroughTheStore() throws Exception {
		Message msg = store("<messageid>f</messageid><channel>Freqcoupon</channel><freqcouponnum>10</freqcouponnum>"
				+ "<freqcouponfrequency>24</freqcouponfrequency><maxpurchases>5</maxpurchases>");
		// isTooLarge compares a count with maxpurchases 5: 5 passes and 6 is too large.
		assertFalse(msg.isTooLarge(5));
		assertTrue(msg.isTooLarge(6));
		assertFalse(msg.isTooFrequent());
		// 23 punches at 10 a reward give 2 rewards, 3 on the card and 7 still needed, and the
		// punch adds one pending log.
		msg.doFreqCouponPunch(23);
		msg.write(app());
		String stored = new String(Files.readAllBytes(app().mLocal.getMessageFile("f").toPath()));
		// The stored file holds only uppercase hex digits.
		assertTrue(stored.matches("[0-9A-F]+"));
		msg = reload("f");
		assertEquals(23, msg.getTotalPunchCount());
		assertEquals(2, msg.getFreqCouponAvailableRedemptions());
		assertEquals(3, msg.getFreqCouponPunchCount());
		assertEquals(7, msg.getFreqCouponPunchesNeeded());
		assertEquals(1, msg.getPendingPunchLogs().size());
		assertTrue(msg.isTooFrequent());
		long next = msg.getFreqCouponNextPunchDate().getTime() - System.currentTimeMillis();
		// The next punch is due within the 24 h frequency; the lower bound of 23 h leaves room for
		// time passed since the punch.
		assertTrue(next > 23 * 3600000L && next <= 24 * 3600000L);
		// Redeeming both rewards leaves the 3 punches and adds one pending redemption log.
		msg.doFreqCouponRedemption(2);
		msg.write(app());
		msg = reload("f");
		assertEquals(0, msg.getFreqCouponAvailableRedemptions());
		assertEquals(3, msg.getFreqCouponPunchCount());
		assertEquals(2, msg.getTotalRedemptionCount());
		assertEquals(1, msg.getPendingRedemptionLogs().size());
		msg.doFreqCouponRedemption(1);
		// With no reward available, a further redemption clears the card to 0 punches, needing all
		// 10 again, while the total stays 23.
		assertEquals(0, msg.getFreqCouponPunchCount());
		assertEquals(10, msg.getFreqCouponPunchesNeeded());
		assertEquals(23, msg.getTotalPunchCount());
		assertEquals(Arrays.asList(msg), Message.listFreqCouponMessages(app()));
	}

	@Test
	public void couponRedemptionsUntilUsedUp() {
		// c1 allows 2 uses; c2 is unlimited.
		Message limited = store("<messageid>c1</messageid><channel>Coupons</channel><redemptionnum>2</redemptionnum>");
		Message unlimited = store("<messageid>c2</messageid><channel>Coupons</channel><redemptiontype>1</redemptiontype>");
		limited.doRedemption();
		limited.write(app());
		unlimited.doRedemption();
		unlimited.doRedemption();
		unlimited.write(app());
		limited = reload("c1");
		assertEquals(1, limited.getRemainingRedemptions());
		assertEquals(1, limited.getTotalRedemptionCount());
		assertEquals(2, reload("c2").getTotalRedemptionCount());
		assertEquals(new HashSet<String>(Arrays.asList("c1", "c2")), ids(Message.listCouponMessages(app())));
		limited.doRedemption();
		limited.write(app());
		assertEquals(0, reload("c1").getRemainingRedemptions());
		// a used-up coupon goes from the list, the map and the disk; an unlimited one stays
		assertEquals(new HashSet<String>(Arrays.asList("c2")), ids(Message.listCouponMessages(app())));
		assertNull(Message.read(app(), "c1"));
		// The whole folder of the used-up message is gone, not only its file.
		assertFalse(app().mLocal.getMessageFile("c1").getParentFile().exists());
		assertEquals(1, reload("c2").getRemainingRedemptions());
	}

	@Test
	public void expiredMessagesGoAndTestMessagesShowOnTestDevicesOnly() throws Exception {
		store("<messageid>old</messageid><channel>Events</channel><expirationdate>" + date(-60000) + "</expirationdate>");
		store("<messageid>soon</messageid><channel>Events</channel><expirationdate>" + date(3600000) + "</expirationdate>");
		store("<messageid>ever</messageid><channel>Events</channel>");
		store("<messageid>t</messageid><channel>Events</channel><test>1</test>");
		store("<messageid>a</messageid><channel>Coupons</channel><redemptiontype>1</redemptiontype>");
		File broken = app().mLocal.getMessageFile("broken");
		broken.getParentFile().mkdirs();
		Files.write(broken.toPath(), "0123ABCD".getBytes());
		reload("old");
		// The broken file adds no entry: the map holds the five stored messages, the expired one
		// included.
		assertEquals(5, PocketPushApp.mMessages.size());
		assertEquals(new HashSet<String>(Arrays.asList("soon", "ever")), ids(Message.listEventMessages(app())));
		// Listing leaves out the expired message and deletes its file; t stays hidden until the
		// device is a test device.
		assertFalse(app().mLocal.getMessageFile("old").exists());
		assertNull(reload("old"));
		app().mLocal.setTestDevice(true);
		assertEquals(new HashSet<String>(Arrays.asList("soon", "ever", "t")), ids(Message.listEventMessages(app())));
	}
}
