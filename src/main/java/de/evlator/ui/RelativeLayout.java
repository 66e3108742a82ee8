/*
 * Extends the platform RelativeLayout with pixel caps on width and height, sizes given as a
 * percentage of the screen, visibility tied to one orientation, alpha emulation below Honeycomb
 * and a visibility-change callback. Each setter stores a value and requests a new layout.
 * onMeasure then rewrites the incoming measure specs from these values before handing them to the
 * superclass. A percentage is turned into pixels on first measure and cached until a percentage
 * setter changes it. The orientation rule is applied when it is set and again on each
 * configuration change, through the overridden setVisibility, so the listener hears of it.
 */
package de.evlator.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;

import de.evlator.ui.util.IViewAlphaBackport;
import de.evlator.ui.util.IViewMaxSize;
import de.evlator.ui.util.IViewOrientationVisibility;
import de.evlator.ui.util.IViewScreenSize;
import de.evlator.ui.util.IViewVisibilityChangeSupport;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.ViewUtil;

/**
 * {@link RelativeLayout} enhanced for alpha backport, maximum width and
 * maximum height
 */
public class RelativeLayout extends android.widget.RelativeLayout implements IViewAlphaBackport, IViewMaxSize,
                IViewOrientationVisibility, IViewVisibilityChangeSupport, IViewScreenSize {
    /**
     * Receives the new visibility from setVisibility; null means no callback.
     */
    private OnVisibilityChangedListener aOnVisibilityChangedListener;
    /**
     * Used only below Honeycomb, where View has no alpha property; at 1 the view is opaque and
     * dispatchDraw draws without a layer.
     */
    private float                       aBackportAlpha     = 1f;
    /**
     * Cap in pixels, applied in onMeasure; -1 means no cap, and the setters clamp anything lower
     * to -1.
     */
    private int                         aMaxWidth          = -1;

    private int                         aMaxHeight         = -1;

    /**
     * 0 means visible in every orientation; otherwise ORIENTATION_PORTRAIT or
     * ORIENTATION_LANDSCAPE, and the view is gone in the other orientation.
     */
    private int                         aOrientationVisibility;

    /**
     * Percentages of the largest or smallest screen side, divided by 100 in onMeasure; -1 means
     * unset, and the setters keep at most one of each width or height pair set.
     */
    private int                         aLargestMaxWidth   = -1;
    private int                         aLargestMaxHeight  = -1;
    private int                         aSmallestMaxWidth  = -1;
    private int                         aSmallestMaxHeight = -1;
    /**
     * Pixel size derived from a percentage, computed in onMeasure on first need and then reused;
     * -1 means not yet computed.
     */
    private int                         aTempMaxWidth      = -1;
    private int                         aTempMaxHeight     = -1;

    /**
     * @param aContext current context
     */
    public RelativeLayout(final Context aContext) {
        this(aContext, null);
    }

    /**
     * @param aContext current context
     * @param aAttrs attribute set
     */
    public RelativeLayout(final Context aContext, final AttributeSet aAttrs) {
        this(aContext, aAttrs, 0);
    }

    /**
     * @param aContext current context
     * @param aAttrs attribute set
     * @param aDefStyle default style
     */
    public RelativeLayout(final Context aContext, final AttributeSet aAttrs, final int aDefStyle) {
        super(aContext, aAttrs, aDefStyle);

        // Hands the attributes and style to ViewUtil.parseAttributes together with this view, even
        // when aAttrs is null from the one-argument constructor.
        ViewUtil.parseAttributes(this, aAttrs, aDefStyle);
    }

    @Override public int getLargestMaxWidth() {
        return aLargestMaxWidth;
    }

    @Override public void setLargestMaxWidth(final int aLargestMaxWidth) {
        // Any negative value becomes -1, meaning unset; a real change clears the smallest
        // percentage and the cached pixel size, so the next measure uses the largest screen side.
        final int width = Math.max(-1, aLargestMaxWidth);
        if (this.aLargestMaxWidth != width) {
            this.aLargestMaxWidth = width;
            this.aSmallestMaxWidth = -1;
            this.aTempMaxWidth = -1;
            this.requestLayout();
        }
    }

    @Override public int getLargestMaxHeight() {
        return aLargestMaxHeight;
    }

    @Override public void setLargestMaxHeight(final int aLargestMaxHeight) {
        final int height = Math.max(-1, aLargestMaxHeight);
        if (this.aLargestMaxHeight != height) {
            this.aLargestMaxHeight = height;
            this.aSmallestMaxHeight = -1;
            this.aTempMaxHeight = -1;
            this.requestLayout();
        }
    }

    @Override public int getSmallestMaxWidth() {
        return aSmallestMaxWidth;
    }

    /**
     * Setting a smallest-side percentage clears the largest one, so onMeasure takes its
     * smallest-side branch.
     */
    @Override public void setSmallestMaxWidth(final int aSmallestMaxWidth) {
        final int width = Math.max(-1, aSmallestMaxWidth);
        if (this.aSmallestMaxWidth != width) {
            this.aSmallestMaxWidth = width;
            this.aLargestMaxWidth = -1;
            this.aTempMaxWidth = -1;
            this.requestLayout();
        }
    }

    @Override public int getSmallestMaxHeight() {
        return aSmallestMaxHeight;
    }

    @Override public void setSmallestMaxHeight(final int aSmallestMaxHeight) {
        final int height = Math.max(-1, aSmallestMaxHeight);
        if (this.aSmallestMaxHeight != height) {
            this.aSmallestMaxHeight = height;
            this.aLargestMaxHeight = -1;
            this.aTempMaxHeight = -1;
            this.requestLayout();
        }
    }

    @Override protected void onConfigurationChanged(final Configuration aNewConfig) {
        super.onConfigurationChanged(aNewConfig);

        // Only a rule set through setOrientationVisibility is enforced; going through
        // setVisibility lets the listener see the change.
        if (aOrientationVisibility != 0) {
            if (aOrientationVisibility == aNewConfig.orientation) {
                setVisibility(VISIBLE);
            } else {
                setVisibility(GONE);
            }
        }
    }

    @Override public int getOrientationVisibility() {
        return aOrientationVisibility;
    }

    @Override public void setOrientationVisibility(final int aOrientation) {
        if (aOrientationVisibility != aOrientation) {
            // 0 clears the rule and shows the view; portrait or landscape is checked at once
            // against the current configuration; any other value returns before being stored, so
            // the previous rule stays.
            if (aOrientation == 0) {
                setVisibility(VISIBLE);
            } else if (aOrientation == Configuration.ORIENTATION_PORTRAIT || aOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (getResources().getConfiguration().orientation == aOrientation) {
                    setVisibility(VISIBLE);
                } else {
                    setVisibility(GONE);
                }
            } else {
                return;
            }

            aOrientationVisibility = aOrientation;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB) @Override public float getAlpha() {
        // Below Honeycomb the value stored by setAlpha is returned instead of the platform alpha.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ? super.getAlpha() : aBackportAlpha;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB) @Override public void setAlpha(final float aAlpha) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            super.setAlpha(aAlpha);
        } else if (aBackportAlpha != aAlpha) {
            aBackportAlpha = aAlpha;
            // onSetAlpha takes 0..255, and the cast truncates, so 0.5f gives 127. The view always
            // redraws, since the emulated alpha is drawn in dispatchDraw.
            onSetAlpha((int) (aAlpha * 255));
            invalidate();
        }
    }

    @Override protected void dispatchDraw(final Canvas aCanvas) {
        // Below Honeycomb a partly transparent view draws its children into an offscreen layer at
        // alpha times 255, so 0.5f gives 127, and restoreToCount composites that layer back.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB && aBackportAlpha < 1f) {
            final int layer = aCanvas.saveLayerAlpha(0, 0, aCanvas.getWidth(), aCanvas.getHeight(), (int) (aBackportAlpha * 255), Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
            super.dispatchDraw(aCanvas);
            aCanvas.restoreToCount(layer);
        } else {
            super.dispatchDraw(aCanvas);
        }
    }

    @Override protected void onMeasure(final int aWidthMeasureSpec, final int aHeightMeasureSpec) {
        int widthMeasureSpec = aWidthMeasureSpec;
        int heightMeasureSpec = aHeightMeasureSpec;

        // A cap turns a non-exact spec into AT_MOST: with a cap of 300, AT_MOST 500 becomes
        // AT_MOST 300 and UNSPECIFIED also becomes AT_MOST 300, while an EXACTLY spec from the
        // parent is kept.
        if (aMaxWidth != -1 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(aMaxWidth, MeasureSpec.getSize(widthMeasureSpec)) : aMaxWidth, MeasureSpec.AT_MOST);
        }

        if (aMaxHeight != -1 && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(aMaxHeight, MeasureSpec.getSize(heightMeasureSpec)) : aMaxHeight, MeasureSpec.AT_MOST);
        }

        // A percentage replaces any non-exact spec, including one just capped above, with EXACTLY:
        // for a smallest screen side of 720 and a value of 50, aTempMaxWidth is round(720 * 50 /
        // 100f) = 360. It is not recomputed on later measures until a percentage setter resets it.
        if (aSmallestMaxWidth != -1 || aLargestMaxWidth != -1) {
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
                if (aTempMaxWidth == -1) {
                    if (aSmallestMaxWidth != -1) {
                        aTempMaxWidth = Math.round(MetricUtil.measureSmallestScreenSize(getContext()) * aSmallestMaxWidth / 100f);
                    } else {
                        aTempMaxWidth = Math.round(MetricUtil.measureLargestScreenSize(getContext()) * aLargestMaxWidth / 100f);
                    }
                }

                widthMeasureSpec = MeasureSpec.makeMeasureSpec(aTempMaxWidth, MeasureSpec.EXACTLY);
            }
        }

        // Heights follow the same rule as widths, using the height percentages and aTempMaxHeight.
        if (aSmallestMaxHeight != -1 || aLargestMaxHeight != -1) {
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
                if (aTempMaxHeight == -1) {
                    if (aSmallestMaxHeight != -1) {
                        aTempMaxHeight = Math.round(MetricUtil.measureSmallestScreenSize(getContext()) * aSmallestMaxHeight / 100f);
                    } else {
                        aTempMaxHeight = Math.round(MetricUtil.measureLargestScreenSize(getContext()) * aLargestMaxHeight / 100f);
                    }
                }

                heightMeasureSpec = MeasureSpec.makeMeasureSpec(aTempMaxHeight, MeasureSpec.EXACTLY);
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override public int getMaxWidth() {
        return aMaxWidth;
    }

    @Override public void setMaxWidth(final int aMaxWidth) {
        // Only a real change triggers requestLayout, so repeated calls with the same value do no
        // work.
        final int width = Math.max(-1, aMaxWidth);
        if (this.aMaxWidth != width) {
            this.aMaxWidth = width;
            requestLayout();
        }
    }

    @Override public int getMaxHeight() {
        return aMaxHeight;
    }

    @Override public void setMaxHeight(final int aMaxHeight) {
        final int height = Math.max(-1, aMaxHeight);
        if (this.aMaxHeight != height) {
            this.aMaxHeight = height;
            requestLayout();
        }
    }

    @Override public void setOnVisibilityChangedListener(final OnVisibilityChangedListener aListener) {
        aOnVisibilityChangedListener = aListener;
    }

    @Override public void setVisibility(final int aVisibility) {
        // The listener is called only when one is set and the visibility actually changes, and it
        // receives getVisibility() read after the change.
        if (aOnVisibilityChangedListener != null && aVisibility != getVisibility()) {
            super.setVisibility(aVisibility);
            aOnVisibilityChangedListener.onVisibilityChanged(this, getVisibility());
        } else {
            super.setVisibility(aVisibility);
        }
    }
}
