package com.alvatec.pocketpush;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;

import java.io.InputStream;
import java.util.List;

import org.json.JSONObject;

/**
 * Runs one poll per start on a worker thread. IntentService handles queued starts one at a time.
 */
public class PollingService extends IntentService {
	private static Handler mHandler;
	
	public PollingService() {
		super("Polling");
	}

	public synchronized static void setHandler(Handler h) {
		mHandler = h;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		PocketPushApp app = (PocketPushApp) getApplicationContext();
		boolean messageListChanged = false;
		
		// register device if needed
		if (!app.mLocal.isDeviceRegistered()) {
			String request = Server.encodeRegisterDevice(app);
			String response = HttpHelper.doPost(app, request);
			if (!Server.decodeRegisterDevice(response)) {
				app.logDebug("PollingService.onHandleIntent", "failure to register device");
				return;
			}
			else {
				app.mLocal.setDeviceRegistered();
				app.logDebug("PollingService.onHandleIntent", "device registered");
			}
		}

		// get all new message headers and store them
		String request = Server.encodeGetMessages(app);
		String response = HttpHelper.doPost(app, request);
		List<JSONObject> newMsgs = Server.decodeGetMessages(app, response);
		for (JSONObject json : newMsgs) {

			Message tempMsg = new Message(json);
			// An updated event keeps its stored event id so its reminder request codes still
			// match. A new event gets a fresh unique id.
			if (tempMsg.isEvents()) {
				Message msg = Message.read(app, tempMsg.getId());
				if (msg != null) {
					tempMsg.setEventId(msg.getEventId());
				}
				else {
					tempMsg.setEventId(app.mLocal.getUniqueId());
				}
			}
			Message msg = Message.create(app, tempMsg);
			msg.write(app);
			app.logDebug("PollingService.onHandleIntent", "new msg=" + msg.getId());
			// A retracted header drops its notification at once. The stored copy is handled in the
			// loop below.
			if (msg.isRetracted()) {
				NotificationActivity.removeNotification(app, msg);
				messageListChanged = true;
			}
		}
		
		// prune and process all messages
		List<Message> msgList = Message.listAllMessages(app);
		// Setting msg to null skips the remaining steps for that message. Anything unfinished is
		// retried on the next poll.
		for (Message msg : msgList) {
			// mark code updates and rss feeds as downloaded
			if (msg.isCodeUpdate() || msg.isRSS()) {
				if (!msg.isDownloaded()) {
					msg.setDownloaded();
					msg.write(app);
				}
			}

			// delete expired messages
			if (msg != null && msg.isExpired()) {
				// The notification is removed even when the message is kept because it is not
				// deletable.
				NotificationActivity.removeNotification(app, msg);
				app.logDebug("PollingService.onHandleIntent", "msg=" + msg.getId() + " expired=" + msg.getExpiration());
				if (msg.isDeletable()) {
					app.logDebug("PollingService.onHandleIntent", "msg=" + msg.getId() + " deleted");
					Message.delete(app, msg);
					messageListChanged = true;
					msg = null;
				}
			}

			// delete retracted messages, log as retracted to server
			if (msg != null && msg.isRetracted()) {
				// Reminders are switched off and written before updateReminder, so each pending
				// alarm gets cancelled. Every slot is: the retracted header from the server has
				// replaced the stored one, reminder flags and all.
				if (msg.isEvents()) {
					for (int reminder = 1; reminder <= 4; reminder++) {
						msg.setReminder(reminder, false);
						msg.write(app);
						PollingReceiver.updateReminder(app, msg, reminder);
					}
				}
				String request2 = Server.encodeLogMessageRetracted(app, msg.getId());
				String response2 = HttpHelper.doPost(app, request2);
				// Deleted only after the server confirms. Otherwise the retraction is sent again
				// on the next poll.
				if (Server.decodeLogMessageRetracted(response2)) {
					Message.delete(app, msg);
				}
				msg = null;
			}

			// delete last coupon message when last coupon is used (no need to log this)
			if (msg != null && msg.isCoupon() && msg.getRemainingRedemptions() == 0) {
				app.logDebug("PollingService.onHandleIntent", "msg=" + msg.getId() + " last coupon used");
				app.logDebug("PollingService.onHandleIntent", "msg=" + msg.getId() + " deleted");
				Message.delete(app, msg);
				messageListChanged = true;
				msg = null;
			}
			
			// download message
			if (msg != null && !msg.isDownloaded()) {
				String url = msg.getUrl();
				InputStream zip = HttpHelper.doGet(app, url);
				if (zip != null) {
					// The downloaded flag is set only after the zip is stored.
					app.mLocal.writeMessageZip(msg.getId(), zip);
					msg.setDownloaded();
					msg.write(app);
					messageListChanged = true;
					NotificationActivity.addNotification(app, msg, false);
				}
				else {
					app.logDebug("PollingService.onHandleIntent", "msg=" + msg.getId() + " download failed");
					msg = null;
				}
			}
			
			// log message as downloaded to server
			if (msg != null && !msg.isDownloadLogged()) {
				String request2 = Server.encodeLogMessageDownloaded(app, msg.getId());
				String response2 = HttpHelper.doPost(app, request2);
				if (Server.decodeLogMessageDownloaded(response2)) {
					msg.setDownloadLogged();
					msg.write(app);
				}
				else {
					app.logDebug("PollingService.onHandleIntent", "msg=" + msg.getId() + " download log failed");
					msg = null;
				}
			}
			
			// log message as opened on server
			if (msg != null && msg.isOpened() && !msg.isOpenLogged()) {
				String request2 = Server.encodeLogMessageOpened(app, msg.getId());
				String response2 = HttpHelper.doPost(app, request2);
				if (Server.decodeLogMessageOpened(response2)) {
					msg.setOpenLogged();
					msg.write(app);
				}
				else {
					app.logDebug("PollingService.onHandleIntent", "msg=" + msg.getId() + " open log failed");
					msg = null;
				}
			}

			// log coupon punches to server
			if (msg != null && msg.isFreqcoupon()) {
				List<String> logdates = msg.getPendingPunchLogs();
				// Sends the oldest date first and saves the shortened list after each
				// confirmation, so confirmed entries are not resent. The first failure ends the
				// loop.
				while (msg != null && !logdates.isEmpty()) {
					// Every request carries the current total count alongside its date.
					int punchcount = msg.getTotalPunchCount();
					String logdate = logdates.get(0);
					String request2 = Server.encodeLogCouponPunched(app, msg.getId(), punchcount, logdate);
					String response2 = HttpHelper.doPost(app, request2);
					if (Server.decodeLogCouponPunched(response2)) {
						logdates.remove(0);
						msg.setPendingPunchLogs(logdates);
						msg.write(app);
					}
					else {
						app.logDebug("PollingService.onHandleIntent", "msg=" + msg.getId() + " punch log failed");
						msg = null;
					}
				}
			}
			
			// log coupon redemptions to server
			if (msg != null && (msg.isCoupon() || msg.isFreqcoupon())) {
				List<String> logdates = msg.getPendingRedemptionLogs();
				while (msg != null && !logdates.isEmpty()) {
					int redemptioncount = msg.getTotalRedemptionCount();
					String logdate = logdates.get(0);
					String request2 = Server.encodeLogCouponRedeemed(app, msg.getId(), redemptioncount, logdate);
					String response2 = HttpHelper.doPost(app, request2);
					if (Server.decodeLogCouponRedeemed(response2)) {
						logdates.remove(0);
						msg.setPendingRedemptionLogs(logdates);
						msg.write(app);
					}
					else {
						app.logDebug("PollingService.onHandleIntent", "msg=" + msg.getId() + " redemption log failed");
						msg = null;
					}
				}
			}
		}
		
		// The handler, if one is set, is told only when messages were removed, retracted or
		// downloaded.
		// It is read once, as setHandler may clear it on the main thread meanwhile.
		Handler handler = mHandler;
		if (messageListChanged && handler != null) {
			handler.sendEmptyMessage(0);
		}
	}
}
