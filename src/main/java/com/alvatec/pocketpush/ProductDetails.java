/*
 * Builds a product detail page from the product's payload node. The constructor collects the image
 * paths tagged "Details", turns each into a thumbnail and shows them in a bottom Gallery
 * (portrait) or a left ListView (landscape). The rest of the screen is a ViewAnimator holding a
 * WebView with the product's details HTML plus two image views. A thumbnail tap and an image link
 * in the HTML both go through selectImage, which toggles the shown image and alternates between
 * the two image views so the fade runs between distinct views. Tapping a shown image returns to
 * the web view, and the back key first steps back through the WebView history.
 */
package com.alvatec.pocketpush;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ViewAnimator;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class ProductDetails extends Page {

  private RelativeLayout mView;
  private WebView mWeb;
  private ViewAnimator mFrame;
  private ImageView mImage1, mImage2;
  private List<String> mImages;
  private List<Bitmap> mThumbs;
  private String mImageFile;
  
  /**
   * Field initializers run after super(...) returns, so this sees whatever mActivity the Page
   * constructor left.
   */
  private Device mDevice = new Device(mActivity);

  ProductDetails(PageInterface.Parent parent,
                 Activity activity,
                 String pageName,
                 String pageData)
  { 
    super(parent, activity, pageName);
    
    // Orientation is forced only for PORTRAIT or LANDSCAPE; any other result leaves the activity's
    // setting unchanged.
    Payload.Orientation pageOrientation = mApp.mPayload.parseOrientation(mNode);
    if (pageOrientation == Payload.Orientation.PORTRAIT) {
      mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    else if (pageOrientation == Payload.Orientation.LANDSCAPE) {
      mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    Node productNode = mApp.mPayload.getProductNode(pageData);
    
    // Payload-relative folder for this product; without a productDirName attribute the product
    // name is used, e.g. pageData "X" gives "products/X/".
    String productDirName = ParseXML.getAttribute(productNode, "productDirName");
    if (productDirName != null) {
      productDirName = "products/"+productDirName+"/";
    } else {
      productDirName = "products/"+pageData+"/";
    }
    
    String detailsFileName = ParseXML.getAttribute(productNode, "detailsFileName");
    if (detailsFileName != null) {
      detailsFileName=productDirName+detailsFileName;
    }
    
    // Only Image nodes with an ImageTag whose text is exactly "Details" are kept, and an image
    // carrying that tag twice is added twice; mImages and mThumbs are filled in the same order, so
    // one index serves both.
    mImages = new ArrayList<String>();
    for (Node imageNode : ParseXML.getChildren(productNode, "Image")) {
      List<Node> tagNodes = ParseXML.getChildren(imageNode, "ImageTag");

      for (Node tagNode : tagNodes) {
        String imageTag = ParseXML.getData(tagNode);
        if (imageTag != null) {
          if (imageTag.equals("Details")) {
            String imageFileName = ParseXML.getAttribute(imageNode, "imageName");
            if (imageFileName != null) {
              mImages.add(productDirName+imageFileName);
            }
          }
        }
      }
    }
    
    // Thumbnails get 20% of the screen along the edge they sit on, e.g. a portrait height of 800
    // gives 160 px.
    float sideSpaceMax;
    if (mDevice.isPortrait()) {
      sideSpaceMax = 0.20f * (float)mDevice.getHeight();
    } else {
      sideSpaceMax = 0.20f * (float)mDevice.getWidth();
    }
    
    mThumbs = new ArrayList<Bitmap>();
    for (String imageName : mImages) {
      Bitmap bm = mApp.mPayload.getImage(imageName);
      
      float sideLength;
      if (mDevice.isPortrait()) {
        sideLength = (float)bm.getHeight();
      } else {
        sideLength = (float)bm.getWidth();
      }
      // The image is scaled so its height (portrait) or width (landscape) equals sideSpaceMax,
      // keeping aspect ratio; a 400x600 bitmap with sideSpaceMax 160 gets factor about 0.267 and a
      // thumbnail of about 106x160, with int casts truncating.
      float scaleFactor = sideSpaceMax / sideLength;
      int thumbWidth = (int)(scaleFactor * (float)bm.getWidth());
      int thumbHeight = (int)(scaleFactor * (float)bm.getHeight());
      Bitmap thumb = Bitmap.createScaledBitmap(bm, thumbWidth, thumbHeight, true);
      // The full bitmap is not kept; selectImage fetches it again through getImage when it is
      // shown. At the same size createScaledBitmap returns the source itself, which stays.
      if (thumb != bm)
        bm.recycle();

      mThumbs.add(thumb);
    }
    
    mView = new RelativeLayout(mActivity);
    mView.setBackgroundColor(mApp.mPayload.parseColor(mNode, "bgColor", Color.BLACK));

    // The gallery and list ids (1001, 1002) are what the frame's ABOVE / RIGHT_OF rules refer to
    // further down.
    if (mDevice.isPortrait()) {
      Gallery gv = new Gallery(mActivity);
      gv.setId(1001);
      RelativeLayout.LayoutParams glayout =
        new RelativeLayout.LayoutParams
        (RelativeLayout.LayoutParams.MATCH_PARENT,
         RelativeLayout.LayoutParams.WRAP_CONTENT);
      glayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      glayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      glayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      gv.setLayoutParams(glayout);
      gv.setSpacing(0);
      ImageAdapter iadapter = new ImageAdapter();
      gv.setAdapter(iadapter);
      gv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
          public void onItemClick(AdapterView parent, View v, int position, long id){
            handleClick(position);
          }
        });
      mView.addView(gv);
    }
    else {
      ListView lv = new ListView(mActivity);
      lv.setId(1002);
      ImageAdapter iadapter = new ImageAdapter();
      // In landscape every thumbnail was scaled to the same width, so the first one sets the
      // list's width; with no images the list is 0 wide.
      int listWidth = 0;
      if (mThumbs.size() > 0) {
        listWidth = mThumbs.get(0).getWidth();
      }
      RelativeLayout.LayoutParams llayout =
        new RelativeLayout.LayoutParams
        (listWidth,
         RelativeLayout.LayoutParams.MATCH_PARENT);
      llayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      llayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      llayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      lv.setLayoutParams(llayout);
      lv.setAdapter(iadapter);
      // An empty StateListDrawable draws nothing, so selected or pressed rows get no highlight.
      StateListDrawable selector = new StateListDrawable(); // transparent
      lv.setSelector(selector);
      lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
          public void onItemClick(AdapterView parent, View v, int position, long id){
            handleClick(position);
          }
        });
      mView.addView(lv);
    }

    // Clearing mImageFile before going back to child 0 makes the next tap on the same thumbnail
    // show it again instead of toggling it off.
    mImage1 = new ViewImage(mActivity){
        @Override public void imageClicked() {
          mImageFile = null;
          mFrame.setDisplayedChild(0);
        }
      };
    mImage2 = new ViewImage(mActivity){
        @Override public void imageClicked() {
          mImageFile = null;
          mFrame.setDisplayedChild(0);
        }
      };
    mImageFile = null;


    mWeb = new WebView(mActivity);
    mWeb.setId(1003);
    mWeb.setBackgroundColor(Color.TRANSPARENT);
    mWeb.getSettings().setJavaScriptEnabled(true);
    // Every link is handled here and true is always returned, so the WebView never follows a link
    // by itself; any exception in the routing is swallowed and the tap does nothing.
    mWeb.setWebViewClient(new WebViewClient(){
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){
          try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            // nbpage links open another page: the URI authority is the page name and the query is
            // its data.
            if (scheme.equals("nbpage")) {
              String name = uri.getAuthority();
              String data = uri.getQuery();
              DispatchActivity.startPage(mActivity, name, data);
            }
            else if (url.endsWith(".pdf")) {
              DispatchActivity.startPDF(mActivity, url);
            }
            else if (scheme.equals("file")) {
              if (url.endsWith(".jpg") || 
                  url.endsWith(".jpeg") || 
                  url.endsWith(".png") || 
                  url.endsWith(".gif")) {
                String basePattern = "payload/";
                int beginIndex = url.indexOf(basePattern);
                String localImage = url.substring(beginIndex + basePattern.length());
                mApp.logDebug("ProductDetails", "local image: "+url+" => "+localImage);
                selectImage(localImage);
              } else {
                view.loadUrl(url);
              }
            }
            else if (scheme.equals("http")) {
              // Plain file pages and http links load inside this WebView; any other scheme is
              // handed to the system with ACTION_VIEW.
              view.loadUrl(url);
            }
            else {
              Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
              mActivity.startActivity(i);
            }
          } catch (Exception e) {
          }
          return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
          mApp.logDebug("ProductDetails.onReceivedError", failingUrl);
          mApp.logDebug("ProductDetails.onReceivedError", description);
        }

      });
    // The details HTML is read from the app assets under payload/, so relative links in it resolve
    // inside that folder.
    mWeb.loadUrl("file:///android_asset/payload/"+detailsFileName);


    // The frame fills the space beside the thumbnails; its 350 ms alpha fades run on every
    // setDisplayedChild call.
    mFrame = new ViewAnimator(mActivity);
    mFrame.setId(1004);
    AlphaAnimation inAnimation = new AlphaAnimation(0.0f, 1.0f);
    inAnimation.setDuration(350);
    mFrame.setInAnimation(inAnimation);
    AlphaAnimation outAnimation = new AlphaAnimation(1.0f, 0.0f);
    outAnimation.setDuration(350);
    mFrame.setOutAnimation(outAnimation);
    RelativeLayout.LayoutParams ilayout =
      new RelativeLayout.LayoutParams
      (RelativeLayout.LayoutParams.MATCH_PARENT,
       RelativeLayout.LayoutParams.MATCH_PARENT);
    ilayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    ilayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

    if (mDevice.isPortrait()) {
      ilayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      ilayout.addRule(RelativeLayout.ABOVE, 1001/*mGallery*/);
    }
    else {
      ilayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      ilayout.addRule(RelativeLayout.RIGHT_OF, 1002/*mList*/);
    }

    mFrame.setLayoutParams(ilayout);
    // Insertion order fixes the child indices the rest of the class relies on: 0 is the web view,
    // 1 is mImage1 and 2 is mImage2.
    mFrame.addView(mWeb);
    mFrame.addView(mImage1);
    mFrame.addView(mImage2);
    mView.addView(mFrame);
  }

  @Override
  public View getView() {
    return mView;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean handled = false;
    // Back first pops the WebView's own history; only when there is none does the Page handling
    // run.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && mWeb.canGoBack()) {
      mWeb.goBack();
      handled = true;
    } else {
      handled = super.onKeyDown(keyCode, event);
    }
    return handled;
  }

  private void handleClick(int position) {
    // position indexes mImages directly because the adapter's items are that list.
    selectImage(mImages.get(position));
  }

  /**
   * A tap on the current image deselects it and shows the web view; any other path is fetched at
   * full size and shown.
   */
  private void selectImage(String clickedImageFile) {
    if (mImageFile == null) {
      mImageFile = clickedImageFile;
    }
    else {
      if (mImageFile.equals(clickedImageFile)) { // same image as current: de-select
        mImageFile = null;
      }
      else { // new image
        mImageFile = clickedImageFile;
      }
    }
    if (mImageFile == null) {
      mFrame.setDisplayedChild(0);
    }
    else {
      Bitmap bm = mApp.mPayload.getImage(mImageFile);

      // Get image display matrix
      Matrix initMatrix = new Matrix();
      RectF imageRect = new RectF(0, 0, bm.getWidth(), bm.getHeight());
      // The displayed child's current size is the target rectangle; before the first layout pass
      // it is zero.
      RectF viewRect = new RectF
        (0, 0,
         (float)mFrame.getCurrentView().getWidth(),
         (float)mFrame.getCurrentView().getHeight());
      // CENTER fits the whole image inside the view and centres it, e.g. 1000x500 into 800x600
      // scales by 0.8 to 800x400 and shifts it 100 px down.
      initMatrix.setRectToRect(imageRect, viewRect, Matrix.ScaleToFit.CENTER);
      
      // The image goes into whichever image view is not showing, so switching from one image to
      // another fades between two views instead of reloading the visible one.
      if (mFrame.getDisplayedChild() == 1) {
        mImage2.setImageBitmap(bm);
        mImage2.setImageMatrix(initMatrix);
        mFrame.setDisplayedChild(2);
      }
      else {
        mImage1.setImageBitmap(bm);
        mImage1.setImageMatrix(initMatrix);
        mFrame.setDisplayedChild(1);
      }
    }
  }

  
  /**
   * Shared by the gallery and the list; each item is an image path, drawn with the thumbnail at
   * the same index.
   */
  class ImageAdapter extends BaseAdapter {
    public boolean areAllItemsEnabled(){
      return true;
    }
    public boolean isEnabled(int position){
      return true;
    }

    public int getCount() { 
      return mImages.size();
    }
    
    public Object getItem(int position) {
      return mImages.get(position);
    }

    public long getItemId(int position) {
      return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) { 
      // A recycled view is reused as an ImageView, so every view this adapter hands out must be
      // one.
      ImageView v = (ImageView)convertView;
      if (v == null) {
        v = new ImageView(mActivity);
      }
      v.setImageBitmap(mThumbs.get(position));
      return v;
    }
  }
}
