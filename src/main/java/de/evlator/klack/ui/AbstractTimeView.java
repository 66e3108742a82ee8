/*
 * Base view for a time axis that turns minutes into pixels: one hour spans a column width
 * horizontally or a row height vertically. The number of hours in the day comes from
 * BroadcastFactoryNG, for the data's date or, without data, for the current time, and it is cached
 * until setData replaces the data. Construction reads sizes, text style, font, thumb sizes and
 * shifts once. A second paint at three quarters of the main text size is derived afterwards.
 * setTimeHint only triggers a redraw.
 */
package de.evlator.klack.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;

import de.evlator.klack.model.Time;
import de.evlator.klack.model.broadcast.BroadcastDataNG;
import de.evlator.klack.model.broadcast.BroadcastFactoryNG;
import de.evlator.ui.util.AttributeSetHelper;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.TypefaceCache;

import evlator.klack.base.R;

public class AbstractTimeView extends ScrollBuddyLayout {

    protected int aRowHeight;
    protected int aColumnWidth;
    private boolean aInitialized;
    protected TextPaint aTextPaint, aTextSmallPaint;
    protected Rect aTextBounds = new Rect(), aRect = new Rect();
    protected BroadcastDataNG aData;
    /**
     * -1 marks the hour count as not yet computed; see getHoursOfDay.
     */
    private int aHoursOfDay = -1;
    protected int aShiftLeft, aShiftTop, aShiftRight, aShiftBottom;
    /**
     * Float pixel sizes. The small thumb height is always recomputed as half of the large one.
     */
    protected float aThumbWidth, aThumbLargeHeight, aThumbSmallHeight, aThumbSpacing;
    private Paint aPaintOverlay;
    protected Time aTimeHint;

    public AbstractTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs);
    }

    public AbstractTimeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(attrs);
    }

    private void initialize(AttributeSet set) {
        if (aInitialized == false) {
            aInitialized = true;

            final String theme_font = getResources().getString(R.string.themeFont);

            // The defaults are a 2dp width, a 6dp large height (so 3dp small) and 2dp spacing.
            aThumbWidth = MetricUtil.dpToPx(2.0f, getContext());
            aThumbLargeHeight = MetricUtil.dpToPx(6.0f, getContext());
            aThumbSmallHeight = aThumbLargeHeight / 2.0f;
            aThumbSpacing = MetricUtil.dpToPx(2.0f, getContext());

            // The default column is 100dp, and the row height copies it.
            aColumnWidth = MetricUtil.dpToPx(100, getContext());
            aRowHeight = aColumnWidth;

            aTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
            aTextPaint.setTextSize(MetricUtil.dpToPx(16f, getContext()));
            aTextPaint.setColor(Color.WHITE);
            // In the layout editor the asset font is not loaded, and the paint keeps its default
            // typeface.
            if (!isInEditMode()) {
                if (theme_font != null && theme_font.length() > 0) {
                    aTextPaint.setTypeface(TypefaceCache.getAssetTypeface(getContext(), theme_font, Typeface.BOLD));
                } else {
                    aTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                }
            }

            aPaintOverlay = new Paint();
            aPaintOverlay.setColor(0x3fd20059);

            if (set != null) {
                // Attributes are added one by one, and indexOf maps each id to its TypedArray
                // index.
                final AttributeSetHelper ash = new AttributeSetHelper();
                ash.add(android.R.attr.columnWidth);
                ash.add(android.R.attr.rowHeight);
                ash.add(android.R.attr.textSize);
                ash.add(android.R.attr.textStyle);
                ash.add(android.R.attr.textColor);

                ash.add(android.R.attr.dividerHeight);
                ash.add(android.R.attr.thickness);
                ash.add(android.R.attr.spacing);

                ash.add(R.attr.customFont);

                ash.add(R.attr.shiftLeft);
                ash.add(R.attr.shiftTop);
                ash.add(R.attr.shiftRight);
                ash.add(R.attr.shiftBottom);

                final TypedArray ta = ash.obtainStyledAttributes(getContext(), set);

                // textStyle only chooses the style for the customFont lookup. Without customFont
                // it has no effect.
                final int preset_typeface = ta.getInt(ash.indexOf(android.R.attr.textStyle), Typeface.NORMAL);
                final String xml_font = ta.getString(ash.indexOf(R.attr.customFont));
                // The theme font is replaced only if customFont is set and the cache returns a
                // non-null typeface.
                if (xml_font != null && xml_font.length() > 0) {
                    final Typeface tf = TypefaceCache.getAssetTypeface(getContext(), xml_font, preset_typeface);
                    if (tf != null) {
                        aTextPaint.setTypeface(tf);
                    }
                }

                aColumnWidth = ta.getDimensionPixelSize(ash.indexOf(android.R.attr.columnWidth), aColumnWidth);

                aRowHeight = ta.getDimensionPixelSize(ash.indexOf(android.R.attr.rowHeight), aRowHeight);
                aTextPaint.setTextSize(ta.getDimension(ash.indexOf(android.R.attr.textSize), aTextPaint.getTextSize()));
                aTextPaint.setColor(ta.getColor(ash.indexOf(android.R.attr.textColor), aTextPaint.getColor()));

                // dividerHeight sets the large thumb height, and the small height is derived again
                // so it stays half.
                aThumbLargeHeight = ta.getDimension(ash.indexOf(android.R.attr.dividerHeight), aThumbLargeHeight);
                aThumbSmallHeight = aThumbLargeHeight / 2.0f;
                aThumbWidth = ta.getDimension(ash.indexOf(android.R.attr.thickness), aThumbWidth);
                aThumbSpacing = ta.getDimension(ash.indexOf(android.R.attr.spacing), aThumbSpacing);

                aShiftLeft = ta.getDimensionPixelSize(ash.indexOf(R.attr.shiftLeft), 0);
                aShiftTop = ta.getDimensionPixelSize(ash.indexOf(R.attr.shiftTop), 0);
                aShiftRight = ta.getDimensionPixelSize(ash.indexOf(R.attr.shiftRight), 0);
                aShiftBottom = ta.getDimensionPixelSize(ash.indexOf(R.attr.shiftBottom), 0);

                ta.recycle();
            }

            // Created after the attributes are applied, so it inherits the final typeface and
            // colour. For example, a 16dp text size gives 12dp here.
            aTextSmallPaint = new TextPaint(aTextPaint);
            aTextSmallPaint.setTextSize(aTextSmallPaint.getTextSize() * 0.75f);
        }
    }

    protected int getDayWidth() {
        // The full day in pixels, e.g. 24 hours times a 100px column gives 2400px.
        return getHoursOfDay() * aColumnWidth;
    }

    protected int getDayHeight() {
        return getHoursOfDay() * aRowHeight;
    }

    protected int _duration_width(int duration) {
        // The duration is in minutes: whole hours times the column width plus the truncated
        // fraction of the last hour. For example, 90 minutes with a 200px column gives 200 +
        // (int)(0.5 * 200) = 300.
        return duration / 60 * aColumnWidth + (int) ((duration % 60) / 60.0f * aColumnWidth);
    }

    protected int _duration_height(int duration) {
        return duration / 60 * aRowHeight + (int) ((duration % 60) / 60.0f * aRowHeight);
    }

    protected int getDay() {
        // Without data, the current epoch seconds are aligned to the local day.
        return aData != null ? aData.day : BroadcastFactoryNG.alignLocalDay((int) (System.currentTimeMillis() / 1000L));
    }

    protected int getDate() {
        return aData != null ? aData.date : BroadcastFactoryNG.alignLocalDay((int) (System.currentTimeMillis() / 1000L));
    }

    protected int getHoursOfDay() {
        // Computed lazily. A view without data keeps the value computed at its first call until
        // setData resets it.
        if (aHoursOfDay == -1) {
            if (aData != null) {
                // With data, the remote hour count for the data's date is used; without data, the
                // local count for the current time.
                aHoursOfDay = BroadcastFactoryNG.getRemoteHoursOfDay(aData.date);
            } else {
                aHoursOfDay = BroadcastFactoryNG.getLocalHoursOfDay((int) (System.currentTimeMillis() / 1000L));
            }
        }
        return aHoursOfDay;
    }

    public void setData(BroadcastDataNG data) {
        if (aData != data) {
            aData = data;
            // Resetting to -1 forces getHoursOfDay to recompute for the new date before layout.
            aHoursOfDay = -1;

            requestLayout();
        }
    }

    public void setTimeHint(Time timeHint) {
        // Compared by reference, so an equal but distinct Time still triggers a redraw.
        if (aTimeHint != timeHint) {
            aTimeHint = timeHint;
            invalidate();
        }
    }

}
