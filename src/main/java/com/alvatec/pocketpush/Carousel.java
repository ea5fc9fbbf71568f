/*
 * Builds a full-screen page that shows the node's child images in a CarouselView, with an optional
 * logo above and an optional option bar or button below, and opens the tapped child's page after a
 * short press animation. The constructor reads every setting from mNode through mApp.mPayload,
 * fixes the orientation, then stacks views in a RelativeLayout linked by ids 1001 (logo), 1002
 * (bar) and 1003 (carousel). The children list is reordered once, and that one list feeds both the
 * bitmap list and the click handler, so a click position picks the child whose image was built at
 * that index.
 */
package com.alvatec.pocketpush;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Carousel extends Page {

	private static final String LOG = "PocketPush";

	private int mCurrentPosition;

	private RelativeLayout mView;

	Carousel (PageInterface.Parent parent, Activity activity, String pageName) {
		super(parent, activity, pageName);

		Device device = new Device(mActivity);
		Payload.Orientation orientation = mApp.mPayload.parseOrientation(mNode);

		int height = device.getHeight();
		int width = device.getWidth();

		int bgColor = mApp.mPayload.parseColor(mNode, "bgColor", Color.BLACK);
		String bgImage = mApp.mPayload.parseFilename(mNode, "bgImage", "pages/");
		String logoImage = mApp.mPayload.parseFilename(mNode, "logoImage", "pages/");
		int logoBottomMargin = mApp.mPayload.parsePercent(mNode, "logoBottomMargin", 0.0f, height);
		int logoTopMargin = mApp.mPayload.parsePercent(mNode, "logoTopMargin", 0.0f, height);
		float logoHeight = mApp.mPayload.parsePercent(mNode, "logoHeight", 1.0f, height);
		float logoWidth = mApp.mPayload.parsePercent(mNode, "logoWidth", 1.0f, width);
		final List<Payload.Child> children = mApp.mPayload.parseChildren(mNode);
		// Reversing and then moving the old last element to the front keeps the first child first
		// and reverses the rest: [A,B,C,D] becomes [D,C,B,A] and then [A,D,C,B]. At least one
		// child is required, because an empty list makes remove(-1) throw.
		Collections.reverse(children);
		children.add(0, children.remove(children.size()-1)); // move last view to front

		// Only the two explicit values force an orientation; any other parsed value leaves the
		// activity's current request unchanged.
		if (orientation == Payload.Orientation.PORTRAIT)
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if (orientation == Payload.Orientation.LANDSCAPE)
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		mView = new RelativeLayout (mActivity);

		// A background image takes precedence, and bgColor is used only when no bgImage is given.
		if (bgImage != null)
			mView.setBackgroundDrawable(new BitmapDrawable(mApp.mPayload.getImage(bgImage)));
		else
			mView.setBackgroundColor(bgColor);

		ImageView logoIV = null;
		if (logoImage != null) {
			logoIV = new ImageView(mActivity);
			logoIV.setId(1001);

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams (
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
			);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			logoIV.setLayoutParams(layoutParams);

			Bitmap unscaledImage = mApp.mPayload.getImage(logoImage);

			float scaleX = logoWidth / (float)unscaledImage.getWidth();
			float scaleY = logoHeight / (float)unscaledImage.getHeight();
			// The logo is fitted inside logoWidth by logoHeight and keeps its aspect ratio. A
			// 400x200 bitmap in a 300x300 box gives scaleX 0.75 and scaleY 1.5, so scale 0.75 and
			// a 300x150 image.
			float scale = Math.min(scaleX, scaleY);

			scale = Math.min(scale, 1.0f); // do not scale up

			int imageWidth = (int)((float)unscaledImage.getWidth() * scale);
			int imageHeight = (int)((float)unscaledImage.getHeight() * scale);

			Bitmap image = Bitmap.createScaledBitmap(unscaledImage, imageWidth, imageHeight, true);

			// createScaledBitmap hands back the same bitmap when the size is unchanged, so the
			// source is recycled only when a separate copy exists.
			if (image != unscaledImage)
				unscaledImage.recycle();

			// The margins are applied as padding, so they add to the logo view's height and push
			// the carousel area down with it.
			logoIV.setPadding(0, logoTopMargin, 0, logoBottomMargin);
			logoIV.setImageBitmap(image);
			logoIV.setAlpha(255);

			mView.addView(logoIV);
		}

		boolean layoutBelowBar = false;

		if (Options.isBar(mNode)) {
			layoutBelowBar = true;

			Options.Bar optionBar = new Options.Bar(mActivity, mApp);
			optionBar.setId(1002);

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams (
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
			);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			optionBar.setLayoutParams(layoutParams);

			mView.addView(optionBar);
		}
		else if (Options.isButton(mNode)) {
			layoutBelowBar = true;
			mView.addView(Options.createButton(mActivity, mNode));
		}

		LinearLayout ll = new LinearLayout(mActivity);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams (
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT
		);
		// The carousel container fills the space between the logo (or the top edge) and the view
		// with id 1002 (or the bottom edge).
		if (layoutBelowBar)
			layoutParams.addRule(RelativeLayout.ABOVE, 1002);
		else
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		if (logoIV == null)
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		else
			layoutParams.addRule(RelativeLayout.BELOW, 1001);
		ll.setLayoutParams(layoutParams);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER);
		mView.addView(ll);

		// Carousel bitmaps are only shrunk, never enlarged, to fit 80% of the screen on both axes.
		// On a 480x800 screen the box is 384x640, so a 768x640 image gets scaleWidth 0.5 and
		// scaleHeight 1.0 and becomes 384x320.
		int mMaxImageHeight = (int)(0.80 * (double)device.getHeight());
		int mMaxImageWidth = (int)(0.80 * (double)device.getWidth());
		ArrayList<Bitmap> mImages = new ArrayList<Bitmap>();
		for (Payload.Child child : children) {
			Bitmap image = mApp.mPayload.getImage(child.mImage);
			float imageWidth = image.getWidth();
			float imageHeight = image.getHeight();
			float scaleWidth = (float)mMaxImageWidth / imageWidth;
			float scaleHeight = (float)mMaxImageHeight / imageHeight;
			if (scaleWidth < 1.0f || scaleHeight < 1.0f) {
				float scale = (scaleWidth < scaleHeight) ? scaleWidth : scaleHeight;
				Bitmap scaledImage = Bitmap.createScaledBitmap(image, (int)(imageWidth * scale), (int)(imageHeight * scale), true);
				// The source can be recycled here because a scale below 1 always makes one side
				// smaller, so the scaled copy is a separate bitmap.
				image.recycle();
				image = scaledImage;
			}
			mImages.add(image);
		}

        final CarouselView gv = new CarouselView(mActivity, mImages);
		gv.setId(1003);

			RelativeLayout.LayoutParams gridLayoutParams = new RelativeLayout.LayoutParams (
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT
			);
		gv.setGravity(Gravity.RIGHT);

		gv.setOnItemClickListener(new CarouselAdapter.OnItemClickListener() {
	        @Override
			public void onItemClick(CarouselAdapter<?> parent, View view, int position, long id) {
				// position indexes children, which is in the same order as the bitmaps handed to
				// CarouselView.
				final Payload.Child child = children.get(position);

				// The tapped view shrinks to 90% about its centre over 250 ms, and one reverse
				// repeat grows it back, so the whole press takes about 500 ms.
				ScaleAnimation animation = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f, view.getWidth()/2, view.getHeight()/2);
				animation.setRepeatMode(Animation.REVERSE);
				animation.setRepeatCount(1);
				animation.setDuration(250);
				animation.setInterpolator(new LinearInterpolator());
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						// Starting the page in onAnimationEnd delays navigation until the shrink
						// and return have played.
						DispatchActivity.startPage(mActivity, child.mPageName, child.mPageData);
					}
				});
				view.startAnimation(animation);
			}
		});

		ll.addView(gv);
	}

	@Override
	public View getView() {
		return mView;
	}
}
