/*
 * Tests Server's XML encoding and decoding directly, with no network. Every log and register
 * decoder accepts a reply only when success is 1 after trimming. decodeGetMessages turns each
 * messageinfo into a JSONObject keyed by Message's constants and fills in defaults for missing
 * numbers. The encoders' requests parse back to the values given, special characters included; the
 * JDK's DOM parser reads them so ParseXML.getData can be checked on them.
 */
package com.alvatec.pocketpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class ServerTest extends AppTest {

	private static final String OK = "<alvatec><success>1</success></alvatec>";

	@Test
	public void aReplyCountsOnlyWithSuccessExactlyOne() {
		// Method references adapt each one-argument decoder to Predicate<String>, so one loop
		// checks them all against the same replies.
		List<Predicate<String>> decoders = Arrays.asList(Server::decodeRegisterDevice,
				Server::decodeRegisterTestDevice, Server::decodeLogMessageDownloaded,
				Server::decodeLogMessageOpened, Server::decodeLogMessageRetracted,
				Server::decodeLogCouponPunched, Server::decodeLogCouponRedeemed);
		for (Predicate<String> decoder : decoders) {
			assertTrue(decoder.test(OK));
			// Whitespace around the 1 is accepted, while 11, true, an unclosed tag, an empty
			// string and null are all rejected below.
			assertTrue(decoder.test("<a><success> 1 </success></a>"));
			for (String reply : new String[] { "<a><success>0</success></a>", "<a><success>true</success></a>",
					"<a><success>11</success></a>", "<a><error>1</error></a>", "<a><success>1", "", null })
				assertFalse(reply, decoder.test(reply));
		}
		// Without success 1 the messageinfo elements are ignored, and a null reply gives an empty
		// list rather than an exception.
		assertTrue(Server.decodeGetMessages(app(), "<a><success>0</success><messageinfo/></a>").isEmpty());
		assertTrue(Server.decodeGetMessages(app(), null).isEmpty());
	}

	@Test
	public void getMessagesMapsEachMessageInfoToItsPayloadKeys() throws Exception {
		String reply = "<alvatec><success>1</success><messages>"
				+ "<messageinfo><messageid>7</messageid><messagename>Deal</messagename><channel>Freqcoupon</channel>"
				+ "<test>1</test><retract>no</retract><freqcouponnum>10</freqcouponnum><employeecode>E1</employeecode>"
				+ "<fileurl>http://h/</fileurl><filename>7.zip</filename><startdate>2020-01-02 03:04:05</startdate></messageinfo>"
				+ "<messageinfo><messageid>8</messageid><retract>1</retract></messageinfo>"
				+ "<messageinfo><messageid>9</messageid><maxpurchases>many</maxpurchases></messageinfo>"
				+ "</messages></alvatec>";
		List<JSONObject> msgs = Server.decodeGetMessages(app(), reply);
		// the third messageinfo fails on its number; the two before it stay
		assertEquals(2, msgs.size());
		JSONObject first = msgs.get(0);
		assertEquals("7", first.getString(Message.MSGID));
		assertEquals("Deal", first.getString(Message.MSGNAME));
		assertEquals(Message.CHANNEL_FREQCOUPON, first.getString(Message.CHANNEL));
		assertEquals("E1", first.getString(Message.EMPLOYEECODE));
		assertEquals("2020-01-02 03:04:05", first.getString(Message.STARTDATE));
		assertEquals(10, first.getInt(Message.FREQCOUPONNUM));
		// Missing numbers get defaults: the frequency becomes 0 and maxpurchases becomes 1, while
		// a missing city is left out of the JSON.
		assertEquals(0, first.getInt(Message.FREQCOUPONFREQUENCY));
		assertEquals(1, first.getInt(Message.MAXPURCHASES));
		assertTrue(first.getBoolean(Message.ISTEST));
		// Only 1 turns retract on, so the text "no" reads as false.
		assertFalse(first.getBoolean(Message.RETRACT));
		assertFalse(first.has(Message.CITY));
		Message msg = new Message(first);
		assertTrue(msg.isFreqcoupon() && msg.isTest() && !msg.isRetracted());
		// The URL is fileurl and filename joined as they stand, with no separator added.
		assertEquals("http://h/7.zip", msg.getUrl());
		Message second = new Message(msgs.get(1));
		assertTrue(second.isRetracted());
		// A messageinfo without a test element is not a test message.
		assertFalse(second.isTest());
	}

	@Test
	public void isTestNeedsSuccessAndIstestAndTheRequestCarriesTheFlag() throws Exception {
		assertTrue(Server.decodeCheckTestDevice("<a><success>1</success><istest>1</istest></a>"));
		assertFalse(Server.decodeCheckTestDevice("<a><success>1</success><istest>0</istest></a>"));
		assertFalse(Server.decodeCheckTestDevice("<a><success>0</success><istest>1</istest></a>"));
		// Success alone is not enough; without istest set to 1 the device is not a test device.
		assertFalse(Server.decodeCheckTestDevice(OK));
		assertEquals("istest", ParseXML.getData(parse(Server.encodeCheckTestDevice(app())), "requesttype"));
		// Quotes, angle brackets and ampersands in the name and password come back unchanged after
		// parsing, so the encoder escapes them.
		Document on = parse(Server.encodeRegisterTestDevice(app(), "Bob's <pad> & co", "p\"w", true));
		assertEquals("1", ParseXML.getData(on, "istest"));
		assertEquals("Bob's <pad> & co", ParseXML.getData(on, "devicename"));
		assertEquals("p\"w", ParseXML.getData(on, "testpassword"));
		assertEquals(app().mId, ParseXML.getData(on, "deviceid"));
		Document off = parse(Server.encodeRegisterTestDevice(app(), null, null, false));
		assertEquals("0", ParseXML.getData(off, "istest"));
		// A null name yields no devicename value.
		assertEquals(null, ParseXML.getData(off, "devicename"));
	}

	@Test
	public void aPunchLogSendsADateItCannotReadAsPassed() throws Exception {
		// The date string is passed through exactly as given, even one that no date parser can
		// read.
		assertEquals("yesterday", ParseXML.getData(parse(Server.encodeLogCouponPunched(app(), "f", 2, "yesterday")), "logdate"));
	}

	private static Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}
}
