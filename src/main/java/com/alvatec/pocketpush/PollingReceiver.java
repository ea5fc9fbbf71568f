/*
 * Broadcast receiver and static helpers that drive background work through AlarmManager. A boot
 * broadcast re-arms the repeating poll alarm and every enabled reminder of event messages. An
 * intent with an "id" extra is a reminder firing, shown as a toast and a notification. Any other
 * broadcast, including the repeating alarm itself, starts PollingService. Arming and cancelling
 * build the same intent and request code, which lets a cancel match the alarm it targets.
 */
package com.alvatec.pocketpush;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class PollingReceiver extends BroadcastReceiver {
	
	/**
	 * Last frequency passed to setPolling; it lives only as long as the process. Starting at 0,
	 * the first call with a new value arms or cancels the alarm, and a repeat of the same value
	 * does nothing.
	 */
	private static int mPollingFrequency = 0;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		PocketPushApp app = (PocketPushApp) context.getApplicationContext();
		String action = intent.getAction();
		if (action != null && action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			app.logDebug("PollingReceiver.onReceive", "ACTION_BOOT_COMPLETED");
	        setPolling(context, app.mLocal.getBackgroundPollingFrequency());
	        List<Message> msgList = Message.listEventMessages(app);
	        for (Message msg : msgList) {
	        	// Reminder slots run from 1 to 4, and only enabled ones are re-armed, since alarms
	        	// are cleared by a reboot.
	        	for (int reminder = 1; reminder <= 4; reminder ++) {
	    			if (msg.getReminder(reminder)) {
	    				updateReminder(context, msg, reminder);
	    			}
	        	}
	        }
		}
		else if (intent.hasExtra("id")) {
			Message msg = Message.read(app, intent.getStringExtra("id"));
			// Slots 1 to 4 map to 15 minute, 1 hour, 1 day and 1 week. Any other value, including
			// the default 0 when the extra is missing, leaves the text without a prefix.
			int reminder = intent.getIntExtra("reminder", 0);
			app.logDebug("PollingReceiver.onReceive", "REMINDER " + reminder + " msg " + msg.getId());
			String text = "";
			switch (reminder) {
			case 1: text = "15 minute"; break;
			case 2: text = "1 hour"; break;
			case 3: text = "1 day"; break;
			case 4: text = "1 week"; break;
			default:
			}
			text += " reminder for " + msg.getName(); 
			Toast.makeText(context, text, Toast.LENGTH_LONG).show();
			NotificationActivity.addNotification(app, msg, true);
		}
		else {
			app.logDebug("PollingReceiver.onReceive", "POLL");
			doOnce(context);
		}
	}

	public static void doOnce(Context context) {
		((PocketPushApp) context.getApplicationContext()).logDebug("PollingReceiver.doOnce", "");
        Intent i = new Intent(context, PollingService.class);
        context.startService(i);
	}

	/**
	 * Frequency is in seconds: 3600 sets the first trigger an hour from now and repeats hourly.
	 * RTC does not wake the device, so a due poll waits until the device is awake. Request code 0
	 * cannot clash with reminders, whose codes add 1 to 4 to a multiple of 8.
	 */
	public static void setPolling(Context context, int pollingFrequency) {
		PocketPushApp app = (PocketPushApp) context.getApplicationContext();
		if (mPollingFrequency != pollingFrequency) {
			mPollingFrequency = pollingFrequency; 
			AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(context, PollingReceiver.class);
			int requestCode = 0;
			int flags = PendingIntent.FLAG_UPDATE_CURRENT;
			PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, intent, flags);
			if (pollingFrequency <= 0) {
				alarmMgr.cancel(pending);
			}
			else {
	            long intervalTrigger = pollingFrequency * 1000;
	            long firstTrigger = System.currentTimeMillis() + intervalTrigger;
	            int type = AlarmManager.RTC;
	            alarmMgr.setRepeating(type, firstTrigger, intervalTrigger, pending);
				app.logDebug("PollingReceiver.setPolling", "frequency=" + pollingFrequency);
			}
		}
	}

	/**
	 * Sets or cancels one reminder alarm, so callers must write the reminder flag before calling.
	 * With FLAG_ONE_SHOT the PendingIntent is delivered once, and RTC_WAKEUP wakes the device for
	 * it.
	 */
	public static void updateReminder(Context context, Message msg, int reminder) {
		PocketPushApp app = (PocketPushApp) context.getApplicationContext();
		Intent intent = new Intent(context, PollingReceiver.class);
		intent.putExtra("id", msg.getId());
		intent.putExtra("reminder", reminder);
		// Extras do not distinguish PendingIntents, so the request code keeps each event's slots
		// apart, e.g. event 3, reminder 2 gives (3 << 3) + 2 = 26.
		int requestCode = (msg.getEventId() << 3) + reminder;
		int flags = PendingIntent.FLAG_ONE_SHOT;
		PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, intent, flags);
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// An alarm is armed only when the slot is enabled and isReminderRelevant agrees. Otherwise
		// the alarm for this slot is cancelled, so calling after clearing a flag removes it.
		if (msg.getReminder(reminder) && msg.isReminderRelevant(reminder)) {
			Calendar reminderTime = msg.getReminderTime(reminder);
			alarmMgr.set(AlarmManager.RTC_WAKEUP, reminderTime.getTimeInMillis(), pending);
			SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy 'at' hh:mm a", Locale.US);
			String reminderText = sdf.format(reminderTime.getTime());
			app.logDebug("PollingReceiver.updateReminder", "set reminder " + reminder + " for msg " + msg.getId() + " at " + reminderText);
		}
		else {
			alarmMgr.cancel(pending);
			app.logDebug("PollingReceiver.updateReminder", "cancel reminder " + reminder + " for msg " + msg.getId());
		}
	}

}
