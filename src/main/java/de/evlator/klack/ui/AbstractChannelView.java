/*
 * Base view for drawing channel entries with per-channel drawables. Construction reads sizes, text
 * style, divider and shift attributes once. getChannelDrawable fetches each drawable lazily and
 * caches it by channel id, and subclasses size it through updateBounds. setData resets every
 * cached drawable's bounds to zero so it is resized against the new data on its next lookup.
 * Cached drawables use this view as their callback and verifyDrawable accepts them, so their
 * invalidations redraw the view; detaching clears those callbacks and empties the cache.
 */
package de.evlator.klack.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;

import de.evlator.klack.model.Channel;
import de.evlator.klack.model.broadcast.BroadcastDataNG;
import de.evlator.ui.util.AttributeSetHelper;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.util.ShortSparseArray;

import evlator.klack.base.R;

public abstract class AbstractChannelView extends ScrollBuddyLayout {

    protected Rect aRect = new Rect();
    protected Drawable aDivider;
    /**
     * Intrinsic size of the divider drawable; stays zero when no divider attribute is given.
     */
    protected int aDividerWidth, aDividerHeight;
    /**
     * Negated left and top padding of the divider, so a divider with left padding 3 gives a
     * horizontal correction of -3.
     */
    protected int aDividerVerticalCorrection, aDividerHorizontalCorrection;
    /**
     * Both constructors call initialize; this flag makes a second call a no-op.
     */
    private boolean aInitialized;
    protected int aRowHeight;
    protected int aColumnWidth;
    protected int aMargin;
    protected TextPaint aTextPaint;
    protected Layout aTextLayout;
    /**
     * Keyed by channel id. A null value still marks the channel as looked up, so
     * getChannelDrawable does not ask the channel again.
     */
    protected ShortSparseArray<Drawable> aDrawables = new ShortSparseArray<Drawable>();
    protected BroadcastDataNG aData;
    /**
     * Pixel offsets read from the custom shift attributes; they default to 0.
     */
    protected int aShiftLeft, aShiftTop, aShiftRight, aShiftBottom;

    public AbstractChannelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs);
    }

    public AbstractChannelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(attrs);
    }

    private void initialize(AttributeSet set) {
        if (aInitialized == false) {
            aInitialized = true;

            // Defaults are a 5dp margin and a 178dp column. The row height copies the column
            // width, so cells are square unless the attributes override it.
            aMargin = MetricUtil.dpToPx(5, getContext());
            aColumnWidth = MetricUtil.dpToPx(178, getContext());
            aRowHeight = aColumnWidth;

            final String theme_font = getResources().getString(R.string.themeFont);

            aTextPaint = new TextPaint();
            // An empty themeFont resource falls back to the platform bold typeface.
            if (theme_font != null && theme_font.length() > 0) {
                aTextPaint.setTypeface(TypefaceCache.getAssetTypeface(getContext(), theme_font, Typeface.BOLD));
            } else {
                aTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            }
            aTextPaint.setTextSize(MetricUtil.dpToPx(10.0f, getContext()));
            aTextPaint.setTextAlign(Paint.Align.CENTER);
            aTextPaint.setAntiAlias(true);
            aTextPaint.setColor(Color.BLACK);

            // Without an attribute set the divider stays null and setWillNotDraw is not called
            // here.
            if (set != null) {
                // indexOf maps each attribute id to its TypedArray index, so the reads below do
                // not depend on fixed positions.
                final AttributeSetHelper ash = new AttributeSetHelper(
                        android.R.attr.columnWidth,
                        android.R.attr.rowHeight,
                        android.R.attr.textSize,
                        android.R.attr.textStyle,
                        android.R.attr.textColor,

                        android.R.attr.divider,

                        R.attr.shiftLeft,
                        R.attr.shiftTop,
                        R.attr.shiftRight,
                        R.attr.shiftBottom
                        );

                final TypedArray ta = ash.obtainStyledAttributes(getContext(), set);
                // getDimension returns a float that is rounded to the nearest pixel, e.g. 177.6
                // becomes 178. The current value is the fallback when the attribute is absent.
                aColumnWidth = Math.round(ta.getDimension(ash.indexOf(android.R.attr.columnWidth), aColumnWidth));
                aRowHeight = Math.round(ta.getDimension(ash.indexOf(android.R.attr.rowHeight), aRowHeight));
                aTextPaint.setTextSize(ta.getDimension(ash.indexOf(android.R.attr.textSize), aTextPaint.getTextSize()));
                // The typeface is replaced only when textStyle is present, and then the theme font
                // gives way to the default family in that style.
                if (ta.hasValue(ash.indexOf(android.R.attr.textStyle))) {
                    aTextPaint.setTypeface(Typeface.defaultFromStyle(ta.getInt(ash.indexOf(android.R.attr.textStyle), Typeface.NORMAL)));
                }
                aTextPaint.setColor(ta.getColor(ash.indexOf(android.R.attr.textColor), aTextPaint.getColor()));

                // This stays null when no divider attribute is set, which leaves the divider size
                // and corrections at zero.
                aDivider = ta.getDrawable(ash.indexOf(android.R.attr.divider));

                aShiftLeft = ta.getDimensionPixelSize(ash.indexOf(R.attr.shiftLeft), 0);
                aShiftTop = ta.getDimensionPixelSize(ash.indexOf(R.attr.shiftTop), 0);
                aShiftRight = ta.getDimensionPixelSize(ash.indexOf(R.attr.shiftRight), 0);
                aShiftBottom = ta.getDimensionPixelSize(ash.indexOf(R.attr.shiftBottom), 0);


                // Recycled only after every read; the TypedArray must not be used afterwards.
                ta.recycle();

                // divider padding and size
                if (aDivider != null) {
                    final Rect dpad = new Rect();
                    aDivider.getPadding(dpad);
                    aDividerHorizontalCorrection = -dpad.left;
                    aDividerVerticalCorrection = -dpad.top;
                    aDividerWidth = aDivider.getIntrinsicWidth();
                    aDividerHeight = aDivider.getIntrinsicHeight();
                }

                // Enables onDraw for this layout.
                setWillNotDraw(false);
            }
        }
    }

    /**
     * Called by getChannelDrawable only for drawables with empty bounds and a known intrinsic
     * width and height.
     */
    protected abstract void updateBounds(Drawable drawable);

    protected int getItemCount() {
        // The number of data rows, or 0 when no data is set.
        return aData != null ? aData.rows.length : 0;
    }



    @Override
    protected void onDetachedFromWindow() {
        // Dropping the callbacks keeps detached drawables from invalidating this view. Clearing
        // the cache makes every drawable be fetched again after the view is reattached.
        for (int i = 0, j = aDrawables.size(); i < j; ++i) {
            final Drawable d = aDrawables.valueAt(i);
            if (d != null) {
                d.setCallback(null);
            }
        }
        aDrawables.clear();

        super.onDetachedFromWindow();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Accepting cached drawables lets their invalidateDrawable calls redraw this view.
        return super.verifyDrawable(who) || aDrawables.indexOfValue(who) >= 0;
    }

    protected Drawable getChannelDrawable(Channel channel) {
        if (channel != null) {
            // idx >= 0 means the channel was looked up before, even if the stored value is null.
            final int idx = aDrawables.indexOfKey(channel.getId());
            Drawable drawable = null;
            if (idx >= 0) {
                drawable = aDrawables.valueAt(idx);
            }
            if (idx < 0) {
                // The first lookup stores whatever the channel returns, including null.
                aDrawables.put(channel.getId(), drawable = channel.getDrawable(getContext()));
                if (drawable != null) {
                    drawable.setCallback(this);
                }
            }

            // An intrinsic size of -1 means the drawable has none, so it keeps empty bounds.
            // Bounds zeroed by setData make this call updateBounds again.
            if (drawable != null && drawable.getBounds().isEmpty() && drawable.getIntrinsicWidth() != -1 && drawable.getIntrinsicHeight() != -1) {
                updateBounds(drawable);
            }

            return drawable;
        } else {
            return null;
        }
    }

    public void setData(BroadcastDataNG data) {
        // Passing the same instance again changes nothing and keeps the current bounds.
        if (aData != data) {

            for (int i = 0, j = aDrawables.size(); i < j; ++i) {
                final Drawable d = aDrawables.valueAt(i);
                if (d != null) {
                    // Zero bounds count as empty, which triggers updateBounds on the next
                    // getChannelDrawable call.
                    d.setBounds(0, 0, 0, 0);
                }
            }

            aData = data;

            requestLayout();
        }
    }

}
