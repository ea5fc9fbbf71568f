/*
 * Builds the full-screen page for one stored message. The constructor looks the message up by id,
 * marks it opened and fixes the screen orientation. It then lays out a WebView showing the
 * message's local index HTML over a background image or colour. For a coupon message it also adds
 * a bottom bar with two buttons. The flip button swaps the WebView between the index and terms
 * HTML. The redeem button picks one of three dialogs from the message's start and redemption
 * state, and redeeming writes the message back and disables the button.
 */
package com.alvatec.pocketpush;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Announcement extends Page {
    private RelativeLayout mView = null;
    
    private int mBGColor;
    private String mBGImage;
    private String mTermsImage;
    private String mFrontImage;
    private String mRedeemImage;
    private Message mMessage;
    private boolean mIsCoupon;
    /**
     * True while the WebView shows the index page. doFlip toggles it and uses it to choose both
     * the next page and the next button image.
     */
    private boolean mIsShowingFront;
    private Button mFlipButton;
    private Button mRedeemButton;
    private WebView mWeb;

    Announcement(PageInterface.Parent parent, Activity activity,
	  String pageName, String msgId) {
        super(parent, activity, pageName);
        Device device = new Device(mActivity);
        
        mBGColor = mApp.mPayload.parseColor(mNode, "bgColor",
	      Color.BLACK);
        mBGImage = mApp.mPayload.parseFilename(mNode, "bgImage",
	      "pages/");
        mTermsImage = mApp.mPayload.parseFilename(mNode,
	      "termsImage", "pages/");
	mFrontImage = mApp.mPayload.parseFilename(mNode,
	      "frontImage", "pages/");
	mRedeemImage = mApp.mPayload.parseFilename(mNode,
	      "redeemImage", "pages/");
	mMessage = Message.read(mApp, msgId);
	// An unknown id leaves mView and every widget null, so getView returns null and no click
	// handler is ever attached that would touch the missing message.
	if (mMessage == null) {
	    mApp.logDebug("Announcement", "unknown msg id '" + msgId + "'");
	} else {
	    mIsCoupon = mMessage.isCoupon();
	    // Only the first opening marks the message, writes it back and clears its notification;
	    // later openings skip all three steps.
	    if (!mMessage.isOpened()) {
		mMessage.setOpened();
		mMessage.write(mApp);
		NotificationActivity.removeNotification(mApp, mMessage);
	    }
	    if (mMessage.isPortrait()) {
		mActivity.setRequestedOrientation(
		      ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    } else {
		mActivity.setRequestedOrientation(
		      ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    }
	    
	    mView = new RelativeLayout(mActivity);
	    if (mBGImage != null) {
		mView.setBackgroundDrawable(new BitmapDrawable(
		      mApp.mPayload.getImage(mBGImage)));
	    } else {
		mView.setBackgroundColor(mBGColor);
	    }
	    
	    // The ids 1001 to 1004 serve only as anchors for RelativeLayout rules inside mView. The
	    // WebView refers to 1001 so that it sits above the button bar.
	    if (mIsCoupon) {
		mIsShowingFront = true;
		
		RelativeLayout buttonLayout = new RelativeLayout(mActivity);
		buttonLayout.setId(1001);
		LayoutParams params = new LayoutParams(
		      LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		buttonLayout.setLayoutParams(params);
		buttonLayout.setPadding(0, device.DIPS(5), 0, 0);
		mView.addView(buttonLayout);
		
		mFlipButton = new Button(mActivity);
		mFlipButton.setId(1002);
		params = new LayoutParams(
		      LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mFlipButton.setLayoutParams(params);
		mFlipButton.setPadding(device.DIPS(10),
		      device.DIPS(5), device.DIPS(10), device.DIPS(5));
		mFlipButton.setTextSize(device.DIPS(14));
		mFlipButton.setGravity(Gravity.CENTER);
		// While the front is shown, the flip button carries the terms image, which is the side a
		// tap will open. createDrawable falls back to the bundled resource when the payload names
		// no file.
		mFlipButton.setBackgroundDrawable(createDrawable(mTermsImage,
		      R.drawable.terms));
		mFlipButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    doFlip();
			}
		    });
		buttonLayout.addView(mFlipButton);
		
		mRedeemButton = new Button(mActivity);
		mRedeemButton.setId(1003);
		params = new LayoutParams(
		      LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mRedeemButton.setLayoutParams(params);
		mRedeemButton.setPadding(device.DIPS(10),
		      device.DIPS(5), device.DIPS(10), device.DIPS(5));
		mRedeemButton.setTextSize(device.DIPS(14));
		mRedeemButton.setGravity(Gravity.CENTER);
		mRedeemButton.setBackgroundDrawable(createDrawable(mRedeemImage,
		      R.drawable.redeem));
		mRedeemButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    // The order of checks matters. A coupon before its start always gets the
			    // not-started notice, even when unlimited. An unlimited coupon redeems without
			    // confirmation, and only a limited one asks first.
			    if (!mMessage.isAfterStart()) {
				doRedeemNotStarted();
			    } else if (mMessage.isUnlimited()) {
				doRedeemDone();
			    } else {
				doRedeemConfirm();
			    }
			}
		    });
		buttonLayout.addView(mRedeemButton);
	    }
	    
	    mWeb = new WebView(mActivity);	
	    mWeb.setId(1004);
	    LayoutParams params = new LayoutParams(
		  LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    // A coupon's WebView stops above the button bar; any other message's WebView fills to the
	    // bottom of the layout.
	    if (mIsCoupon) {
		params.addRule(RelativeLayout.ABOVE, 1001);
	    } else {
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    }
	    mWeb.setLayoutParams(params);
	    // JavaScript and zoom are enabled for the message HTML, which is loaded from a local file
	    // path built from the message id.
	    mWeb.getSettings().setJavaScriptEnabled(true);
	    mWeb.getSettings().setBuiltInZoomControls(true);
	    mWeb.setVerticalScrollBarEnabled(false);
	    mWeb.setHorizontalScrollBarEnabled(false);
	    mWeb.loadUrl("file://"+ mApp.mLocal.getMessageIndexHtml(
		  mMessage.getId()));
	    mView.addView(mWeb);
	}
    }
    
    public View getView() {
	return mView;
    }

    public boolean showOptionsMenu() {
	return false;
    }
    
    /**
     * Returns the payload image when a filename was configured, otherwise the bundled drawable
     * with the given resource id.
     */
    private Drawable createDrawable(String file, int id) {
	return file != null ? new BitmapDrawable(mApp.mPayload.getImage(file)) :
	      mActivity.getResources().getDrawable(id);
    }
    
    /**
     * Each call flips mIsShowingFront and loads the other HTML page. The button then shows the
     * image of the side the next tap will open: terms while on the front, front while on the
     * terms.
     */
    private void doFlip() {
	if (mIsShowingFront) {
	    mIsShowingFront = false;
	    mFlipButton.setBackgroundDrawable(createDrawable(mFrontImage,
		  R.drawable.front));
	    mWeb.loadUrl("file://"+ mApp.mLocal.getMessageTermsHtml(
		  mMessage.getId()));
	} else {
	    mIsShowingFront = true;
	    mFlipButton.setBackgroundDrawable(createDrawable(mTermsImage,
		  R.drawable.terms));
	    mWeb.loadUrl("file://"+ mApp.mLocal.getMessageIndexHtml(
		  mMessage.getId()));
	}
    }
    
    /**
     * The wording depends on the remaining count: with 1 left it asks "Redeem coupon?", and with 3
     * left it asks to redeem 1 of the 3 remaining uses. Only Yes redeems; No has an empty handler
     * and just closes the dialog.
     */
    private void doRedeemConfirm() {
	AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
	int remaining = mMessage.getRemainingRedemptions();
	if (remaining == 1) {
	    dialog.setMessage("Redeem coupon?");
	} else {
	    dialog.setMessage("Redeem 1 of the "+ remaining +
		  " remaining uses of this coupon?");
	}
	dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes",
	      new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int which) {
		      doRedeemDone();
		  }
	      });
	dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No",
	      new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int which) {
		  }
	      });
	dialog.show();
    }
    
    /**
     * Shows the confirmation, records one redemption, persists the message and disables the redeem
     * button. Nothing in this class enables the button again, so each page instance allows at most
     * one redemption, unlimited coupons included.
     */
    private void doRedeemDone() {
	AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
	dialog.setMessage("Coupon redeemed!");
	dialog.show();
	mMessage.doRedemption();
	mMessage.write(mApp);
	mRedeemButton.setEnabled(false);
    }

    /**
     * Formats the message start in a fixed US-locale pattern: month abbreviation, day and year,
     * then "at" and a 12-hour time with AM or PM. The text is shown in a centred TextView under
     * the dialog title.
     */
    private void doRedeemNotStarted() {
	AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
	dialog.setMessage("Coupon Not Available Yet");
	Date date = Server.decodeDate(mMessage.getStart());
	SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy 'at' hh:mm a",
	      Locale.US);
	String text = "Sorry, this coupon cannot be redeemed until "+
	      sdf.format(date);
	TextView view = new TextView(mActivity);
	view.setGravity(Gravity.CENTER);
	view.setText(text);
	dialog.setView(view);
	dialog.show();
    }
}
