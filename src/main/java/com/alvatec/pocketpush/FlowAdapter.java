/*
 * Lays out a horizontally scrolling strip of images in a cover-flow style: the selected image sits
 * large in the middle, while earlier images shrink, tilt and stack to the left and later ones do
 * the same to the right. setViewSize derives all geometry from the view size and the largest
 * image. doScroll turns pixel drags into a selection index plus a fractional mPosition. layoutAll
 * then places each Child by its index relative to the selection, interpolating the neighbors that
 * are moving between a side stack and the center. Each Child loads, scales and warps its bitmap
 * only while it overlaps the view, and recycles it when it leaves; images must be added and
 * setViewSize called before scrolling, because mViewRect and mCenterWidth are first set there.
 */
package com.alvatec.pocketpush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class FlowAdapter
{ 
	private final float mCenterHeightRatio = 0.90f;	// ratio of center image to fill in view
	private final float mCenterWidthRatio = 0.75f;	// ratio of center image to fill in view
	private final float mCenterRatioX = 0.50f;		// center of the center image (0.0 - 1.0)
	private final float mCenterRatioY = 0.50f;		// center of the center image (0.0 - 1.0)
	private final Layout mCenterLayoutX = Layout.CENTER;
	private final Layout mCenterLayoutY = Layout.CENTER;
	private final float mTransformBegin = 0.50f;  	// at mPosition, begin interpolation between side and center images
	private final float mTransformToTransformRatio = -0.1f; // ratio between previous "to" transform and the next "begin" transform
	private final float mLeftScaleRatio = 0.400f;	// ratio of left image to center image
	private final float mLeftRotation = 30.0f;		// degrees of rotation for left images
	private final float mLeftRatioY = 0.450f;		// center of the left image (0.0 - 1.0)
	private final Layout mLeftLayoutY = Layout.CENTER;
	private final float mLeftToCenterRatio = -0.300f; // horizontal spacing between left images and ratio of center image
	private final float mLeftToLeftRatio = 0.35f; // horizontal spacing between left images and ratio of individual image
	private final float mRightScaleRatio = 0.400f;	// ratio of right image to center image
	private final float mRightRotation = -30.0f;	// degrees of rotation for right images
	private final float mRightRatioY = 0.450f;	// center of the right image (0.0 - 1.0)
	private final Layout mRightLayoutY = Layout.CENTER;
	private final float mRightToCenterRatio = -0.300f; // horizontal spacing between right images and ratio of center image
	private final float mRightToRightRatio = 0.35f; // horizontal spacing between right images and ratio of individual image
	/**
	 * Not final; when false, doScroll clamps the ends at mPosition 0 instead of letting the end
	 * image stretch up to one full step past them.
	 */
	private boolean mPermitOverscroll = true;
	
	/**
	 * Anchor meaning for computeCenter: CENTER is the object's middle, LEFT and TOP its leading
	 * edge, and BOTTOM and RIGHT its trailing edge.
	 */
	public enum Layout
	{
		BOTTOM, CENTER, LEFT, RIGHT, TOP,
	}
	
    private List<Child> mChildren;
    private Context mContext;
    private Camera mCamera;
    private PocketPushApp mApp;
    /**
     * Index of the image in the middle; doScroll only moves it within 0..size-1, but setSelection
     * stores any value given.
     */
    private int mSelection;
    /**
     * Fractional offset from the selection in units of mCenterWidth; positive shifts the strip
     * left so the next image approaches the center, normally within -0.5..0.5 and up to -1 or 1
     * when overscrolling at an end.
     */
    private float mPosition;
    
    public FlowAdapter(PocketPushApp app)
    {  
    	mApp = app;
    	mCamera = new Camera();
    	mContext = app.getApplicationContext();
    	mChildren = new ArrayList<Child>();
    	mSelection = 0;
    	mPosition = 0.0f;
    }
    
    /**
     * Converts an anchored coordinate to a center, e.g. TOP with center 270 and length 120 gives
     * 330, and BOTTOM gives 210.
     */
    private float computeCenter(Layout layout, float center, float objectLength)
    {

    	if (layout == Layout.CENTER) {
    		return center;
    	} else if ((layout == Layout.LEFT) || (layout == Layout.TOP)) {
    		return center + (objectLength / 2.0f);
    	}
    	
    	return center - (objectLength / 2.0f);
    }
    
    /**
     * Linear interpolation: ratio 0 gives sourceValue and 1 gives targetValue, e.g. 160 to 400 at
     * 0.25 gives 220.
     */
    private float computeLinearTransform(float sourceValue, float targetValue, float ratio)
    {
    	return (targetValue - sourceValue) * ratio + sourceValue;
    }

    /**
     * The new Child records only the image's dimensions, which count toward the shared scale only
     * in a later setViewSize call with a different size.
     */
    public void addImage(String file)
    {
    	mChildren.add(new Child(file, mContext));
    }

    /**
     * Returns the pixels actually consumed, which is less than amount when the strip hits an end,
     * and lays out again whenever that is nonzero.
     */
    public int doScroll(int amount)
    {
    	// Convert from amount in pixels to fraction of center width
    	mPosition -= (float) amount / mCenterWidth;
    	
    	// Navigate to neighboring items and/or clamp at edges
    	if (mPosition < 0.0f) {
    		// Wraps whole steps into the selection, e.g. mPosition 0 with amount -900 and
    		// mCenterWidth 600 becomes 1.5, then 0.5 with selection +1; 0.5 itself does not wrap.
    		while ((mPosition < -0.50f) && (mSelection > 0)) {
    			mPosition += 1.0f;
    			mSelection--;
    		}
    	} else {
    		while ((mPosition > 0.50f) && (mSelection < (mChildren.size() - 1))) {
    			mPosition -= 1.0f;
    			mSelection++;
    		}
    	}
    	
    	// Cause over-scroll to have rubber-band effect
    	if ((mPermitOverscroll) && (mPosition < 0.0f) && (mSelection == 0)) {
    		// Rubber band: the first image may drift up to one step past the end. E.g. from -0.9
    		// with amount 90 and width 300, mPosition is -1.2, so the returned amount drops to 30
    		// and mPosition is held at -1.
    		if (mPosition < -1.0f) {
    			amount = (int) (amount + (mPosition + 1.0f) * mCenterWidth);
    			mPosition = -1.0f;
    		}
    	} else if ((mPermitOverscroll) && (mPosition > 0.0f) && (mSelection == mChildren.size() - 1)) {
    		// Same limit mirrored for the last image.
    		if (mPosition > 1.0f) {
    			amount = (int) (amount + (mPosition - 1.0f) * mCenterWidth);
    			mPosition = 1.0f;
    		}
    	} else if (((mPosition < 0.0f) && (mSelection == 0)) || ((mPosition > 0.0f) && (mSelection == mChildren.size() - 1))){
    		// Clamp to end point
    		amount = (int) (amount + mPosition * mCenterWidth);
    		// Reached when overscroll is off: the overshoot has been subtracted from amount, so
    		// the end image lands exactly centered.
    		mPosition = 0.0f;
    	}
    	
    	// Skips re-layout when nothing moved, including a drag fully absorbed at a clamped end.
    	if (amount != 0) {
        	layoutAll();
    	}
    	
    	return amount;
    }

    /**
     * Out-of-range indexes and invisible or unloadable children draw nothing; getImage may decode
     * the bitmap lazily here.
     */
    void drawChild(Canvas canvas, int index)
    {
    	if ((index < 0) || (index >= mChildren.size())) {
    		return;
    	}
    	
    	Child child = mChildren.get(index);
        Bitmap childImage = child.getImage();
        
        if (childImage == null) {
        	return;
        }
        
    	canvas.drawBitmap(childImage, 
    			child.mLeft, 
    			child.mTop, 
    			null);
    }
    
    public int getChildAt(int xPos, int yPos)
    {
    	// The selection is drawn on top, so it is tested first. The others are tested in index
    	// order, so where they overlap the lowest index wins.
    	if ((mSelection < mChildren.size()) && (mChildren.get(mSelection).checkAt(xPos, yPos) == true)) {
    		return mSelection;
    	}
    	for (int index = 0; index < mChildren.size(); index++) {
    		Child child = mChildren.get(index);
    		
    		if (child.checkAt(xPos, yPos) == true) {
    			return index;
    		}
    	}
    	
    	// No visible child contains the point; checkAt may have loaded bitmaps while testing.
    	return -1;
    }
    
    int getChildCount()
    {
    	return mChildren.size();
    }
    
    /**
     * Returns the doScroll amount that centers index, e.g. selection 3, mPosition 0.2, index 5 and
     * width 600 give -1080, which moves mPosition by 1.8 to 2.0 and wraps to selection 5.
     */
    public int getScrollToCenter(int index)
    {
    	return (int) ((mSelection - index + mPosition) * mCenterWidth);
    }

    public int getSelection()
    {
    	return mSelection;
    }
    
    /**
     * Places every child from mSelection and mPosition alone; only the images moving between a
     * side and the center pass cacheImage true, so their unscaled bitmap stays loaded while they
     * are rescaled each frame.
     */
    private void layoutAll()
    {
    	for (int relativeIndex = 0; relativeIndex < mChildren.size(); relativeIndex++) {
    		Child child = mChildren.get(relativeIndex);

    	 	// The previous image slides from the left stack toward the center as mPosition goes
    	 	// negative.
    	 	if ((relativeIndex == (mSelection - 1)) && (mPosition < 0.0f)) {
        		// The division and multiplication by mTransformBegin cancel, so the ratio is
        		// -mPosition: 0 at rest, 0.5 at the wrap point.
        		float positionRatio = (0.0f - mPosition) / mTransformBegin * (mTransformBegin * 1.0f);
        		
        		float leftX = mLeftX - (mPosition * mLeftToLeft);
        		float centerX = mCenterX - ((mPosition + 1.0f) * mCenterWidth);
        		float startX = computeLinearTransform(leftX, centerX, positionRatio);

        		float startY = computeLinearTransform(mLeftY, mCenterY, positionRatio);
        		float startScale = computeLinearTransform(mLeftScale, mCenterScale, positionRatio);
        		float startRotation = computeLinearTransform(mLeftRotation, 0.0f, positionRatio);
            	child.layout(startX, startY, startScale, startRotation, true);
    		} else if (relativeIndex < mSelection) {
    			// Left stack: each further image sits mLeftToLeft farther left, e.g. offset 2 at
    			// rest gives mLeftX - 2 * mLeftToLeft.
    			int offset = (mSelection - 1) - relativeIndex;
    			float targetX = mLeftX - (mPosition + offset) * mLeftToLeft;
    			float targetY = mLeftY;
            	child.layout(targetX, targetY, mLeftScale, mLeftRotation, false);
           	} else if ((mPermitOverscroll) && (relativeIndex == mSelection) && (relativeIndex == 0) && (mPosition < 0.0f)) {
        		float targetX = mCenterX - mPosition * mRightToRight;
        		float targetY = mCenterY;
            	child.layout(targetX, targetY, mCenterScale, 0.0f, false);
      		} else if ((mPermitOverscroll) && (relativeIndex == mSelection) && (relativeIndex == (mChildren.size() - 1)) && (mPosition > 0.0f)) {
        		// Last image dragged past its end likewise moves by mLeftToLeft per step.
        		float targetX = mCenterX - mPosition * mLeftToLeft;
        		float targetY = mCenterY;
            	child.layout(targetX, targetY, mCenterScale, 0.0f, false);
    		} else if ((relativeIndex == mSelection) && (mPosition > 0.0f)) {
           		// Works out to 1 - mPosition: 1 keeps the selection centered at rest, and 0.5 at
           		// mPosition 0.5 puts it halfway to the left stack.
           		float positionRatio = ((0.50f - 0.0f) - mPosition) / mTransformBegin * (mTransformBegin * 1.0f);
        		
        		positionRatio += 0.50f;
           		
           		// The left-stack end point uses mPosition - 1, so at ratio 0 it coincides with the
           		// plain left-stack slot of offset 0 after doScroll wraps.
           		float leftX = mLeftX - ((mPosition - 1.0f) * mLeftToLeft);
           		float centerX = mCenterX - (mPosition * mCenterWidth);
           		float startX = computeLinearTransform(leftX, centerX, positionRatio);

           		float startY = computeLinearTransform(mLeftY, mCenterY, positionRatio);
           		float startScale = computeLinearTransform(mLeftScale, mCenterScale, positionRatio);
           		float startRotation = computeLinearTransform(mLeftRotation, 0.0f, positionRatio);
               	child.layout(startX, startY, startScale, startRotation, true);
    		} else if ((relativeIndex == mSelection) && (mPosition < 0.0f)) {
           		// Works out to 1 + mPosition, so the selection heads to the right stack as
           		// mPosition falls to -0.5, where the previous image's ratio is also 0.5.
           		float positionRatio = (0.50f + mPosition) / mTransformBegin * (mTransformBegin * 1.0f);
        		
        		positionRatio += (1.0f - mTransformBegin);
        		
           		float rightX = mRightX - ((mPosition + 1.0f) * mRightToRight);
           		float centerX = mCenterX - (mPosition * mCenterWidth);
           		float startX = computeLinearTransform(rightX, centerX, positionRatio);

           		float startY = computeLinearTransform(mRightY, mCenterY, positionRatio);
           		float startScale = computeLinearTransform(mRightScale, mCenterScale, positionRatio);
           		float startRotation = computeLinearTransform(mRightRotation, 0.0f, positionRatio);
               	child.layout(startX, startY, startScale, startRotation, true);
    		} else if (relativeIndex == mSelection) {
            	// At rest the selection is drawn unrotated at full center scale.
            	float targetX = mCenterX - mPosition * mCenterWidth;
            	float targetY = mCenterY;
   	         	child.layout(targetX, targetY, mCenterScale, 0.0f, false);
    		} else if ((relativeIndex == (mSelection + 1)) && (mPosition > 0.0f)) {
           		// The ratio equals mPosition, so the next image reaches halfway to the center at
           		// the 0.5 wrap point.
           		float positionRatio = (0.0f + mPosition) / mTransformBegin * (mTransformBegin * 1.0f);
        		
           		float rightX = mRightX - (mPosition * mRightToRight);
           		float centerX = mCenterX - ((mPosition - 1.0f) * mCenterWidth);
           		float startX = computeLinearTransform(rightX, centerX, positionRatio);

           		float startY = computeLinearTransform(mRightY, mCenterY, positionRatio);
           		float startScale = computeLinearTransform(mRightScale, mCenterScale, positionRatio);
           		float startRotation = computeLinearTransform(mRightRotation, 0.0f, positionRatio);
               	child.layout(startX, startY, startScale, startRotation, true);
    		} else {
        		// Right stack: x is mRightX + (offset - mPosition) * mRightToRight, mirroring the
        		// left stack.
        		int offset = relativeIndex - mSelection - 1;
        		float targetX = mRightX - (mPosition - offset) * mRightToRight;
        		float targetY = mRightY;
               	child.layout(targetX, targetY, mRightScale, mRightRotation, false);
           	}
    	}
    }
    
    /**
     * Frees both the scaled and the cached bitmaps of every child; children reload on demand when
     * visible.
     */
    public void purgeBitmaps()
    {
    	for (Child child : mChildren) {
    		child.purgeImage();
    	}
    }
    
    /**
     * Does not re-layout; new positions appear only after a nonzero doScroll or a setViewSize with
     * a changed size.
     */
    public void setSelection(int index)
    {
    	mSelection = index;
        mPosition = 0.0f;
    }

	/**
	 * Geometry derived in setViewSize; it stays null or zero until that first call.
	 */
	private Rect mViewRect = null;
	private float mViewHeight = 0;
	private float mViewWidth = 0;
    private float mCenterScale = 0;
    private float mCenterHeight = 0;
    private float mCenterWidth = 0;
    private float mCenterX = 0;
    private float mCenterY = 0;
    private float mTransformToTransform = 0;
    private float mLeftScale = 0;
    private float mLeftHeight = 0;
	private float mLeftWidth = 0;
    private float mLeftX = 0;
    private float mLeftY = 0;
    private float mLeftToLeft = 0;
    private float mRightScale = 0;
    private float mRightHeight = 0;
	private float mRightWidth = 0;
    private float mRightX = 0;
    private float mRightY = 0;
    private float mRightToRight = 0;

    public void setViewSize(int width, int height)
    {
    	// Repeated calls with the same size keep the existing layout, so images added since then
    	// do not change the scale.
    	if ((width == mViewWidth) && (height == mViewHeight)) {
    		return;
    	}
    	
    	mViewWidth = width;
    	mViewHeight = height;
    	mViewRect = new Rect(0, 0, width, height);
    	
    	// Compute maximum size of all images
    	int unscaledHeightMaximum = 0; 
    	int unscaledWidthMaximum = 0; 
    	    	
        for (Child child : mChildren) {
        	unscaledHeightMaximum = Math.max(unscaledHeightMaximum, child.getUnscaledHeight());
        	unscaledWidthMaximum = Math.max(unscaledWidthMaximum, child.getUnscaledWidth());
        }

        // Compute display specifics for all elements 
        float centerScaleByWidth = (mViewWidth * mCenterWidthRatio) / unscaledWidthMaximum;

        float centerScaleByHeight = (mViewHeight * mCenterHeightRatio) / unscaledHeightMaximum;
        
		// The shared scale fits the largest image into 75% of the width and 90% of the height;
		// e.g. view 800x600 with max image 1000x500 gives min(0.6, 1.08) = 0.6.
		mCenterScale = Math.min(centerScaleByWidth, centerScaleByHeight);
		
		// Enforce a maximum scaling size of 100%
		mCenterScale = Math.min(mCenterScale, 1.0f);
		
		mCenterHeight = mCenterScale * unscaledHeightMaximum;
		mCenterWidth = mCenterScale * unscaledWidthMaximum;
		
		// With CENTER layouts these are just the view midpoints, e.g. 400 and 300.
		mCenterX = computeCenter(mCenterLayoutX, (mViewWidth * mCenterRatioX), mViewWidth);
		mCenterY = computeCenter(mCenterLayoutY, (mViewHeight * mCenterRatioY), mViewHeight);
		
		mTransformToTransform = mCenterWidth * mTransformToTransformRatio;
		
		mLeftScale = mCenterScale * mLeftScaleRatio;
		mLeftHeight = mLeftScale * unscaledHeightMaximum;
		mLeftWidth = mLeftScale * unscaledWidthMaximum;
		// Continuing the example: leftWidth 240 gives 400 - 420 + 180 = 160, with spacing 84; the
		// negative ratio pulls the stacks toward the center image.
		mLeftX = mCenterX - (mLeftWidth + mCenterWidth) / 2.0f - (mCenterWidth * mLeftToCenterRatio);
		mLeftY = computeCenter(mLeftLayoutY, (mViewHeight * mLeftRatioY), mLeftHeight);
		mLeftToLeft = mLeftWidth * mLeftToLeftRatio;
		
		mRightScale = mCenterScale * mRightScaleRatio;
		mRightHeight = mRightScale * unscaledHeightMaximum;
		mRightWidth = mRightScale * unscaledWidthMaximum;
		// Mirrored: 400 + 420 - 180 = 640.
		mRightX = mCenterX + (mRightWidth + mCenterWidth) / 2.0f + (mCenterWidth * mRightToCenterRatio);
		mRightY = computeCenter(mRightLayoutY, (mViewHeight * mRightRatioY), mRightHeight);
		mRightToRight = mRightWidth * mRightToRightRatio;
		
		// Re-layout is needed because every stored position depends on the values just computed.
		layoutAll();
    }

    /**
     * One image slot: the screen box from the last layout call, plus a lazily built scaled or
     * warped bitmap and an optional unscaled copy.
     */
    private class Child
    {
    	private boolean mVisible;
    	private float mScale;
    	private float mRotation;
    	private float mLeft;
    	private float mTop;
    	private int mWidth;
    	private int mHeight;
    	private int mUnscaledWidth;
    	private int mUnscaledHeight;
    	private String mFile;
    	private Bitmap mCacheImage;	// Optional caching of non-scaled image
    	private Bitmap mImage; // Scaled image

    	/**
    	 * Reads dimensions from the payload; bitmaps start null and are loaded only after layout
    	 * marks the child visible.
    	 */
    	Child(String file, Context context)
        {
    		mFile = file;

    		Rect imageSize = mApp.mPayload.getImageSize(file);
    		
    		mUnscaledHeight = imageSize.height();
    		mUnscaledWidth = imageSize.width();
    		mCacheImage = null;
    		mImage = null;
    		mScale = 0;
    		mRotation = 0;
    		mLeft = 0;
    		mTop = 0;
    		mWidth = 0;
    		mHeight = 0;
    		mVisible = false;
        }
        
        /**
         * Hidden children never match, so stacked images outside the view cannot be picked.
         */
        boolean checkAt(int xPos, int yPos)
        {
        	// Check for visibility
        	if (mVisible == false) {
        		return false;
        	}

        	// Check for valid image
        	if (mImage == null) {
        		// Bounds come from the real bitmap size, which for warped images can differ from
        		// mWidth and mHeight, so the image is loaded if missing.
        		getImage();
        		
        		if (mImage == null) {
        			return false;
        		}
        	}
        	
        	// Check for a point inside the rectangular bounds of the scaled image
        	if ((xPos < mLeft) || (xPos > (mLeft + mImage.getWidth())) ||
        		(yPos < mTop) || (yPos > (mTop + mImage.getHeight()))) {
        			// Edges are inclusive on all four sides.
        			return false;
        	}
        	
        	return true;
        }

        /**
         * Loads only while visible; otherwise it returns null.
         */
        Bitmap getImage() 
        {
        	if ((mImage == null) && (mVisible == true)) {
        		loadImage();
        	}

        	return mImage; 
        }
        
        int getUnscaledHeight() 
        {
        	return mUnscaledHeight; 
        }
        
        int getUnscaledWidth() 
        {
        	return mUnscaledWidth; 
        }
        
		void layout(float centerX, float centerY, float scale, float rotation, boolean cacheImage)
        {
            // Determine image visibility
            int width = (int) (mUnscaledWidth * scale);
            int height = (int) (mUnscaledHeight * scale);
            
            // Centers the box on the given point using the truncated scaled size, e.g. width 240
            // at centerX 160 gives left 40.
            int left = (int) (centerX - width / 2);
            int top = (int) (centerY - height / 2);
            int right = left + width;
            int bottom = top + height;
        	
        	// Off-screen children drop both bitmaps, which bounds memory to the images in view.
        	if (mViewRect.intersects(left, top, right, bottom) == false) {
        		mVisible = false;
        		purgeImage();
        		return;
        	}
        	
        	mVisible = true;
        	
        	// Cause new scaled image to be regenerated if necessary
        	if ((mImage != null) && ((scale != mScale) || (rotation != mRotation))) {
        		// The scaled bitmap may be the cached object itself, which must stay alive, so it
        		// is only recycled when it is a different object.
        		if (mImage != mCacheImage) {
        			mImage.recycle();
        		}
        		
        		mImage = null;
        	}
        	
        	// Set layout attributes
            mScale = scale;
            mRotation = rotation;
            mWidth = width;
            mHeight = height;
            mLeft = left;
            mTop = top;
        	
            // Load bitmap on re-layout
            if (mImage == null) {
            	// The unscaled copy is fetched before loadImage so that loadImage warps it instead
            	// of decoding from the payload again.
            	if ((cacheImage == true) && (mCacheImage == null)) {
            		// Only cache a non-scaled version will cause more often purge/recycle more often, thus helps avoid memory limits
            		mApp.logDebug("FlowAdapter.Child.layout", "cacheImage: " + mFile);
            		mCacheImage = mApp.mPayload.getImage(mFile);
            	}
            	
            	loadImage();
            }
            
            // Purge bitmap if no longer needed
            if ((cacheImage == false) && (mCacheImage != null)) {
            	mApp.logDebug("FlowAdapter.Child.layout", "remove cacheImage: " + mFile);
        		// Same shared-object check as above, now protecting the live scaled image.
        		if (mCacheImage != mImage) {
        			mCacheImage.recycle();
        		}
        		
            	mCacheImage = null;
            }
        }
		
        /**
         * Builds mImage from the stored size and rotation, using the cached unscaled bitmap when
         * present.
         */
        void loadImage()
        {
        	if ((mVisible == false) || (mImage != null)) {
        		return;
        	}
        	
            Bitmap unscaledImage = mCacheImage;
            
            if (unscaledImage == null) {
            	mApp.logDebug("FlowAdapter.Child.loadImage", mFile);
            	unscaledImage = mApp.mPayload.getImage(mFile);
            }
            
            // Truncation means rotations between -1 and 1 degrees are plainly scaled.
            if ((int) mRotation == 0) {
                mImage = Bitmap.createScaledBitmap(unscaledImage, mWidth, mHeight, true);
            } else {
        		Matrix matrix = new Matrix();
        		float[] src = new float[] {
					0.0f,				0.0f, 
					mUnscaledWidth,	0.0f, 
					mUnscaledWidth,	mUnscaledHeight, 
					0.0f,				mUnscaledHeight, 
        		};
        		
        		float[] dst = new float[8];
        		float skewAmount; 
        		
        		// Positive rotation: the right edge is pulled in and shortened. E.g. 30 degrees
        		// gives skew 1/3, so a 240x120 image has its right edge at x 160 spanning y 12 to
        		// 108.
        		if (mRotation > 0.0f) {
        			skewAmount = mRotation / 90.0f; // normalized to 1.0 at 90 degrees
        			float counterSkew = 1.0f - skewAmount;
        			
         			// Construct two trapezoids using original rectangle point order
	      			    		    	
        			dst[0] = 0.0f;								dst[1] = 0.0f;
        			dst[2] = mWidth * counterSkew;				dst[3] = mHeight * 0.3f * skewAmount;
        			dst[4] = dst[2];							dst[5] = mHeight - mHeight * 0.3f * skewAmount;
        			dst[6] = 0.0f;								dst[7] = mHeight;
        		} else if (mRotation < 0.0f) {
        			// Negative rotation mirrors this: the left edge moves in to mWidth * skew and
        			// is shortened, while the right edge keeps full height.
        			skewAmount = -mRotation / 90.0f; // normalized to 1.0 at 90 degrees
       			 			
        			// Construct two trapezoids using original rectangle point order
    			    		    	
        			dst[0] = mWidth * skewAmount;				dst[1] = mHeight * 0.3f * skewAmount;
        			dst[2] = mWidth;							dst[3] = 0.0f; 
        			dst[4] = dst[2];							dst[5] = mHeight;
        			dst[6] = dst[0];							dst[7] = mHeight - mHeight * 0.3f * skewAmount;
        		}
        		
        		// Maps all four source corners to the trapezoid, giving a perspective-like tilt
        		// with the scaling included.
        		matrix.setPolyToPoly(src, 0, dst, 0, src.length >> 1);
        		
                mImage = Bitmap.createBitmap(unscaledImage, 0, 0, 
                							unscaledImage.getWidth(), unscaledImage.getHeight(), 
                							matrix, true);
             }
            
            // Purge non-scaled image if necessary
            if ((mCacheImage == null) && (mImage != unscaledImage)) {
            	// An unscaled bitmap loaded only for this call is freed, unless the scaled result
            	// is that same object.
            	unscaledImage.recycle();
            }
        }
        
        void purgeImage()
        {
        	if (mImage != null) {
        		mApp.logDebug("FlowAdapter.Child.purgeImage", mFile);
        	}
        	
        	if (mImage != null) {
        		
        		// The cached bitmap is recycled just below, so it is not recycled twice here.
        		if (mImage != mCacheImage) {
        			mImage.recycle();
        		}
        		
        		mImage = null;
        	}

        	if (mCacheImage != null) {
        		mCacheImage.recycle();
        		mCacheImage = null;
        	}
        }
    }
}
