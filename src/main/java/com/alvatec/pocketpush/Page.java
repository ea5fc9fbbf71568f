/*
 * Base class for pages. It stores the parent, activity, device helper and application, looks up
 * the page's node in the payload by name, and supplies defaults for every PageInterface method
 * except getView. Cell colours and font size are read from that node with fallbacks, while
 * titlebar colours and size are fixed unless a subclass overrides them.
 */
package com.alvatec.pocketpush;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import org.w3c.dom.Node;

// generic superclass of PageInterface implementations
abstract class Page implements PageInterface {

    protected final Activity mActivity; // launching activity
    protected final Device mDevice; // device information
    protected final PageInterface.Parent mParent;
    protected final PocketPushApp mApp;

    protected final String mName; // page name
    protected final Node mNode; // page node in payload

    /**
     * Builds a page with a null name, so mNode is whatever getPageNode returns for null.
     */
    Page(PageInterface.Parent parent, Activity activity) {
        this(parent, activity, null);
    }

    Page(PageInterface.Parent parent, Activity activity, String name) {
        mActivity = activity;
        mDevice = new Device(activity);
        mParent = parent;
        mApp = (PocketPushApp) activity.getApplicationContext();

        // get base payload resources
        mName = name;
        // The node is looked up once here, and the parse methods below all read it.
        mNode = mApp.mPayload.getPageNode(name);
    }

    public abstract View getView();

    public int parseCellBgColor() {
        int defaultColor = Color.WHITE;
        return mApp.mPayload.parseColor(mNode, "cellBgColor", defaultColor);
    }

    public int parseCellFontColor() {
        int defaultColor = Color.BLACK;
        return mApp.mPayload.parseColor(mNode, "cellFontColor", defaultColor);
    }

    public float parseCellFontSize() {
        // Tablets default to 17 and other devices to 14 before DIPS converts the size to pixels.
        float defaultSize = (mDevice.isTablet()) ? 17.0f : 14.0f;
        float fontSize = mApp.mPayload.parseFontSize(mNode, "cellFontSize", defaultSize);
        return mDevice.DIPS(fontSize);
    }

    // override these as necessary

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public int parseTitlebarBgColor() {
        // Titlebar colours are fixed at a black background and white text and never read from the
        // node.
        return Color.BLACK;
    }

    public int parseTitlebarFontColor() {
        return Color.WHITE;
    }

    public float parseTitlebarFontSize() {
        float defaultSize = (mDevice.isTablet()) ? 17.0f : 14.0f;
        return mDevice.DIPS(defaultSize);
    }

    public String parseTitlebarTitle() {
        // Null when the node is null or has no titlebarTitle attribute.
        return ParseXML.getAttribute(mNode, "titlebarTitle");
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
    }

    public void overrideBGColor(int bgColor) {
    }

    public void overrideOptions() {
    }

    public boolean showOptions() {
        // This and showOptionsMenu return true, so a page shows both unless it overrides them.
        return true;
    }

    public boolean showOptionsMenu() {
        return true;
    }
}
