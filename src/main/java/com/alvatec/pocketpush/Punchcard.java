/*
 * Draws a frequency-coupon punch card as a custom view and turns taps on it into back, punch,
 * redeem and terms callbacks. The constructor reads the layout from the page node and from
 * punchcard.xml in the card's directory: a background image, per-slot empty and punched images
 * with positions, and button images with positions. onLayout must run before onDraw, because it
 * sets mScale and loads the scaled card bitmap that onDraw centers and draws everything over. Each
 * draw rereads the message's punch state and records the on-screen rectangles that onTouch tests.
 * The owner supplies listeners through the setters and calls recycle to free the bitmap.
 */
package com.alvatec.pocketpush;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class Punchcard extends View implements View.OnTouchListener
{
    // button identifiers
    private static final int BUTTON_BACK = 1;
    private static final int        BUTTON_FREE = 2;
    private static final int BUTTON_PUNCH = 3;
    private static final int BUTTON_REDEEM = 4;
    private static final int BUTTON_TERMS = 5;

    private Activity mActivity = null;
    private PocketPushApp mApp = null;
    /**
     * The button currently drawn with its highlight image, as one of the BUTTON_ values, or 0 for
     * none; only back, redeem and terms have highlight images.
     */
    private int mHighlightButton = 0;
    private String mMsgId = null;
    private String mPunchcardDir = null;
    private String mImageFile = null;
    /**
     * Parallel lists indexed by slot: entry i holds the image and the unscaled offset from the
     * card's top-left for slot i while it is unpunched. The punch lists below hold the same data
     * for punched slots.
     */
    private List<String> mEmptyImageFiles = null;
    private List<Point> mEmptyImagePoints = null;
    private List<String> mPunchImageFiles = null;
    private List<Point> mPunchImagePoints = null;
    private String mBackButtonImageFile = null;
    private String mBackButtonImageHighlightFile = null;
    private Point mBackButtonImagePoint = null;
    /**
     * Stays null when punchcard.xml has no PunchFree element, which turns off the free image in
     * onDraw.
     */
    private String mPunchFreeImageFile = null;
    private Point mPunchFreeImagePoint = null;
    private String mRedeemButtonImageFile = null;
    private String mRedeemButtonImageHighlightFile = null;
    private Point mRedeemButtonImagePoint = null;
    private String mTermsButtonImageFile = null;
    private String mTermsButtonImageHighlightFile = null;
    private Point mTermsButtonImagePoint = null;

    private View.OnClickListener mBackListener = null;
    private View.OnClickListener mPunchListener = null;
    private View.OnClickListener mRedeemListener = null;
    private View.OnClickListener mTermsListener = null;

    // onDraw vars
    private Rect mBackButtonRect;
    private Rect mPunchFreeRect;
    private Rect mRedeemButtonRect;
    private Rect mTermsButtonRect;
    /**
     * One rectangle per slot, rebuilt on each draw; it stays null until the first draw.
     */
    private List<Rect> mPunchRects;

    // onLayout vars
    private Bitmap mImage = null;
    private int mLayoutHeight = 0;
    private int mLayoutWidth = 0;
    /**
     * Scale from punchcard.xml pixel units to screen pixels, capped at 1 so the card is never
     * enlarged; it is 0 until the first layout.
     */
    private float mScale = 0.0f;
    /**
     * Shadow size in pixels, derived from the layout margins in onLayout.
     */
    private int mDropShadow;

    Punchcard(Activity activity, Node pageNode, String msgId)
    {
        super(activity);

        mActivity = activity;
        mApp = (PocketPushApp) activity.getApplicationContext();
        mMsgId = msgId;

        // A bgImage attribute on the page takes precedence; otherwise bgColor is used, or black
        // when that is absent.
        String backBGImage = mApp.mPayload.parseFilename(pageNode, "bgImage", "pages/");
        if (backBGImage != null)
        {
            setBackgroundDrawable(new BitmapDrawable(mApp.mPayload.getImage(backBGImage)));
        }
        else
        {
            setBackgroundColor(mApp.mPayload.parseColor(pageNode, "bgColor", Color.BLACK));
        }

        Message msg = Message.read(mApp, msgId);
        msg.getFreqCouponTotalPunches();

        Node fcNode = ParseXML.getChild(pageNode, "FrequencyCoupon");
        // Every later image name in punchcard.xml is resolved against this directory, which is why
        // it gets a trailing slash.
        mPunchcardDir = mApp.mPayload.parseFilename(fcNode, "punchcardDir", "pages/") + "/";
        mApp.logDebug("Punchcard", "dir=" + mPunchcardDir);
        String punchcardFile = mPunchcardDir + "punchcard.xml";
        Document punchcardDocument = mApp.mPayload.readDocument(punchcardFile);

        Node punchcardNode = ParseXML.getElement(punchcardDocument, "Punchcard");
        Node backgroundNode = ParseXML.getChild(punchcardNode, "Background");
        mImageFile = mApp.mPayload.parseFilename(backgroundNode, "image", mPunchcardDir);
        mApp.logDebug("Punchcard", "image=" + mImageFile);

        mEmptyImageFiles = new ArrayList<String>();
        mEmptyImagePoints = new ArrayList<Point>();
        Node emptyPunchesNode = ParseXML.getChild(punchcardNode, "EmptyPunches");
        // Slots are read in document order, so the nth Empty element describes slot n; a missing
        // left or top defaults to 0.
        for (Node child : ParseXML.getChildren(emptyPunchesNode, "Empty"))
        {
            mEmptyImageFiles.add(mApp.mPayload.parseFilename(child, "image", mPunchcardDir));

            int left = ParseXML.getAttribute(child, "left", 0);
            int top = ParseXML.getAttribute(child, "top", 0);
            mEmptyImagePoints.add(new Point(left, top));
        }

        mPunchImageFiles = new ArrayList<String>();
        mPunchImagePoints = new ArrayList<Point>();
        Node punchesNode = ParseXML.getChild(punchcardNode, "Punches");
        // Same layout as the Empty list, indexed by the same slot numbers.
        for (Node child : ParseXML.getChildren(punchesNode, "Punch"))
        {
            mPunchImageFiles.add(mApp.mPayload.parseFilename(child, "image", mPunchcardDir));

            int left = ParseXML.getAttribute(child, "left", 0);
            int top = ParseXML.getAttribute(child, "top", 0);
            mPunchImagePoints.add(new Point(left, top));
        }

        // Back, redeem and terms each have a normal image and a highlight image; onDraw chooses
        // between them from mHighlightButton.
        Node backButtonNode = ParseXML.getChild(punchcardNode, "BackButton");
        mBackButtonImageFile = mApp.mPayload.parseFilename(backButtonNode, "image", mPunchcardDir);
        mBackButtonImageHighlightFile = mApp.mPayload.parseFilename(backButtonNode, "highlightImage", mPunchcardDir);
        int backButtonLeft = ParseXML.getAttribute(backButtonNode, "left", 0);
        int backButtonTop = ParseXML.getAttribute(backButtonNode, "top", 0);
        mBackButtonImagePoint = new Point(backButtonLeft, backButtonTop);

        Node redeemButtonNode = ParseXML.getChild(punchcardNode, "RedeemButton");
        mRedeemButtonImageFile = mApp.mPayload.parseFilename(redeemButtonNode, "image", mPunchcardDir);
        mRedeemButtonImageHighlightFile = mApp.mPayload.parseFilename(redeemButtonNode, "highlightImage", mPunchcardDir);
        int redeemButtonLeft = ParseXML.getAttribute(redeemButtonNode, "left", 0);
        int redeemButtonTop = ParseXML.getAttribute(redeemButtonNode, "top", 0);
        mRedeemButtonImagePoint = new Point(redeemButtonLeft, redeemButtonTop);

        Node termsButtonNode = ParseXML.getChild(punchcardNode, "TermsButton");
        mTermsButtonImageFile = mApp.mPayload.parseFilename(termsButtonNode, "image", mPunchcardDir);
        mTermsButtonImageHighlightFile = mApp.mPayload.parseFilename(termsButtonNode, "highlightImage", mPunchcardDir);
        int termsButtonLeft = ParseXML.getAttribute(termsButtonNode, "left", 0);
        int termsButtonTop = ParseXML.getAttribute(termsButtonNode, "top", 0);
        mTermsButtonImagePoint = new Point(termsButtonLeft, termsButtonTop);

        Node punchfreeNode = ParseXML.getChild(punchcardNode, "PunchFree");
        // PunchFree is optional, and its point stays null along with the file; onDraw tests the
        // file before it uses the point.
        if (punchfreeNode != null)
        {
            mPunchFreeImageFile = mApp.mPayload.parseFilename(punchfreeNode, "image", mPunchcardDir);
            int left = ParseXML.getAttribute(punchfreeNode, "left", 0);
            int top = ParseXML.getAttribute(punchfreeNode, "top", 0);
            mPunchFreeImagePoint = new Point(left, top);
        }

        setOnTouchListener(this);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float canvasHeight = getHeight();
        float canvasWidth = getWidth();
        mApp.logDebug("Punchcard.onDraw", ((int) canvasWidth) + "x" + (int) canvasHeight);

        // Punch state is reread from storage on every draw, so a punch saved elsewhere shows up on
        // the next invalidate.
        Message msg = Message.read(mApp, mMsgId);
        int maxPunches = msg.getFreqCouponTotalPunches();
        int punchCount = msg.getFreqCouponPunchCount();
        int rewardsEarnedCount = msg.getFreqCouponAvailableRedemptions();

        Rect pRect = new Rect();
        // The card is centered: a 400-pixel-wide view and a 360-pixel-wide scaled image give left
        // = (400 − 360) / 2 = 20.
        pRect.left = (int) ((canvasWidth - mImage.getWidth()) / 2.0f);
        pRect.top = (int) ((canvasHeight - mImage.getHeight()) / 2.0f);
        pRect.right = pRect.left + mImage.getWidth();
        pRect.bottom = pRect.top + mImage.getHeight();

            // shadow
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // mDropShadow / 3 is integer division, so a shadow of 20 gives radius 6 and offset 20 − 3
        // = 17, placing the shadow down and to the right of the card.
        float radius = mDropShadow / 3;
        float offset = ((float) mDropShadow) - radius / 2.0f;
        paint.setColor(0xaf000000);
        paint.setShadowLayer(radius, offset, offset, 0x7f000000);
        canvas.drawRect(pRect, paint);

            // main image
        canvas.drawBitmap(mImage, pRect.left, pRect.top, null);

            // punches
        mPunchRects = new ArrayList<Rect>();
        for (int i = 0; i < maxPunches; i++)
        {
            Bitmap image;

            // Slots below punchCount use the punched image and the rest use the empty one; both
            // lists need at least maxPunches entries, because i reaches maxPunches − 1. With 10
            // slots and 4 punches, slots 0–3 are drawn punched and 4–9 empty.
            String file = i < punchCount ? mPunchImageFiles.get(i) : mEmptyImageFiles.get(i);
            Point point = i < punchCount ? mPunchImagePoints.get(i) : mEmptyImagePoints.get(i);
            image = mApp.mPayload.getImageScaled(file, mScale);

            // Offsets are in unscaled image pixels: point (100, 200) at scale 0.5 lands 50 pixels
            // right of and 100 pixels below the card's corner.
            int x = (int) (((float) pRect.left) + ((float) point.x) * mScale);
            int y = (int) (((float) pRect.top) + ((float) point.y) * mScale);
            canvas.drawBitmap(image, x, y, null);
            // The rectangle uses the scaled bitmap's size, so the hit area matches what is drawn.
            mPunchRects.add(new Rect(x, y, x + image.getWidth(), y + image.getHeight()));
        }

            // redeem or free button
        // A button that is not drawn keeps no rectangle from an earlier draw.
        mRedeemButtonRect = null;
        // At most one of redeem or free is drawn: redeem while rewards are available, otherwise
        // the free image when one is defined.
        if (rewardsEarnedCount > 0)
        {
            Bitmap image;
            if (mHighlightButton == BUTTON_REDEEM) image = mApp.mPayload.getImageScaled(mRedeemButtonImageHighlightFile, mScale);
            else image = mApp.mPayload.getImageScaled(mRedeemButtonImageFile, mScale);
            int x = (int) (((float) pRect.left) + ((float) mRedeemButtonImagePoint.x) * mScale);
            int y = (int) (((float) pRect.top) + ((float) mRedeemButtonImagePoint.y) * mScale);
            canvas.drawBitmap(image, x, y, null);
            // Clearing the other rectangle stops onTouch from hitting a button that is no longer
            // on screen.
            mPunchFreeRect = null;
            mRedeemButtonRect = new Rect(x, y, x + image.getWidth(), y + image.getHeight());
        }
        if (rewardsEarnedCount == 0 && mPunchFreeImageFile != null)
        {
            Bitmap image;
            image = mApp.mPayload.getImageScaled(mPunchFreeImageFile, mScale);
            int x = (int) (((float) pRect.left) + ((float) mPunchFreeImagePoint.x) * mScale);
            int y = (int) (((float) pRect.top) + ((float) mPunchFreeImagePoint.y) * mScale);
            canvas.drawBitmap(image, x, y, null);
            mRedeemButtonRect = null;
            mPunchFreeRect = new Rect(x, y, x + image.getWidth(), y + image.getHeight());
        }

            // back button
        Bitmap image;
        // Back and terms are drawn on every pass and always get a fresh rectangle.
        if (mHighlightButton == BUTTON_BACK) image = mApp.mPayload.getImageScaled(mBackButtonImageHighlightFile, mScale);
        else                                image = mApp.mPayload.getImageScaled(mBackButtonImageFile, mScale);
        int x = (int) (((float) pRect.left) + ((float) mBackButtonImagePoint.x) * mScale);
        int y = (int) (((float) pRect.top) + ((float) mBackButtonImagePoint.y) * mScale);
        canvas.drawBitmap(image, x, y, null);
        mBackButtonRect = new Rect(x, y, x + image.getWidth(), y + image.getHeight());

            // terms button
        if (mHighlightButton == BUTTON_TERMS) image = mApp.mPayload.getImageScaled(mTermsButtonImageHighlightFile, mScale);
        else                                image = mApp.mPayload.getImageScaled(mTermsButtonImageFile, mScale);
        x = (int) (((float) pRect.left) + ((float) mTermsButtonImagePoint.x) * mScale);
        y = (int) (((float) pRect.top) + ((float) mTermsButtonImagePoint.y) * mScale);
        canvas.drawBitmap(image, x, y, null);
        mTermsButtonRect = new Rect(x, y, x + image.getWidth(), y + image.getHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // The work is redone only when the size changes, so repeated layouts at one size keep the
        // same bitmap.
        if (mLayoutWidth != right - left || mLayoutHeight != bottom - top)
        {
            mApp.logDebug("Punchcard.onLayout", left + "," + top + " " + right + "," + bottom);

            mLayoutWidth = right - left;
            mLayoutHeight = bottom - top;

            // A 10% margin on each axis: for a 400×600 view, marginX 40 and marginY 60 give a
            // shadow of min(20, 20, 30) = 20.
            float marginX = 0.10f * ((float) mLayoutWidth);
            float marginY = 0.10f * ((float) mLayoutHeight);

            mDropShadow = (int) Math.min(20.0f, Math.min(marginX / 2.0f, marginY / 2.0f));

            Rect imageRect = mApp.mPayload.getImageSize(mImageFile);
            float scaleX = (mLayoutWidth - marginX) / (float) imageRect.width();
            float scaleY = (mLayoutHeight - marginY) / (float) imageRect.height();
            // Taking the smaller axis scale keeps the whole card in view: a 720×1000 image in that
            // view gives scaleX 360/720 = 0.5 and scaleY 540/1000 = 0.54, so the scale is 0.5.
            mScale = Math.min(1.0f, Math.min(scaleX, scaleY));

            // The view releases its previous bitmap before it loads one at the new scale.
            if (mImage != null)
            {
                mImage.recycle();
                mImage = null;
            }
            mImage = mApp.mPayload.getImageScaled(mImageFile, mScale);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Uses whatever size the parent offers, whatever the spec mode, so the view fills its
        // space.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        mApp.logDebug("Punchcard.onMeasure", width + "x" + height);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Masking drops the pointer-index bits, so multi-touch down and up events compare as plain
        // actions.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        int newHiliteState = 0;

            // find the button under the touch, unless the gesture was cancelled
        if (action != MotionEvent.ACTION_CANCEL)
        {
            // Hit testing runs back, free, redeem, terms, then the slots, and the first rectangle
            // holding the touch wins; a cancel leaves newHiliteState at 0, which clears any
            // highlight below.
            int x = (int) event.getX();
            int y = (int) event.getY();
            if (mBackButtonRect != null && mBackButtonRect.contains(x, y)) newHiliteState = BUTTON_BACK;
            else if (mPunchFreeRect != null && mPunchFreeRect.contains(x, y)) newHiliteState = BUTTON_FREE;
            else if (mRedeemButtonRect != null && mRedeemButtonRect.contains(x, y)) newHiliteState = BUTTON_REDEEM;
            else if (mTermsButtonRect != null && mTermsButtonRect.contains(x, y)) newHiliteState = BUTTON_TERMS;
            else
            {
                // These rectangles come from the last onDraw.
                for (Rect punchRect : mPunchRects)
                {
                    if (punchRect.contains(x, y))
                    {
                        newHiliteState = BUTTON_PUNCH;
                        break;
                    }
                }
            }
        }

        // A release over a button fires its listener, and a release anywhere clears the highlight.
        // Back, redeem and terms invalidate so they are redrawn with their normal image; free does
        // nothing, and punch needs no redraw because slots are never highlighted.
        if (action == MotionEvent.ACTION_UP)
        {
            mHighlightButton = 0;
            if (newHiliteState == BUTTON_BACK)
            {
                invalidate();
                if (mBackListener != null) mBackListener.onClick(this);
            }
            else if (newHiliteState == BUTTON_FREE)
            {
            }
            else if (newHiliteState == BUTTON_PUNCH)
            {
                if (mPunchListener != null) mPunchListener.onClick(this);
            }
            else if (newHiliteState == BUTTON_REDEEM)
            {
                invalidate();
                if (mRedeemListener != null) mRedeemListener.onClick(this);
            }
            else if (newHiliteState == BUTTON_TERMS)
            {
                invalidate();
                if (mTermsListener != null) mTermsListener.onClick(this);
            }
        }
        else
        {
            // For down and move events, the highlight changes only when the old or the new target
            // is back, redeem or terms (the buttons with highlight images), so moving between
            // slots causes no redraw.
            if (mHighlightButton != newHiliteState)
            {
                if (mHighlightButton == BUTTON_BACK || mHighlightButton == BUTTON_REDEEM || mHighlightButton == BUTTON_TERMS ||
                    newHiliteState == BUTTON_BACK || newHiliteState == BUTTON_REDEEM || newHiliteState == BUTTON_TERMS)
                {
                    mHighlightButton = newHiliteState;
                    invalidate();
                }
            }
        }
        // Returning true for every event keeps the move and up events of a gesture that began here
        // coming to this view.
        return true;
    }

    /**
     * Releases the scaled card bitmap held since the last size change; call it once the view is no
     * longer drawn.
     */
    void recycle()
    {
        if (mImage != null)
        {
            mImage.recycle();
            mImage = null;
        }
    }

    /**
     * Each listener is called with this view when a touch is released over the matching button;
     * null leaves that button without an action.
     */
    void setBackOnClickListener(View.OnClickListener listener)
    {
        mBackListener = listener;
    }

    void setPunchOnClickListener(View.OnClickListener listener)
    {
        mPunchListener = listener;
    }

    void setRedeemOnClickListener(View.OnClickListener listener)
    {
        mRedeemListener = listener;
    }

    void setTermsOnClickListener(View.OnClickListener listener)
    {
        mTermsListener = listener;
    }
}
