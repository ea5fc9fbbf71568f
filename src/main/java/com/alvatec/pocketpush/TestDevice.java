/*
 * Builds a settings screen in code where the user can give this device an optional name and a
 * password, see whether it is stored as a test device, and ask the server to check, enable or
 * disable that status. The views are stacked with RelativeLayout rules: the status row is at the
 * top, the name row below it, the password row below that, and the buttons are pinned to the
 * bottom. Each button handler disables all three buttons, shows an italic "checking" and starts a
 * task. That task's onFinish writes the stored flag in mApp.mLocal, redraws the status and
 * re-enables the buttons.
 */
package com.alvatec.pocketpush;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class TestDevice extends Activity {

	private static final String LOG = "PocketPush";
	
	/**
	 * Shared application object whose mLocal store holds the test-device flag, name and password
	 * read and written by this screen.
	 */
	private PocketPushApp mApp;
	private Device mDevice;

	private EditText mName;
	private EditText mPassword;
	private TextView mStatus;

	private Button mCheckButton, mEnableButton, mDisableButton;
	private CheckTestDeviceTask mCheckTask;
	/**
	 * Shared by Enable and Disable, so starting either one cancels whichever register request is
	 * still pending.
	 */
	private RegisterTestDeviceTask mButtonTask;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 		//remove title bar

        // The cast throws ClassCastException unless the application object is a PocketPushApp.
        mApp = ((PocketPushApp)getApplicationContext());
        mDevice = new Device(this);

        RelativeLayout rl = new RelativeLayout(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
        rl.setLayoutParams(params);

        LinearLayout statusLayout = new LinearLayout(this);
        // The ids 1001 to 1008 are anchors for the BELOW, RIGHT_OF and LEFT_OF rules below, so
        // they must stay distinct within this layout.
        statusLayout.setId(1001);
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        statusLayout.setLayoutParams(params);
        statusLayout.setOrientation(LinearLayout.HORIZONTAL);
        statusLayout.setPadding(mDevice.DIPS(10), mDevice.DIPS(10), mDevice.DIPS(10), mDevice.DIPS(20));
        rl.addView(statusLayout);
        
        TextView statusLabel = new TextView(this);
        statusLabel.setTextSize(mDevice.DIPS(12));
        statusLabel.setText("Status: ");
        statusLayout.addView(statusLabel);

        mStatus = new TextView(this);
        mStatus.setTextSize(mDevice.DIPS(12));
        // Needs mStatus to exist already, so this must stay after its construction; it shows the
        // flag as stored when the screen opens.
        updateStatus();
        statusLayout.addView(mStatus);

        RelativeLayout nameLayout = new RelativeLayout(this);
        nameLayout.setId(1002);
        params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.BELOW,1001);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        nameLayout.setLayoutParams(params);
        nameLayout.setPadding(mDevice.DIPS(10), mDevice.DIPS(10), mDevice.DIPS(10), mDevice.DIPS(10));
        rl.addView(nameLayout);

        TextView nameLabel = new TextView(this);
        nameLabel.setId(1003);
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_BOTTOM);
        nameLabel.setLayoutParams(params);
        nameLabel.setTextSize(mDevice.DIPS(7.5f));
        nameLabel.setText("Device Name: \n(optional)");
        nameLayout.addView(nameLabel);

        mName = new EditText(this);
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.RIGHT_OF,1003);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mName.setLayoutParams(params);
        mName.setSingleLine();
        mName.setTextSize(mDevice.DIPS(10));
        // Pre-filled with the name that doButton last saved, so the previous entry reappears on
        // the next visit.
        mName.setText(mApp.mLocal.getTestDeviceName());
        nameLayout.addView(mName);

        // The password row is a TableRow, so the label and the field sit side by side without
        // RelativeLayout anchors.
        TableRow passwordLayout = new TableRow(this);
        passwordLayout.setId(1004);
        params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.BELOW,1002);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        passwordLayout.setLayoutParams(params);
        passwordLayout.setPadding(mDevice.DIPS(10), mDevice.DIPS(10), mDevice.DIPS(10), mDevice.DIPS(10));
        rl.addView(passwordLayout);

        TextView passwordLabel = new TextView(this);
        TableRow.LayoutParams trparams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,0);
        passwordLabel.setLayoutParams(trparams);
        passwordLabel.setTextSize(mDevice.DIPS(7.5f));
        passwordLabel.setText("Password: ");
        passwordLayout.addView(passwordLabel);

        mPassword = new EditText(this);
        trparams = new TableRow.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,0);
        mPassword.setLayoutParams(trparams);
        mPassword.setSingleLine();
        mPassword.setTextSize(mDevice.DIPS(10));
        mPassword.setText(mApp.mLocal.getTestDevicePassword());
        passwordLayout.addView(mPassword);

        
        // Pinned to the bottom of the parent, so the button row does not depend on the height of
        // the rows above.
        RelativeLayout buttonLayout = new RelativeLayout(this);
        buttonLayout.setId(1005);
        params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonLayout.setLayoutParams(params);
        rl.addView(buttonLayout);

        mEnableButton = new Button(this);
        mEnableButton.setId(1006);
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mEnableButton.setLayoutParams(params);
        mEnableButton.setPadding(mDevice.DIPS(5), mDevice.DIPS(5), mDevice.DIPS(5), mDevice.DIPS(5));
        mEnableButton.setTextSize(mDevice.DIPS(12));
        mEnableButton.setGravity(Gravity.CENTER);
        mEnableButton.setText("Enable");
        mEnableButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
        		doButton(true);
            }
	    });
        buttonLayout.addView(mEnableButton);

        mDisableButton = new Button(this);
        mDisableButton.setId(1007);
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        // Disable is placed left of the view with id 1006, so Enable must keep that id; Check sits
        // at the left edge.
        params.addRule(RelativeLayout.LEFT_OF,1006);
        mDisableButton.setLayoutParams(params);
        mDisableButton.setPadding(mDevice.DIPS(5), mDevice.DIPS(5), mDevice.DIPS(5), mDevice.DIPS(5));
        mDisableButton.setTextSize(mDevice.DIPS(12));
        mDisableButton.setGravity(Gravity.CENTER);
        mDisableButton.setText("Disable");
        mDisableButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
        		doButton(false);
            }
	    });
        buttonLayout.addView(mDisableButton);

        mCheckButton = new Button(this);
        mCheckButton.setId(1008);
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        mCheckButton.setLayoutParams(params);
        mCheckButton.setPadding(mDevice.DIPS(5), mDevice.DIPS(5), mDevice.DIPS(5), mDevice.DIPS(5));
        mCheckButton.setTextSize(mDevice.DIPS(12));
        mCheckButton.setGravity(Gravity.CENTER);
        mCheckButton.setText("Check");
        mCheckButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
        		doCheck();
            }
	    });
        buttonLayout.addView(mCheckButton);

        setContentView(rl); 		//sets the view to be the created relative layout
    }

    /**
     * Reads only the stored flag, not the server. It sets the bold typeface back after the italic
     * "checking" set by both request handlers.
     */
    private void updateStatus() {
    	mStatus.setTypeface(null, Typeface.BOLD);
    	if (mApp.mLocal.isTestDevice()) {
    		mStatus.setText("Test Device");
    	} else {
    		mStatus.setText("Non-Test Device");
    	}
    }
    
    /**
     * Asks the server whether this device is a test device. All three buttons stay disabled until
     * onFinish re-enables them. Any earlier check task is cancelled without interrupting it.
     * SUCCESS stores true and FAILURE stores false. ERROR shows "Server Error" and leaves the
     * stored flag unchanged, as CANCEL does without a word.
     */
    private void doCheck() {
    	mCheckButton.setEnabled(false);
    	mDisableButton.setEnabled(false);
    	mEnableButton.setEnabled(false);
    	if (mCheckTask != null) {
    		mCheckTask.cancel(false);
    		mCheckTask = null;
    	}
    	mStatus.setTypeface(null, Typeface.ITALIC);
    	mStatus.setText("checking");
    	// Anonymous subclass of the task whose onFinish maps the result code onto the stored flag.
    	mCheckTask = new CheckTestDeviceTask(mApp) {
    		protected void onFinish(PostTask.Status code) {
				if (code == PostTask.Status.SUCCESS) {
					mApp.mLocal.setTestDevice(true);
				} else if (code == PostTask.Status.FAILURE) {
					mApp.mLocal.setTestDevice(false);
				} else if (code != PostTask.Status.CANCEL) {
					displayError();
				}
		    	updateStatus();
			    mCheckButton.setEnabled(true);
			    mDisableButton.setEnabled(true);
			    mEnableButton.setEnabled(true);
    		}
    	};
    	mCheckTask.execute();
    }
    
    /**
     * Enable and Disable both use this method and differ only in the requested state passed to the
     * server with the app id, name and password.
     */
    private void doButton(final boolean enable) {
    	String name = mName.getText().toString();
    	String password = mPassword.getText().toString();

    	// The name and password are saved before the request is sent, so they persist even when
    	// the server rejects them or the request fails.
    	mApp.mLocal.setTestDeviceName(name);
    	mApp.mLocal.setTestDevicePassword(password);
    	
    	mCheckButton.setEnabled(false);
    	mDisableButton.setEnabled(false);
    	mEnableButton.setEnabled(false);
    	if (mButtonTask != null) {
    		mButtonTask.cancel(false);
    		mButtonTask = null;
    	}
    	mStatus.setTypeface(null, Typeface.ITALIC);
    	mStatus.setText("checking");
    	mButtonTask = new RegisterTestDeviceTask(mApp, mApp.mId, name, password, enable) {
			// Holds the requested state so that onFinish can store it and decide on registration.
			private boolean mEnable;
			{
				mEnable = enable;
			}
    		protected void onFinish(PostTask.Status code) {
				if (code == PostTask.Status.SUCCESS) {
					// On SUCCESS the stored flag takes the requested state. FAILURE shows "Illegal
					// Password" and ERROR shows "Server Error". In those cases, and on CANCEL, the
					// flag is unchanged.
					mApp.mLocal.setTestDevice(mEnable);
				} else if (code == PostTask.Status.FAILURE) {
					displayFailure();
				} else if (code != PostTask.Status.CANCEL) {
					displayError();
				}
		    	// Runs after the flag is written, so the status text shows the outcome of this
		    	// request.
		    	updateStatus();
			    mCheckButton.setEnabled(true);
			    mDisableButton.setEnabled(true);
			    mEnableButton.setEnabled(true);
			    // Only a successful Enable marks the device as registered; a successful Disable
			    // does not clear that mark.
			    if (code==PostTask.Status.SUCCESS && mEnable) {
			    	mApp.mLocal.setTestDeviceRegistered();
			    }
    		}
    	};
    	mButtonTask.execute();
    }
    
    /**
     * A task still running when the screen goes is cancelled, so it reports CANCEL and shows no
     * dialog on the window that is gone.
     */
    @Override
    protected void onDestroy() {
    	if (mCheckTask != null) {
    		mCheckTask.cancel(false);
    	}
    	if (mButtonTask != null) {
    		mButtonTask.cancel(false);
    	}
    	super.onDestroy();
    }

    /**
     * Builds the dialog with only a message and no buttons; it is closed with Back or a touch
     * outside it.
     */
    private void displayError() {
    	AlertDialog.Builder adb = new AlertDialog.Builder(this);
    	adb.setMessage("Server Error");
    	adb.show();
    }

    /**
     * Shown only when a register request returns FAILURE.
     */
    private void displayFailure() {
    	AlertDialog.Builder adb = new AlertDialog.Builder(this);
    	adb.setMessage("Illegal Password");
    	adb.show();
    }
}
