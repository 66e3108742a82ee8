/*
 * Paints one drawable in onDraw and registers itself as that drawable's callback so the drawable
 * can request redraws; no children are laid out.
 */
package de.evlator.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class DrawableView extends ViewGroup {
    
    private Drawable aDrawable;
    
    public DrawableView(Context aContext) {
        super(aContext);
        
        // Without this, onDraw is not called for a view group.
        setWillNotDraw(false);
    }

    public void setDrawable(Drawable aDrawable) {
        if (this.aDrawable != aDrawable) {
            if (this.aDrawable != null) {
                // Detaching the old drawable stops it from invalidating this view after
                // replacement.
                this.aDrawable.setCallback(null);
            }

            this.aDrawable = aDrawable;

            if (this.aDrawable != null) {
                this.aDrawable.setCallback(this);
            }
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable aDrawable) {
        return super.verifyDrawable(aDrawable) || aDrawable == this.aDrawable;
    }
    
    @Override
    protected void onLayout(boolean aChanged, int aLeft, int aTop, int aRight, int aBottom) {
    }

    @Override
    public void onDraw(Canvas aCanvas) {
        if (aDrawable != null) {
            // Drawn at the bounds the drawable already has; this class never sets them.
            aDrawable.draw(aCanvas);
        }
    }
}
