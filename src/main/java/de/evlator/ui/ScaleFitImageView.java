/*
 * Draws a single Drawable inside the padding area of a plain View, scaled to fit or, with
 * adjustViewBounds off, with the overscan scale, and placed by a gravity. The source, gravity and
 * adjustViewBounds come from XML in the constructor or from setImageDrawable. onMeasure sizes the
 * view from the drawable's intrinsic size and the measure specs. onLayout then computes the
 * drawable's bounds through updateDrawable, and onDraw paints the drawable clipped to the padding
 * area. The view acts as the drawable's callback, and the view's color filter is carried over to
 * each new drawable; max size caps and orientation visibility work as in the layout.
 */
package de.evlator.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import de.evlator.ui.util.AttributeSetHelper;
import de.evlator.ui.util.GraphicUtils;
import de.evlator.ui.util.IViewMaxSize;
import de.evlator.ui.util.IViewOrientationVisibility;
import de.evlator.ui.util.MeasureUtils;
import de.evlator.ui.util.ViewUtil;

/**
 * Lightweight image view. Scales a source image to fit (or, without
 * adjustViewBounds, to fill) the available space and aligns it by
 * {@link android.view.Gravity}.
 */
public class ScaleFitImageView extends View implements IViewMaxSize, IViewOrientationVisibility {
    /**
     * The single source image. While it is held the view is its callback, and updateDrawable sets
     * its bounds.
     */
    private Drawable    aDrawable;
    /**
     * Kept so setImageDrawable can apply it to each later drawable; null means none.
     */
    private ColorFilter aColorFilter;
    /**
     * Flags passed to Gravity.apply; 0 unless set from XML.
     */
    private int aGravity = 0;
    /**
     * Scratch output that MeasureUtils fills in onMeasure.
     */
    private final Point aDimension = new Point();
    /**
     * Reused rect: it first holds the padding area, then, after Gravity.apply, the drawable's
     * bounds.
     */
    private final Rect  aContainer = new Rect();
    private int         mMaxWidth = -1;
    private int         mMaxHeight = -1;
    /**
     * True selects measureScale and measureDimensionWithAspectRatio; false selects the overscan
     * variants, both when measuring and in updateDrawable.
     */
    private boolean     aAdjustViewBounds = true;
    private int         aOrientationVisibility;

    /**
     * @param aContext current context
     */
    public ScaleFitImageView(final Context aContext) {
        this(aContext, null);
    }

    /**
     * @param aContext current context
     * @param aAttrs attribute set
     */
    public ScaleFitImageView(final Context aContext, final AttributeSet aAttrs) {
        this(aContext, aAttrs, 0);
    }

    /**
     * @param aContext current context
     * @param aAttrs attribute set
     * @param aDefStyle default style
     */
    public ScaleFitImageView(final Context aContext, final AttributeSet aAttrs, final int aDefStyle) {
        super(aContext, aAttrs, aDefStyle);

        // Without attributes the view starts with no image, gravity 0 and adjustViewBounds true
        // from the field defaults.
        if (aAttrs != null) {
            ViewUtil.parseAttributes(this, aAttrs, aDefStyle);

            // The helper is built from the three attributes, and indexOf maps each one to its
            // position in the TypedArray; the defaults 0 and true match the field defaults.
            final AttributeSetHelper helper = new AttributeSetHelper(
                        android.R.attr.gravity,
                        android.R.attr.src,
                        android.R.attr.adjustViewBounds
                        );
            final TypedArray a = helper.obtainStyledAttributes(getContext(), aAttrs);
            aDrawable = a.getDrawable(helper.indexOf(android.R.attr.src));
            if (aDrawable != null) {
                // As callback, the view receives invalidateDrawable calls from the drawable.
                aDrawable.setCallback(this);
            }
            aGravity = a.getInt(helper.indexOf(android.R.attr.gravity), 0);
            aAdjustViewBounds = a.getBoolean(helper.indexOf(android.R.attr.adjustViewBounds), true);
            a.recycle();
        }
    }

    @Override protected void drawableStateChanged() {
        super.drawableStateChanged();

        final Drawable d = aDrawable;
        // Only stateful drawables get the view's drawable state, such as pressed or focused.
        if (d != null && d.isStateful()) {
            d.setState(getDrawableState());
        }
    }

    @Override protected void onConfigurationChanged(final Configuration aNewConfig) {
        super.onConfigurationChanged(aNewConfig);

        // Visibility is re-evaluated against the new orientation only when a rule is set.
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
            // 0 clears the rule, portrait or landscape applies at once, and any other value is
            // ignored without being stored.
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

    @Override public void invalidateDrawable(final Drawable aDrawable) {
        if (verifyDrawable(aDrawable)) {
            // An own drawable with empty bounds has not been placed yet, so bounds are computed
            // from the current size and a relayout is requested; super then schedules the redraw.
            if (aDrawable == this.aDrawable && aDrawable.getBounds().isEmpty()) {
                updateDrawable(getWidth(), getHeight());
                requestLayout();
            }
        }

        super.invalidateDrawable(aDrawable);
    }

    @Override protected boolean verifyDrawable(final Drawable aDrawable) {
        // Null is rejected and the own drawable is accepted; any other drawable is left to View's
        // check.
        return aDrawable != null ? (aDrawable != this.aDrawable ? super.verifyDrawable(aDrawable) : true) : false;
    }

    @Override protected void onMeasure(final int aWidthMeasureSpec, final int aHeightMeasureSpec) {
        int widthMeasureSpec = aWidthMeasureSpec;
        int heightMeasureSpec = aHeightMeasureSpec;

        // A cap turns a non-exact spec into AT_MOST with the smaller of the cap and the parent
        // size, as in the layout.
        if (mMaxWidth != -1 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(mMaxWidth, MeasureSpec.getSize(widthMeasureSpec)) : mMaxWidth, MeasureSpec.AT_MOST);
        }

        if (mMaxHeight != -1 && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(mMaxHeight, MeasureSpec.getSize(heightMeasureSpec)) : mMaxHeight, MeasureSpec.AT_MOST);
        }

        if (aDrawable != null) {
            final int dw = aDrawable.getIntrinsicWidth();
            final int dh = aDrawable.getIntrinsicHeight();

            // A drawable without an intrinsic size, such as a plain color, reports -1 and falls
            // through to View's default measuring; otherwise MeasureUtils sizes the view from the
            // intrinsic size, padding and specs into aDimension.
            if (dw != -1 && dh != -1) {
                if (aAdjustViewBounds) {
                    MeasureUtils.measureDimensionWithAspectRatio(
                                dw, dh,
                                getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom(),
                                widthMeasureSpec, heightMeasureSpec, aDimension
                                );
                } else {
                    MeasureUtils.measureDimensionWithAspectRatioOverscan(
                                dw, dh,
                                getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom(),
                                widthMeasureSpec, heightMeasureSpec, aDimension
                                );
                }

                setMeasuredDimension(aDimension.x, aDimension.y);
                return;
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override protected void onLayout(final boolean aChanged, final int aLeft, final int aTop, final int aRight, final int aBottom) {
        super.onLayout(aChanged, aLeft, aTop, aRight, aBottom);

        // Bounds are recomputed from the final size on each layout.
        updateDrawable(aRight - aLeft, aBottom - aTop);
    }

    private void updateDrawable(final int aWidth, final int aHeight) {
        if (aDrawable != null) {
            final int dw = aDrawable.getIntrinsicWidth();
            final int dh = aDrawable.getIntrinsicHeight();

            // Content area inside the padding: a 200 by 100 view with padding 10 on every side
            // gives 10,10 to 190,90, which is 180 by 80.
            aContainer.set(
                        getPaddingLeft(),
                        getPaddingTop(),
                        aWidth - getPaddingRight(),
                        aHeight - getPaddingBottom()
                        );

            // Without an intrinsic size the drawable's bounds are left as they are.
            if (dw != -1 && dh != -1) {
                final float scale;
                if (aAdjustViewBounds) {
                    scale = GraphicUtils.measureScale(
                                aContainer.width(), aContainer.height(),
                                dw, dh
                                );
                } else {
                    scale = GraphicUtils.measureScaleOverscan(
                                aContainer.width(), aContainer.height(),
                                dw, dh
                                );
                }

                // The scaled size is truncated, so 33 by 20 at scale 1.5 gives 49 by 30.
                // Gravity.apply reads and writes aContainer, so afterwards it holds the drawable's
                // bounds placed inside the content area by aGravity.
                Gravity.apply(
                            aGravity,
                            (int) (dw * scale),
                            (int) (dh * scale),
                            aContainer, aContainer
                            );
                aDrawable.setBounds(aContainer);
            }
        }
    }

    @Override protected void onDraw(final Canvas aCanvas) {
        super.onDraw(aCanvas);

        if (aDrawable != null) {
            // Clipping to the content area keeps a drawable whose scaled size exceeds it from
            // painting over the padding; save and restore limit the clip to this draw.
            aCanvas.save(Canvas.CLIP_SAVE_FLAG);
            aCanvas.clipRect(
                        getPaddingLeft(), getPaddingTop(),
                        getWidth() - getPaddingRight(), getHeight() - getPaddingBottom()
                        );
            aDrawable.draw(aCanvas);
            aCanvas.restore();
        }
    }

    /**
     * Sets a {@link Drawable} as content
     *
     * @param aDrawable source image
     */
    public void setImageDrawable(final Drawable aDrawable) {
        if (this.aDrawable != aDrawable) {
            // The old drawable is detached, and its filter is cleared only if this view applied
            // one, so a filter the drawable carried on its own stays when no view filter is set.
            if (this.aDrawable != null) {
                this.aDrawable.setCallback(null);

                if (aColorFilter != null) {
                    this.aDrawable.clearColorFilter();
                }
            }

            this.aDrawable = aDrawable;

            if (aDrawable != null) {
                aDrawable.setCallback(this);

                if (aColorFilter != null) {
                    aDrawable.setColorFilter(aColorFilter);
                }
            }

            // A new drawable can have another intrinsic size, so the view is measured again.
            requestLayout();
        }
    }

    /**
     * @return current source image
     */
    public Drawable getDrawable() {
        return aDrawable;
    }

    /**
     * @return current color filter, or {@code null} if none
     */
    public ColorFilter getColorFilter() {
        return aColorFilter;
    }

    /**
     * Applies the specified color tint filter to the source image
     *
     * @param aColorFilter color to preblend the content with
     */
    public void setColorFilter(final ColorFilter aColorFilter) {
        if (this.aColorFilter != aColorFilter) {
            // The filter is stored so setImageDrawable applies it to later drawables; null clears
            // it from the current one.
            this.aColorFilter = aColorFilter;

            if (aDrawable != null) {
                if (aColorFilter != null) {
                    aDrawable.setColorFilter(aColorFilter);
                } else {
                    aDrawable.clearColorFilter();
                }
            }
        }
    }

    @Override public int getMaxWidth() {
        return mMaxWidth;
    }

    @Override public void setMaxWidth(final int aMaxWidth) {
        // Any negative value becomes -1, meaning no cap; only a real change triggers
        // requestLayout.
        final int width = Math.max(-1, aMaxWidth);
        if (mMaxWidth != width) {
            mMaxWidth = width;
            requestLayout();
        }
    }

    @Override public int getMaxHeight() {
        return mMaxHeight;
    }

    @Override public void setMaxHeight(final int aMaxHeight) {
        final int height = Math.max(-1, aMaxHeight);
        if (mMaxHeight != height) {
            mMaxHeight = height;
            requestLayout();
        }
    }

}
