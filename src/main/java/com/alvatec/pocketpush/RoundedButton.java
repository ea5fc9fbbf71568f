/*
 * Paints its own rounded, outlined background from a fill color, pressed fill color, text color,
 * corner radius and outline width, and tracks press state through its own touch handling. Setters
 * and press changes set mNeedsUpdate and invalidate; onDraw rebuilds the layered background only
 * when that flag is set, then draws the button normally.
 */
package com.alvatec.pocketpush;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.MotionEvent;
import android.widget.Button;

public class RoundedButton extends Button {
    PocketPushApp mApp;
    private int mBgColor;
    private int mPressedBgColor;
    private int mTextColor;
    private float mOutlineWidth;
    private float mRadius;
    private boolean mIsPressed;
    /**
     * Set whenever a value used by the background changes; onDraw clears it after rebuilding.
     */
    private boolean mNeedsUpdate;
    
    public RoundedButton(Context context) {
        super(context);
        mApp = (PocketPushApp)context.getApplicationContext();
        mBgColor = Color.TRANSPARENT;
        mPressedBgColor = Color.TRANSPARENT;
        mIsPressed = false;
        mTextColor = Color.WHITE;
        mRadius = 10f;
        mOutlineWidth = 1f;
        setClickable(true);
        mNeedsUpdate = true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mNeedsUpdate) {
            mNeedsUpdate = false;
            // outline color defaults to button text color
            int outlineColor;
            // Only the RGB bits are tested, ignoring alpha: both transparent and opaque black
            // backgrounds give 0 here and take the text color for the outline.
            if ((mBgColor & 0x00ffffff) != 0)
                outlineColor = mBgColor;
            else 
                outlineColor = mTextColor;
            // Inside
            float[] outerRadii = new float[8];
            for (int i = 0; i < 8; ++i) outerRadii[i] = mRadius;
            float[] innerRadii = new float[8];
            // Inner corners are reduced by the outline width so the ring keeps an even thickness;
            // radius 10 and width 1 give 9.
            for (int i = 0; i < 8; ++i) innerRadii[i] = mRadius - mOutlineWidth;
            ShapeDrawable fillDrawable = new ShapeDrawable(new RoundRectShape(innerRadii, null, null));
            fillDrawable.getPaint().setColor(mIsPressed ? mPressedBgColor : mBgColor);
            // Outline
            RectF inset = new RectF(mOutlineWidth, mOutlineWidth, mOutlineWidth, mOutlineWidth);
            RoundRectShape outlineRoundRect = new RoundRectShape(outerRadii, inset, innerRadii);
            ShapeDrawable outlineDrawable = new ShapeDrawable(outlineRoundRect);
            outlineDrawable.getPaint().setColor(outlineColor);
            outlineDrawable.getPaint().setAntiAlias(true);
            // Set padding
            outlineDrawable.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
            // Layer order draws the fill first and the outline ring on top.
            Drawable d[] = { fillDrawable, outlineDrawable };
            LayerDrawable drawable = new LayerDrawable(d);
            setBackgroundDrawable(drawable);
        }
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        mApp.logDebug("RoundedButton.onTouchEvent", event.getX() + "," + event.getY());
        mApp.logDebug("RoundedButton.onTouchEvent", getLeft() + "," + getTop() + " x " + getRight() + "," + getBottom());

        float x = event.getX();
        float y = event.getY();
        // Any event outside the bounds only unpresses, so a release outside never clicks.
        if (x < 0 || x > getWidth() || y < 0 || y > getHeight()) { // touch outside button
            if (mIsPressed) { // if pushing button then unpress it
                mIsPressed = false;
                mNeedsUpdate = true;
                invalidate();
            }
        } else switch (action) {
        // on push down
       case MotionEvent.ACTION_DOWN:
       case MotionEvent.ACTION_MOVE: 
            if (!mIsPressed) {
                mIsPressed = true;
                mNeedsUpdate = true;
                invalidate();
            }
            break;
        // on push up
        case MotionEvent.ACTION_UP:
            mIsPressed = false;
            mNeedsUpdate = true;
            invalidate();
            performClick();
            break;
        default: // any other action, such as cancel
            if (mIsPressed) {
                mIsPressed = false;
                mNeedsUpdate = true;
                invalidate();
            }
            break;
        }
        // Consuming every event keeps the rest of the gesture coming to this button.
        return(true);  // we handled this, don't pass it on
    }

    @Override
    public void setBackgroundColor(int color) {
        mBgColor = color;
        mNeedsUpdate = true;
        invalidate();
    }

    /**
     * This does not mark the background for rebuild; the new color is used at the next rebuild.
     */
    public void setPressedBgColor(int color) {
        mPressedBgColor = color;
    }

    public void setRadius(float radius) {
        mRadius = radius;
        mNeedsUpdate = true;
        invalidate();
    }
    
    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        mTextColor = color;
        mNeedsUpdate = true;
        invalidate();
    }
}
