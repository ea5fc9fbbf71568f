/*
 * Draws a full-view background image with a three-row count panel (coupons available, punches
 * needed, rewards earned) and an optional "options" button, and turns touches on those areas into
 * highlight feedback and click callbacks. The constructor reads colors, image filenames and
 * fractional panel geometry from a page node through the app payload, then refreshCounts loads the
 * three counts from stored messages. onLayout turns the fractions into pixel rects, loads and
 * scales the bitmaps and sizes the text, so onDraw and onTouch rely on a layout pass having
 * already run. onTouch and onDraw share mHighlightButton to tint whichever area is under the
 * finger.
 */
package com.alvatec.pocketpush;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import org.w3c.dom.Node;

public class Rewardzone extends View implements View.OnTouchListener {

    private final static String LOG = "PocketPush";

    private Activity mActivity;
    private PocketPushApp mApp;
    private String mMsgId;

    private int mColor;
    private String mBgImageFile;
    private String mCountImageFile;
    /**
     * These four geometry values are fractions of the view size; onLayout and onDraw multiply them
     * by the view height or width.
     */
    private float mCountPanelHeight;
    private float mCountPanelRightMargin;
    private float mCountPanelTopMargin;
    private float mCountPanelWidth;
    private int mCountTextColor;
    private int mHighlightColor;
    private int mSeparatorColor;
    private int mShadowColor;
    private int mTextColor;

    /**
     * Counts start at these defaults and are replaced by refreshCounts at the end of the
     * constructor.
     */
    private int mCouponsAvailableCount = 0;
    private int mPunchesNeededCount = 10;
    private int mRewardsEarnedCount = 0;

    /**
     * Touch zones in view coordinates, rebuilt on every layout; identifyButton tests them in order
     * 1, 2, 3.
     */
    private Rect mButtonRect1;
    private Rect mButtonRect2;
    private Rect mButtonRect3;
    /**
     * 0 means nothing highlighted, 1 to 3 are the panel rows top to bottom, and 4 is the options
     * button.
     */
    private int mHighlightButton = 0;

    private boolean mHideOptions = false;
    private Rect mOptionsButtonRect;

    private View.OnClickListener mCouponsListener = null;
    private View.OnClickListener mPunchesListener = null;
    private View.OnClickListener mRewardsListener = null;

    private Bitmap mBgImage;
    private Bitmap mCountImage;
    /**
     * Count image positions are relative to the panel's top-left corner, because onDraw draws them
     * after translating the canvas there.
     */
    private Point mCountImagePoint1;
    private Point mCountImagePoint2;
    private Point mCountImagePoint3;
    /**
     * Fraction of one row's field height left empty around each count image.
     */
    private final float mCountImageMargin = .05f;
    /**
     * Fraction of the field height inset from the count image's edges to get the rect the number
     * is fitted into.
     */
    private final float mCountImageTextMargin = .2f;
    private Rect mCountTextRect1;
    private Rect mCountTextRect2;
    private Rect mCountTextRect3;

    /**
     * Label rects, like the count rects, are relative to the panel origin.
     */
    private Rect mButtonTextRect1;
    private Rect mButtonTextRect2;
    private Rect mButtonTextRect3;
    private float mButtonTextSize;
    /**
     * Separator stroke width in pixels; onLayout subtracts two of these from the panel height
     * before dividing it into three fields.
     */
    private final float mSeparatorWidth = 2;
    /**
     * Fraction of the field height kept as margin around each row label.
     */
    private final float mTextMargin = .15f;
    private final String mButtonText1 = "coupons available";
    private final String mButtonText2 = "punches needed";
    private final String mButtonText3 = "rewards earned";

    private final String mButtonText4 = "options";
    private float mOptionsTextSize;

    /**
     * Reads styling from pageNode, registers itself for touches and loads the counts; bitmaps are
     * not loaded until onLayout.
     */
    public Rewardzone(Activity activity, Node pageNode, String msgId) {
        super(activity);

        mActivity = activity;
        // The application context is cast to PocketPushApp, whose payload supplies the parsed
        // attributes and images.
        mApp = (PocketPushApp) activity.getApplicationContext();
        mMsgId = msgId;

        mColor = mApp.mPayload.parseColor(pageNode, "rewardZoneBgCellColor", Color.BLACK);
        mBgImageFile = mApp.mPayload.parseFilename(pageNode, "loyaltyCardImage", "pages/");
        mCountImageFile = mApp.mPayload.parseFilename(pageNode, "rewardZoneCountImage", "pages/");
        mCountPanelHeight = mApp.mPayload.parsePercent(pageNode, "rewardZoneHeight", 0);
        mCountPanelRightMargin = mApp.mPayload.parsePercent(pageNode, "rewardZoneSideMargin", 0);
        mCountPanelTopMargin = mApp.mPayload.parsePercent(pageNode, "rewardZoneTopMargin", 0);
        mCountPanelWidth = mApp.mPayload.parsePercent(pageNode, "rewardZoneWidth", 0);
        mCountTextColor = mApp.mPayload.parseColor(pageNode, "rewardZoneCountFontColor", Color.BLACK);
        mHighlightColor = mApp.mPayload.parseColor(pageNode, "rewardZoneHlCellColor", Color.TRANSPARENT);
        mSeparatorColor = mApp.mPayload.parseColor(pageNode, "rewardZoneSeparatorColor", Color.WHITE);
        mShadowColor = mApp.mPayload.parseColor(pageNode, "rewardZoneTextShadowColor", Color.TRANSPARENT);
        mTextColor = mApp.mPayload.parseColor(pageNode, "rewardZoneTextFontColor", Color.WHITE);

        setOnTouchListener(this);
        refreshCounts();
    }

    /**
     * Coupons available is the number of coupon messages; punches needed and rewards earned come
     * from the message with mMsgId. postInvalidate is used so this can also be called off the UI
     * thread.
     */
    public void refreshCounts() {
        mCouponsAvailableCount = Message.listCouponMessages(mApp).size();
        Message msg = Message.read(mApp, mMsgId);
        mPunchesNeededCount = msg.getFreqCouponPunchesNeeded();
        mRewardsEarnedCount = msg.getFreqCouponAvailableRedemptions();
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
    
        // Geometry is recomputed here the same way as in onLayout. Example: height 800 and
        // mCountPanelHeight 0.3 give panelHeight 240, with row boundaries at 80 and 160.
        float height = getHeight();
        float width = getWidth();
        float panelHeight = mCountPanelHeight * height;
        float panelWidth = mCountPanelWidth * width;
        float panelT = mCountPanelTopMargin * height;
        float panelR = width - mCountPanelRightMargin * width;
        float panelL = panelR - panelWidth;
        float panelCY1 = panelHeight / 3f;
        float panelCY2 = panelHeight / 3f * 2f;

        // rounded corner rect paint
        Paint rPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // rounded corner rect shape
        Path rPath = new Path();
        // Corner radius is a quarter of one row's height, so with panelHeight 240 the corners are
        // 20 pixels.
        float roundedRx = 0.25f * panelHeight / 3f;
        float roundedRy = roundedRx;

        // background
        canvas.drawBitmap(mBgImage, 0, 0, null);
    
        // The save lets the restore after the labels return to view coordinates, which the options
        // button rect is expressed in.
        canvas.save();

        // count panel
        canvas.translate(panelL, panelT);
        
        // coupons
        rPaint.reset();
        rPaint.setAntiAlias(true);
        rPaint.setStyle(Paint.Style.FILL);
        rPaint.setColor(mHighlightButton == 1 ? mHighlightColor : mColor);
        rPath.reset();
        // Top row: straight top edge between the two rounded corners, square bottom edge where it
        // meets the middle row.
        rPath.moveTo(roundedRx, 0.0f);
        rPath.lineTo(panelWidth - roundedRx, 0.0f);
        // The arc starting at 270 degrees sweeping 90 forms the top-right corner; the one at 180
        // degrees later forms the top-left.
        rPath.arcTo(new RectF(panelWidth - 2.0f * roundedRx, 0.0f, panelWidth, 2.0f * roundedRy), 270.0f, 90.0f);
        rPath.lineTo(panelWidth, panelCY1);
        rPath.lineTo(0.0f, panelCY1);
        rPath.lineTo(0.0f, roundedRy);
        rPath.arcTo(new RectF(0.0f, 0.0f, 2.0f * roundedRx, 2.0f * roundedRy), 180.0f, 90.0f);
        canvas.drawPath(rPath, rPaint);

        // punches
        rPaint.reset();
        rPaint.setAntiAlias(true);
        rPaint.setStyle(Paint.Style.FILL);
        rPaint.setColor(mHighlightButton == 2 ? mHighlightColor : mColor);
        rPath.reset();
        // The middle row has no rounded corners, so a plain rectangle is enough.
        rPath.addRect(0.0f, panelCY1, panelWidth, panelCY2, Path.Direction.CW);
        canvas.drawPath(rPath, rPaint);
    
        // rewards
        rPaint.reset();
        rPaint.setAntiAlias(true);
        rPaint.setStyle(Paint.Style.FILL);
        rPaint.setColor(mHighlightButton == 3 ? mHighlightColor : mColor);
        rPath.reset();
        // Bottom row mirrors the top row, rounding only the bottom-right (0 degrees) and
        // bottom-left (90 degrees) corners.
        rPath.moveTo(0.0f, panelCY2);
        rPath.lineTo(panelWidth, panelCY2);
        rPath.lineTo(panelWidth, panelHeight - roundedRy);
        rPath.arcTo(new RectF(panelWidth - 2.0f * roundedRx, panelHeight - 2.0f * roundedRy, panelWidth, panelHeight), 0.0f, 90.0f);
        rPath.lineTo(roundedRx, panelHeight);
        rPath.arcTo(new RectF(0.0f, panelHeight - 2.0f * roundedRy, 2.0f * roundedRx, panelHeight), 90.0f, 90.0f);
        rPath.lineTo(0.0f, panelCY2);
        canvas.drawPath(rPath, rPaint);

        // separator lines
        rPaint.reset();
        rPaint.setAntiAlias(true);
        rPaint.setStyle(Paint.Style.STROKE);
        rPaint.setStrokeWidth(mSeparatorWidth);
        rPaint.setColor(mSeparatorColor);
        // Separators are drawn after all three fills so they sit on top of the row colors.
        canvas.drawLine(0.0f, panelCY1, panelWidth, panelCY1, rPaint);
        canvas.drawLine(0.0f, panelCY2, panelWidth, panelCY2, rPaint);

        // counts
        canvas.drawBitmap(mCountImage, mCountImagePoint1.x, mCountImagePoint1.y, null);
        canvas.drawBitmap(mCountImage, mCountImagePoint2.x, mCountImagePoint2.y, null);
        canvas.drawBitmap(mCountImage, mCountImagePoint3.x, mCountImagePoint3.y, null);

        String countS1 = String.valueOf(mCouponsAvailableCount);
        String countS2 = String.valueOf(mPunchesNeededCount);
        String countS3 = String.valueOf(mRewardsEarnedCount);

        Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
        tp.setColor(mCountTextColor);
        // The paint starts at one row's height and is passed to fitText for all three strings
        // before any is drawn, so all three counts are drawn with the size it holds after the
        // third call.
        tp.setTextSize(panelCY2 - panelCY1);
        TextUtils.fitText(countS1, mCountTextRect1.width(), mCountTextRect1.height(), tp);
        TextUtils.fitText(countS2, mCountTextRect2.width(), mCountTextRect2.height(), tp);
        TextUtils.fitText(countS3, mCountTextRect3.width(), mCountTextRect3.height(), tp);
        TextUtils.drawTextCentered(canvas, countS1, mCountTextRect1, tp);
        TextUtils.drawTextCentered(canvas, countS2, mCountTextRect2, tp);
        TextUtils.drawTextCentered(canvas, countS3, mCountTextRect3, tp);

        // text
        tp.reset();
        tp.setAntiAlias(true);
        tp.setColor(mTextColor);
        tp.setTextSize(mButtonTextSize);
        // A shadow is added only when a non-transparent shadow color was configured.
        if (mShadowColor != Color.TRANSPARENT)
            tp.setShadowLayer(2.0f, 1.0f, 1.0f, mShadowColor);
        TextUtils.drawTextLeftJustified(canvas, mButtonText1, mButtonTextRect1, tp);
        TextUtils.drawTextLeftJustified(canvas, mButtonText2, mButtonTextRect2, tp);
        TextUtils.drawTextLeftJustified(canvas, mButtonText3, mButtonTextRect3, tp);
    
        canvas.restore();

        // options button
        if (!mHideOptions) {
            rPaint.reset();
            rPaint.setAntiAlias(true);
            rPaint.setStyle(Paint.Style.FILL);
            rPaint.setColor(mHighlightButton == 4 ? mHighlightColor : mColor);
            rPath.reset();
            float radius = 0.25f * mOptionsButtonRect.height();
            rPath.addRoundRect(new RectF(mOptionsButtonRect), radius, radius, Path.Direction.CW);
            canvas.drawPath(rPath, rPaint);
            tp.reset();
            tp.setAntiAlias(true);
            tp.setColor(mTextColor);
            tp.setTextSize(mOptionsTextSize);
            if (mShadowColor != Color.TRANSPARENT)
                tp.setShadowLayer(2.0f, 1.0f, 1.0f, mShadowColor);
            TextUtils.drawTextCentered(canvas, mButtonText4, mOptionsButtonRect, tp);
        }

    }
    
    /**
     * Converts the fractional geometry into pixel rects for touch zones, count images, count text
     * and labels, and loads and scales both bitmaps.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        int height = bottom - top;
        int width = right - left;
        float panelHeight = mCountPanelHeight * height;
        float panelWidth = mCountPanelWidth * width;
        float panelT = mCountPanelTopMargin * height;
        float panelB = panelT + panelHeight;
        float panelR = width - mCountPanelRightMargin * width;
        float panelL = panelR - panelWidth;
        // Each field is a third of the panel after removing two separator widths. Example:
        // panelHeight 240 gives (240 - 4) / 3 = 78.67.
        float fieldHeight = (panelHeight - mSeparatorWidth * 2f) / 3f;
        float panelCY1 = panelHeight / 3f;
        float panelCY2 = panelHeight / 3f * 2f;
    
        // touch zones
        mButtonRect1 = new Rect((int) panelL, (int) panelT, (int) panelR, (int) (panelT + panelCY1));
        mButtonRect2 = new Rect((int) panelL, (int)(panelT + panelCY1), (int) panelR, (int) (panelT + panelCY2));
        mButtonRect3 = new Rect((int) panelL, (int)(panelT + panelCY2), (int) panelR, (int) panelB);

        // background image
        if (mBgImage != null)
            if (mBgImage.getWidth() != width || mBgImage.getHeight() != height) {
                mBgImage.recycle();
                mBgImage = null;
            }
        if (mBgImage == null) {
            // The payload image is requested at the view size and then scaled to exactly width by
            // height.
            Bitmap mTempBgImage = mApp.mPayload.getImage(mBgImageFile, width, height);
            mBgImage = Bitmap.createScaledBitmap(mTempBgImage, width, height, true);
            // at the same size createScaledBitmap returns the source itself
            if (mBgImage != mTempBgImage)
                mTempBgImage.recycle();
        }

        // count image; the previous layout's is released first
        if (mCountImage != null)
            mCountImage.recycle();
        // When no count image file was configured, the bundled reward_count_btn drawable is used.
        if (mCountImageFile != null)
            mCountImage = mApp.mPayload.getImage(mCountImageFile);
        else
            mCountImage = BitmapFactory.decodeResource(getResources(), R.drawable.reward_count_btn);
        // Example: a field height of 78.67 gives a margin of 3.93 and an image height of 70.8.
        float imageMargin = mCountImageMargin * fieldHeight;
        float imageHeight = fieldHeight - 2.0f * imageMargin;
        // Width keeps the source aspect ratio; a 100 by 50 source scaled to height 70.8 becomes
        // 141.6 wide.
        float imageWidth = imageHeight / (float) mCountImage.getHeight() * (float) mCountImage.getWidth();
        Bitmap countSource = mCountImage;
        mCountImage = Bitmap.createScaledBitmap(countSource, (int)imageWidth, (int)imageHeight, true);
        // The source is recycled only if createScaledBitmap produced a separate bitmap.
        if (mCountImage != countSource)
            countSource.recycle();

        // count image and text
        mCountImagePoint1 = new Point((int)(imageMargin), (int)(imageMargin));
        mCountImagePoint2 = new Point((int)(imageMargin), (int)(imageMargin + panelCY1));
        mCountImagePoint3 = new Point((int)(imageMargin), (int)(imageMargin + panelCY2));

        // The number area is the scaled image inset on each side by 20 percent of the field
        // height.
        float imageTextMargin = mCountImageTextMargin * fieldHeight;
        float textWidth = imageWidth - 2.0f * imageTextMargin;
        float textHeight = imageHeight - 2.0f * imageTextMargin;
        mCountTextRect1 = new Rect(0, 0, (int)textWidth, (int)textHeight);
        mCountTextRect1.offset((int)(imageMargin + imageTextMargin), (int)(imageMargin + imageTextMargin));
        mCountTextRect2 = new Rect(0, 0, (int)textWidth, (int)textHeight);
        mCountTextRect2.offset((int)(imageMargin + imageTextMargin), (int)(imageMargin + imageTextMargin + panelCY1));
        mCountTextRect3 = new Rect(0, 0, (int)textWidth, (int)textHeight);
        mCountTextRect3.offset((int)(imageMargin + imageTextMargin), (int)(imageMargin + imageTextMargin + panelCY2));

        // button text
        float buttonTextMargin = mTextMargin * fieldHeight;
        // Label height is the field height minus a 15 percent margin top and bottom.
        int buttonTextHeight = (int) (fieldHeight - 2.0f * buttonTextMargin);
        // Label width is whatever panel width remains after the count image, its two margins and
        // the two label margins.
        int buttonTextWidth = (int) (panelWidth - imageWidth - 2.0f * imageMargin - 2.0f * buttonTextMargin);
        Paint btp = new Paint(Paint.ANTI_ALIAS_FLAG);
        btp.setColor(mTextColor);
        btp.setTextSize(buttonTextHeight);
        if (mShadowColor != Color.TRANSPARENT)
            btp.setShadowLayer(2.0f, 1.0f, 1.0f, mShadowColor);
        // The same paint is fitted to all three labels in turn, and its resulting size is stored
        // as the one size for every label.
        TextUtils.fitText(mButtonText1, buttonTextWidth, buttonTextHeight, btp);
        TextUtils.fitText(mButtonText2, buttonTextWidth, buttonTextHeight, btp);
        TextUtils.fitText(mButtonText3, buttonTextWidth, buttonTextHeight, btp);
        mButtonTextSize = btp.getTextSize();

        // Labels start one margin to the right of the count image, which itself has a margin on
        // each side.
        float buttonTextL = 2.0f * imageMargin + imageWidth + buttonTextMargin;
        mButtonTextRect1 = new Rect(0, 0, buttonTextWidth, buttonTextHeight);
        mButtonTextRect1.offset((int)buttonTextL, (int)buttonTextMargin);
        mButtonTextRect2 = new Rect(0, 0, buttonTextWidth, buttonTextHeight);
        mButtonTextRect2.offset((int)buttonTextL, (int)(buttonTextMargin + panelCY1));
        mButtonTextRect3 = new Rect(0, 0, buttonTextWidth, buttonTextHeight);
        mButtonTextRect3.offset((int)buttonTextL, (int)(buttonTextMargin + panelCY2));

        // The options label is drawn at three quarters of the row label size.
        mOptionsTextSize = 0.75f * mButtonTextSize;

        // options button
        Paint ptp = new Paint(Paint.ANTI_ALIAS_FLAG);
        ptp.setAntiAlias(true);
        ptp.setColor(mTextColor);
        ptp.setTextSize(mOptionsTextSize);
        if (mShadowColor != Color.TRANSPARENT)
            ptp.setShadowLayer(2.0f, 1.0f, 1.0f, mShadowColor);
        Rect textRect = new Rect();
        ptp.getTextBounds(mButtonText4, 0, mButtonText4.length(), textRect);
        // The options button is the measured text plus the label margin on each side.
        int oWidth = textRect.width() + (int)(2.0f * buttonTextMargin);
        int oHeight = textRect.height() + (int)(2.0f * buttonTextMargin);
        int oRight = (int)(panelR);
        int oLeft = oRight - oWidth;
        // The button is right-aligned with the panel and placed 0.67 of its own height below the
        // panel's bottom edge.
        int oTop =  (int)(panelB + 0.67 * oHeight);
        int oBottom = oTop + oHeight;
        mOptionsButtonRect = new Rect(oLeft, oTop, oRight, oBottom);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	// Takes the full size each measure spec offers, whatever its mode.
	int widthSize = MeasureSpec.getSize(widthMeasureSpec);
	int heightSize = MeasureSpec.getSize(heightMeasureSpec);

	setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * Returns the first area containing the point, 1 to 3 for the rows or 4 for a visible options
     * button, or 0 for none.
     */
    private int identifyButton(float eventX, float eventY) {
        int selectedButton = 0;
        if (mButtonRect1.contains((int) eventX, (int) eventY)) {
            selectedButton = 1;
        } else if (mButtonRect2.contains((int) eventX, (int) eventY)) {
            selectedButton = 2;
        } else if (mButtonRect3.contains((int) eventX, (int) eventY)) {
            selectedButton = 3;
        } else if (!mHideOptions && mOptionsButtonRect.contains((int) eventX, (int) eventY)) {
            selectedButton = 4;
        }
        return selectedButton;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        final int action = ev.getAction();
        // Masking drops the pointer-index bits so multi-touch actions compare against the plain
        // action constants.
        final int actionMasked = action & MotionEvent.ACTION_MASK;
        int selectedButton = identifyButton(ev.getX(), ev.getY());
        // A cancelled gesture clears the highlight even if the finger is still over an area.
        if (actionMasked == MotionEvent.ACTION_CANCEL) {
            selectedButton = 0;
        }
        // Redraws only when the highlighted area changes; moving off every area selects 0 and so
        // removes the highlight.
        if (mHighlightButton != selectedButton) {
            mHighlightButton = selectedButton;
            invalidate();
        }
        // A click fires on release over an area. A rewards-row release with no rewards earned goes
        // to the punches listener instead.
        if (actionMasked == MotionEvent.ACTION_UP) {
            mHighlightButton = 0;
            invalidate();
            if (selectedButton == 1) {
                if (mCouponsListener != null) mCouponsListener.onClick(this);
            } else if (selectedButton == 2 || (selectedButton == 3 && mRewardsEarnedCount == 0)) {
                if (mPunchesListener != null) mPunchesListener.onClick(this);
            } else if (selectedButton == 3) {
                if (mRewardsListener != null) mRewardsListener.onClick(this);
            } else if (selectedButton == 4) {
                mActivity.openOptionsMenu();
            }
        }
        // Every event is consumed so this view keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * Hiding also disables the button's touch zone, since identifyButton checks mHideOptions.
     */
    public void hideOptions() {
        if (!mHideOptions) {
            mHideOptions = true;
            invalidate();
        }
    }

    /**
     * Releases only the count bitmap; the next onLayout reloads it from the payload or resource.
     */
    void recycle() {
        if (mCountImage != null) {
            mCountImage.recycle();
            mCountImage = null;
        }
    }

    /**
     * Listeners are called from onTouch on release; a null listener makes that row do nothing.
     */
    void setCouponsOnClickListener(View.OnClickListener listener) {
        mCouponsListener = listener;
    }

    void setPunchesOnClickListener(View.OnClickListener listener) {
        mPunchesListener = listener;
    }

    public void setRewardsOnClickListener(View.OnClickListener listener) {
        mRewardsListener = listener;
    }
    
}
