/*
 * Draws highlight broadcasts as one horizontally scrolling row of equal-width tiles, taken from
 * row 0 of the broadcast data. reorder builds one element per broadcast, and relayout, run from
 * onLayout, gives each element its horizontal span and text position. onDraw then culls elements
 * against the clip bounds and paints each tile in layers: background, cover image, icon,
 * foreground, overlay and text. Text layouts are built lazily and kept on the elements. Hit
 * testing, scrolling to an element and partial invalidation all read the same in/out spans, and
 * aRect is a scratch rectangle reused by several methods.
 */
package de.evlator.klack.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import de.evlator.klack.app.AbstractApplication;
import de.evlator.klack.model.Channel;
import de.evlator.klack.model.ImageHandler;
import de.evlator.klack.model.broadcast.BroadcastChannelNG;
import de.evlator.klack.model.broadcast.BroadcastDataNG;
import de.evlator.klack.model.broadcast.BroadcastNG;
import de.evlator.klack.model.session.AbstractSession;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.TextLayoutHelper;
import de.evlator.ui.util.TypefaceCache;

import java.util.Arrays;

import evlator.klack.base.R;

public class HighlightBroadcastHorizontalView extends AbstractHighlightBroadcastView {
    //------------------------------------------------------------------------------------------------------------------------------

    public HighlightBroadcastHorizontalView(final Context context) {
        this(context, null);
    }

    public HighlightBroadcastHorizontalView(final Context context, final AttributeSet attrs) {
        this(context, attrs, android.R.attr.scrollViewStyle);
    }

    public HighlightBroadcastHorizontalView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // An empty or missing theme font falls back to the platform default in both branches
        // below.
        final String themeFont = getResources().getString(R.string.themeFont);

        mTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
        if (themeFont != null && themeFont.length() > 0) {
            mTextPaint.setTypeface(TypefaceCache.getAssetTypeface(getContext(), themeFont, Typeface.NORMAL));
        } else {
            mTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }
        mTextPaint.setTextSize(MetricUtil.dpToPx(12f, getContext()));
        mTextPaint.setColor(0xFF32475C);

        // The time paint copies the 12dp body paint and changes only typeface and colour. The
        // title paint then copies the time paint, so it stays bold and only changes colour and
        // size.
        mTimePaint = new TextPaint(mTextPaint);
        if (themeFont != null && themeFont.length() > 0) {
            mTimePaint.setTypeface(TypefaceCache.getAssetTypeface(getContext(), themeFont, Typeface.BOLD));
        } else {
            mTimePaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }
        mTimePaint.setColor(0xFFD20059);
        mSpanTime = new TypefaceSpan(mTimePaint);

        mTitlePaint = new TextPaint(mTimePaint);
        mTitlePaint.setColor(0xFF32475C);
        mTitlePaint.setTextSize(MetricUtil.dpToPx(14f, getContext()));
        mSpanTitle = new TypefaceSpan(mTitlePaint);

        // Rounds both spacings toward zero to an even value, for example 7 becomes 6 and -7
        // becomes -6, because Java's % keeps the sign of the dividend.
        aSpacingHorizontal -= (aSpacingHorizontal % 2);
        aSpacingVertical   -= (aSpacingVertical   % 2);

        aEmptyImage = getResources().getDrawable(evlator.klack.tablet.R.drawable.broadcast_details_empty_cover);

        aFactsRating.setLevel(1);
        // Pins the rating drawable to the right edge of a column, at the top.
        aFactsRating.setBounds(aColumnWidth - aFactsRating.getIntrinsicWidth(), 0, aColumnWidth, aFactsRating.getIntrinsicHeight());

        aIcon = getResources().getDrawable(evlator.klack.tablet.R.drawable.ic_highlights);
        aIcon.getPadding(aRect);
        // Shifts the icon by its own padding so that its visible content starts at the element's
        // origin and the padding falls outside to the top and left.
        aIcon.setBounds(- aRect.left, - aRect.top, aIcon.getIntrinsicWidth() - aRect.left, aIcon.getIntrinsicHeight() - aRect.top);
        aPadText                    = MetricUtil.dpToPx(4, getContext());
    }

    //------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void setData(final BroadcastDataNG broadcastData) {
        // Data of any other type is ignored, and no redraw is triggered for it. Null is passed
        // through so the view can be cleared.
        if (broadcastData == null || broadcastData.type == BroadcastDataNG.TYPE_HIGHLIGHTS) {
            super.setData(broadcastData);
            invalidate();
        }
    }

    @Override
    public void onBroadcastDataUpdate(final BroadcastDataNG broadcastData) {
        super.onBroadcastDataUpdate(broadcastData);

        // Rebuilds elements only for the data this view currently shows, and only once elements
        // exist (not the shared empty sentinel). requestLayout then makes onLayout run relayout,
        // which fills in the positions at the current size.
        if (aData == broadcastData && aBroadcastChannels != EMPTY_CHANNELS) {
            // need to do layout
            reorder();
            requestLayout();
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------

    @Override
    protected int getScrollMaxX() {
        // Content width is n columns plus n+1 spacings, minus the view width, and never below 0.
        // For example, 5 columns of 200 with spacing 10 give 1060, so an 800 wide view can scroll
        // 260.
        return Math.max(0, (aData != null && aData.rows[0] != null ? aData.rows[0].broadcasts.length : 0) * (aColumnWidth + aSpacingHorizontal) + aSpacingHorizontal - getWidth());
    }

    @Override
    protected int getScrollMaxY() {
        // Only one row exists, so vertical scrolling is disabled.
        return 0;
    }

    //------------------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        if (aData == null || aData.rows[0] == null || aBroadcastChannels.length <= 0 || aBroadcastChannels[0] == null) {
            // no data
            return;
        }

        // aRect now holds the visible region in content coordinates and is used below to skip
        // elements outside it.
        canvas.getClipBounds(aRect);
        final boolean flinging = isFlinging();
        final BroadcastChannelNG broadcastChannel = aData.rows[0];
        final BroadcastElement[] broadcastChannelElements = aBroadcastChannels[0];

        // Inner height. Every tile drawable and the text position are derived from this value.
        final int h               = getHeight() - getPaddingTop() - getPaddingBottom();

        int iconIndex = -1;
        int layoutBuild = 0;
        // The icon goes on the first element whose left edge is at most one icon width left of the
        // visible edge. If there is none, iconIndex stays -1 and no icon is drawn.
        int scrollX = getScrollX() - aIcon.getBounds().width();
        // TODO: use binary search instead
        for (int b = 0; b < broadcastChannelElements.length; ++b) {
            if (broadcastChannelElements[b].in >= scrollX) {
                iconIndex = b;
                break;
            }
        }

        final AbstractSession session = AbstractApplication.getSession(getContext());

        // Shifts the whole row below the top padding. Each element then adds its own save and
        // translate, so its drawables use local bounds starting at 0.
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.translate(0, getPaddingTop());
        for (int b = 0, bl = broadcastChannelElements.length; b < bl; ++b) {
            final BroadcastElement broadcastElement = broadcastChannelElements[b];

            if (!aRect.intersects(broadcastElement.in, 0, broadcastElement.out, getHeight())) {
                // not in viewport, skip
                continue;
            }

            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.translate(broadcastElement.in, 0);

            final BroadcastNG broadcast = broadcastChannel.broadcasts[b];

            final int alpha;
            // aFilterChannels must be sorted for binarySearch. Filtered-out broadcasts are drawn
            // at 63 of 255 alpha, not hidden.
            if (aFilterChannelsEnabled && Arrays.binarySearch(aFilterChannels, broadcast.channelId) < 0) {
                // channel filter is enabled and current channel's id is not in the allow-list
                alpha = 63;
            } else {
                alpha = 255;
            }

            final int[] states;
            // Combines three flags (pressed, on the user's watch list, focused) into one state
            // set, so a single stateful background and overlay can show every combination.
            if (aPressed.broadcastId == broadcast.id) {
                if (session != null && session.getUserWatchItemById(broadcast.id) != null) {
                    // pressed, watched and selected
                    if (aFocused.broadcastId == broadcast.id) {
                        states = PRESSED_ENABLED_FOCUSED_SELECTED_STATE_SET;
                    } else {
                        states = PRESSED_SELECTED_STATE_SET;
                    }
                } else {
                    // only pressed
                    if (aFocused.broadcastId == broadcast.id) {
                        states = PRESSED_ENABLED_FOCUSED_STATE_SET;
                    } else {
                        states = PRESSED_ENABLED_STATE_SET;
                    }
                }
            } else if (session != null && session.getUserWatchItemById(broadcast.id) != null) {
                // watched and selected
                if (aFocused.broadcastId == broadcast.id) {
                    states = FOCUSED_SELECTED_STATE_SET;
                } else {
                    states = ENABLED_SELECTED_STATE_SET;
                }
            } else {
                if (aFocused.broadcastId == broadcast.id) {
                    states = FOCUSED_STATE_SET;
                } else {
                    states = EMPTY_STATE_SET;
                }
            }

            // background
            final Drawable element_background = aElementBackground;
            // The background is shared by all elements, so bounds, state and alpha must be set
            // again for every tile before drawing.
            element_background.setBounds(0, 0, broadcastElement.out - broadcastElement.in, h);
            element_background.setState(states);
            element_background.setAlpha(alpha);
            element_background.draw(canvas);

            // image
            if (updateBroadcastDrawable(broadcastElement, broadcast, flinging)) {
                // Bounds and callback are set only when updateBroadcastDrawable reports true. The
                // callback routes the image's redraw requests to invalidateDrawable below.
                broadcastElement.drawable.setBounds(0, 0, broadcastElement.out - broadcastElement.in, h);
                broadcastElement.drawable.setCallback(this);
            }

            if (broadcastElement.drawable != null) {
                broadcastElement.drawable.setAlpha(alpha);
                broadcastElement.drawable.draw(canvas);
            }

            if (b == iconIndex) {
                // icon
                aIcon.draw(canvas);
            }

            // foreground
            final Drawable element_foreground = aElementForeground;
            // The foreground covers only the bottom quarter of the tile, where relayout places the
            // text (layoutY starts at h * 3/4).
            element_foreground.setBounds(0, h * 3/4, broadcastElement.out - broadcastElement.in, h);
            element_foreground.setAlpha(alpha);
            element_foreground.draw(canvas);

            // tile overlay
            if (aTileOverlay != null) {
                aTileOverlay.setBounds(0, 0, broadcastElement.out - broadcastElement.in, h);
                aTileOverlay.setState(states);
                aTileOverlay.draw(canvas);
            }

            // Alpha goes on the shared paints, not on the cached layouts, so the same layout is
            // drawn faded or opaque depending on the filter.
            mTimePaint.setAlpha(alpha);
            mTitlePaint.setAlpha(alpha);
            mTextPaint.setAlpha(alpha);

            if (broadcastElement.layout != null) {
                // available, use it
            } else if (!flinging || layoutBuild <= 1) {
                // build it
                broadcastElement.layout = buildLayout(broadcastElement, broadcast, states);
                ++layoutBuild;
            } else {
                // This restore balances the element's save before continue. Without it the canvas
                // matrix would drift across the remaining tiles.
                canvas.restore();
                // not available (flinging), skip text
                continue;
            }

            canvas.translate(broadcastElement.layoutX, broadcastElement.layoutY);
            broadcastElement.layout.draw(canvas);

            canvas.restore();
        }
        canvas.restore();
    }

    //------------------------------------------------------------------------------------------------------------------------------

    private Layout buildLayout(final BroadcastElement broadcastElement, final BroadcastNG broadcast, final int[] states) {
        // Text wraps inside the column minus aPadText on each side. With a 200 column and 8 px
        // padding, wrap is 184.
        final int wrap = aColumnWidth - aPadText - aPadText;
        final SpannableStringBuilder ssb = new SpannableStringBuilder();
        // channel
        {
            final AbstractSession session = AbstractApplication.getSession(getContext());
            final Channel channel = session != null ? session.getChannelById(broadcast.channelId) : null;
            if (channel != null && channel.getName() != null) {
                // Prefixes the channel name and a bullet only when the session knows the channel
                // and the channel has a name.
                ssb.append(channel.getName()).append(' ').append('\u2022').append(' ');
            }
        }
        // start time - end time
        {
            int spanStart = ssb.length();
            ssb.append(broadcast.getNormalizedTimeString());
            int spanEnd = ssb.length();
            // INCLUSIVE_EXCLUSIVE keeps the bold time style off the genre text appended right
            // after the span's end.
            ssb.setSpan(mSpanTime, spanStart, spanEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        // genre
        if (broadcast.genre != null) {
            ssb.append(' ').append('\u2022').append(' ').append(broadcast.genre);
        }

        // A DynamicLayout reflows as ssb is edited, so getLineCount below always reflects the text
        // after each delete or replace.
        DynamicLayout layout = new DynamicLayout(ssb, mTextPaint, wrap, Layout.Alignment.ALIGN_NORMAL, 1f, 1f, true);
        if (layout.getLineCount() > 1) {
            // Drops the text after the second line, then moves the cut point back one character
            // per pass and replaces the tail with the ellipsis until the channel, time and genre
            // fit on one line.
            int ellipsize = layout.getLineEnd(1);
            ssb.delete(ellipsize--, ssb.length());
            while (layout.getLineCount() > 1) {
                ssb.replace(ellipsize--, ssb.length(), TextLayoutHelper.ELLIPSIS_SEQ);
            }
        }

        // title
        if (broadcast.title != null) {
            // The title always starts on its own line, in the larger bold title style.
            ssb.append('\n');
            int spanStart = ssb.length();
            ssb.append(broadcast.title);
            int spanEnd = ssb.length();
            ssb.setSpan(mSpanTitle, spanStart, spanEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        // The same trimming as above, this time limiting channel, time, genre and title together
        // to two lines.
        if (layout.getLineCount() > 2) {
            int ellipsize = layout.getLineEnd(2);
            ssb.delete(ellipsize--, ssb.length());
            while (layout.getLineCount() > 2) {
                ssb.replace(ellipsize--, ssb.length(), TextLayoutHelper.ELLIPSIS_SEQ);
            }
        }

        // The result is frozen into a StaticLayout of the trimmed text. onDraw caches it on the
        // element.
        return new StaticLayout(ssb, 0, ssb.length(), mTextPaint, wrap, Layout.Alignment.ALIGN_NORMAL, 1f, 1f, true);
    }

    //------------------------------------------------------------------------------------------------------------------------------

    protected void reorder() {
        // Creates fresh elements, one per broadcast, so cached layouts and drawables of the old
        // elements are no longer used. The new array becomes the only channel row, and the view is
        // invalidated even when there is no data.
        if (aData != null) {
            final BroadcastChannelNG broadcastChannel = aData.rows[0];
            if (broadcastChannel != null) {
                final BroadcastElement[] broadcastChannelElements = new BroadcastElement[broadcastChannel.broadcasts.length];
                for (int b = 0; b < broadcastChannelElements.length; ++b) {
                    broadcastChannelElements[b] = new BroadcastElement();
                }

                // re-layout
                relayout();

                aBroadcastChannels = new BroadcastElement[][] { broadcastChannelElements };
            }
        }
        invalidate();
    }

    //------------------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        relayout();
    }

    protected void relayout() {
        // Called from onLayout before any data exists, so an empty or missing row is simply
        // ignored.
        if (aBroadcastChannels.length <= 0 || aBroadcastChannels[0] == null) {
            // no data
            return;
        }

        final BroadcastElement[] broadcastChannelElements = aBroadcastChannels[0];

        // Centers the row when it is narrower than the view. For example, 3 columns of 200 with
        // spacing 10 give 3 * 210 + 10 = 640. With width 800 the result is -(-160) / 2 = 80. When the
        // row is wider, it is 0.
        final int alignX = - Math.min(0, broadcastChannelElements.length * (aColumnWidth + aSpacingHorizontal) + aSpacingHorizontal - getWidth()) / 2;
        // Text starts just below the three-quarter line of the inner height, where onDraw draws
        // the foreground. The multiplication comes first, so integer division does not truncate h
        // to 0.
        final int layoutY = (getHeight() - getPaddingTop() - getPaddingBottom()) * 3/4 + aPadText;

        for (int b = 0; b < broadcastChannelElements.length; ++b) {
            final BroadcastElement broadcastElement = broadcastChannelElements[b];
            // Continuing the example above with aShiftLeft 0, element 0 spans 90 to 290 and
            // element 1 spans 300 to 500.
            broadcastElement.in = aShiftLeft + aSpacingHorizontal + (aColumnWidth + aSpacingHorizontal) * b + alignX;
            broadcastElement.out = broadcastElement.in + aColumnWidth;

            // layoutX and layoutY are relative to the element's origin, because onDraw translates
            // to element.in before drawing the text.
            broadcastElement.layoutX = aPadText;
            broadcastElement.layoutY = layoutY;
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------

    @Override
    protected void invalidate(BroadcastMarker broadcastMarker) {
        // Only elements overlapping the current horizontal viewport are invalidated.
        if (broadcastMarker.fits(this, aBroadcastChannels)) {
            // fits is checked first so that the channel and broadcast indices are valid for
            // aBroadcastChannels.
            final BroadcastElement broadcastElement = aBroadcastChannels[broadcastMarker.channel][broadcastMarker.broadcast];
            if (broadcastElement != null) {
                if (getScrollX() < broadcastElement.out && getScrollX() + getWidth() > broadcastElement.in) {
                    // The dirty area covers the element's full height, matching what onDraw paints
                    // for a tile.
                    invalidate(broadcastElement.in, 0, broadcastElement.out, getHeight());
                }
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------

    @Override
    protected void scrollToElement(final BroadcastMarker broadcastMarker) {
        if (broadcastMarker.fits(this, aBroadcastChannels)) {
            // Builds the visible region in content coordinates, excluding the aShiftLeft strip at
            // the left. Its width is getWidth() minus aShiftLeft.
            aRect.left = getScrollX() + aShiftLeft;
            aRect.top = getScrollY();
            aRect.right = getWidth() + aRect.left - aShiftLeft;
            aRect.bottom = getHeight() + aRect.top;

            final BroadcastElement broadcastElement = aBroadcastChannels[broadcastMarker.channel][broadcastMarker.broadcast];
            if (!aRect.contains(broadcastElement.in, 0, broadcastElement.out, getHeight())) {
                // element is outside viewport, need to scroll to
                if (aRect.width() < broadcastElement.out - broadcastElement.in) {
                    // element is wider than viewport, we cannot scroll into view, so align left
                    aRect.offsetTo(broadcastElement.in, aRect.top);
                } else if (aRect.right < broadcastElement.out) {
                    // element is more right than viewport, scroll into view
                    aRect.offsetTo(broadcastElement.out - aRect.width(), aRect.top);
                } else if (aRect.left > broadcastElement.in) {
                    // element is more left than viewport, scroll into view
                    aRect.offsetTo(broadcastElement.in, aRect.top);
                }

                // getScrollMaxY is 0, so these steps bring the top back to 0 when the vertical
                // scroll is off.
                if (aRect.top > 0) {
                    // scrolled down, scroll up
                    aRect.offsetTo(aRect.left, 0);
                } else if (aRect.bottom < getHeight()) {
                    // scrolled up to much, correct that
                    aRect.offsetTo(aRect.left, getHeight() - aRect.height());
                }

                // Clamps left to the range from aShiftLeft to the maximum scroll plus aShiftLeft.
                // aShiftLeft is subtracted again below to get the actual scroll offset.
                aRect.left = Math.min(getScrollMaxX() + aShiftLeft, Math.max(aRect.left, aShiftLeft));

                // scroll into view
                buddyJumpScrollTo(aRect.left - aShiftLeft, aRect.top);
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------

    @Override
    protected boolean lookupElement(final PointF pt, final BroadcastMarker broadcastMarker) {
        boolean found = false;
        // Converts the touch point from view coordinates to content coordinates, which are what in
        // and out use.
        final int x = (int) pt.x + getScrollX();

        final BroadcastElement[] broadcastChannelElements = aBroadcastChannels[0];
        for (int b = 0, bl = broadcastChannelElements != null ? broadcastChannelElements.length : 0; b < bl; ++b) {
            final BroadcastElement broadcastElement = broadcastChannelElements[b];
            // Spans are half-open, so a point on a shared boundary belongs to the right element.
            // Points in the gaps between tiles match nothing and return false.
            if (broadcastElement.in <= x && broadcastElement.out > x) {
                // broadcast found
                found = true;
                broadcastMarker.channel   = 0;
                broadcastMarker.broadcast = b;
                // The broadcast id is read from row 0, which reorder uses to create the elements,
                // so index b matches.
                broadcastMarker.broadcastId = aData.rows[0].broadcasts[b].id;
                break;
            }
        }

        return found;
    }

    //------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void invalidateDrawable(final Drawable drawable) {
        // Image drawables have bounds local to their element's translated origin, so their own
        // dirty rect would not match view coordinates. The whole view is redrawn instead.
        if (drawable instanceof ImageHandler.ImageDrawable) {
            invalidate();
        } else {
            super.invalidateDrawable(drawable);
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------

    @Override
    void discard() {
        // Releases each element's loaded image before the base class discards its state.
        for (int c = 0; c < aBroadcastChannels.length; ++c) {
            final BroadcastElement[] broadcastChannelElements = aBroadcastChannels[c];
            if (broadcastChannelElements != null) {
                for (int b = 0; b < broadcastChannelElements.length; ++b) {
                    final BroadcastElement broadcastElement = broadcastChannelElements[b];
                    if (broadcastElement != null && broadcastElement.drawable instanceof ImageHandler.ImageDrawable) {
                        ((ImageHandler.ImageDrawable) broadcastElement.drawable).discard();
                    }
                }
            }
        }

        super.discard();

        // After the images are released, the shared image handler is asked to trim.
        final ImageHandler handler = ImageHandler.getInstance(getContext());
        handler.trim();
    }
}
