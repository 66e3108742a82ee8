/*
 * A view whose background setters pass the drawable through wrap, which scales oversized bitmaps
 * down to at most 2048 pixels per side and places the result inside a BackgroundDrawable carrying
 * this view's gravity. The gravity comes from the android:gravity XML attribute, defaults to
 * center, and setGravity pushes later changes into the current background.
 */
package de.evlator.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import de.evlator.ui.util.GraphicUtils;

public final class FitBackgroundView extends View {
    /**
     * Attribute set read in the constructor; ATTRIBUTE_GRAVITY is the index of gravity within it.
     */
    private static final int[] ATTRIBUTES = new int[] {
            android.R.attr.gravity
    };

    private static final int ATTRIBUTE_GRAVITY = 0;

    private int aGravity = Gravity.CENTER;
    
    public FitBackgroundView(Context aContext) {
        this(aContext, null);
    }

    public FitBackgroundView(Context aContext, AttributeSet aAttrs) {
        this(aContext, aAttrs, 0);
    }

    @SuppressWarnings("deprecation")
    public FitBackgroundView(Context aContext, AttributeSet aAttrs, int aDefStyle) {
        super(aContext, aAttrs, aDefStyle);
        
        TypedArray aTypedArray = aContext.obtainStyledAttributes(aAttrs, ATTRIBUTES);
        setGravity(aTypedArray.getInt(ATTRIBUTE_GRAVITY, Gravity.CENTER));
        aTypedArray.recycle();

        // The super constructor may have wrapped the background before field initializers ran.
        Drawable aBackground = getBackground();
        if (aBackground instanceof BackgroundDrawable) {
            ((BackgroundDrawable) aBackground).setGravity(aGravity);
        }
    }
    
    /**
     * Bitmaps wider or taller than 2048 pixels are rescaled by the factor
     * GraphicUtils.measureScale returns, each side capped at 2048. A drawable already a
     * BackgroundDrawable is returned as is; any other, null included, is wrapped with the current
     * gravity.
     */
    private Drawable wrap(Drawable aDrawable) {
        if ((aDrawable instanceof BitmapDrawable) &&
                (aDrawable.getIntrinsicWidth() > 2048 || (aDrawable.getIntrinsicHeight() > 2048))) {
            Bitmap aBitmap = ((BitmapDrawable) aDrawable).getBitmap();
            float aScale = GraphicUtils.measureScale(2048, 2048, aDrawable.getIntrinsicWidth(), aDrawable.getIntrinsicHeight());
            // E.g. a 4096 by 1024 bitmap with a scale of 0.5 becomes 2048 by 512.
            aDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(aBitmap,
                    Math.min(2048, Math.round(aScale * aDrawable.getIntrinsicWidth())),
                    Math.min(2048, Math.round(aScale * aDrawable.getIntrinsicHeight())),
                    true));
        }
        
        if (!(aDrawable instanceof BackgroundDrawable)) {
            aDrawable = new BackgroundDrawable(aDrawable, aGravity);
        }
        
        return aDrawable;
    }
    
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setBackground(Drawable aDrawable) {
        super.setBackground(wrap(aDrawable));
    }
    
    @Override
    @Deprecated
    @SuppressWarnings("deprecation")
    public void setBackgroundDrawable(Drawable aDrawable) {
        super.setBackgroundDrawable(wrap(aDrawable));
    }

    public int getGravity() {
        return aGravity;
    }

    public void setGravity(int aGravity) {
        // Only a changed value touches the background, and only when it is a BackgroundDrawable.
        if (this.aGravity != aGravity) {
            this.aGravity = aGravity;

            Drawable aDrawable = getBackground();
            if (aDrawable instanceof BackgroundDrawable) {
                ((BackgroundDrawable)aDrawable).setGravity(aGravity);
            }
        }
    }
}
