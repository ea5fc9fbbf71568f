/*
 * Shows one configured page either as a WebView inside a RelativeLayout or, when the target ends
 * in ".pdf", by handing it to the PDF viewer and closing the activity. The constructor reads the
 * page's XML node for user agent, background, orientation, zoom and target, then loads it. A
 * WebViewClient routes every tapped link by scheme to another page, the PDF viewer, this WebView
 * or an external app. The back key walks the WebView history first, and instance state is saved
 * and restored through the WebView.
 */
package com.alvatec.pocketpush;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.net.URI;

public class Web extends Page {
    
    private WebView mWeb;
    private String mUrl;
    private RelativeLayout mView = null;
    
    private static final String DESKTOP_USER_AGENT = "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10_6_7; en-us) AppleWebKit/533.21.1 (KHTML, like Gecko) Version/5.0.5 Safari/533.21.1";
    
    Web(PageInterface.Parent par,Activity act, String pageName) {
        super(par,act,pageName);
        
        // A null user agent reaches setUserAgentString below, which leaves the WebView on its
        // default agent.
        String mUserAgent = null;
        if (ParseXML.getAttribute(mNode, "forceDesktopWebView", false)) {
            mUserAgent = DESKTOP_USER_AGENT;
        }
        int mBGColor = mApp.mPayload.parseColor(mNode, "bgColor", Color.BLACK);
        String mBGImage = mApp.mPayload.parseFilename(mNode, "bgImage", "pages/");
        Payload.Orientation mOrientation = mApp.mPayload.parseOrientation(mNode);
        
        // A local file named by "filePath" wins; the "url" attribute is read only when
        // parseURLFile returns null.
        mUrl = mApp.mPayload.parseURLFile(mNode,"filePath","pages/");
        if (mUrl==null) {
            mUrl = ParseXML.getAttribute(mNode, "url");
        } 

        // Any orientation other than PORTRAIT or LANDSCAPE leaves the activity's requested
        // orientation unchanged.
        if (mOrientation == Payload.Orientation.PORTRAIT) {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (mOrientation == Payload.Orientation.LANDSCAPE) {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // If it's a PDF file, we'll need to handle this a bit differently :)
        if (mUrl.endsWith(".pdf")) {
            DispatchActivity.startPDF(mActivity, mUrl);
            // The activity is closed so this page does not stay behind the PDF, and the early
            // return leaves mView and mWeb null.
            mActivity.finish();
            return;
        } else {
            boolean showZoom = false;

            // Zoom controls appear only for pages of type "web" that also set webAutoSize to true.
            if (mApp.mPayload.getPageType(pageName).equals("web")) {
                /* We'll want to auto size the webview */
                showZoom = ParseXML.getAttribute(mNode, "webAutoSize", false);
            } 

            mView = new RelativeLayout(mActivity);

            // A background image takes precedence over bgColor, which defaults to black.
            if(mBGImage!=null) {
                mView.setBackgroundDrawable(new BitmapDrawable(mApp.mPayload.getImage(mBGImage)));
            } else {
                mView.setBackgroundColor(mBGColor); 
            }

            mWeb = new WebView(mActivity);
            mWeb.setId(1001);
            // Filling the parent and pinning all four edges stretches the WebView over the whole
            // layout.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mWeb.setLayoutParams(params);

            // Transparency lets the layout's background image or colour show through the page.
            mWeb.setBackgroundColor(Color.TRANSPARENT);
            mWeb.getSettings().setJavaScriptEnabled(true);
            mWeb.getSettings().setBuiltInZoomControls(showZoom);
            mWeb.setVerticalScrollBarEnabled(false);
            mWeb.setHorizontalScrollBarEnabled(false);
            mWeb.getSettings().setUserAgentString(mUserAgent);

            mWeb.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading (final WebView view, final String link) {
                    try {
                        URI uri = new URI(link);
                        String scheme = uri.getScheme();
                        if (scheme.equals("nbpage")) {
                            DispatchActivity.startPage(mActivity, uri.getAuthority(), uri.getQuery());
                        } else if (link.endsWith(".pdf")) {
                            DispatchActivity.startPDF(mActivity, link);
                        } else if (scheme.equals("file")) {
                            view.loadUrl(link);
                        } else if (scheme.equals("http")) {
                            // Tapped http links get the same wide-viewport overview settings as an
                            // http start page.
                            mWeb.getSettings().setLoadWithOverviewMode(true);
                            mWeb.getSettings().setUseWideViewPort(true);
                            view.loadUrl(link);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                            mActivity.startActivity(intent);
                        }
                    } catch (Exception e) {
                        // Ignore errors
                    }
                    return true;
                }
            });
            // Only the "http:" prefix matches, so an https start page keeps the default viewport
            // settings.
            if (mUrl.startsWith("http:")) {
                mWeb.getSettings().setLoadWithOverviewMode(true);
                mWeb.getSettings().setUseWideViewPort(true);
            }
            mWeb.loadUrl(mUrl);
            
            mView.addView(mWeb);
            
        } 
    }

    @Override
    public View getView() {
        return mView;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       // Back steps through the WebView's history and reaches Page's own handling only when there
       // is no earlier entry.
       if ((keyCode == KeyEvent.KEYCODE_BACK) && mWeb.canGoBack()) {
          mWeb.goBack();
          return (true);
       }
       
       return (super.onKeyDown(keyCode, event));
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // A null bundle, as on a first start, leaves the freshly loaded page untouched.
        if (savedInstanceState!=null) {
            mWeb.restoreState(savedInstanceState);
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        mWeb.saveState(outState);
    }
}
