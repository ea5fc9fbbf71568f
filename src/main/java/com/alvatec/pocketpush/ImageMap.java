/*
 * Shows one image scaled to fit the screen and opens a child page when the user taps a rectangle
 * defined on that image. Each ChildPage node supplies a rectangle in image pixels and a target
 * page id. These go into two parallel lists with matching indexes. On finger lift the touch point
 * is mapped back from view coordinates to image pixels before the rectangles are tested.
 */
package com.alvatec.pocketpush;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class ImageMap extends Page {
    private View mView;
    private Bitmap mImage;
    /**
     * mAreas and mPages are parallel: the area at index i opens the page at index i.
     */
    private List<RectF> mAreas = new ArrayList<RectF>(); // in the image's own pixels
    private List<String> mPages = new ArrayList<String>();
    
    ImageMap(PageInterface.Parent parent, Activity activity, String id) {
	super(parent, activity, id);

	Payload.Orientation orientation = mApp.mPayload.parseOrientation(mNode);
	if (orientation == Payload.Orientation.PORTRAIT) {
	    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	} else if (orientation == Payload.Orientation.LANDSCAPE) {
	    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	RelativeLayout view = new RelativeLayout(mActivity);
	String bgImage = mApp.mPayload.parseFilename(mNode, "bgImage", "pages/");
	if (bgImage != null) {
	    view.setBackgroundDrawable(new BitmapDrawable(mApp.mPayload.getImage(bgImage)));
	} else {
	    view.setBackgroundColor(mApp.mPayload.parseColor(mNode, "bgColor", Color.BLACK));
	}

	// each ChildPage names a page and places its area on the image
	for (Node node : ParseXML.getChildren(mNode, "ChildPage")) {
	    // Missing attributes default to 0; with a width or height of 0 the area is empty, and
	    // RectF.contains never matches an empty rectangle.
	    int left = ParseXML.getAttribute(node, "left", 0);
	    int top = ParseXML.getAttribute(node, "top", 0);
	    int width = ParseXML.getAttribute(node, "width", 0);
	    int height = ParseXML.getAttribute(node, "height", 0);
	    mAreas.add(new RectF(left, top, left + width, top + height));
	    mPages.add(ParseXML.getData(node));
	}

	mImage = mApp.mPayload.getImage(mApp.mPayload.parseFilename(mNode, "filePath", "pages/"));
	ImageView imageView = new ImageView(mActivity);
	imageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
	imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	imageView.setImageBitmap(mImage);
	imageView.setOnTouchListener(new View.OnTouchListener() {
	    public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
		    // the image is scaled to fit and centred: take the tap back to image pixels
		    float scale = Math.min((float) v.getWidth() / mImage.getWidth(), (float) v.getHeight() / mImage.getHeight());
		    float x = (event.getX() - (v.getWidth() - scale * mImage.getWidth()) / 2) / scale;
		    float y = (event.getY() - (v.getHeight() - scale * mImage.getHeight()) / 2) / scale;
		    // Areas are checked in document order and the first hit wins, so overlapping areas
		    // resolve to the earlier ChildPage.
		    for (int i = 0; i < mAreas.size(); i++) {
			if (mAreas.get(i).contains(x, y)) {
			    DispatchActivity.startPage(mActivity, mPages.get(i));
			    break;
			}
		    }
		}
		// The listener consumes every event, including the down event, so that the following
		// ACTION_UP is delivered to it.
		return true;
	    }
	});
	view.addView(imageView);
	mView = view;
    }

    public View getView() {
	return mView;
    }
}
