package com.alvatec.pocketpush;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A message is a JSON header kept in memory in PocketPushApp.mMessages and saved encrypted to its
 * own file. "payloadmsg_" keys come from the payload; "client_" keys hold local state. Static
 * methods lock the class and instance methods lock the object, so the two kinds don't exclude each
 * other; write() takes the object's lock too while it serializes the header.
 */
public class Message {

	// Message channels
	public final static String CHANNEL_ANNOUNCEMENTS 	= "Announcements";
	public final static String CHANNEL_COUPONS			= "Coupons";
	public final static String CHANNEL_EVENTS 			= "Events";
	public final static String CHANNEL_CODEUPDATE 		= "CodeUpdate";
	public final static String CHANNEL_RSS 				= "RSS";
	public final static String CHANNEL_FREQCOUPON 		= "Freqcoupon";
	
	// Payload tag names
	public final static String MSGID 					= "payloadmsg_msgid";
	public final static String MSGNAME 					= "payloadmsg_msgname";
	public final static String CHANNEL 					= "payloadmsg_channel";
	public final static String STARTDATE 				= "payloadmsg_startdate";
	public final static String EXPIRATIONDATE 			= "payloadmsg_expirationdate";
	public final static String RETRACT 					= "payloadmsg_retract";
	public final static String CALLTOACTION 			= "payloadmsg_calltoaction";
	// Event message specific
	public final static String STREET 					= "payloadmsg_street";
	public final static String CITY 					= "payloadmsg_city";
	public final static String STATE 					= "payloadmsg_state";
	public final static String COUNTRY 					= "payloadmsg_country";
	public final static String LATITUDE 				= "payloadmsg_latitude";
	public final static String LONGITUDE 				= "payloadmsg_longitude";
	public final static String POSTALCODE 				= "payloadmsg_postalcode";
	public final static String LOCATION                 = "payloadmsg_location";
	// Announcement message specific
	public final static String CATEGORY 				= "payloadmsg_category";
	// Coupon message specific
	public final static String REDEMPTIONTYPE 			= "payloadmsg_redemptiontype";
	public final static String REDEMPTIONNUM 			= "payloadmsg_redemptionnum";
	public final static String GRANDTOTAL 				= "payloadmsg_grandtotal";
	public final static String MANAGERCODE 				= "payloadmsg_managercode";
	public final static String EMPLOYEECODE 			= "payloadmsg_employeecode";
	// Freqcoupon message specific
	public final static String FREQCOUPONNUM 			= "payloadmsg_freqcouponnum";
	public final static String FREQCOUPONFREQUENCY 		= "payloadmsg_freqcouponfrequency";
	public final static String MAXPURCHASES 			= "payloadmsg_maxpurchases";
	// Code update specific
	public final static String FILEURL 					= "payloadmsg_fileurl";
	public final static String FILENAME 				= "payloadmsg_filename";
	public final static String MODIFIEDDATE 			= "payloadmsg_modifieddate";
	public final static String ISTEST 					= "payloadmsg_istest";
	// Message specific
	public final static String ORIENTATION 				= "payloadmsg_orientation";
	public final static String ORIENTATION_PORTRAIT 	= "portrait";
	public final static String ORIENTATION_LANDSCAPE 	= "landscape";
	
	// Client non-payload tag names
	public final static String DOWNLOADDATE 			= "client_downloaddate";
	public final static String OPENDATE 				= "client_opendate";
	public final static String DOWNLOADLOGGEDDATE 		= "client_downloadloggeddate";
	public final static String OPENLOGGEDDATE 			= "client_openloggeddate";
	// Event message specific
	public final static String EVENTID 					= "client_eventid";
	public final static String REMINDER1 				= "client_reminder1";
	public final static String REMINDER2 				= "client_reminder2";
	public final static String REMINDER3 				= "client_reminder3";
	public final static String REMINDER4 				= "client_reminder4";
	// Coupon message specific
	public final static String PENDINGREDEMPTIONS 		= "client_pendingredemptions";
	public final static String TOTALREDEMPTIONCOUNT 	= "client_totalredemptioncount";
	// Freqcoupon message specific
	public final static String PUNCHCOUNT 				= "client_punchcount";
	public final static String PREVIOUSPUNCH 			= "client_previouspunch";
	public final static String TOTALPUNCHCOUNT 			= "client_totalpunchcount";
	public final static String PENDINGPUNCHES 			= "client_pendingpunches";

	// Special message ID for message carrying the push code
	public final static String CODES_ID = "codes";
	
	private File mFile;
	private JSONObject mHeader;

	// Called by methods that read messages from disk 
	private Message(File file, JSONObject header) {
		mFile = file;
		mHeader = header;
	}
	// Called by creation methods
	Message(JSONObject header) {
		mHeader = header;
	}

	// Create or get for message ID
	synchronized static Message create(PocketPushApp app, String messageId) {
		Message msg = Message.read(app, messageId);
		if (msg == null) {
			JSONObject header = new JSONObject();
			try {header.put(MSGID, messageId);}catch(Exception e){}
			msg = new Message(header);
			// The header holds only the ID here, so isCodeUpdate() is false and both the file and
			// the map key use messageId. Setting the channel later does not move either.
			msg.mFile = app.mLocal.getMessageFile(msg.isCodeUpdate() ? CODES_ID : messageId);
			// not written to disk here
			PocketPushApp.mMessages.put(
					msg.isCodeUpdate() ? CODES_ID : msg.getId(), 
							msg);
		}
		return msg;
	}

	// Create or get for new incoming message
	synchronized static Message create(PocketPushApp app, Message newMsg) {
		Message msg = Message.read(app, newMsg.getId());
		if (msg == null) {
			msg = newMsg;
		} else {
			// allow update if new message has old id
			Message.delete(app, msg);
			// The existing object is kept so references held elsewhere see the new content. The
			// whole header is replaced, so client tallies, logs and dates from the old header are
			// dropped.
			msg.mHeader = newMsg.mHeader;
		}
		// This must come after delete(), which nulls mFile. Without it the updated message could
		// never be written.
		msg.mFile = app.mLocal.getMessageFile(msg.isCodeUpdate() ? CODES_ID : msg.getId());
		// Code-update messages share the CODES_ID key and file, so a newer one replaces the
		// previous one.
		PocketPushApp.mMessages.put(msg.isCodeUpdate() ? CODES_ID : msg.getId(), msg);
		return msg;
	}

	// Delete
	synchronized static void delete(PocketPushApp app, Message msg) {
		// only allow delete function to delete if msg has valid output file
		if (msg.mFile != null) {
			PocketPushApp.mMessages.remove(msg.isCodeUpdate() ? CODES_ID : msg.getId());
			// The whole parent directory goes, along with anything else stored beside the message
			// file. The map entry is removed even when no file exists yet.
			if (msg.mFile.exists()) {
				// whole dir can be removed
				File dir  = msg.mFile.getParentFile();
				FileUtils.deleteDir(dir);
			}
			// prevent accidental future writes
			msg.mFile = null;
		}
	}

	// Read by message ID
	synchronized static Message read(PocketPushApp app, String messageId) {
		return PocketPushApp.mMessages.get(messageId);
	}

	// Reads all stored messages from disk
	synchronized static HashMap<String, Message> readMessagesFromDisk(PocketPushApp app) {
		HashMap<String, Message> messages = new HashMap<String, Message>();
		Iterator<File> files = app.mLocal.getMessageFiles().iterator();
		while (files.hasNext()) {
			File file = files.next();
			app.logDebug("Message.read", "read " + file.getAbsolutePath());
			Message msg = null;
			try {
				StringBuilder text = new StringBuilder();
				BufferedReader br = new BufferedReader(new FileReader(file));
				String line;
				while ((line = br.readLine()) != null) {
					// readLine() drops line breaks, so the stored text is decrypted as one
					// unbroken string.
					text.append(line);
				}
				br.close();
				// create message object based on file contents
				JSONObject header = new JSONObject(PocketPushApp.mCrypto.decrypt(text.toString()));
				msg = new Message(file, header);
			} catch (Exception e) {
				// A file that can't be read, decrypted or parsed is logged and skipped; the other
				// files still load.
				app.logError("Message.read", e);
			}
			if (msg != null) {
				// A later file with the same key replaces an earlier one, so at most one
				// code-update message survives.
				messages.put(msg.isCodeUpdate() ? CODES_ID : msg.getId(), msg);
			}
		}
		return messages;
	}

	private synchronized static void write(PocketPushApp app, Message msg) {
		if (msg.mFile != null) {
			// The directory may have been removed by delete(), so it is recreated before each
			// write.
			msg.mFile.getParentFile().mkdirs();
			try {
				// The header is serialized under the message's own lock, which its tallies hold
				// while they change it.
				String header;
				synchronized (msg) {header = msg.mHeader.toString();}
				// Overwrite, not append: the file always holds only the latest header. Failures
				// are only logged, so callers can't tell the write failed.
				OutputStream out = new FileOutputStream(msg.mFile, false);
				out.write(PocketPushApp.mCrypto.encrypt(header).getBytes());
				out.close();
			} catch (Exception e) {
				app.logError("Message.write", e);
			}
		}
	}
	void write(PocketPushApp app) {
		write(app, this);
	}

	// Action functions
	synchronized void doFreqCouponPunch(int punches) {
		if (isFreqcoupon()) {
			// non-reversible special tally
			try {mHeader.put(TOTALPUNCHCOUNT, mHeader.optInt(TOTALPUNCHCOUNT, 0)+punches);}catch(Exception e){}
			// reversible actual tally
			try {mHeader.put(PUNCHCOUNT, mHeader.optInt(PUNCHCOUNT, 0)+punches);}catch(Exception e){}
			// reversible special time tally
			try {mHeader.put(PREVIOUSPUNCH, encodeDate());}catch(Exception e){}
			// add to pending log
			List<String> list = getPendingPunchLogs();
			// One timestamp is logged per call, whatever the number of punches.
			list.add(encodeDate());
			setPendingPunchLogs(list);
		}
	}
	synchronized void doFreqCouponRedemption(int count) {
		if (isFreqcoupon()) {
			// non-reversible special tally
			try {mHeader.put(TOTALREDEMPTIONCOUNT, mHeader.optInt(TOTALREDEMPTIONCOUNT, 0)+count);}catch(Exception e){}
			// reversible actual tally
			int available = mHeader.optInt(PUNCHCOUNT, 0);
			int freqcouponnum = mHeader.optInt(FREQCOUPONNUM, 0);
			// For example, with PUNCHCOUNT 23, FREQCOUPONNUM 10 and count 2, 20 punches are used
			// and 3 remain. The result is clamped at zero if too few punches exist.
			int redeemable = count * freqcouponnum;
			available -= redeemable;
			if (available < 0) {
				available = 0;
			}
			try {mHeader.put(PUNCHCOUNT, available);}catch(Exception e){}
			// add to pending log
			List<String> list = getPendingRedemptionLogs();
			list.add(encodeDate());
			setPendingRedemptionLogs(list);
		}
	}
	synchronized void doRedemption() {
		if (isCoupon()) {
			// non-reversible special tally
			try {mHeader.put(TOTALREDEMPTIONCOUNT, mHeader.optInt(TOTALREDEMPTIONCOUNT, 0)+1);}catch(Exception e){}
			// reversible actual tally, but only if we have limits
			if (!isUnlimited()) {
				int value = getRemainingRedemptions()-1;
				if (value < 0) {
					value = 0;
				}
				try {mHeader.put(REDEMPTIONNUM, value);}catch(Exception e){}
			}
			// add to pending log
			List<String> list = getPendingRedemptionLogs();
			list.add(encodeDate());
			setPendingRedemptionLogs(list);
		}
	}

	// simply the current date in the message date format
	private static String encodeDate() {
		// Locale.US keeps the digits ASCII on any device. The time is in the device's default time
		// zone.
		SimpleDateFormat s = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", 
				Locale.US);
		return s.format(new Date());
	}

	// Synchronized field access functions
	// Fields available to all messages
	synchronized String getCategory() {
		return mHeader.optString(CATEGORY);
	}
	synchronized String getChannel() {
		return mHeader.optString(CHANNEL);
	}
	synchronized String getCallToAction() {
		return mHeader.optString(CALLTOACTION);
	}
	// Fields specific to event messages
	synchronized String getCity() {
		return mHeader.optString(CITY);
	}
	synchronized String getCountry() {
		return mHeader.optString(COUNTRY);
	}
	// Fields specific to coupon, freqcoupon, and some free format messages
	synchronized String getEmployeeCode() {
		// This returns null when the key is missing, unlike the other string getters.
		return mHeader.optString(EMPLOYEECODE, null);
	}
	// Fields specific to event messages
	synchronized int getEventId() {
		return mHeader.optInt(EVENTID, 0);
	}
	synchronized String getExpiration() {
		return mHeader.optString(EXPIRATIONDATE);
	}
	//Fields specific to freqcoupon messages
	synchronized int getFreqCouponAvailableRedemptions() {
		int available = mHeader.optInt(PUNCHCOUNT, 0);
		int punches = mHeader.optInt(FREQCOUPONNUM, 0);
		if (punches == 0) {
			return 0;
		} else {
			// Whole rewards earned so far. For example, 23 punches with 10 per reward gives 2.
			// Zero punches per reward yields 0, avoiding division by zero.
			return (available / punches);
		}
	}
	synchronized int getFreqCouponMaxPunches() {
		return mHeader.optInt(MAXPURCHASES, 0);
	}
	synchronized Date getFreqCouponNextPunchDate() {
		Date time = Server.decodeDate(mHeader.optString(PREVIOUSPUNCH));
		if (time != null) {
			int hours = mHeader.optInt(FREQCOUPONFREQUENCY, 0);
			if (hours == 0) {
				// no frequency limit
				time = null;
			} else {
				// add the frequency
				Calendar nextpunch = new GregorianCalendar();
				nextpunch.setTime(time);
				// For example, a previous punch at 09:00 with a frequency of 24 hours allows the
				// next punch at 09:00 the following day.
				nextpunch.add(Calendar.HOUR_OF_DAY, hours);
				time = nextpunch.getTime();
			}
		}
		return time;
	}
	synchronized int getFreqCouponPunchCount() {
		int available = mHeader.optInt(PUNCHCOUNT, 0);
		int punches = mHeader.optInt(FREQCOUPONNUM, 0);
		if (punches == 0) {
			return 0;
		} else {
			// Punches toward the current reward. For example, 23 % 10 gives 3.
			return (available % punches);
		}
	}
	synchronized int getFreqCouponPunchesNeeded() {
		int available = mHeader.optInt(PUNCHCOUNT, 0);
		int punches = mHeader.optInt(FREQCOUPONNUM, 0);
		if (punches == 0) {
			return 0;
		} else {
			// For example, 23 punches with 10 per reward needs 7 more. An exact multiple such as
			// 20 returns 10, never 0.
			return (punches - (available % punches));
		}
	}
	synchronized int getFreqCouponTotalPunches() {
		return mHeader.optInt(FREQCOUPONNUM, 0);
	}
	// Defaults to "0" when no message ID is present
	synchronized String getId() {
		return mHeader.optString(MSGID, "0");
	}
	// Fields specific to event messages
	synchronized String getLatitude() {
		return mHeader.optString(LATITUDE);
	}
	synchronized String getLocation() {
		return mHeader.optString(LOCATION);
	}
	synchronized String getLongitude() {
		return mHeader.optString(LONGITUDE);
	}
	// Fields specific to coupon messages
	synchronized String getManagerCode() {
		return mHeader.optString(MANAGERCODE, null);
	}
	synchronized String getName() {
		return mHeader.optString(MSGNAME);
	}
	synchronized String getPostalcode() {
		return mHeader.optString(POSTALCODE);
	}
	// Tally entries still pending upload
	synchronized List<String> getPendingPunchLogs() {
		// This returns a new list. Callers add to it and then store it back with
		// setPendingPunchLogs().
		JSONArray values = mHeader.optJSONArray(PENDINGPUNCHES);
		List<String> pending = new ArrayList <String>();
		if (values != null) {
			for (int i=0;i<values.length();i++) {
				String item = values.optString(i);
				if (item != null) {
					pending.add(item);
				}
			}
		}
		return pending;
	}
	// Tally entries still pending upload
	synchronized List<String> getPendingRedemptionLogs() {
		JSONArray values = mHeader.optJSONArray(PENDINGREDEMPTIONS);
		List<String> pending = new ArrayList <String>();
		if (values != null) {
			for (int i=0;i<values.length();i++) {
				String item = values.optString(i);
				if (item != null) {
					pending.add(item);
				}
			}
		}
		return pending;
	}
	// Fields specific to coupon messages
	synchronized int getRemainingRedemptions() {
		int available = 0;
		// Unlimited is checked first and reports 1, so listMessages() never treats it as used up.
		if (isUnlimited()) {
			available = 1;
		} else if (isCoupon()) {
			available = mHeader.optInt(REDEMPTIONNUM, 0);
		}
		return available;
	}
	// Fields specific to event messages
	synchronized boolean getReminder(int num) {
		boolean value = false;
		switch (num) {
		case 1:
			value = mHeader.optBoolean(REMINDER1, false);
			break;
		case 2:
			value = mHeader.optBoolean(REMINDER2, false);
			break;
		case 3:
			value = mHeader.optBoolean(REMINDER3, false);
			break;
		case 4:
			value = mHeader.optBoolean(REMINDER4, false);
			break;
		default:
			break;
		}
		return value;
	}
	synchronized Calendar getReminderTime(int num) {
		Calendar c;
		Date date = Server.decodeDate(mHeader.optString(STARTDATE));
		if ((date == null) || (num <1) || (num > 4)) {
			// something wrong with date or reminder number
			c = null;
		} else {
			c = new GregorianCalendar();
			c.setTime(date);
			// Reminders 1 to 4 fire 15 minutes, 1 hour, 1 day and 1 week before the start.
			if (num == 1) {
				c.add(Calendar.MINUTE, -15);
			} else if (num == 2) {
				c.add(Calendar.HOUR, -1);
			} else if (num == 3) {
				c.add(Calendar.DAY_OF_YEAR, -1);
			} else {
				c.add(Calendar.WEEK_OF_YEAR, -1);
			}
		}
		return c;
	}
	// Fields specific to event messages
	synchronized String getState() {
		return mHeader.optString(STATE);
	}
	synchronized String getStreet() {
		return mHeader.optString(STREET);
	}
	synchronized String getStart() {
		return mHeader.optString(STARTDATE);
	}
	// For freqcoupon messages
	synchronized int getTotalPunchCount() {
		return (mHeader.optInt(TOTALPUNCHCOUNT, 0));
	}
	// For coupon messages
	synchronized int getTotalRedemptionCount() {
		return (mHeader.optInt(TOTALREDEMPTIONCOUNT, 0));
	}
	// file URL joined with the file name
	synchronized String getUrl() {
		// No separator is inserted, so "a/" and "b" give "a/b".
		return (mHeader.optString(FILEURL) + mHeader.optString(FILENAME));
	}

	// Synchronized boolean access functions
	synchronized boolean isAfterStart() {
		String startDate = mHeader.optString(STARTDATE);
		if (startDate.equals("")) {
			// assume no rules about start means immediately relevant
			return true;
		} else {
			Calendar start = new GregorianCalendar();
			start.setTime(Server.decodeDate(startDate));
			return start.before(new GregorianCalendar());
		}
	}
	synchronized boolean isAnnouncement() {
		return mHeader.optString(CHANNEL).equals(CHANNEL_ANNOUNCEMENTS);
	}
	synchronized boolean isCodeUpdate() {
		return mHeader.optString(CHANNEL).equals(CHANNEL_CODEUPDATE);
	}
	synchronized boolean isCoupon() {
		return mHeader.optString(CHANNEL).equals(CHANNEL_COUPONS);
	}
	synchronized boolean isDeletable() {
		// check if we already passed message expiration date
		Calendar exp = new GregorianCalendar();
		// listMessages() calls this only after isExpired() returned true, so the expiration string
		// is non-empty there.
		exp.setTime(Server.decodeDate(getExpiration()));
		return exp.before(new GregorianCalendar());
	}
	synchronized boolean isDownloaded() {
		return mHeader.has(DOWNLOADDATE);
	}
	synchronized boolean isDownloadLogged() {
		return mHeader.has(DOWNLOADLOGGEDDATE);
	}
	synchronized boolean isEvents() {
		return mHeader.optString(CHANNEL).equals(CHANNEL_EVENTS);
	}
	synchronized boolean isExpired() {
		boolean isExpired = false;
		String expiredStr = getExpiration();
		// A missing or empty expiration means the message never expires.
		if ((expiredStr != null) && !expiredStr.equals("")) {
			Calendar exp = new GregorianCalendar();
			exp.setTime(Server.decodeDate(expiredStr));
			if (exp.before(new GregorianCalendar())) {
				isExpired = true;
			}
		}
		return isExpired;
	}
	synchronized boolean isFreqcoupon() {
		return mHeader.optString(CHANNEL).equals(CHANNEL_FREQCOUPON);
	}
	synchronized boolean isOpened() {
		return mHeader.has(OPENDATE);
	}
	synchronized boolean isOpenLogged() {
		return mHeader.has(OPENLOGGEDDATE);
	}
	synchronized boolean isPortrait() {
		return mHeader.optString(ORIENTATION, "").equals(ORIENTATION_PORTRAIT);
	}
	synchronized boolean isReminderRelevant(int num) {
		Calendar reminderTime = getReminderTime(num);
		if (reminderTime == null) {
			// bad reminders not relevant
			return false;
		} else {
			// relevant while the reminder time is still ahead
			return reminderTime.after(new GregorianCalendar());
		}
	}
	synchronized boolean isRetracted() {
		return mHeader.optBoolean(RETRACT, false);
	}
	synchronized boolean isRSS() {
		return mHeader.optString(CHANNEL).equals(CHANNEL_RSS);
	}
	synchronized boolean isTest() {
		return mHeader.optBoolean(ISTEST, false);
	}
	synchronized boolean isTooFrequent() {
		Date nextpunchTime = getFreqCouponNextPunchDate ();
		if (nextpunchTime == null) {
			// freq coupon has no punch frequency limit
			return false;
		} else {
			// if next punch time is later than now
			return nextpunchTime.after(new Date());
		}
	}
	synchronized boolean isTooLarge(int punches) {
		int limit = mHeader.optInt(MAXPURCHASES, 0);
		// Zero or a missing MAXPURCHASES means any number of punches is allowed.
		if (limit == 0) {
			// freq coupon has no purchase limit
			return false;
		} else {
			return (punches > limit);
		}
	}
	synchronized boolean isUnlimited() {
		// Only the value "1" means unlimited. A missing or other value means limited.
		return mHeader.optString(REDEMPTIONTYPE, "").equals("1");
	}

	// Lookup functions
	// Common lookup function
	private synchronized static List<Message> listMessages(
			PocketPushApp app, 
			String channel, 
			String category) {
		ArrayList<Message> msgs = new ArrayList<Message>();
		// Listing has side effects: expired messages that are deletable, and coupons with no
		// redemptions left, are removed from memory and disk.
		Iterator<Message> iter = new ArrayList<Message>(PocketPushApp.mMessages.values()).iterator();
		while (iter.hasNext()) {
			Message msg = iter.next();
			// An expired message that isn't deletable is neither deleted nor listed.
			if (msg.isExpired()) {
				// we have an expired message
				app.logDebug("Message.filterMessages", "msg " + msg.getId() + " expired: " + msg.getExpiration());
				if (msg.isDeletable()) {
					app.logDebug("Message.filterMessages", "msg " + msg.getId() + " deleted");
					Message.delete(app, msg);
				}
			} else if (msg.isCoupon() && (msg.getRemainingRedemptions() == 0)) {
				app.logDebug("Message.filterMessages", "msg " + msg.getId() + " last coupon used");
				app.logDebug("Message.filterMessages", "msg " + msg.getId() + " deleted");
				// coupon is used up
				Message.delete(app, msg);
			} else if (!app.mLocal.isTestDevice() && msg.isTest()) {
				// test messages allowed on test devices only
				app.logDebug("Message.filterMessages", "test msg " + msg.getId() + " ignored");
			} else if (!(
					((category != null) && !category.equals(msg.getCategory())) ||
					((category == null) &&
							channel.equals(CHANNEL_ANNOUNCEMENTS) && 
							app.mPayload.isHandledAnnouncementCategory(msg.getCategory())
							) ||
							(channel != null) && !channel.equals(msg.getChannel())
					)) {
				// any other message
				msgs.add(msg);
			}
		}
		return msgs;
	}

	// this function is not filtered at all
	synchronized static List<Message> listAllMessages(
			PocketPushApp app) {
		// This is a copy, so callers can iterate while the map changes.
		return new ArrayList<Message>(PocketPushApp.mMessages.values());
	}

	static List<Message> listAnnouncementMessages(
			PocketPushApp app, 
			String category) {
		return Message.listMessages(app, CHANNEL_ANNOUNCEMENTS, category);
	}
	static List<Message> listCouponMessages(
			PocketPushApp app) {
		return Message.listMessages(app, CHANNEL_COUPONS, null);
	}
	static List<Message> listEventMessages(
			PocketPushApp app) {
		return Message.listMessages(app, CHANNEL_EVENTS, null);
	}
	static List<Message> listFreqCouponMessages(
			PocketPushApp app) {
		return Message.listMessages(app, CHANNEL_FREQCOUPON, null);
	}
	
	// Synchronized field access functions
	synchronized void setChannel(String channel) {
		try {mHeader.put(CHANNEL, channel);}catch(Exception e){}
	}
	synchronized void setDownloaded() {
		try {mHeader.put(DOWNLOADDATE, encodeDate());}catch(Exception e){}
	}
	synchronized void setDownloadLogged() {
		try {mHeader.put(DOWNLOADLOGGEDDATE, encodeDate());}catch(Exception e){}
	}
	synchronized void setEventId(int id) {
		try {mHeader.put(EVENTID, id);}catch(Exception e){}
	}
	// Fields specific to freqcoupon messages
	synchronized void setFreqCouponFrequency(int frequency) {
		try {mHeader.put(FREQCOUPONFREQUENCY, frequency);}catch(Exception e){}
	}
	// Fields specific to freqcoupon messages
	synchronized void setFreqCouponNum(int freqcouponnum) {
		try {mHeader.put(FREQCOUPONNUM, freqcouponnum);}catch(Exception e){}
	}
	// Fields specific to freqcoupon messages
	synchronized void setMaxPunchesPerTransaction(int maxpunches) {
		try {mHeader.put(MAXPURCHASES, maxpunches);}catch(Exception e){}
	}
	// set opened data to now
	synchronized void setOpened() {
		try {mHeader.put(OPENDATE, encodeDate());}catch(Exception e){}
	}
	synchronized void setOpenLogged() {
		try {mHeader.put(OPENLOGGEDDATE, encodeDate());}catch(Exception e){}
	}
	synchronized void setPendingPunchLogs(List<String> list) {
		try {
			// An empty or null list removes the key, so the header never holds an empty array.
			if (list == null || list.isEmpty()) {
				mHeader.remove(PENDINGPUNCHES);
			} else {
				mHeader.put(PENDINGPUNCHES, new JSONArray(list));
			}
		}catch(Exception e){}
	}
	synchronized void setPendingRedemptionLogs(List<String> list) {
		try {
			if (list == null || list.isEmpty()) {
				mHeader.remove(PENDINGREDEMPTIONS);
			} else {
				mHeader.put(PENDINGREDEMPTIONS, new JSONArray(list));
			}
		}catch(Exception e){}
	}
	// Fields specific to event messages
	synchronized void setReminder(int num, boolean value) {
		// Numbers outside 1 to 4 are ignored.
		switch (num) {
		case 1:
			try {mHeader.put(REMINDER1, value);}catch(Exception e){}
			break;
		case 2:
			try {mHeader.put(REMINDER2, value);}catch(Exception e){}
			break;
		case 3:
			try {mHeader.put(REMINDER3, value);}catch(Exception e){}
			break;
		case 4:
			try {mHeader.put(REMINDER4, value);}catch(Exception e){}
			break;
		default:
			break;
		}
	}
}
