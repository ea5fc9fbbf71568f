/*
 * Builds a page that shows a row of child images in a FlowView, with an optional title text or
 * logo above it and a summary title button and summary text below it. The inner PageAttr class
 * reads the page's settings from the payload node and builds the child list sorted by title, and
 * the constructor then lays the views out in a RelativeLayout whose children point at each other
 * through ids 1001 to 1004. Selecting an item stores it in mSelection and updates the title button
 * and summary text. Clicking either the item or the title button starts the selected child's page
 * through DispatchActivity.
 */
package com.alvatec.pocketpush;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.alvatec.pocketpush.Payload.Child;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.w3c.dom.Node;

public class Flow extends Page {
  private PageAttr       mPage;
  private RelativeLayout mView;
  private FlowView       mFlowView;
  private TextView       mSummaryContent;
  private TitleButton    mSummaryTitle;
  private Payload.Child  mSelection;
  /**
   * Field initializers run after the superclass constructor returns, so this uses whatever
   * mActivity Page's constructor set.
   */
  private Device         mDevice = new Device(mActivity);
  
  Flow (PageInterface.Parent parent, Activity activity, String name, String data) {
    super(parent, activity, name);

    // Must run first, because every view built below reads its sizes, colours and children from
    // mPage.
    mPage = new PageAttr(mApp, name, data);
    
    mSelection = null;
    
    // Only PORTRAIT and LANDSCAPE force an orientation; any other parsed value leaves the
    // activity's request unchanged.
    if (mPage.mOrientation == Payload.Orientation.PORTRAIT){
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    } else if (mPage.mOrientation == Payload.Orientation.LANDSCAPE){
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
    
    mView = new RelativeLayout(mActivity);

    // Background for the page
    if (mPage.mBGImage != null) {
        mView.setBackgroundDrawable(
          new BitmapDrawable(mApp.mPayload.getImage(mPage.mBGImage)));
    } else {
        mView.setBackgroundColor(mPage.mBGColor);
    }
    
    // Title/Logo data
    if (mPage.mTitle != null) {
        TextView titleTV = new TextView(mActivity);
        // Id 1001 is shared by the title text and the logo image. At most one of them is added, so
        // the FlowView can sit below whichever exists.
        titleTV.setId (1001);

        LayoutParams titleParams = new LayoutParams (LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        titleTV.setLayoutParams(titleParams);
        titleTV.setPadding (0, mPage.mTitleTopMargin, 0, mPage.mTitleBottomMargin);
        titleTV.setTextSize(mDevice.DIPS(mPage.mTitleFontSize));
        titleTV.setTextColor(mPage.mTitleFontColor);
        titleTV.setGravity(Gravity.CENTER);
        titleTV.setText(mPage.mTitle);

        mView.addView(titleTV);
        } else if (mPage.mLogoImage != null) {
        ImageView imgView = new ImageView(mActivity);
        imgView.setId (1001);

        LayoutParams imgParams = new LayoutParams (LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        imgParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        imgParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        imgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        imgView.setLayoutParams(imgParams);
        Bitmap b = mApp.mPayload.getImage(mPage.mLogoImage);

        // Can't just go by the view width so we have to use the device width.
        int spacing = mPage.mLogoWidth == 0 ? 0 : (mDevice.getWidth() - mPage.mLogoWidth) / 2;
        // The side padding centres the logo in a box mPage.mLogoWidth wide. For example, a device
        // width of 480 and a logo width of 240 give 120 on each side, and CENTER_INSIDE fits the
        // bitmap into the remaining 240. A logo width of 0 means no side padding.
        imgView.setPadding(spacing, mPage.mLogoTopMargin, spacing, mPage.mLogoBottomMargin);
        imgView.setImageBitmap(b);
        imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        
        mView.addView(imgView);
    }

    // Summary text
    LinearLayout summaryContentLL = new LinearLayout(mActivity);
    // The layout is stacked from the bottom up: the summary text (1002) is pinned to the bottom,
    // the title button (1003) sits above it, and the FlowView sits above the title button.
    summaryContentLL.setId (1002);
    RelativeLayout.LayoutParams summLP = new RelativeLayout.LayoutParams (LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    summLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    summLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    summLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);    
    summaryContentLL.setLayoutParams (summLP);
    summaryContentLL.setGravity(Gravity.CENTER_HORIZONTAL);
    mView.addView (summaryContentLL);
    
    mSummaryContent = new TextView(mActivity);
    mSummaryContent.setPadding(0, mPage.mSummaryContentTopMargin, 0, mPage.mSummaryContentBottomMargin);
    mSummaryContent.setTextSize(mDevice.DIPS(mPage.mSummaryContentFontSize));
    mSummaryContent.setTextColor(mPage.mSummaryContentFontColor);
    mSummaryContent.setGravity(Gravity.LEFT);
    // Fixes the text view to the largest summary line count found by PageAttr, so the height stays
    // the same as the selection changes. The count stays 0 for general_flow pages and when the
    // summary is hidden.
    mSummaryContent.setLines(mPage.mMaxSummaryLines);
    summaryContentLL.addView(mSummaryContent);
    
    // Summary title button
    LinearLayout summaryTitleLayout = new LinearLayout(mActivity);
    summaryTitleLayout.setId(1003);
    LayoutParams summaryTitleLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    summaryTitleLP.addRule(RelativeLayout.ABOVE, 1002);
    summaryTitleLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    summaryTitleLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);    
    summaryTitleLayout.setLayoutParams (summaryTitleLP);

    // This is the clipped area, so the clipping is the total width and not the text width
    int padding = (int)(.05 * mDevice.getWidth());
    // The 5% side padding is taken from the device width, for example 24 px on each side at 480.
    // The ellipsized title button is limited to the width left between these paddings.
    summaryTitleLayout.setPadding(padding, mPage.mSummaryTitleTopMargin, padding, mPage.mSummaryTitleBottomMargin);
    summaryTitleLayout.setGravity(Gravity.CENTER_HORIZONTAL);
    mView.addView(summaryTitleLayout);
    
    mSummaryTitle = new TitleButton (mActivity);
    summaryTitleLayout.addView(mSummaryTitle);

    
    // Main FlowView display area
    mFlowView = new FlowView (mApp);
    mFlowView.setId(1004);
    LayoutParams flowParams = new LayoutParams (LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    
    // With neither a title nor a logo, no view has id 1001, so the FlowView anchors to the top
    // instead.
    if (mPage.mTitle == null && mPage.mLogoImage == null) {
        flowParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    } else {
        flowParams.addRule(RelativeLayout.BELOW, 1001);
    }
    flowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    flowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    // Together with the rule above, this makes the FlowView fill the space between the header and
    // the summary title.
    flowParams.addRule(RelativeLayout.ABOVE, 1003);
    mFlowView.setLayoutParams(flowParams);
    
    // Add the images to the view.
    for (Payload.Child c : mPage.mChildren) {
        // Images are added in mChildren order, which is already sorted. Because of that, the item
        // positions the listeners receive index straight into mChildren.
        mFlowView.addImage(c.mImage);
    }
        
    mFlowView.setOnItemClickedListener(new FlowView.OnItemClickedListener() {
        public void onItemClick(int itemPosition) {
            // The clicked position selects the child and opens its page with that child's stored
            // page name and data.
            mSelection = mPage.mChildren.get(itemPosition);
            if (mSelection != null) {
                DispatchActivity.startPage(mActivity, mSelection.mPageName, mSelection.mPageData);
            }
      }
    });
    
    mFlowView.setOnItemSelectedListener(new FlowView.OnItemSelectedListener() {
        // A selection updates the title button every time, but it updates the summary text only
        // when mShowSummary is set. A child with no summary clears the text so the previous
        // child's text does not linger.
        public void onItemSelect (int itemPosition){
            // Save off the selection.
            mSelection =  mPage.mChildren.get(itemPosition);
            // Set the title.
            mSummaryTitle.setText(mSelection.mTitle);
            
            if (mPage.mShowSummary) {
                if (mSelection.mSummary == null) {
                    mSummaryContent.setText("");
                } else {
                    mSummaryContent.setText(mSelection.mSummary);
                }
            }
        }
    });
    
    mView.addView(mFlowView);
  }

  public View getView() { return mView; }
  /**
   * Passes the pause on to the FlowView, which is the only child view given a lifecycle call here.
   */
  public void onPause() { mFlowView.onPause(); }
  
  /**
   * A single-line, ellipsized button whose background is a translucent rounded rectangle with an
   * outline in the title font colour. The background is rebuilt whenever its pressed look changes.
   */
  private class TitleButton extends Button implements OnTouchListener {
    private boolean mSelected;
    private float   mRadius;
    private float   mFontSize;
    private final int mOutlineWidth = 2;
    
    TitleButton(Context context) {
        super(context);

        mFontSize = mDevice.DIPS(mPage.mSummaryTitleFontSize);
        // The corner radius scales with the font size. For example, a size of 24 gives an outer
        // radius of 18 and an inner radius of 16 after the 2 px outline.
        mRadius = mFontSize * .75f;

        setTextSize(mFontSize);
        setTextColor(mPage.mSummaryTitleFontColor);
        setGravity(Gravity.CENTER);
        setSingleLine();
        setLines(1);
        setEllipsize(TruncateAt.END);
        
        setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tapping the button before any item has been selected does nothing.
                if (mSelection != null) {
                    DispatchActivity.startPage(mActivity, mSelection.mPageName, mSelection.mPageData);
                }
            }
        });
        
        setOnTouchListener (this);
        mSelected = false;
        setBg();
    }

    /**
     * Tracks the pressed look by hand. ACTION_DOWN and moves inside the bounds count as pressed,
     * while moves outside, ACTION_UP, ACTION_CANCEL and any other action count as released. The
     * background is rebuilt only when that state flips.
     */
    public boolean onTouch(View v, MotionEvent event) {
        boolean touched = false;
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_DOWN) {
          touched = true;
        } else if (action == MotionEvent.ACTION_MOVE) {
            float x = event.getX();
            float y = event.getY();
          // The bounds test is strict, so a touch exactly on an edge or at 0 counts as outside.
          if ((x > 0 && x < v.getWidth()) && (y > 0 && y < v.getHeight())) {
            touched = true;
          }
        }
        
        if (touched != mSelected) {
            mSelected = touched;
            setBg();
          }
        // Returning false leaves the event unconsumed, so the normal click handling still sees it
        // and onClick fires.
        return false;   // falls through to propagate event
      }

    private void setBg() {
        // RoundRectShape takes eight radii, one x/y pair for each of the four corners.
        float outside[] = new float[8];
        for (int i=0; i<8; i++) {
            outside[i] = mRadius;
        }

        float inset[] = new float[8];
        for (int i=0; i<8; i++) {
            inset[i] = mRadius - mOutlineWidth;
        }
        
        // The RectF is read as the left, top, right and bottom inset of the inner hole. This
        // leaves a ring mOutlineWidth (2 px) thick whose inner corners use the reduced radius.
        RectF rect = new RectF (mOutlineWidth, mOutlineWidth, mOutlineWidth, mOutlineWidth);

        // Draw the outline
        ShapeDrawable outlineRR = new ShapeDrawable
            (new RoundRectShape (outside, rect, inset));
        Paint op = outlineRR.getPaint();
        op.setColor(mPage.mSummaryTitleFontColor);

        // Draw the interior button
        ShapeDrawable interiorR = new ShapeDrawable (new RoundRectShape (inset, null, null));
        Paint rp = interiorR.getPaint();
        if (mSelected) {
            // The pressed fill uses a lower alpha (0x26) than the resting fill (0x4C), so the
            // button gets lighter while it is touched.
            rp.setColor(0x26000000);
        } else {
            rp.setColor(0x4C000000);
        }

        // Returns a drawable from the two layers
        LayerDrawable ld = new LayerDrawable(new ShapeDrawable[] { interiorR, outlineRR});
        setBackgroundDrawable(ld);
        
        // The horizontal padding equals the corner radius, which keeps the text clear of the
        // rounded ends. The vertical padding is a fixed 3 px.
        setPadding((int)mRadius, 3, (int)mRadius, 3);
    }
  }

  /**
   * Reads one page's settings from its payload node. Margins are scaled against the device height
   * and the logo width against the device width, passed as the last argument to parsePercent.
   */
  class PageAttr {
    private static final String LOG = "PocketPush";
    int mBGColor;
    String mBGImage;
    List<Payload.Child> mChildren;
    String mLogoImage;
    int mLogoBottomMargin;
    int mLogoTopMargin; 
    int mLogoWidth;
    Payload.Orientation mOrientation;
    boolean mShowSummary;
    int mSummaryContentBottomMargin;
    int mSummaryContentFontColor;
    float mSummaryContentFontSize;
    int mSummaryContentTopMargin;
    int mSummaryTitleBottomMargin;
    int mSummaryTitleFontColor;
    float mSummaryTitleFontSize;
    int mSummaryTitleTopMargin;
    String mTitle;
    int mTitleBottomMargin;
    int mTitleFontColor;
    float mTitleFontSize;
    int mTitleTopMargin;
    int mMaxSummaryLines;     // The max number of summary lines

    PageAttr (PocketPushApp app, String name, String data) {
        Node node = app.mPayload.getPageNode(name);
        String pageType = ParseXML.getAttribute(node, "pageType"); 
        Device d = new Device (app);
        int height = d.getHeight();
        int width = d.getWidth();
        mBGColor = app.mPayload.parseColor(node, "bgColor", Color.BLACK);
        mBGImage = app.mPayload.parseFilename(node, "bgImage", "pages/");
        mLogoImage = app.mPayload.parseFilename(node, "logoImage", "pages/");
        mLogoBottomMargin = app.mPayload.parsePercent(node, "logoBottomMargin", 0.0f, height);
        mLogoTopMargin = app.mPayload.parsePercent(node, "logoTopMargin", 0.0f, height);
        mLogoWidth = app.mPayload.parsePercent(node, "logoWidth", 0.0f, width);
        mOrientation = app.mPayload.parseOrientation(node);
        // The summary box can be shown only on tablets with showSummaryBox set. On any other
        // device it is always off.
        mShowSummary = d.isTablet() ? ParseXML.getAttribute(node, "showSummaryBox", false) : false;
        mSummaryContentBottomMargin = app.mPayload.parsePercent(node, "summaryContentBottomMargin", 0.05f, height);
        mSummaryContentFontColor = app.mPayload.parseColor(node, "summaryContentFontColor", Color.WHITE);
        mSummaryContentFontSize = app.mPayload.parseFontSize(node, "summaryContentFontSize", 14f);
        mSummaryContentTopMargin = app.mPayload.parsePercent(node, "summaryContentTopMargin", 0.05f, height);
        mSummaryTitleBottomMargin = app.mPayload.parsePercent(node, "summaryTitleBottomMargin", 0.03f, height);
        mSummaryTitleFontColor = app.mPayload.parseColor(node, "summaryTitleFontColor", Color.WHITE);
        mSummaryTitleFontSize = app.mPayload.parseFontSize(node, "summaryTitleFontSize", 24f);
        mSummaryTitleTopMargin = app.mPayload.parsePercent(node, "summaryTitleTopMargin", 0.03f, height);
        // The title text comes from the page data rather than from an attribute. When the data is
        // null there is no title, and the logo, if any, is used instead.
        mTitle = data;
        mTitleBottomMargin = app.mPayload.parsePercent(node, "titleBottomMargin", 0.01f, height);
        mTitleFontColor = app.mPayload.parseColor(node, "titleFontColor", Color.WHITE);
        mTitleFontSize = app.mPayload.parseFontSize(node, "titleFontSize", 16f);
        mTitleTopMargin = app.mPayload.parsePercent(node, "titleTopMargin", 0.01f, height);
        // With the summary hidden, its margins are zeroed so the empty summary area takes no
        // vertical space.
        if (!mShowSummary) {
            mSummaryContentBottomMargin = 0;
            mSummaryContentTopMargin = 0;
        }
        mMaxSummaryLines = 0;
        
        // Get the data from the XML
        if (pageType.equals("general_flow")) {
            mChildren = app.mPayload.parseChildren(node);
        } else {
            // parseChildren loads the data itself, in this case we have to load the data and use
            // the data to get the product info..
            String childPageName = ParseXML.getData(node, "ChildPage");
            mChildren = new ArrayList<Payload.Child>();

            // Add the images
            List<String> children;
            if (pageType.equals("allProducts_flow")) {
                children = app.mPayload.getProducts();
            } else {
                children = app.mPayload.getProductsInCategory(data);
            }
            for (String child: children) {
                Node childNode = app.mPayload.getProductNode(child);
                // Every product child opens the same ChildPage and passes its product name as both
                // its page data and its title.
                Child c = new Child(childPageName);
                c.setImage(app.mPayload.parseMainImage(childNode));
                c.setPageData(child);
                c.setTitle(child);

                if (mShowSummary) {
                    List<String> summaryText = app.mPayload.getProductSummaryText(childNode);
                    if (summaryText != null) {
                        // Keeps the longest summary line count. For example, summaries of 2, 4 and
                        // 3 lines leave 4. The lines are then joined with newlines, so ["A", "B"]
                        // becomes "A\nB".
                        mMaxSummaryLines = Math.max(mMaxSummaryLines, summaryText.size());
                        String summary = null;
                        for (String txt : summaryText) {
                            if (summary == null) {
                                summary = txt;
                            } else {
                                summary += "\n" + txt;
                            }
                        }
                        c.setSummary(summary);
                    }
                }
                mChildren.add(c);
            }
        }
        
        // Sort the children by title
        Collections.sort(mChildren, new Comparator<Child>() {
            public int compare(Child c1, Child c2) {
                // Sorting ignores case, so "apple" comes before "Banana". It must finish before
                // Flow adds the images, because item positions index into this sorted list.
                return c1.mTitle.compareToIgnoreCase(c2.mTitle);
            }
        });    
        }   
    }
}
