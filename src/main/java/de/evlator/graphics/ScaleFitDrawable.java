/*
 * Wraps a drawable and sets its bounds so it fits inside this drawable's bounds, less aPad on
 * every side. The scale comes from GraphicUtils, using its overscan measure when aOverscan is set
 * and its plain measure otherwise. The scaled size is placed with Gravity. The inner bounds are
 * recomputed when bounds or gravity change. draw clips to this drawable's own bounds. Alpha, color
 * filter and opacity are forwarded, and the inner drawable's callback requests are passed up.
 */
package de.evlator.graphics;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

import de.evlator.ui.util.GraphicUtils;

public class ScaleFitDrawable extends Drawable implements Drawable.Callback {


    private Drawable aDrawable;
    private int aGravity;
	private boolean aOverscan;
    private int aPad;

    
    /**
     * @param aDrawable The custom drawable.
     */
    public ScaleFitDrawable(Drawable aDrawable) {

    	this(aDrawable, Gravity.CENTER, true, 0);
    }

    /**
     * @param aDrawable The custom drawable.
	 * @param aOverscan Scale Overscan.
     * @param aPad Padding.
     */
    public ScaleFitDrawable(Drawable aDrawable, boolean aOverscan, int aPad) {

    	this(aDrawable, Gravity.CENTER, aOverscan, aPad);
    }

    /**
     * @param aDrawable The custom drawable.
     * @param aGravity The gravity.
	 * @param aOverscan Scale Overscan.
     * @param aPad Padding.
     */
    public ScaleFitDrawable(Drawable aDrawable, int aGravity, boolean aOverscan, int aPad) {

        this.aDrawable = aDrawable;
        this.aGravity = aGravity;
        this.aOverscan = aOverscan;
        this.aPad = aPad;
        // Makes this the inner drawable's callback, so its invalidate and schedule requests come
        // through the three methods below.
        aDrawable.setCallback(this);
    }

	@Override
    public void draw(Canvas aCanvas) {

    	// Clipping to the outer bounds cuts off any part of the scaled inner drawable that lies
    	// outside them.
    	aCanvas.save(Canvas.CLIP_SAVE_FLAG);
        aCanvas.clipRect(getBounds());
    	aDrawable.draw(aCanvas);
    	aCanvas.restore();
    }

	@Override
    public Drawable getCurrent() {

        return aDrawable;
    }

    @Override
    public void setAlpha(int aAlpha) {

        aDrawable.setAlpha(aAlpha);
    }

    @Override
    public void setColorFilter(ColorFilter aColorFilter) {

        aDrawable.setColorFilter(aColorFilter);
    }

    @Override
    public int getOpacity() {

        return aDrawable.getOpacity();
    }

    @Override
    protected void onBoundsChange(Rect aBounds) {

        super.onBoundsChange(aBounds);
        updateBounds(aBounds);
    }

    @Override
    public int getIntrinsicWidth() {

        int size = aDrawable.getIntrinsicWidth();
        // A negative intrinsic size, meaning none, is passed through; otherwise padding is added
        // on both sides, so 100 with aPad 8 gives 116.
        if (size >= 0) size += aPad * 2;
        return size;
    }

    @Override
    public int getIntrinsicHeight() {

        int size = aDrawable.getIntrinsicHeight();
        if (size >= 0) size += aPad * 2;
        return size;
    }

    @Override
    public void invalidateDrawable(Drawable who) {

        if (aDrawable == who ) invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {

        if (aDrawable == who) scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {

        if (aDrawable == who) unscheduleSelf(what);
    }

    /**
     * Get the gravity used to position/stretch the drawable inside its bounds.
     *
     * @return The gravity used to position/stretch the drawable inside its bounds.
     * @see android.view.Gravity
     */
    public int getGravity() {

        return aGravity;
    }

    /**
     * Sets the gravity used to position/stretch the drawable inside its bounds.
     *
     * @param aGravity the gravity
     * @see android.view.Gravity
     */
    public void setGravity(int aGravity) {

        // Recomputes inner bounds only when the gravity really changes.
        if (this.aGravity != aGravity) {

            this.aGravity = aGravity;
            updateBounds(getBounds());
        }
    }

    private void updateBounds(Rect aBounds) {

        // Space left after padding on both sides; with 100 px bounds and aPad 8 this is 84.
        final int w = aBounds.width() - aPad * 2;
        final int h = aBounds.height() - aPad * 2;

        // When padding leaves no positive space, the inner drawable keeps its previous bounds.
        if (w > 0 && h > 0) {

        	float scale = aOverscan ? 
        			GraphicUtils.measureScaleOverscan(w, h, aDrawable.getIntrinsicWidth(), aDrawable.getIntrinsicHeight()) :
        			GraphicUtils.measureScale(w, h, aDrawable.getIntrinsicWidth(), aDrawable.getIntrinsicHeight());

        	Rect c = new Rect(aBounds);
        	c.inset(aPad, aPad);
        	Rect r = new Rect();
        	
        	// The scaled size is rounded up, so intrinsic 100x50 at scale 1.5 becomes 150x75, and
        	// Gravity.apply places that size inside the padded rect c.
        	Gravity.apply(aGravity, (int)Math.ceil(aDrawable.getIntrinsicWidth() * scale), (int)Math.ceil(aDrawable.getIntrinsicHeight() * scale), c, r);
            aDrawable.setBounds(r);
        }
    }
}
