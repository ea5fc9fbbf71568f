/*
 * Builds a page that lists its child pages, each row showing an optional thumbnail and a title,
 * under a title bar. The constructor reads everything from the page node up front: orientation,
 * background, child page nodes and the cell and title bar styling. It then assembles a
 * RelativeLayout with the title bar at the top and a ListView below it. Rows are built from the
 * cached Child entries, and tapping a row opens that child's page through DispatchActivity.
 */
package com.alvatec.pocketpush;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

public class GeneralList extends Page {
    /**
     * Root layout returned by getView; it holds the title bar and the list.
     */
    private RelativeLayout mView;
    /**
     * One entry per ChildPage whose page node resolved; list positions index straight into it.
     */
    private List<Child> mChildren;

    private int mListPadding;
    private int mCellImagePadding;
    private int mCellTextPadding;
    private int mCellBgColor;
    private int mCellFontColor;
    private float mCellFontSize;
    
    GeneralList(PageInterface.Parent parent, Activity activity, String id) {
	super(parent, activity, id);

	Payload.Orientation orientation = mApp.mPayload.parseOrientation(mNode);
	// Only an explicit portrait or landscape setting changes the activity; any other value leaves
	// the requested orientation as it was.
	if (orientation == Payload.Orientation.PORTRAIT) {
	    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	} else if (orientation == Payload.Orientation.LANDSCAPE) {
	    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	mView = new RelativeLayout(mActivity);

	//set the background image if there is one, otherwise set the background color
	String bgImage = mApp.mPayload.parseFilename(mNode, "bgImage", "pages/");
	// A background image takes precedence over bgColor, which defaults to black.
	if (bgImage != null) {
	    mView.setBackgroundDrawable(new BitmapDrawable(mApp.mPayload.getImage(bgImage)));
	} else {
	    int bgColor = mApp.mPayload.parseColor(mNode, "bgColor", Color.BLACK);
	    mView.setBackgroundColor(bgColor);
	}

	// Thumbnails are capped at a fifth of the device height, e.g. 200 px on a 1000 px high screen.
	float maxImageSize = 0.2f * mDevice.getHeight();
	mChildren = new ArrayList();
	Iterator<Node> it = ParseXML.getChildren(mNode, "ChildPage").iterator();
	while (it.hasNext()) {
	    String childId = ParseXML.getData(it.next());
	    Node node = mApp.mPayload.getPageNode(childId);
	    // Child ids with no matching page node are skipped, so list positions count only the
	    // resolved children.
	    if (node != null) {
		mChildren.add(new Child(childId, node, maxImageSize));
	    }
	}

	//cache these values
	mListPadding = mDevice.DIPS(8);
	mCellImagePadding = mDevice.DIPS(4);
	mCellTextPadding = mDevice.DIPS(8);
	mCellBgColor = parseCellBgColor();
	mCellFontColor = parseCellFontColor();
	mCellFontSize = parseCellFontSize();
	    
	TextView titlebar = new TextView(mActivity);
	// The list is positioned BELOW this id, so the two ids must stay in step.
	titlebar.setId(1000);
	RelativeLayout.LayoutParams params_titlebar = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	params_titlebar.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	params_titlebar.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	params_titlebar.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	titlebar.setLayoutParams(params_titlebar);
	titlebar.setTextSize(parseTitlebarFontSize());
	titlebar.setGravity(Gravity.CENTER);
	titlebar.setBackgroundColor(parseTitlebarBgColor());
	titlebar.setTextColor(parseTitlebarFontColor());
	String titlebarTitle = parseTitlebarTitle();
	if (titlebarTitle != null) {
	    titlebar.setText(titlebarTitle);
	}
	mView.addView(titlebar);

	ListView listview = new ListView(mActivity);
	listview.setId(1001);
	RelativeLayout.LayoutParams params_listview = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	params_listview.addRule(RelativeLayout.BELOW, 1000);
	//set margins around the list so the rounded rect background will work
	params_listview.setMargins(mListPadding, mListPadding, mListPadding, mListPadding);
	listview.setLayoutParams(params_listview);
	// An empty StateListDrawable draws nothing, so pressed or selected rows get no highlight.
	listview.setSelector(new StateListDrawable()); //prevent the default selection highlight

	listview.setAdapter(new BaseAdapter() {
	    public long getItemId(int position) {
		return position;
	    }

	    public int getCount() {
		return mChildren.size();
	    }

	    public Object getItem(int position) {
		return mChildren.get(position);
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
		Child child = mChildren.get(position);
		
		// A new row is built on every call and convertView is not used, so each row picks up the
		// current Child's image and title.
		RelativeLayout row = new RelativeLayout(mActivity);
		ImageView imageview = new ImageView(mActivity);
		imageview.setId(1001);
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params1.addRule(RelativeLayout.CENTER_VERTICAL);
		imageview.setLayoutParams(params1);
		// Rows without a thumbnail get no image and no padding, so the title sits at the left
		// edge.
		if (child.mImage != null) {
		    imageview.setPadding(mCellImagePadding, mCellImagePadding, mCellImagePadding, mCellImagePadding);
		    imageview.setImageBitmap(child.mImage);
		}
		row.addView(imageview);

		TextView textview = new TextView(mActivity);
		textview.setId(1002);
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params2.addRule(RelativeLayout.CENTER_VERTICAL);
		params2.addRule(RelativeLayout.RIGHT_OF, 1001);
		params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		textview.setLayoutParams(params2);
		textview.setPadding(mCellTextPadding, mCellTextPadding, mCellTextPadding, mCellTextPadding);
		textview.setTextColor(mCellFontColor);
		textview.setTextSize(mCellFontSize);
		textview.setGravity(Gravity.LEFT);
		textview.setText(child.mTitle);
		row.addView(textview);

		return row;
	    }
	});

	// Eight radii are given, an x and a y radius for each of the four corners, all set to 10.
	float r = 10;
	RoundRectShape rr = new RoundRectShape(new float[] { r, r, r, r, r, r, r, r}, null, null);
	ShapeDrawable drawable = new ShapeDrawable(rr);
	drawable.getPaint().setColor(mApp.mPayload.parseColor(mNode, "cellBgColor", Color.WHITE));
	listview.setBackgroundDrawable(drawable);

	listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    // The position maps directly to mChildren because the adapter serves that list in order.
	    public void onItemClick(AdapterView parent, View view, int position, long id) {
		Child child = mChildren.get(position);
		DispatchActivity.startPage(mActivity, child.mId);
	    }
	});

	mView.addView(listview);
    }

    public View getView() {
	return mView;
    }

    /**
     * Title and thumbnail for one child page, read once when the list is built.
     */
    private class Child {
	String mId, mTitle;
	Bitmap mImage;
	
	Child(String id, Node node, float maxImageSize) {
	    mId = id;
	    mTitle = ParseXML.getAttribute(node, "itemTitle");
	    
	    String filename = mApp.mPayload.parseFilename(node, "itemImage", "pages/");
	    if (filename != null) {
		// If the size cannot be read, mImage stays null and the row shows no picture.
		Rect size = mApp.mPayload.getImageSize(filename);
		if (size != null) {
		    // Images are only shrunk, never enlarged: with a cap of 200, a 400 px high image gets
		    // scale 0.5 and a 100 px one keeps scale 1.0.
		    float scale = Math.min(1.0f, maxImageSize / (float) size.height());
		    mImage = mApp.mPayload.getImageScaled(filename, scale);
		}
	    }
	}
    }	
}
