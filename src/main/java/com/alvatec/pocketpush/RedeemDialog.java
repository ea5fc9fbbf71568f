/*
 * Lets a user redeem rewards on a stored message by typing an employee or manager code on a
 * keypad. It loads the message whose id is passed in the intent extra "data", and closes at once
 * if the id is absent or unknown or if nothing is redeemable. The keypad's value is the quantity
 * to redeem, bounded from 1 to the available count. Digit presses build a rolling code, and when
 * that code contains either stored code the quantity is redeemed and saved, a status alert is
 * shown, and dismissing it triggers one poll and closes the activity.
 */
package com.alvatec.pocketpush;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

/** Activity for handling redeeming message rewards. */
public class RedeemDialog extends Activity {
	private PocketPushApp mApp;
	private Message mMessage;
	private String mEmployeeCode;
	private String mManagerCode;
	/**
	 * Rolling buffer of the most recent digits pressed, never longer than mMaxCodeLength.
	 */
	private String mCode = "";
	/**
	 * -1 disables code entry; otherwise it is the length of the longer configured code.
	 */
	private int mMaxCodeLength;
	private Keypad mKeypad = null;
	
	/** @copydoc Activity#onCreate(Bundle) */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(android.R.style.Theme_Dialog);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        mApp = (PocketPushApp)this.getApplicationContext();
        new Device(this);
        
        // get message
        String msgId = getIntent().getStringExtra("data");
        if (msgId == null) {
        	mApp.logDebug("RedeemDialog.onCreate", "no msg id specified");
        	finish();
        	return;
        }
        mMessage = Message.read(mApp, msgId);
        if (mMessage == null) {
        	mApp.logDebug("RedeemDialog.onCreate", "unknown msg id specified '" + msgId + "'");
        	finish();
        	return;
        }
        
        // don't show dialog if no rewards redeemable
        if (mMessage.getFreqCouponAvailableRedemptions() < 1) {
        	// With zero available redemptions the activity closes before any keypad is built.
        	finish();
        	return;
        }
        
        // setup employee or manager code
        mEmployeeCode = mApp.mLocal.readEmployeeCode();
		mManagerCode = mApp.mLocal.readManagerCode();
		if (mEmployeeCode == null && mManagerCode == null) {
			// no code configured, redemption by keypad is disabled
			mMaxCodeLength = -1;
		}
		else if (mEmployeeCode == null && mManagerCode != null) {
			mMaxCodeLength = mManagerCode.length();
		}
		else if (mEmployeeCode != null && mManagerCode == null) {
			mMaxCodeLength = mEmployeeCode.length();
		}
		else {
			// For example, employee code "1234" and manager code "98765" give a length of 5.
			mMaxCodeLength = Math.max(mEmployeeCode.length(), mManagerCode.length());
		}
		
		// setup keypad
		RelativeLayout rl = new RelativeLayout(this);
		mKeypad = new Keypad(this);
		rl.addView(mKeypad);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		mKeypad.setLayoutParams(params);
		mKeypad.setTitle("Redeem Qty");
		mKeypad.setValue(1);
		mKeypad.setValueMin(1);
		mKeypad.setValueMax(mMessage.getFreqCouponAvailableRedemptions());
		mKeypad.setCancelOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		mKeypad.setNumericOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// only support if valid code exists
				if (mMaxCodeLength == -1) {
					return;
				}
				// append to current code
				int key = mKeypad.getLastNumericKey();
				if (key < 0 || key > 9) {
					return;
				}
				mCode = mCode + String.valueOf(key);
				// only keep max code length
				if (mCode.length() > mMaxCodeLength) {
					try {
						// Keeps only the trailing digits, so wrong digits typed before a code drop
						// out. With a length of 4, "12345" becomes "2345".
						mCode = mCode.substring(mCode.length() - mMaxCodeLength);
					}
					catch (Exception e) {
					}
				}
				// check if manager code found
				if (mManagerCode != null && mCode.contains(mManagerCode)) {
					handleRedeemOkay();
					return;
				}
				// check if employee code found
				if (mEmployeeCode != null && mCode.contains(mEmployeeCode)) {
					handleRedeemOkay();
					return;
				}
			}
		});
		setContentView(rl);
    }

	private void handleRedeemOkay() {
		// no longer allow redemption
		mKeypad.setNumericOnClickListener(null);
		// update numbers
		int toRedeem = mKeypad.getValue();
		mMessage.doFreqCouponRedemption(toRedeem);
		// Saves the reduced count before the status is shown.
		mMessage.write(mApp);
		// show status
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		String msg = "Redeemed " + toRedeem + " reward" + (toRedeem == 1 ? "" : "s") + ".";
		adb.setMessage(msg);
		adb.setPositiveButton("Close", null);
		final AlertDialog dialog = adb.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				PollingReceiver.doOnce(RedeemDialog.this);
				finish();
			}
		});
		dialog.show();
		// Hides the keypad window so only the alert is visible; the activity finishes when the
		// alert is dismissed.
		setVisible(false);
	}
}
