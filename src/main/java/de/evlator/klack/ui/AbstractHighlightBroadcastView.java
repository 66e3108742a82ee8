/*
 * Highlight variant of the broadcast view that adds channel filtering. It keeps a sorted private
 * copy of the wanted channel ids plus an enabled flag, and each change calls the
 * onFilterChannelsChanged hook and then redraws. createDrawables builds a focus overlay only on
 * tablets with an API level above Honeycomb. Per-item invalidation and scrolling to a time are
 * deliberately empty.
 */
package de.evlator.klack.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;

import de.evlator.util.Helper;

import java.util.Arrays;

/**
 * View zum Anzeigen von Highlight-Broadcasts.
 */
public abstract class AbstractHighlightBroadcastView extends AbstractBroadcastView {

    protected boolean aFilterChannelsEnabled;
    /**
     * Empty whenever filtering is off. When set, it holds a sorted copy, so ids can be searched
     * with Arrays.binarySearch.
     */
    protected short[] aFilterChannels = Helper.EMPTY_SHORT_ARRAY;
    protected TextPaint mTitlePaint;
    protected Drawable aIcon;
    protected int aPadText;
    protected Drawable aElementBackground = new ColorDrawable(0xff1a2f44);
    protected Drawable aElementForeground = new ColorDrawable(0xccdfdfdf);
    protected TextPaint mTimePaint;

    public AbstractHighlightBroadcastView(Context context) {
        this(context, null);
    }

    public AbstractHighlightBroadcastView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.scrollViewStyle);
    }

    public AbstractHighlightBroadcastView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /*
     * (non-Javadoc)
     *
     * @see de.evlator.klack.ui.AbstractBroadcastView#createDrawables()
     */
    @Override
    protected boolean createDrawables() {
        boolean ret = false;
        // Returns true only when the overlay was built; otherwise aTileOverlay is not assigned
        // here.
        if (TABLET && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            final StateListDrawable mTileForeground = new StateListDrawable();
            final Drawable focus = createBorderDrawable(0xffd20059, 0xffd20059);

            // The same border drawable serves focused and focused-selected states. Other states
            // have no entry, so the overlay shows nothing for them.
            mTileForeground.addState(FOCUSED_SELECTED_STATE_SET, focus);
            mTileForeground.addState(FOCUSED_STATE_SET, focus);
            aTileOverlay = mTileForeground;

            ret = true;
        }
        return ret;
    }

    @Override
    protected void invalidate(BroadcastMarker item) {
    }

    public void clearFilterChannels() {
        // When filtering is already off, nothing happens: no hook call and no redraw.
        if (aFilterChannelsEnabled) {
            aFilterChannels = Helper.EMPTY_SHORT_ARRAY;
            aFilterChannelsEnabled = false;
            onFilterChannelsChanged();
            invalidate();
        }
    }

    public void setFilterChannels(short... channels) {
        // Cloning keeps the sort and any later changes to the caller's array apart. A call with no
        // arguments enables filtering with an empty list, and a null array throws on clone.
        aFilterChannels = channels.clone();
        Arrays.sort(aFilterChannels);
        aFilterChannelsEnabled = true;
        onFilterChannelsChanged();
        invalidate();
    }

    /**
     * Subclass hook, called after the filter fields are updated and before invalidate.
     */
    protected void onFilterChannelsChanged() {
    }

    /*
     * (non-Javadoc)
     *
     * @see de.evlator.klack.ui.AbstractBroadcastView#doScrollToTime(int, boolean)
     */
    @Override
    protected void doScrollToTime(int time, boolean forceUpdate) {
        /*
         * Nothing to do here.
         */
    }

}
