/*
 * Shows a numeric keypad over a stored message and adds punches to its frequency coupon once a
 * staff code is typed. onCreate loads the message named by the intent's "data" extra and reads the
 * stored employee and manager codes. The keypad value is the number of punches, and each digit
 * typed goes into a buffer whose trailing digits are matched against the codes. A manager match
 * goes straight to handlePunchOkay. An employee match first passes the quantity and frequency
 * checks, whose failures show a refusal dialog instead. handlePunchOkay saves the punch, shows a
 * summary and ends the activity once the summary is dismissed.
 */
package com.alvatec.pocketpush;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PunchDialog extends Activity
{
    private PocketPushApp mApp;
    private Message mMessage;

    private int mMaxCodeLength;     // -1 == does not apply
    /**
     * Digits typed so far, trimmed to the last mMaxCodeLength digits so that only the suffix is
     * ever matched; it starts empty so that appending never meets null.
     */
    private String mCode = "";
    private String mEmployeeCode;
    private String mManagerCode;

    private Keypad mKeypad = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mApp = (PocketPushApp) this.getApplicationContext();
        new Device(this);

        // Without the id, or without a stored message for it, the activity finishes before any
        // view is built.
        String msgId = getIntent().getStringExtra("data");
        if (msgId == null)
        {
            mApp.logDebug("PunchDialog.onCreate", "no msg id specified");
            finish();
            return;
        }

        mMessage = Message.read(mApp, msgId);
        if (mMessage == null)
        {
            mApp.logDebug("PunchDialog.onCreate", "unknown msg id specified '" + msgId + "'");
            finish();
            return;
        }

        mEmployeeCode = mApp.mLocal.readEmployeeCode();
        mManagerCode = mApp.mLocal.readManagerCode();
        // The buffer only needs as many digits as the longer code: employee "1234" and manager
        // "98765" give 5. With neither code stored, -1 makes the numeric listener ignore every
        // key, so only Cancel ends the dialog.
        if (mEmployeeCode == null && mManagerCode == null) mMaxCodeLength = -1;
        else if (mEmployeeCode == null && mManagerCode != null) mMaxCodeLength = mManagerCode.length();
        else if (mEmployeeCode != null && mManagerCode == null) mMaxCodeLength = mEmployeeCode.length();
        else mMaxCodeLength = Math.max(mEmployeeCode.length(), mManagerCode.length());
        mApp.logDebug("PunchDialog.onCreate", "ec=" + mEmployeeCode + " mc=" + mManagerCode + " max=" + mMaxCodeLength);

        RelativeLayout rl = new RelativeLayout(this);

        mKeypad = new Keypad(this);
        rl.addView(mKeypad);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mKeypad.setLayoutParams(params);
        // The keypad value is the punch quantity, starting at 1 with a floor of 1; -1 is passed as
        // the upper bound, and the per-entry limit is checked later through isTooLarge.
        mKeypad.setTitle("Punch Qty");
        mKeypad.setValue(1);
        mKeypad.setValueMin(1);
        mKeypad.setValueMax(-1);
        mKeypad.setCancelOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        mKeypad.setNumericOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // No codes are stored, so no input could match.
                if (mMaxCodeLength == -1) return;

                int key = mKeypad.getLastNumericKey();
                if (key < 0 || key > 9) return;     // error

                // With a maximum of 5, typing 0,1,2,3,4,5 gives "012345", which is cut to "12345",
                // so an earlier mistyped digit never blocks a later correct code.
                mCode += String.valueOf(key);
                if (mCode.length() > mMaxCodeLength)
                {
                        // keep only the most recent digits
                    try
                    {
                        mCode = mCode.substring(mCode.length() - mMaxCodeLength);
                    }
                    catch (Exception e)
                    {
                    }
                }

                // The manager code is tested first and skips both limit checks; if the two codes
                // share a suffix, such as employee "34" and manager "1234", the manager branch
                // wins.
                if (mManagerCode != null && mCode.endsWith(mManagerCode))       // manager always okay!
                {
                    handlePunchOkay();
                }
                else if (mEmployeeCode != null && mCode.endsWith(mEmployeeCode))
                {
                    // Quantity is checked before frequency, so a too-large entry is reported even
                    // when the card is also inside its waiting period; the buffer is not cleared
                    // on either refusal.
                    if (mMessage.isTooLarge(mKeypad.getValue()))
                    {
                        handlePunchTooLarge();
                    }
                    else if (mMessage.isTooFrequent())
                    {
                        handlePunchTooFrequent();
                    }
                    else
                    {
                        handlePunchOkay();
                    }
                }
            }
        });

        setContentView(rl);
    }

    /**
     * Applies the keypad quantity to the coupon, saves the message and reports the outcome; the
     * numeric listener is removed first so that further digits cannot punch the card again while
     * the summary is shown.
     */
    private void handlePunchOkay()
    {
            // ignore further input
        mKeypad.setNumericOnClickListener(null);

            // rewards earned by this punch
        int origRewards = mMessage.getFreqCouponAvailableRedemptions();
        int punches = mKeypad.getValue();
        mMessage.doFreqCouponPunch(punches);
        mMessage.write(mApp);
        // Rewards are the change in available redemptions (2 before and 3 after gives 1), so
        // rewards earned earlier are not counted again.
        int rewards = mMessage.getFreqCouponAvailableRedemptions() - origRewards;

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        String msg = "";

        if (rewards > 0)
        {
            msg = "Congratulations, you've earned " + rewards + " reward" + (rewards == 1 ? "" : "s") + ".\n\n";
        }

        msg += "Added " + punches + " punch" + (punches == 1 ? "" : "es") + ".";

        adb.setMessage(msg);
        adb.setPositiveButton("Close", null);
        AlertDialog dialog = adb.create();
        // However the summary is closed, this runs PollingReceiver.doOnce and then ends the
        // activity; the Close button has no listener of its own.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                PollingReceiver.doOnce(PunchDialog.this);
                finish();
            }
        });
        dialog.show();

        // Hides the keypad window so that only the summary dialog stays visible.
        setVisible(false);
    }

    /**
     * Refusal when the quantity is over the coupon's per-entry maximum. Cancel ends the activity,
     * while Retry only closes the dialog and leaves the keypad and the typed digits in place.
     */
    private void handlePunchTooLarge()
    {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        String msg = "Sorry, only ";

        int maxPunches = mMessage.getFreqCouponMaxPunches();
        msg += maxPunches + " punch" + (maxPunches == 1 ? "" : "es");

        msg += " may be entered at a time. ";
        msg += "You may enter the manager override code to bypass this restriction.";
        adb.setMessage(msg);
        adb.setPositiveButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        });
        adb.setNegativeButton("Retry", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        adb.show();
    }

    /**
     * Refusal while the card is in its waiting period. The next allowed time is shown in the
     * device's default zone, with US month abbreviations and a 12-hour clock. Retry behaves as in
     * handlePunchTooLarge.
     */
    private void handlePunchTooFrequent()
    {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        String msg = "Sorry, this card may not be punched again until ";
        Date date = mMessage.getFreqCouponNextPunchDate();
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.US);
        sdf.setTimeZone(TimeZone.getDefault());
        msg += sdf.format(date) + ". ";
        msg += "You may enter the manager override code to bypass this restriction.";
        adb.setMessage(msg);
        adb.setPositiveButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        });
        adb.setNegativeButton("Retry", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        adb.show();
    }
}
