/*
 * Turns a page id from the app payload into a screen. onCreate picks the id (the root page when
 * launched as the main entry, otherwise the "page" extra) and looks up its page type. It finishes
 * on a missing or unknown type, hands location_map off to a separate activity, and otherwise
 * builds a PageInterface implementation whose view becomes the content. Key, pause, resume,
 * menu-preparation and saved-state callbacks are passed to that page when one exists. The static
 * start helpers all funnel into the four-argument startPage, which checks device support, extends
 * the "pages" trail carried between intents, and launches the target activity.
 */
package com.alvatec.pocketpush;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import java.util.ArrayList;
import java.util.HashSet;

import org.w3c.dom.Node;

public class DispatchActivity extends Activity implements PageInterface.Parent{
    /**
     * Filled once by the static block and read through supportedPageType; a type added here also
     * needs its own branch in onCreate, or the activity opens with no page and no content view.
     */
    private static HashSet<String> mSupportedPageTypes = new HashSet<String>();

    private PocketPushApp mApp;
    /**
     * Stays null when onCreate finishes early, when the type is location_map, or when no branch
     * matches, so every forwarding callback below checks it before use.
     */
    private PageInterface mPage = null;

    private final int TEST_DEVICE_GROUP = 1;
    private final int TEST_DEVICE = TEST_DEVICE_GROUP + 0;

    /**
     * Group id given to every item added in onCreateOptionsMenu.
     */
    private final int GLOBAL_OPTIONS_GROUP = 2;

    public static boolean supportedPageType(String pageType) {
        return mSupportedPageTypes.contains(pageType);
    }

    static {
        mSupportedPageTypes.add("allProducts_flow");
        mSupportedPageTypes.add("allProducts_list");
        mSupportedPageTypes.add("announcement");
        mSupportedPageTypes.add("announcements_list");
        mSupportedPageTypes.add("coupon");
        mSupportedPageTypes.add("coupons_list");
        mSupportedPageTypes.add("credits");
        mSupportedPageTypes.add("event");
        mSupportedPageTypes.add("events_list");
        mSupportedPageTypes.add("general_carousel");
        mSupportedPageTypes.add("general_flow");
        mSupportedPageTypes.add("general_list");
        mSupportedPageTypes.add("imageMap");
        mSupportedPageTypes.add("location_map");
        mSupportedPageTypes.add("loyaltyCard");
        mSupportedPageTypes.add("productsByCategory_flow");
        mSupportedPageTypes.add("productsByCategory_list");
        mSupportedPageTypes.add("product_details");
        mSupportedPageTypes.add("rootWeb");
        mSupportedPageTypes.add("swipe_container");
        mSupportedPageTypes.add("web");
        mSupportedPageTypes.add("wallpaper_details");
        mSupportedPageTypes.add("360view");
    }

    /**
     * Required by PageInterface.Parent; this activity takes no action on the lock request.
     */
    @Override
    public void lockChild(boolean lock) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView further down, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        mApp = (PocketPushApp) getApplicationContext();

        // if we're the entry point to the app
        // figure out which page to load
        String pageId;
        String action = intent.getAction();
        // ACTION_MAIN means the launcher started the app; intents built by startPage carry the
        // page id as the "page" extra instead.
        if(action != null && action.equals(Intent.ACTION_MAIN)) {
            // this is the entry point to the app
            pageId = mApp.mPayload.getRootPage();
        }
        else {
            pageId = intent.getStringExtra("page");
        }

        if(pageId == null) {
            mApp.logDebug("DispatchActivity.onCreate", "no page specified");
            finish();
        }
        else {
            String pageType = mApp.mPayload.getPageType(pageId);
            if(pageType == null) {
                mApp.logDebug("DispatchActivity.onCreate", "no page_type defined for " + pageId);
                finish();
            }
            else {
                mApp.logDebug("DispatchActivity.onCreate", pageId + " - " + pageType);
                if(false == supportedPageType(pageType)) {
                    mApp.logDebug("DispatchActivity.onCreate", "unknown page type '" + pageType + "'");

                    finish();
                }
                else if(pageType.equals("location_map")) {
                    if(false == mApp.hasGoogleMaps()) {
                        AlertDialog dialog = new AlertDialog.Builder(this).create();
                        dialog.setMessage("This feature is not currently available on this device.");
                        // The empty click handler is enough because pressing the button dismisses
                        // the dialog, which fires the dismiss listener below.
                        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Okay", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which) {}
                        });

                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                        {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Finishing on dismiss returns the user to the previous screen
                                // rather than leaving an empty activity behind the closed dialog.
                                finish();
                            }
                        });

                        dialog.show();
                    }
                    else {
                        startPage(this, LocationMap.class, pageId, null);
                        finish();
                    }
                }
                else {
                    // Several types share one class: announcement and coupon both build
                    // Announcement, the three list types build AnnouncementsList, and the three
                    // flow types build Flow; only some constructors receive the "data" extra.
                    if(pageType.equals("allProducts_flow")) {
                        mPage = new Flow(this, this, pageId, intent.getStringExtra("data"));
                    }
                    else if(pageType.equals("allProducts_list")) {
                        mPage = new ProductsList(this, this, pageId, intent.getStringExtra("data"));
                    }
                    else if(pageType.equals("announcement")) {
                        mPage = new Announcement(this, this, pageId, intent.getStringExtra("data"));
                    }
                    else if(pageType.equals("announcements_list")) {
                        mPage = new AnnouncementsList(this, this, pageId);
                    }
                    else if(pageType.equals("coupon")) {
                        mPage = new Announcement(this, this, pageId, intent.getStringExtra("data"));
                    }
                    else if(pageType.equals("coupons_list")) {
                        mPage = new AnnouncementsList(this, this, pageId);
                    }
                    else if(pageType.equals("credits")) {
                        mPage = new Credits(this, this, pageId);
                    }
                    else if(pageType.equals("event")) {
                        mPage = new EventDetails(this, this, pageId, intent.getStringExtra("data"));
                    }
                    else if(pageType.equals("events_list")) {
                        mPage = new AnnouncementsList(this, this, pageId);
                    }
                    else if(pageType.equals("general_carousel")) {
                        mPage = new Carousel(this, this, pageId);
                    }
                    else if(pageType.equals("general_flow")) {
                        mPage = new Flow(this, this, pageId, intent.getStringExtra("data"));
                    }
                    else if(pageType.equals("general_list")) {
                        mPage = new GeneralList(this, this, pageId);
                    }
                    else if(pageType.equals("imageMap")) {
                        mPage = new ImageMap(this, this, pageId);
                    }
                    else if(pageType.equals("loyaltyCard")) {
                        mPage = new LoyaltyCard(this, this, pageId);
                    }
                    else if(pageType.equals("productsByCategory_flow")) {
                        mPage = new Flow(this, this, pageId, intent.getStringExtra("data"));
                    }
                    else if(pageType.equals("productsByCategory_list")) {
                        mPage = new ProductsList(this, this, pageId, intent.getStringExtra("data"));
                    }
                    else if(pageType.equals("product_details")) {
                        mPage = new ProductDetails(this, this, pageId, intent.getStringExtra("data"));
                    }
                    else if(pageType.equals("rootWeb")) {
                        mPage = new Web(this, this, pageId);
                    }
                    else if(pageType.equals("swipe_container")) {
                        mPage = new SwipeContainer(this, this, pageId);
                    }
                    else if(pageType.equals("web")) {
                        mPage = new Web(this, this, pageId);
                    }
                    else if(pageType.equals("wallpaper_details")) {
                        mPage = new Wallpaper(this, this, pageId);
                    }
                    else if(pageType.equals("360view")) {
                        mPage = new Images360(this, this, pageId);
                    }

                    if(mPage != null) {
                        View view = mPage.getView();
                        // A page that returns no view leaves the window without content.
                        if(view != null) {
                            setContentView(view);
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Ids start at 100 and rise by one per option, but selection is matched by title, not id,
        // so two options with the same name lead to the same payload node.
        int option_id = 100;
        for(Options.Option option : new Options(this).getList()) {
            MenuItem item = menu.add(GLOBAL_OPTIONS_GROUP, option_id++, Menu.NONE, option.mName);

            // An option whose image is not in the payload still gets a menu item, just without an
            // icon.
            Bitmap bitmap = mApp.mPayload.getImage(option.mImage);
            if(bitmap != null) {
                item.setIcon(new BitmapDrawable(bitmap));
            }

        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The page gets the key first; when it returns true the event is consumed and the default
        // handling, such as Back finishing the activity, does not run.
        if(mPage != null && mPage.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu title doubles as the lookup key into the payload's option nodes, matching the
        // names set in onCreateOptionsMenu.
        String option_name = item.getTitle().toString();
        Node option = mApp.mPayload.getOptionNode(option_name);
        if(option != null) {
            startPage(this, ParseXML.getAttribute(option, "page"));
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pause switches polling to the background frequency and onResume switches it back to the
        // foreground one, so the rate follows whether this screen is visible.
        PollingReceiver.setPolling(this, mApp.mLocal.getBackgroundPollingFrequency());
        if(mPage != null) {
            mPage.onPause();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if(mPage != null) {
            // The page decides whether the menu appears; returning false keeps it hidden.
            return mPage.showOptionsMenu();
        }
        else {
            return true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        PollingReceiver.setPolling(this, mApp.mLocal.getForegroundPollingFrequency());
        if(mPage != null) {
            mPage.onResume();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if(null != savedInstanceState) {
            if(mPage != null) {
                mPage.onRestoreInstanceState(savedInstanceState);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(mPage != null) {
            mPage.onSaveInstanceState(outState);
        }
    }

    /**
     * Opens the payload's global announcement page with the announcement id passed as "data";
     * startCoupon and startEvent do the same with their own global pages.
     */
    static void startAnnouncement(Activity activity, String announcement_id) {
        PocketPushApp app = (PocketPushApp) activity.getApplicationContext();
        startPage(activity, app.mPayload.getGlobalAnnouncementPage(), announcement_id);
    }

    static void startCoupon(Activity activity, String coupon_id) {
        PocketPushApp app = (PocketPushApp) activity.getApplicationContext();
        startPage(activity, app.mPayload.getGlobalCouponPage(), coupon_id);
    }

    static void startEvent(Activity activity, String event_id) {
        PocketPushApp app = (PocketPushApp) activity.getApplicationContext();
        startPage(activity, app.mPayload.getGlobalEventPage(), event_id);
    }

    /**
     * Class-based launches pass no page id, so startPage skips the device-support check and the
     * url or program name travels as "data".
     */
    static void startPDF(Activity activity, String url) {
        startPage(activity, ViewPDF.class, null, url);
    }

    static void startPunchDialog(Activity activity, String loyalty_program) {
        startPage(activity, PunchDialog.class, null, loyalty_program);
    }

    static void startRedeemDialog(Activity activity, String loyalty_program) {
        startPage(activity, RedeemDialog.class, null, loyalty_program);
    }

    static void startTestDevice(Activity activity) {
        startPage(activity, TestDevice.class, null, null);
    }

    static void startPage(Activity activity, String page_id) {
        startPage(activity, page_id, null);
    }

    static void startPage(Activity activity, String page_id, String data) {
        startPage(activity, DispatchActivity.class, page_id, data);
    }

    /**
     * With a page id, checks that the device can show its type before building the intent. Without
     * one, it launches the given class directly.
     */
    static void startPage(Activity activity, Class<?> klass, String page_id, String data) {
        PocketPushApp app = (PocketPushApp) activity.getApplicationContext();
        if(page_id != null) {
            String page_type = app.mPayload.getPageType(page_id);
            if(page_type != null) {
                // show a notice instead on devices that can't support this type of page
                boolean ok = true;
                if(ok && page_type.equals("location_map") && app.hasGoogleMaps() == false) {
                    ok = false;
                }
                if(ok && page_type.equals("wallpaper_details") && app.hasWallpaper() == false) {
                    ok = false;
                }
                // On an unsupported page the dialog is shown on the calling activity and nothing
                // is launched; its dismiss handler is empty, so the caller simply stays on screen.
                if(false == ok) {
                    app.logDebug("DispatchActivity.startPage", "no google maps");
                    AlertDialog dialog = new AlertDialog.Builder(activity).create();
                    dialog.setMessage("This feature is not currently available on this device.");
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Okay", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) {}
                    });

                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });

                    dialog.show();
                    return;
                }
            }
        }

        // "pages" records the trail of page ids from the root. When the current intent has none,
        // as with a launcher start, the trail begins with the root page id. Example: root R opens
        // A, then A opens B; A's intent carries [R, A] and B's carries [R, A, B].
        ArrayList<String> pages = activity.getIntent().getStringArrayListExtra("pages");
        if(pages == null) {
            pages = new ArrayList<String>();
            pages.add(app.mPayload.getRootPage());
        }
        else {
            // copy the list before adding to it
            pages = new ArrayList<String>(pages);
        }
        // page_id can be null for class-only launches, so a null entry is appended; startPDF from
        // page A yields [R, A, null].
        pages.add(page_id);

        Intent intent = new Intent(activity, klass);
        // Extras are added only when non-null, so the receiving activity's getStringExtra returns
        // null for anything absent, which onCreate treats as "no page specified".
        if(page_id != null) {
            intent.putExtra("page", page_id);
        }
        if(data != null) {
            intent.putExtra("data", data);
        }
        intent.putStringArrayListExtra("pages", pages);

        app.logDebug("DispatchActivity.startPage", (page_id == null ? "" : page_id + " ") + klass);
        activity.startActivity(intent);
    }
}
