/*
 * Shows a scrollable list of stored messages of one kind, chosen by the page node's pageType:
 * coupons, events, or announcements of one category. The constructor reads the page settings
 * through setupPage and builds an optional titlebar. Below it sits a ViewAnimator that switches
 * between the list and an empty-state text. The inner MessagesAdapter loads the messages, tracks
 * whether any are unopened and builds one row per message, and tapping a row opens that message
 * through DispatchActivity. While the page is resumed it registers a Handler with PollingService;
 * any message on that handler makes the adapter reload and redraw.
 */
package com.alvatec.pocketpush;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Node;

public class AnnouncementsList extends Page {
    private RelativeLayout mView = null;

    private int mBGColor;
    private String mBGImage;
    private String mCategory;
    private int mCellBGColor;
    private int mCellDetailsFontColor;
    private float mCellDetailsFontSize;
    private int mCellFontColor;
    private float mCellFontSize;
    private boolean mIsCoupon;
    private boolean mIsEvents;
    private int mListPadding;
    private String mNewIconPath;
    private int mTitlebarBGColor;
    private int mTitlebarFontColor;
    private float mTitlebarFontSize;
    private String mTitlebarTitle;
    private Payload.Orientation mOrientationLock;

    /**
     * Field initialisers run after the Page constructor returns, so this sees mActivity as set
     * there. It supplies the screen size and dip conversion used throughout.
     */
    private Device mDevice = new Device(mActivity);

    private ViewAnimator mFrame;
    /**
     * Child indices into mFrame, which must match the order in which the list (0) and the empty
     * text (1) are added. They are static and so shared by every instance, though each constructor
     * sets the same values.
     */
    static private int mMESSAGE_LIST, mEMPTY_TEXT;

    private ListView mListView;
    private TextView mEmptyText;
    private MessagesAdapter mAdapter;
    private Handler mHandler;

    AnnouncementsList(PageInterface.Parent parent, Activity activity, String pageName) {
        super(parent, activity, pageName);

        // setupPage must run first, because the orientation check, the adapter and every view
        // below read the fields it fills.
        setupPage(mName);

        // Only an explicit PORTRAIT or LANDSCAPE lock changes the activity orientation; any other
        // value leaves it unchanged.
        if (mOrientationLock == Payload.Orientation.PORTRAIT) {
            mActivity.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (mOrientationLock == Payload.Orientation.LANDSCAPE) {
            mActivity.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // create the view
        mAdapter = new MessagesAdapter(mActivity);
        // Any message delivered here, whatever its content, reloads the list and notifies the
        // ListView. The no-argument Handler binds to the constructor thread's looper, so
        // handleMessage runs on that thread.
        mHandler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                mAdapter.readMessages(true);
            }
        };

        mView = new RelativeLayout(mActivity);
        if (mBGImage != null) {
            mView.setBackgroundDrawable(new BitmapDrawable(
                    mApp.mPayload.getImage(mBGImage)));
        } else {
            mView.setBackgroundColor(mBGColor);
        }

        // titlebar
        if (mTitlebarTitle != null) {
            TextView title = new TextView(mActivity);
            title.setId(1001);
            LayoutParams params = new LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            title.setLayoutParams(params);
            title.setTextSize(mDevice.DIPS(mTitlebarFontSize));
            title.setGravity(Gravity.CENTER);
            title.setBackgroundColor(mTitlebarBGColor);
            title.setTextColor(mTitlebarFontColor);
            title.setText(mTitlebarTitle);
            mView.addView(title);
        }

        // listview
        mFrame = new ViewAnimator(mActivity);
        mFrame.setId(1002);
        LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Without a titlebar the frame anchors to the top of the layout; otherwise it sits below
        // view 1001.
        if (mTitlebarTitle != null) {
            params.addRule(RelativeLayout.BELOW, 1001);
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }
        mFrame.setLayoutParams(params);
        mFrame.setPadding(mListPadding, mListPadding,
                mListPadding, mListPadding);
        mView.addView(mFrame);
        mListView = new ListView(mActivity);
        // A transparent cache hint keeps the rounded background visible while the list scrolls.
        mListView.setCacheColorHint(Color.TRANSPARENT);
        mListView.setAdapter(mAdapter);
        // Using an empty StateListDrawable as the selector means rows get no pressed or focused
        // highlight.
        mListView.setSelector(new StateListDrawable());
        // The eight radii, an x and a y value for each of the four corners, round every corner by
        // 10 pixels. No inset is given, so the shape is filled solid.
        RoundRectShape rect = new RoundRectShape(
                new float[] { 10, 10, 10, 10, 10, 10, 10, 10 }, null, null);
        ShapeDrawable bg = new ShapeDrawable(rect);
        bg.getPaint().setColor(mCellBGColor);
        mListView.setBackgroundDrawable(bg);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view,
                    int position, long id) {
                Message msg = (Message) mAdapter.getItem(position);
                // Events are checked before coupons, and ordinary announcements are the fallback.
                if (mIsEvents) {
                    DispatchActivity.startEvent(mActivity, msg.getId());
                } else if (mIsCoupon) {
                    DispatchActivity.startCoupon(mActivity, msg.getId());
                } else {
                    DispatchActivity.startAnnouncement(mActivity, msg.getId());
                }
            }
        });
        mFrame.addView(mListView);
        mMESSAGE_LIST = 0;

        // empty message
        mEmptyText = new TextView(mActivity);
        mEmptyText.setPadding(mListPadding, mListPadding,
                mListPadding, mListPadding);
        mEmptyText.setTextSize(mDevice.DIPS(mCellFontSize));
        mEmptyText.setGravity(Gravity.CENTER);
        // The same ShapeDrawable instance backs both the list and the empty text, so changing its
        // paint would change both.
        mEmptyText.setBackgroundDrawable(bg);
        mEmptyText.setTextColor(mCellFontColor);
        if (mIsCoupon) {
            mEmptyText.setText("no coupons available");
        } else if (mIsEvents) {
            mEmptyText.setText("no events");
        } else {
            mEmptyText.setText("no news");
        }
        mEmptyText.setEnabled(false);
        mFrame.addView(mEmptyText);
        mEMPTY_TEXT = 1;

        // make sure we get some updated articles shown
        mAdapter.readMessages(true);
        // After showing what is stored locally, the constructor requests a single poll through
        // PollingReceiver.
        PollingReceiver.doOnce(mActivity);
    }

    public View getView() {
        return mView;
    }

    public boolean showOptionsMenu() {
        return false;
    }

    private void setupPage(String pageName) {
        int HEIGHT = mDevice.getHeight();
        int WIDTH = mDevice.getWidth();
        Node node = mApp.mPayload.getPageNode(pageName);
        String pageType = ParseXML.getAttribute(node, "pageType");
        // pageType decides the list kind. Any value other than coupons_list or events_list is
        // treated as an announcements list filtered by category.
        mIsCoupon = pageType.equals("coupons_list");
        mIsEvents = pageType.equals("events_list");

        mBGColor = mApp.mPayload.parseColor(node, "bgColor", Color.BLACK);
        mBGImage = mApp.mPayload.parseFilename(node, "bgImage",
                "pages/");
        mCategory = ParseXML.getAttribute(node, "category");
        mCellBGColor = mApp.mPayload.parseColor(node, "cellBgColor",
                Color.WHITE);
        mCellDetailsFontColor = mApp.mPayload.parseColor(node,
                "cellDetailsFontColor", Color.BLACK);
        mCellDetailsFontSize = mApp.mPayload.parseFontSize(node,
                "cellDetailsFontSize", 10);
        mCellFontColor = mApp.mPayload.parseColor(node, "cellFontColor",
                Color.BLACK);
        mCellFontSize = mApp.mPayload.parseFontSize(node, "cellFontSize", 20);
        // The padding is 4% of the smaller screen dimension. On a 480 by 800 screen that is
        // min(32, 19.2), truncated to 19 pixels.
        mListPadding = (int) Math.min(HEIGHT * 0.04f, WIDTH * 0.04);
        mNewIconPath = mApp.mPayload.parseFilename(node, "newIconPath",
                "pages/");
        mTitlebarBGColor = mApp.mPayload.parseColor(node, "titlebarBgColor",
                Color.BLACK);
        mTitlebarFontColor = mApp.mPayload.parseColor(node,
                "titlebarFontColor", Color.WHITE);
        mTitlebarFontSize = mApp.mPayload.parseFontSize(node,
                "titlebarFontSize", 14);
        mTitlebarTitle = ParseXML.getAttribute(node, "titlebarTitle");

        mOrientationLock = mApp.mPayload.parseOrientation(node);
    }

    public void onResume() {
        super.onResume();
        mAdapter.readMessages(true);
        PollingService.setHandler(mHandler);
        // When the stored foreground polling frequency is -1, one poll is requested on every
        // resume.
        if (mApp.mLocal.getForegroundPollingFrequency() == -1) {
            PollingReceiver.doOnce(mActivity);
        }
    }

    public void onPause() {
        super.onPause();
        // Clearing it here means the handler is registered with PollingService only between
        // onResume and onPause.
        PollingService.setHandler(null);
    }

    class MessagesAdapter extends BaseAdapter {
        private Context mContext;
        private List<Message> mMessages;
        private Bitmap mNewIcon = null;
        /**
         * True when at least one loaded message is unopened. getView then reserves the icon column
         * in every row so that the names stay aligned.
         */
        private boolean anyNew = false;

        public MessagesAdapter(Context context) {
            mContext = context;

            // A configured icon is only scaled down, never up. With a 64 by 64 icon and a 30-pixel
            // cell font, the factor is 0.46875, giving 30 by 30. An icon already shorter than the
            // font is kept as it is.
            if (mNewIconPath != null) {
                mNewIcon = mApp.mPayload.getImage(mNewIconPath);

                // scale down to the cell font size
                float width = (float) mNewIcon.getWidth();
                float height = (float) mNewIcon.getHeight();
                float factor = mDevice.DIPS(mCellFontSize) / height;
                if (factor < 1.) {
                    mNewIcon = Bitmap.createScaledBitmap(mNewIcon,
                            (int) (width * factor), (int) (height * factor),
                            true);
                }
            } else {
                // Without a configured icon, a 13-dip circle is drawn with a two-colour vertical
                // gradient.
                int size = mDevice.DIPS(13);
                mNewIcon = Bitmap.createBitmap(size, size,
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(mNewIcon);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                LinearGradient shader = new LinearGradient(0, 0, 0, size-1,
                        0xff98bbee, 0xff5654c4, Shader.TileMode.CLAMP);
                paint.setShader(shader);
                canvas.drawOval(new RectF(0, 0, size-1, size-1), paint);
            }
            // The first load passes false because the ListView is not attached to the adapter yet.
            readMessages(false);
        }

        /**
         * Replaces mMessages with a fresh list for this page's kind and recomputes anyNew. It then
         * shows the empty text when the list is empty and the list otherwise.
         */
        public void readMessages(boolean notify) {
            if (mIsCoupon) {
                mMessages = Message.listCouponMessages(mApp);
            } else if (mIsEvents) {
                mMessages = Message.listEventMessages(mApp);
            } else {
                mMessages = Message.listAnnouncementMessages(mApp, mCategory);
            }
            anyNew = false;
            for(Message m: mMessages) {
                if (!m.isOpened()) {
                    anyNew = true;
                }
            }

            // These are null during the adapter's own constructor, which runs before the list and
            // empty text are built. The page constructor's later readMessages(true) sets the
            // frame.
            if (mListView != null && mEmptyText != null) {
                if (mMessages.isEmpty()) {
                    mFrame.setDisplayedChild(mEMPTY_TEXT);
                } else {
                    mFrame.setDisplayedChild(mMESSAGE_LIST);
                }
            }

            // In this class, only the adapter's constructor passes false.
            if (notify) {
                notifyDataSetChanged();
            }
        }

        // from BaseAdapter
        public boolean areAllItemsEnabled()             { return true; }
        public boolean hasStableIds()                   { return false; }
        public boolean isEnabled(int position)          { return true; }
        public int getCount()                           { return mMessages.size(); }
        public Object getItem(int position)             { return mMessages.get(position); }
        /**
         * Ids are row positions, so hasStableIds is false: after a reload, a different message can
         * sit at the same id.
         */
        public long getItemId(int position)             { return position; }

        /**
         * convertView is ignored, so each call builds a fresh row layout. The ids 1001 to 1003 are
         * scoped to that row.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            Message msg = mMessages.get(position);
            boolean isNew = msg.isOpened() ? false : true;

            int fontSize = mDevice.DIPS(mCellFontSize);
            RelativeLayout itemRL = new RelativeLayout(mActivity);

            // if anyNew, always pad on left, but only draw icon if isNew
            boolean hasNewIcon = false;
            // An opened row still gets an empty ImageView with the icon's size and left margin, so
            // its name starts where a new row's name does.
            if (anyNew && mNewIcon != null) {
                hasNewIcon = true;
                ImageView newIV = new ImageView(mActivity);
                newIV.setId(1001);
                LayoutParams params = new LayoutParams(mNewIcon.getWidth(),
                        mNewIcon.getHeight());
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                params.setMargins(fontSize, 0, 0, 0);
                newIV.setLayoutParams(params);
                if (isNew) {
                    newIV.setImageBitmap(mNewIcon);
                    newIV.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }
                itemRL.addView(newIV);
            }

            // name
            TextView nameTV = new TextView(mActivity);
            nameTV.setId(1002);
            LayoutParams params = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            if (hasNewIcon) {
                params.addRule(RelativeLayout.RIGHT_OF, 1001);
            } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            nameTV.setLayoutParams(params);
            nameTV.setTextColor(mCellFontColor);
            nameTV.setTextSize(fontSize);
            nameTV.setGravity(Gravity.LEFT);
            nameTV.setText(msg.getName());
            // Next to the icon the left padding is halved, because the icon already carries a
            // fontSize left margin.
            if (hasNewIcon) {
                nameTV.setPadding(fontSize/2, fontSize, fontSize, fontSize);
            } else {
                nameTV.setPadding(fontSize, fontSize, fontSize, fontSize);
            }
            itemRL.addView(nameTV);

            // details
            if (mIsEvents) {
                // Only event lists add this details line. It sits under the name as a single
                // ellipsized line holding the start date, formatted in US locale with weekday,
                // date and 12-hour time.
                TextView detailsTV = new TextView(mActivity);
                detailsTV.setId(1003);
                params = new LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.BELOW, 1002);
                if (hasNewIcon) {
                    params.addRule(RelativeLayout.RIGHT_OF, 1001);
                } else {
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                }
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                detailsTV.setLayoutParams(params);
                detailsTV.setTextColor(mCellDetailsFontColor);
                detailsTV.setTextSize(mDevice.DIPS(mCellDetailsFontSize));
                detailsTV.setEllipsize(TextUtils.TruncateAt.END);
                detailsTV.setSingleLine();
                detailsTV.setGravity(Gravity.LEFT);
                Date date = Server.decodeDate(msg.getStart());
                SimpleDateFormat df = new SimpleDateFormat(
                        "EEE MMM dd, yyyy 'at' hh:mm a", Locale.US);
                String details = df.format(date);
                detailsTV.setText(details);
                // The 4-pixel left padding is fixed and not scaled by density.
                detailsTV.setPadding(4, 0, 0, 0);
                itemRL.addView(detailsTV);
            }

            return itemRL;
        }
    }
}
