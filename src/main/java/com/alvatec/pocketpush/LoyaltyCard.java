/*
 * Shows a full-screen, landscape loyalty card page made of three panels that take turns inside one
 * RelativeLayout: a front Rewardzone, a back Punchcard and a terms page rendered in a WebView. The
 * constructor reads the FrequencyCoupon settings from the page node, stores a frequency coupon
 * Message under the configured id, and opens on the front panel. Each show method builds its panel
 * only if it is absent, attaches it, then detaches the other two, so at most one panel field is
 * non-null once it returns. The back key, button listeners and an optional background colour and
 * options override move between panels, while onResume and onPause hook a Handler into
 * PollingService so poll results refresh the front panel's counts.
 */
package com.alvatec.pocketpush;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import org.w3c.dom.Node;

/**
 * A Page whose view is a single container that swaps between the front, back and terms panels; the
 * panel fields double as the record of which one is on screen.
 */
public class LoyaltyCard extends Page
{
        /** Indicates whether the background color was overridden */
	private boolean mIsBGColorOverridden = false;
        /** Background color override value */
	private int mBGColor;

        /** Indicates whether the options button was overridden */
	private boolean mIsOptionsOverridden = false;

        /** Top-level view in the activity for this loyalty card */
	private RelativeLayout mView;
        /** Display for the front of this loyalty card, if it's shown */
	private Rewardzone mRewardzone;
        /** Display for the back of this loyalty card, if it's shown */
	private Punchcard mPunchcard;
        /** Display for the terms and conditions of this loyalty card, if it's shown */
	private RelativeLayout mTerms;

        /** Directory holding the punchcard assets, including the terms page */
	private String mPunchcardDir;

        /** The ID of the loyalty card's frequency coupon Message once it has been generated */
	private String mMsgId;

	private Device mDevice = new Device(mActivity);

        LoyaltyCard(PageInterface.Parent parent, Activity activity, String pageName)
        {
                // Field initializers such as mDevice and mHandler run after this super call
                // returns and before the statements below, so mHandler already exists by the first
                // onResume.
                super(parent, activity, pageName);

                mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                                               WindowManager.LayoutParams.FLAG_FULLSCREEN);
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                // The FrequencyCoupon child holds every setting read below: the punchcard asset
                // directory, the message id and the punch rules.
                Node fcNode = ParseXML.getChild(mNode, "FrequencyCoupon");
                mPunchcardDir = mApp.mPayload.parseFilename(fcNode, "punchcardDir", "pages/");

                mMsgId = ParseXML.getAttribute(fcNode, "msgId");
                // The message is marked as already downloaded, logged and opened, tagged with the
                // Freqcoupon channel and given the punch rules, then written back through mApp
                // before any panel is built with the same id.
                Message msg = Message.create(mApp, mMsgId);

                msg.setDownloaded();
                msg.setDownloadLogged();
                msg.setOpenLogged();
                msg.setChannel("Freqcoupon");
                // Defaults apply when an attribute is absent: 10 punches per reward, and 0 for
                // both the minimum hours between punches and the per-transaction punch limit.
                msg.setFreqCouponNum(ParseXML.getAttribute(fcNode, "punchesPerReward", 10));
                msg.setFreqCouponFrequency(ParseXML.getAttribute(fcNode, "minHoursBetweenPunches", 0));
                msg.setMaxPunchesPerTransaction(ParseXML.getAttribute(fcNode, "maxPunchesPerTransaction", 0));
                msg.write(mApp);

                mApp.logDebug("LoyaltyCard", "create msg: " + mMsgId);

                // The container must exist before showFront, which adds the first panel to it.
                mView = new RelativeLayout(mActivity);
                showFront(); 
        }

        public View getView()
        {
                return mView;
        }

        /**
         * Detaches the back panel and recycles it; doing nothing when it is absent lets the show
         * methods call this unconditionally.
         */
        private void hideBack()
        {
                if (mPunchcard != null) {
                        mView.removeView(mPunchcard);

                        mPunchcard.recycle();
                        mPunchcard = null;
                }
        }

        private void hideFront()
        {
                if (mRewardzone != null) {
                        mView.removeView(mRewardzone);

                        mRewardzone.recycle();
                        mRewardzone = null;
                }
        }

        /**
         * Unlike the other two hide methods, the terms panel is only detached and dropped, with no
         * recycle call.
         */
        private void hideTerms()
        {
                if (mTerms != null) {
                        mView.removeView(mTerms);
                        mTerms = null;
                }
        }

        /**
         * Back steps one level: from the punchcard to the front, from the terms to the punchcard;
         * on the front panel the key goes to Page's own handling. Because the show methods keep
         * one panel at a time, at most one of the two checks can match.
         */
        public boolean onKeyDown(int keyCode, KeyEvent event)
        {
                boolean consumed;
	
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (mPunchcard != null)) {
                        showFront();
                        consumed = true;
                }
                else if ((keyCode == KeyEvent.KEYCODE_BACK) && (mTerms != null)) {
                        showBack();
                        consumed = true;
                }
                else {
                        consumed = super.onKeyDown(keyCode, event);
                }

                return consumed;
        }


        public void onPause()
        {
                // Clearing the handler stops poll results from reaching this page while it is
                // paused; onResume registers it again.
                super.onPause();

                PollingService.setHandler(null);
        }
        
        public void onResume()
        {
                super.onResume();

                // Counts may have changed while the page was paused, so the front panel is
                // refreshed before polling resumes.
                if (mRewardzone != null) {
                        mRewardzone.refreshCounts();
                }

                // Registers mHandler, so a poll that changes the messages refreshes the counts.
                PollingService.setHandler(mHandler); 
                // When the foreground polling frequency is -1, one poll is triggered through
                // PollingReceiver.doOnce each time the page resumes.
                if (mApp.mLocal.getForegroundPollingFrequency() == -1) {
                        PollingReceiver.doOnce(mActivity);
                }

                mView.invalidate();
        }

        /**
         * Recolours the back or terms panel at once if one is showing; the front panel is never
         * recoloured. The colour is stored either way so showBack and showTerms apply it to panels
         * they build later.
         */
        public void overrideBGColor(int color)
        {
                if (mPunchcard != null) {
                        mPunchcard.setBackgroundColor(color);
                }
                else if (mTerms != null) {
                        mTerms.setBackgroundColor(color);
                }

                mIsBGColorOverridden = true;
                mBGColor = color;
        }
	
        /**
         * Hides the options on a front panel already showing, and the flag makes showFront hide
         * them again on every later rebuild.
         */
        public void overrideOptions()
        {
                if (mRewardzone != null) {
                        mRewardzone.hideOptions();
                }
                mIsOptionsOverridden = true;
        }
	
        /**
         * Reports true only while the front panel is on screen; the back and terms panels have no
         * options.
         */
        public boolean showOptions()
        {
                return (mRewardzone != null);
        }
	
        /**
         * Builds the punchcard only when it is absent, so repeated taps or the back key from the
         * terms page don't stack copies.
         */
        private void showBack()
        {
                if (mPunchcard == null) {
                        // The parent's child lock is set while the back or terms panel is shown
                        // and cleared again by showFront.
                        mParent.lockChild(true);

                        mPunchcard = new Punchcard(mActivity, mNode, mMsgId);

                        if (mIsBGColorOverridden) {
                                mPunchcard.setBackgroundColor(mBGColor);
                        }

                        mPunchcard.setBackOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                                showFront();
                                        }
                                });
	
                        mPunchcard.setPunchOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                                // Punch and redeem both open dialogs through
                                                // DispatchActivity keyed by the same message id the
                                                // constructor wrote.
                                                DispatchActivity.startPunchDialog(mActivity, mMsgId);
                                        }
                                });
	
                        mPunchcard.setRedeemOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                                DispatchActivity.startRedeemDialog(mActivity, mMsgId);
                                        }
                                });
	
                        mPunchcard.setTermsOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                                showTerms();
                                        }
                                });
	
                        // Pinning the panel to all four parent edges with FILL_PARENT makes it
                        // cover the whole container, the same way the other panels do.
                        RelativeLayout.LayoutParams params = 
                                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 
                                                                RelativeLayout.LayoutParams.FILL_PARENT); 
                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        mPunchcard.setLayoutParams(params);

                        // The new panel is attached before the old ones are detached, so the
                        // container is never left empty between steps.
                        mView.addView(mPunchcard);

                        hideFront();
                        hideTerms();
                }
        }
	
        /**
         * Builds the front panel when it is absent; it is the starting panel and the target of the
         * back key from the punchcard.
         */
        private void showFront()
        {
                if (mRewardzone == null) {
                        mParent.lockChild(false);

                        mRewardzone = new Rewardzone(mActivity, mNode, mMsgId);
	
                        mRewardzone.setCouponsOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                                // The coupons button leaves this card for the
                                                // payload's global coupons list page.
                                                DispatchActivity.startPage(mActivity, 
                                                                           mApp.mPayload.getGlobalCouponsListPage());
                                        }
                                });
	
                        mRewardzone.setPunchesOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                                // In a non-release build with neither an employee
                                                // code nor a manager code, an alert is shown first
                                                // and the punchcard opens when it is dismissed; in
                                                // every other case the punchcard opens directly, so
                                                // both paths end at showBack.
                                                if (!mApp.isReleaseBuild() &&
                                                    ((mApp.getEmployeeCode() == null) && 
                                                     (mApp.getManagerCode() == null))) {
                                                        AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
                                                        dialog.setMessage("Appsmiths - this app needs default punchcodes");
                                                        // The button needs no action of its own, because
                                                        // closing the dialog fires the dismiss listener that
                                                        // calls showBack.
                                                        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Okay", new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                        }
                                                                });
                                                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                                        public void onDismiss(DialogInterface dialog) {
                                                                                showBack();
                                                                        }
                                                                });
                                                        dialog.show();
                                                }
                                                else {
                                                        showBack();
                                                }
                                        }
                                });
	
                        mRewardzone.setRewardsOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                                DispatchActivity.startRedeemDialog(mActivity, mMsgId);
                                        }
                                });
	
                        // Each front panel is built fresh, so an earlier options override has to
                        // be reapplied here.
                        if (mIsOptionsOverridden) {
                                mRewardzone.hideOptions();
                        }

                        RelativeLayout.LayoutParams params = 
                                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 
                                                                RelativeLayout.LayoutParams.FILL_PARENT); 
                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        mRewardzone.setLayoutParams(params);

                        mView.addView(mRewardzone);

                        // Recycles whichever of the back or terms panel was open; both calls are
                        // harmless when the panel is already absent.
                        hideBack();
                        hideTerms();
                }
        }

	/**
	 * Polling callback handed to PollingService in onResume.
	 */
	// Refresh the punch counts whenever the polling service reports in
	private Handler mHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				if (mRewardzone != null) {
					mRewardzone.refreshCounts();
				}
			}
		};

        /**
         * Builds the terms panel, reachable only from the punchcard's terms button, and returns to
         * the punchcard through the back key.
         */
        private void showTerms()
        {
                if (mTerms == null) {
                        mParent.lockChild(true);

                        mTerms = new RelativeLayout(mActivity);

                        // Background is chosen in order: the override colour, then the node's
                        // bgImage decoded through the payload, then the node's bgColor, which
                        // falls back to black.
                        if (mIsBGColorOverridden) {
                                mTerms.setBackgroundColor(mBGColor);
                        }
                        else {
                                String backBGImage = mApp.mPayload.parseFilename(mNode, "bgImage", "pages/");
                                if (backBGImage != null) {
                                        mTerms.setBackgroundDrawable(new BitmapDrawable(mApp.mPayload.getImage(backBGImage))); 
                                }
                                else {
                                        mTerms.setBackgroundColor(mApp.mPayload.parseColor(mNode, "bgColor", Color.BLACK));
                                }
                        }

                        WebView webview = new WebView(mActivity);
                        RelativeLayout.LayoutParams params = 
                                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 
                                                                RelativeLayout.LayoutParams.FILL_PARENT); 
                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        webview.setLayoutParams(params);
                        // JavaScript is enabled for the terms page; zoom controls and scroll bars
                        // are off.
                        webview.getSettings().setJavaScriptEnabled(true);
                        webview.getSettings().setBuiltInZoomControls(false);
                        webview.setVerticalScrollBarEnabled(false);
                        webview.setHorizontalScrollBarEnabled(false);
                        // A transparent WebView lets the panel background chosen above show
                        // through behind the terms content.
                        webview.setBackgroundColor(Color.TRANSPARENT);

                        String termsHtmlFile = "file:///android_asset/payload/" + mPunchcardDir + "/terms.html";
                        webview.loadUrl(termsHtmlFile);

                        mTerms.addView(webview);

                        RelativeLayout.LayoutParams termsParams = 
                                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 
                                                                RelativeLayout.LayoutParams.FILL_PARENT); 
                        termsParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        termsParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        termsParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        termsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        // The container gets the same edge-pinned, full-size layout as the WebView
                        // inside it, so the terms fill the whole card.
                        mTerms.setLayoutParams(termsParams);

                        mView.addView(mTerms);

                        // The terms panel replaces both other panels, so the back key must rebuild
                        // the punchcard through showBack.
                        hideBack();
                        hideFront();
                }
        }
}
