/*
 * Extends the platform ScrollView with four optional behaviours that all feed into measuring,
 * drawing or visibility. Pixel maximums clamp the width and height specs, and screen-size
 * percentages then force an exact size, caching the computed pixels until a percent setter clears
 * the cache. A stored orientation value shows or hides the view at once and again on each
 * configuration change. Before Honeycomb, alpha is kept in a field and applied by drawing the
 * children into an alpha layer.
 */
package de.evlator.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import de.evlator.ui.util.IViewAlphaBackport;
import de.evlator.ui.util.IViewMaxSize;
import de.evlator.ui.util.IViewOrientationVisibility;
import de.evlator.ui.util.IViewScreenSize;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.ViewUtil;

/**
 * Implements additional interfaces of the ui package.
 */
public class ScrollView extends android.widget.ScrollView implements IViewAlphaBackport, IViewMaxSize, IViewOrientationVisibility, IViewScreenSize {


    //
    // members
    //

    // alpha
    private float               aBackportAlpha          = 1.0f;

    // max size
    private int                 aMaxWidth               = -1;
    /**
     * With aMaxWidth above, a pixel limit handed to the measure spec; -1 means no limit, and the
     * setters clamp anything lower to -1.
     */
    private int                 aMaxHeight              = -1;

    // orientation visibility
    private int                 aOrientationVisibility  = View.VISIBLE;

    // screen sizes
    private int                 aLargestMaxWidth        = -1;
    /**
     * Percentages applied in onMeasure, -1 meaning unset. Each setter clears its counterpart on
     * the same axis, so a setter leaves at most one of largest and smallest in force per axis.
     */
    private int                 aLargestMaxHeight       = -1;
    private int                 aSmallestMaxWidth       = -1;
    private int                 aSmallestMaxHeight      = -1;
    /**
     * Pixel sizes cached by onMeasure from the percentages; -1 forces a new computation on the
     * next measure pass.
     */
    private int                 aTempMaxWidth           = -1;
    private int                 aTempMaxHeight          = -1;

    //
    // constructors
    //

    /**
     * Constructor.
     */
    public ScrollView(Context pContext) {
        // super class constructor
        super(pContext, null);
    }

    /**
     * Constructor.
     */
    public ScrollView(Context pContext, AttributeSet pAttrs, int pDefStyle) {
        // super class constructor
        super(pContext, pAttrs, pDefStyle);

        // Runs after the platform constructor, so the view is fully set up before the package's
        // own attributes are applied through ViewUtil.
        ViewUtil.parseAttributes(this, pAttrs, pDefStyle);
    }

    /**
     * Constructor.
     */
    public ScrollView(Context pContext, AttributeSet pAttrs) {
        // delegate constructor
        this(pContext, pAttrs, android.R.attr.scrollViewStyle);
    }

    // implement IViewScreenSize
    public int getLargestMaxWidth() {
        return aLargestMaxWidth;
    }
    public void setLargestMaxWidth(int pPercent) {
        pPercent = Math.max(-1, pPercent);

        // Nothing happens when the value is unchanged. A change also resets the cached pixel
        // width, so onMeasure recomputes it from the new percentage.
        if (aLargestMaxWidth != pPercent) {
            aLargestMaxWidth = pPercent;
            aSmallestMaxWidth = -1;
            aTempMaxWidth = -1;

            requestLayout();
        }
    }
    public int getLargestMaxHeight() {
        return aLargestMaxHeight;
    }
    public void setLargestMaxHeight(int pPercent) {
        pPercent = Math.max(-1, pPercent);

        if (aLargestMaxHeight != pPercent) {
            aLargestMaxHeight = pPercent;
            aSmallestMaxHeight = -1;
            aTempMaxHeight = -1;

            requestLayout();
        }
    }
    public int getSmallestMaxWidth() {
        return aSmallestMaxWidth;
    }
    public void setSmallestMaxWidth(int pPercent) {
        pPercent = Math.max(-1, pPercent);

        if (aSmallestMaxWidth != pPercent) {
            aSmallestMaxWidth = pPercent;
            aLargestMaxWidth = -1;
            aTempMaxWidth = -1;

            requestLayout();
        }
    }
    public int getSmallestMaxHeight() {
        return aSmallestMaxHeight;
    }
    public void setSmallestMaxHeight(int pPercent) {
        pPercent = Math.max(-1, pPercent);

        if (aSmallestMaxHeight != pPercent) {
            aSmallestMaxHeight = pPercent;
            aLargestMaxHeight = -1;
            aTempMaxHeight = -1;

            requestLayout();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // View.VISIBLE as the stored value means visible in both orientations, so the current
        // visibility is left alone.
        if (aOrientationVisibility == View.VISIBLE) {
            // do nothing
        } else if (aOrientationVisibility == newConfig.orientation) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
    }

    // implement IViewOrientationVisibility
    public int getOrientationVisibility() {
        return aOrientationVisibility;
    }
    /**
     * Accepts View.VISIBLE or one of the Configuration orientation constants and applies the
     * matching visibility at once from the current configuration. Any other value returns early
     * and is not stored.
     */
    public void setOrientationVisibility(int pOrientationVisibility) {
        if (aOrientationVisibility != pOrientationVisibility) {
            switch (pOrientationVisibility) {
                case View.VISIBLE:
                    setVisibility(View.VISIBLE);
                    break;

                case Configuration.ORIENTATION_LANDSCAPE:
                case Configuration.ORIENTATION_PORTRAIT:
                    if (getResources().getConfiguration().orientation == pOrientationVisibility) {
                        setVisibility(View.VISIBLE);
                    } else {
                        setVisibility(View.GONE);
                    }
                    break;

                // invalid orientation visibility value
                default:
                    // ignore it
                    return;
            }

            // update orientation visibility
            aOrientationVisibility = pOrientationVisibility;
        }
    }

    // implement IViewAlphaBackport
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public float getAlpha() {
        // From Honeycomb on, the platform's own alpha is used and aBackportAlpha stays untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return super.getAlpha();
        } else {
            return aBackportAlpha;
        }
    }
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setAlpha(float pAlpha) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.setAlpha(pAlpha);
        } else if (aBackportAlpha != pAlpha) {
            // update alpha
            aBackportAlpha = pAlpha;

            // Before Honeycomb the alpha is scaled to 0..255 for onSetAlpha. Example: 0.5f gives
            // (int) 127.5 = 127. A redraw is always requested, since the emulated alpha is drawn
            // in dispatchDraw.
            onSetAlpha((int)(0xFF * pAlpha));
            invalidate();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The alpha layer is only needed when the view is partly transparent on old platforms. It
        // covers the whole canvas, and restoreToCount composites it back at the stored alpha.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && aBackportAlpha < 1.0f) {
            // change canvas to be drawn with alpha
            final int helpSaveCount = canvas.saveLayerAlpha(0, 0, canvas.getWidth(), canvas.getHeight(), 
                    (int)(aBackportAlpha * 0xff), Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);

            // temporarily draw with alpha
            super.dispatchDraw(canvas);

            // restore canvas to normal draw mode
            canvas.restoreToCount(helpSaveCount);
        } else {
            super.dispatchDraw(canvas);
        }
    }




    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // ensure a maximum dimension
        if (aMaxWidth != -1 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            // The smaller of the parent's size and the maximum is used. Example: a parent AT_MOST
            // 200 with aMaxWidth 300 stays AT_MOST 200. An EXACTLY spec from the parent is left
            // untouched.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(aMaxWidth, MeasureSpec.getSize(widthMeasureSpec)) : aMaxWidth, MeasureSpec.AT_MOST);
        }
        // Same rule as the width: an UNSPECIFIED spec becomes AT_MOST aMaxHeight.
        if (aMaxHeight != -1 && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(aMaxHeight, MeasureSpec.getSize(heightMeasureSpec)) : aMaxHeight, MeasureSpec.AT_MOST);
        }

        // screen width/height restriction, applied as an exact size
        // the tempmaxwidth/height values cache the computed size.
        if ((aSmallestMaxWidth != -1 || aLargestMaxWidth != -1) && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            // Example: a measured value of 720 with aSmallestMaxWidth 50 gives round(720 * 50 /
            // 100f) = 360, cached for later passes.
            if (aTempMaxWidth == -1) {
                if (aSmallestMaxWidth != -1) {
                    aTempMaxWidth = Math.round(MetricUtil.measureSmallestScreenSize(getContext()) * aSmallestMaxWidth / 100.0f);
                } else {
                    aTempMaxWidth = Math.round(MetricUtil.measureLargestScreenSize(getContext()) * aLargestMaxWidth / 100.0f);
                }
            }
            // The forced EXACTLY spec replaces any AT_MOST limit set by the max-width step above,
            // so the percentage wins over aMaxWidth.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(aTempMaxWidth, MeasureSpec.EXACTLY);
        }
        if ((aSmallestMaxHeight != -1 || aLargestMaxHeight != -1) && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            if (aTempMaxHeight == -1) {
                if (aSmallestMaxHeight != -1) {
                    aTempMaxHeight = Math.round(MetricUtil.measureSmallestScreenSize(getContext()) * aSmallestMaxHeight / 100.0f);
                } else {
                    aTempMaxHeight = Math.round(MetricUtil.measureLargestScreenSize(getContext()) * aLargestMaxHeight / 100.0f);
                }
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(aTempMaxHeight, MeasureSpec.EXACTLY);
        }

        // The platform measurement receives the possibly rewritten specs.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public int getMaxWidth()
    {
        return aMaxWidth;
    }

    public void setMaxWidth(int pMaxWidth)
    {
        // Unlike the percent setters, this one leaves the cached screen sizes alone, since
        // aMaxWidth is applied on each measure.
        pMaxWidth = Math.max(-1, pMaxWidth);

        if (aMaxWidth != pMaxWidth) {
            aMaxWidth = pMaxWidth;
            requestLayout();
        }
    }

    public int getMaxHeight()
    {
        return aMaxHeight;
    }

    public void setMaxHeight(int pMaxHeight)
    {
        pMaxHeight = Math.max(-1, pMaxHeight);

        if (aMaxHeight != pMaxHeight) {
            aMaxHeight = pMaxHeight;
            requestLayout();
        }
    }
}
