/*
 * Builds a page that plays a sequence of images as a 360-degree animation, with a control bar
 * along the bottom. The bar holds a play/pause button and a seek bar that sets the animation
 * speed. The Images360View fills the space above the bar and loads the files produced by expanding
 * the page's template attribute. Listeners connect the controls to the view: the button toggles
 * the animation, the view's state callback swaps the button icon, and seek bar changes update the
 * speed.
 */
package com.alvatec.pocketpush;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

public class Images360 extends Page {
    private RelativeLayout mView;

    Images360(PageInterface.Parent parent, Activity activity, String id) {
	super(parent, activity, id);
	
	mView = new RelativeLayout(activity);

	// Both branches give 1.0, so tablets and phones use the play and pause icons at their original
	// size.
	final float scale = mDevice.isTablet() ? 1.0f : 1.0f;
	
	final Bitmap playImage = mApp.mPayload.getImageScaled(mActivity.getResources(), R.drawable.play, scale);
	final Bitmap pauseImage = mApp.mPayload.getImageScaled(mActivity.getResources(), R.drawable.pause, scale);

	RelativeLayout controllayout = new RelativeLayout(activity);
	// The animation view is laid out ABOVE this id, so the control bar must keep it.
	controllayout.setId(1001);
	RelativeLayout.LayoutParams params_controllayout = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	params_controllayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	params_controllayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	params_controllayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	controllayout.setLayoutParams(params_controllayout);
	controllayout.setBackgroundColor(Color.BLACK);
	mView.addView(controllayout);

	final ImageButton button = new ImageButton(activity);
	button.setId(1002);
	RelativeLayout.LayoutParams params_button = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	params_button.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	params_button.addRule(RelativeLayout.CENTER_VERTICAL);
	params_button.setMargins(10, 10, 10, 10);
	button.setLayoutParams(params_button);
	button.setBackgroundColor(Color.TRANSPARENT);
	button.setImageBitmap(playImage);
	controllayout.addView(button);

        final SeekBar seekBar = new SeekBar(activity);
	seekBar.setId(1003);
	// The seek bar has a fixed width of 400 px, placed right of the button, whose id is 1002.
	RelativeLayout.LayoutParams params_seekbar = new RelativeLayout.LayoutParams(400, LayoutParams.WRAP_CONTENT);
	params_seekbar.addRule(RelativeLayout.CENTER_VERTICAL);
	params_seekbar.addRule(RelativeLayout.RIGHT_OF, 1002);
	params_seekbar.setMargins(10, 10, 10, 10);
	seekBar.setLayoutParams(params_seekbar);
	// Progress runs from 0 to 100, which gives speed values from 2000 down to 500 through 2000 -
	// progress * 15.
	seekBar.setMax(100);
	// Set before the listener is attached, so the listener does not fire for it. The initial speed
	// is therefore applied by hand further down.
	seekBar.setProgress(30);
	controllayout.addView(seekBar);

	final Images360View view = new Images360View(activity);
	view.setId(1004);
	RelativeLayout.LayoutParams params_view = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	params_view.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	params_view.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	params_view.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	params_view.addRule(RelativeLayout.ABOVE, 1001);
	view.setLayoutParams(params_view);
	// With the starting progress of 30 this gives 2000 - 450 = 1550.
	view.setAnimationSpeed(2000 - seekBar.getProgress() * 15);
	view.setBackgroundColor(Color.WHITE);
	String filename = ParseXML.getAttribute(mNode, "threeSixtyImagesTemplate");
	for (String imagefile: mApp.mPayload.getFilesFromTemplate(filename)) {
	    view.addImageFile(imagefile);
	}
	    
	// The icon follows the view's real state, so it stays correct however the animation starts or
	// stops.
	view.setOnAnimationStateChangeListener(new Images360View.OnAnimationStateChangeListener() {
		public void onStateChange(View view, boolean running) {
		    if (running) {
			button.setImageBitmap(pauseImage);
		    } else {
			button.setImageBitmap(playImage);
		    }
		}
	    });
	mView.addView(view);

	button.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    // Toggles the animation, and the state listener then updates the icon.
		    if (view.isAnimating()) {
			view.stopAnimation();
		    } else {
			view.startAnimation();
		    }
		}
	    });

	seekBar
	    .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		    public void onStopTrackingTouch(SeekBar seekBar) {
		    }
		    
		    public void onStartTrackingTouch(SeekBar seekBar) {
		    }
		    
		    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			int speed = 2000 - progress * 15;
			view.setAnimationSpeed(speed);
			// Only a drag by the user starts a stopped animation; changes made in code just set
			// the speed.
			if (fromUser && !view.isAnimating()) {
			    view.startAnimation();
			}
		    }
		});
    }
    
    public View getView() {
	return mView;
    }
}
