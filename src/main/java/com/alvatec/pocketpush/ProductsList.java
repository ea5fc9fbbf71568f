/*
 * Builds a product list page. The constructor picks the product names (one category's when
 * pageType is "productsByCategory_list", otherwise all), makes a Child per product with its name,
 * its Spec lines joined and a main image shrunk to the page's thumbnail limits, and stores them in
 * mChildren. The view is an optional title bar over a rounded ListView whose ItemsAdapter builds
 * each row from mChildren. Tapping a row starts the page named by the first ChildPage node, with
 * the product name as its data.
 */
package com.alvatec.pocketpush;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class ProductsList extends Page {
  /**
   * One row: the page to open and its data, plus the name, spec text and thumbnail to display;
   * mPageName is the same for every child.
   */
  static class Child {
    String mPageName, mPageData, mName, mSpecText;
    Bitmap mImage;
    Child(String pageName, String pageData) {
      mPageName = pageName;
      mPageData = pageData;
    }
  }
  
  List<Child> mChildren;
  
  private RelativeLayout mView;
  
  /**
   * Title size and bottom padding are in dp and are converted with DIPS before use.
   */
  final private float TITLE_FONT_SIZE = 14; // dp
  final private int TITLE_FONT_COLOR = Color.WHITE;
  final private int TITLE_BGCOLOR    = Color.BLACK;
  final private int TITLE_MARGIN_BOTTOM = 8; // dp
  
  ProductsList(PageInterface.Parent parent,
               Activity activity,
               String pageName,
               String pageData)
  { 
    super(parent, activity, pageName);

    Payload.Orientation pageOrientation = mApp.mPayload.parseOrientation(mNode);
    if (pageOrientation == Payload.Orientation.PORTRAIT) {
      mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    else if (pageOrientation == Payload.Orientation.LANDSCAPE) {
      mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }    
    
    Device device = new Device(activity);
    // Size limits come from the page attributes via parsePercent against the device width and
    // height; a result of 0 or less turns that limit off in the scaling below.
    float thumbMaxWidth = mApp.mPayload.parsePercent(mNode, "maxThumbnailWidth", 0.4f, device.getWidth());
    float thumbMaxHeight = mApp.mPayload.parsePercent(mNode, "maxThumbnailHeight", 0.4f, device.getHeight());

    // Find a child page name
    String childPageName = null;
    // Only the first ChildPage is used and extra ones are just logged; with none, every row opens
    // a page named null.
    List<Node> childrenNodes = ParseXML.getChildren(mNode, "ChildPage");
    if (childrenNodes.size() >= 1) {
      Node childNode = childrenNodes.get(0);
      childPageName = ParseXML.getData(childNode);
    }
    if (childrenNodes.size() > 1) {
      mApp.logDebug("ProductsList.PageAttr", "unsupported multiple child pages for "+pageName);
    }
    
    // Create child info
    mChildren = new ArrayList<Child>();
    List<String> productNames;
    String listType = ParseXML.getAttribute(mNode, "pageType");
    // In category mode pageData names the category.
    if (listType.equals("productsByCategory_list")) {
      productNames = mApp.mPayload.getProductsInCategory(pageData);
    } else {
      productNames = mApp.mPayload.getProducts();
    }
    for (String productName : productNames)
    {
      Node productNode = mApp.mPayload.getProductNode(productName);
      // Products without a payload node are skipped, so mChildren can be shorter than productNames
      // and row positions follow mChildren only.
      if (productNode == null) {
        continue;
      }
      Child child = new Child(childPageName, productName);
      child.mName = productName;

      child.mSpecText = parseSpecText(productNode);
      
      Bitmap im = mApp.mPayload.getImage(mApp.mPayload.parseMainImage(productNode));
      
      float imWidth = im.getWidth();
      float imHeight = im.getHeight();
      // The smaller of the two factors is used so the image fits both limits, and only factors
      // below 1 are applied, so images never grow; e.g. limits 320x480 and a 640x400 image give
      // 0.5 and 1.2, so 0.5 and a 320x200 thumbnail, while a 200x100 image gives 1.6 and is kept
      // as is.
      float scalingFactorW=1f, scalingFactorH=1f, scalingFactor=1f;
      
      if (thumbMaxWidth > 0) {
        scalingFactorW = thumbMaxWidth / imWidth;
      }
      if (thumbMaxHeight > 0) {
        scalingFactorH = thumbMaxHeight / imHeight;
      }
      if (scalingFactorW < scalingFactorH) {
    	  scalingFactor = scalingFactorW;
      } else {
    	  scalingFactor = scalingFactorH;
      }
      if (scalingFactor < 1.0) 
      {
        Bitmap scaledImage =
          Bitmap.createScaledBitmap
          (im,
           (int) (im.getWidth() * scalingFactor),
           (int) (im.getHeight() * scalingFactor),
           true);        
        // The full-size bitmap is recycled once its scaled copy exists; only the thumbnail is kept
        // in the Child.
        im.recycle();
        im = scaledImage;
      }
      child.mImage = im;
      mChildren.add(child);
    }
    
    // View
    mView = new RelativeLayout(mActivity);
    // A background image takes precedence; bgColor (default black) is used only when no bgImage is
    // set.
    final String bgPicture = mApp.mPayload.parseFilename(mNode, "bgImage", "pages/");
    if(bgPicture != null) {
        mView.setBackgroundDrawable(new BitmapDrawable(mApp.mPayload.getImage(bgPicture)));
    }
    else {
        mView.setBackgroundColor(mApp.mPayload.parseColor(mNode, "bgColor", Color.BLACK));
    }

    TextView titleView;
    // pageData (the category name in category mode) is the preferred title, then the titlebarTitle
    // attribute; an empty string counts as no title and no title bar is made.
    String title = pageData;
    if (title == null) {
      title = ParseXML.getAttribute(mNode, "titlebarTitle");
    }
    if (title != null) {
      if (title.equals("")) {
        title = null;
      }
    }
    if (title != null) {
      titleView = new TextView(mActivity);
      // The list's BELOW rule refers to this id, so it must match 1001 there.
      titleView.setId(1001);
      RelativeLayout.LayoutParams tlayout =
        new RelativeLayout.LayoutParams
        (RelativeLayout.LayoutParams.MATCH_PARENT,
         RelativeLayout.LayoutParams.WRAP_CONTENT);
      tlayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      tlayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      tlayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      titleView.setLayoutParams(tlayout);
      mView.addView(titleView);
      titleView.setTextSize(device.DIPS(TITLE_FONT_SIZE));
      titleView.setTextColor(TITLE_FONT_COLOR);
      titleView.setBackgroundColor(TITLE_BGCOLOR);
      titleView.setPadding(0,0,0,device.DIPS(TITLE_MARGIN_BOTTOM));
      titleView.setGravity(Gravity.CENTER);
      titleView.setText(title);
    }

    ListView lv = new ListView(mActivity);
    lv.setId(1002);
    // The list spans from the title bar (or the top) to the bottom with an 8 dp margin on every
    // side.
    RelativeLayout.LayoutParams llayout =
      new RelativeLayout.LayoutParams
      (RelativeLayout.LayoutParams.WRAP_CONTENT,
       RelativeLayout.LayoutParams.WRAP_CONTENT);
    if (title != null) {
      llayout.addRule(RelativeLayout.BELOW, 1001/*titleView*/);
    } else {
      llayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    }
    llayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    llayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    llayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    int margin = device.DIPS(8);
    llayout.setMargins(margin, margin, margin, margin);
    lv.setLayoutParams(llayout);
    float radius = 10;
    // All four corners get a 10 px radius, and the fill uses cellBgColor (default white), the same
    // colour the adapter reads.
    RoundRectShape rect = new RoundRectShape(new float[]{radius,radius, radius,radius, radius,radius, radius,radius}, null, null);
    ShapeDrawable bg = new ShapeDrawable(rect);
    bg.getPaint().setColor(mApp.mPayload.parseColor(mNode, "cellBgColor", Color.WHITE));
    lv.setBackgroundDrawable(bg);
    // A transparent cache colour hint keeps the rounded background visible while the list scrolls.
    lv.setCacheColorHint(Color.TRANSPARENT);
    ItemsAdapter adapter = new ItemsAdapter();
    lv.setAdapter(adapter);
    // An empty StateListDrawable draws nothing, so tapped rows are not highlighted.
    StateListDrawable selector = new StateListDrawable();
    lv.setSelector(selector);
    lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        public void onItemClick(AdapterView parent, View v, int position, long id){
          // The position indexes mChildren, the same list the adapter draws, so rows and targets
          // stay aligned.
          Child child = mChildren.get(position);
          DispatchActivity.startPage(mActivity, child.mPageName, child.mPageData);
        }
      });

    mView.addView(lv);
  }  
  
  @Override
  public View getView() {
    return mView;
  }

  /**
   * Joins the text of every non-null Spec node with newlines, e.g. "A" and "B" give "A\nB"; with
   * no such text it returns null.
   */
  private String parseSpecText(Node productNode) {
    String specText = null;
    List<Node> nodes = ParseXML.getChildren(productNode, "Spec");
    for (Node specNode : nodes) {
      String thisSpec = ParseXML.getData(specNode);
      if (thisSpec != null) {
        if (specText == null) {
          specText = thisSpec;
        }
        else {
          specText = specText + "\n" + thisSpec;
        }
      }
    }
    return specText;
  }

  /**
   * Row styling is read from the page node once, when the adapter is built, and reused for every
   * row.
   */
  class ItemsAdapter extends BaseAdapter {
    private int
      mImagePadding,
      mCellPadding,
      mBGColor,
      mFontColor;
    private float
      mFontSize;
    private int
      mDetailsFontColor;
    private float
      mDetailsFontSize;

    public ItemsAdapter() { 
      Device device = new Device(mApp);
      mImagePadding = device.DIPS(4);
      mCellPadding = device.DIPS(8);
      mBGColor = mApp.mPayload.parseColor(mNode, "cellBgColor", Color.WHITE);
      mDetailsFontColor = mApp.mPayload.parseColor(mNode, "cellDetailsFontColor", Color.BLACK);
      mDetailsFontSize = mApp.mPayload.parseFontSize(mNode, "cellDetailsFontSize", 12);
      mFontColor = mApp.mPayload.parseColor(mNode, "cellFontColor", Color.BLACK);
      // The name size goes through DIPS, while the details size at 609 is used as parsed.
      mFontSize = device.DIPS(mApp.mPayload.parseFontSize(mNode, "cellFontSize", 14));
    }    
    public int getCount() {
      return mChildren.size();
    }
    public Object getItem(int position) {
      return mChildren.get(position);
    }
    public long getItemId(int position) {
      return position;
    }

    /**
     * A new row is built on every call and convertView is ignored. The thumbnail sits left and
     * vertically centred; a text cell to its right holds the name on top and the spec text below.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
      Child child = mChildren.get(position);
      RelativeLayout itemRL = new RelativeLayout(mActivity);

      ImageView imageIV = new ImageView(mActivity);
      // These ids only have to be unique within each row's own layouts, so every row reuses 1001
      // to 1004.
      imageIV.setId(1001);
      RelativeLayout.LayoutParams ilayout =
        new RelativeLayout.LayoutParams
        (RelativeLayout.LayoutParams.WRAP_CONTENT,
         RelativeLayout.LayoutParams.WRAP_CONTENT);
      ilayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      ilayout.addRule(RelativeLayout.CENTER_VERTICAL);
      imageIV.setLayoutParams(ilayout);
      imageIV.setPadding(mImagePadding, mImagePadding , mImagePadding , mImagePadding);
      imageIV.setImageBitmap(child.mImage);
      imageIV.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
      itemRL.addView(imageIV);

      RelativeLayout cellRL = new RelativeLayout(mActivity);
      cellRL.setId(1002);
      RelativeLayout.LayoutParams rlayout =
        new RelativeLayout.LayoutParams
        (RelativeLayout.LayoutParams.WRAP_CONTENT,
         RelativeLayout.LayoutParams.WRAP_CONTENT);
      rlayout.addRule(RelativeLayout.CENTER_VERTICAL);
      rlayout.addRule(RelativeLayout.RIGHT_OF, 1001/*image*/);
      rlayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      cellRL.setLayoutParams(rlayout);
      cellRL.setGravity(Gravity.CENTER_VERTICAL);
      cellRL.setPadding(mCellPadding, mCellPadding , mCellPadding , mCellPadding);
      itemRL.addView(cellRL);

      // Product name
      TextView nameTV = new TextView(mActivity);
      nameTV.setId(1003);
      RelativeLayout.LayoutParams llayout =
        new RelativeLayout.LayoutParams
        (RelativeLayout.LayoutParams.WRAP_CONTENT,
         RelativeLayout.LayoutParams.WRAP_CONTENT);
      llayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      llayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      llayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      nameTV.setLayoutParams(llayout);
      nameTV.setTextColor(mFontColor);
      nameTV.setTextSize(mFontSize);
      nameTV.setGravity(Gravity.LEFT);
      nameTV.setText(child.mName);
      cellRL.addView(nameTV);

      // Description
      TextView textTV = new TextView(mActivity);
      textTV.setId(1004);
      RelativeLayout.LayoutParams tlayout =
        new RelativeLayout.LayoutParams
        (RelativeLayout.LayoutParams.WRAP_CONTENT,
         RelativeLayout.LayoutParams.WRAP_CONTENT);
      // The spec text sits under the name (1003) and is cut to a single line ending in an
      // ellipsis.
      tlayout.addRule(RelativeLayout.BELOW, 1003);
      tlayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      tlayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      tlayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      textTV.setLayoutParams(tlayout);
      textTV.setTextColor(mDetailsFontColor);
      textTV.setTextSize(mDetailsFontSize);
      textTV.setEllipsize(TruncateAt.END);
      textTV.setSingleLine();
      textTV.setGravity(Gravity.LEFT);
      textTV.setText(child.mSpecText);
      cellRL.addView(textTV);

      return itemRL;
    }
  }
}
