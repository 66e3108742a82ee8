/*
 * Draws the broadcasts of the first data row as a vertically scrolling grid of equal tiles, each
 * with a coloured fill, an image, state backgrounds, a foreground strip and up to three lines of
 * text. setData accepts only highlight data or null, and each update of the current data rebuilds
 * one BroadcastElement per broadcast in reorder before a new layout pass. onDraw then fills in
 * each element's image drawable and text layout lazily. Hit testing, scrolling to a tile, partial
 * invalidation and the scroll range all repeat the same grid arithmetic. Element n matches
 * broadcast n and sits at row n / elemsPerRow, column n % elemsPerRow.
 */
package de.evlator.klack.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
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
import java.util.Random;

import evlator.klack.base.R;

public class HighlightBroadcastView extends AbstractHighlightBroadcastView {

    public HighlightBroadcastView(Context aContext) {
        this(aContext, null);
    }

    public HighlightBroadcastView(Context aContext, AttributeSet aAttrs) {
        this(aContext, aAttrs, android.R.attr.scrollViewStyle);
    }

    public HighlightBroadcastView(Context aContext, AttributeSet aAttrs, int aDefStyle) {
        super(aContext, aAttrs, aDefStyle);
        // An empty theme font string falls back to the platform default typeface, both here and
        // for the bold time paint below.
        final String theme = getResources().getString(R.string.themeFont);

        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        if (theme != null && theme.length() > 0) mTextPaint.setTypeface(TypefaceCache.getAssetTypeface(getContext(), theme, Typeface.NORMAL));
        else mTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        mTextPaint.setTextSize(MetricUtil.dpToPx(14.0f, getContext()));
        mTextPaint.setColor(0xFF32475C);

        // The time paint copies the text paint, so it keeps the 14dp size and anti-aliasing and
        // only swaps in the bold face and its own colour.
        mTimePaint = new TextPaint(mTextPaint);
        if (theme != null && theme.length() > 0) mTimePaint.setTypeface(TypefaceCache.getAssetTypeface(getContext(), theme, Typeface.BOLD));
        else mTimePaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        mTimePaint.setColor(0xFFD20059);
        mSpanTime = new AbstractBroadcastView.TypefaceSpan(mTimePaint);

        // The title paint copies the bold time paint, then takes back the body text colour and
        // grows to 16dp.
        mTitlePaint = new TextPaint(mTimePaint);
        mTitlePaint.setColor(0xFF32475C);
        mTitlePaint.setTextSize(MetricUtil.dpToPx(16.0f, getContext()));
        mSpanTitle = new AbstractBroadcastView.TypefaceSpan(mTitlePaint);

        // Text inset inside a tile, used on both sides when wrapping text in buildLayout and as
        // the x offset of each element's text in reorder.
        aPadText = MetricUtil.dpToPx(6, getContext());
    }

    // ------------------------------------------------------------------------

    @Override
    protected boolean lookupElement(PointF aPoint, BroadcastMarker aMarker) {
        // Hit testing only works once reorder has built exactly one element array and the first
        // data row exists.
        if (aBroadcastChannels.length == 1 && aBroadcastChannels[0] != null && aBroadcastChannels[0].length > 0 && aData != null && aData.rows[0] != null) {
            BroadcastElement[] elems = aBroadcastChannels[0];
            // Converts the touch point from view coordinates to content coordinates by adding the
            // current scroll offsets.
            final int x = (int) aPoint.x + getScrollX(), y = (int) aPoint.y + getScrollY();
            if (x >= aSpacingHorizontal && y >= aSpacingVertical) {
                // Leftover width is shared evenly between the elemsPerRow + 1 gaps. Example: width
                // 1000, column 300, horizontal spacing 20 gives 980 / 320 = 3 columns and (1000 -
                // 900) / 4 = 25 px gaps.
                final int elemsPerRow = (getWidth() - aSpacingHorizontal) / (aColumnWidth + aSpacingHorizontal),
                          spacing     = (getWidth() - aColumnWidth * elemsPerRow) / (elemsPerRow + 1);   // adjust spacing
                // Row count rounds up, so 7 elements in 3 columns take 3 rows, the last holding
                // one tile.
                final int rStop    = elems.length / elemsPerRow + (elems.length % elemsPerRow == 0 ? 0 : 1);
                final int row      = (y - aSpacingVertical) / (aRowHeight + aSpacingVertical),
                          column   = (x - spacing) / (aColumnWidth + spacing);

                // The row and column must lie inside the grid, and the index must not run past the
                // last tile of a partly filled last row.
                if (row >= 0 && row < rStop &&
                    (aRowHeight    + aSpacingVertical) * row    + aSpacingVertical    <= y &&
                    column >= 0 && column < elemsPerRow &&
                    (aColumnWidth  + spacing) * column + spacing <= x &&
                    row * elemsPerRow + column < elems.length)
                {
                    aMarker.broadcast   = row * elemsPerRow + column;
                    // The id is stored with the index so that scrollToElement and invalidate can
                    // find the broadcast again by id.
                    aMarker.broadcastId = aData.rows[0].broadcasts[aMarker.broadcast].id;
                    aMarker.channel     = 0;
                    return true;
                }
            }
        }
        return false;
    }

    // ------------------------------------------------------------------------

    @Override
    protected void scrollToElement(BroadcastMarker aMarker) {
        // Skipped before the first layout, since the column count depends on the view width.
        if (getWidth() > 0 && aBroadcastChannels.length == 1 && aBroadcastChannels[0] != null && aBroadcastChannels[0].length > 0 && aData != null && aData.rows[0] != null) {
            final BroadcastNG[] broadcasts = aData.rows[0].broadcasts;
            // Looks up the marked broadcast by id rather than by stored index, so its row comes
            // from its current position in the data.
            for (int i = 0; i < broadcasts.length; i++) {
                if (broadcasts[i].id == aMarker.broadcastId) {
                    final int elemsPerRow = (getWidth() - aSpacingHorizontal) / (aColumnWidth + aSpacingHorizontal);
                    // The scroll range is built from the current scroll position and view height.
                    if (aMarker.fits(this, aBroadcastChannels)) {
                        aRect.left   = 0;
                        aRect.top    = getScrollY();
                        aRect.right  = getWidth();
                        aRect.bottom = getHeight() + aRect.top;
                        // The target band covers the tile row plus one vertical gap above and
                        // below. Example: row height 200, gap 10, index 7 in 3 columns is row 2,
                        // so the band runs from 420 to 640 while the tile is drawn from 430 to
                        // 630.
                        final int elemTop    = (aRowHeight + aSpacingVertical) * (i / elemsPerRow),
                                  elemBottom = aRowHeight + elemTop + aSpacingVertical * 2;
                        // Scrolls only when the band is not already fully visible.
                        if (!aRect.contains(0, elemTop, getWidth(), elemBottom)) {
                            // Moves the visible rect by the smallest amount: it aligns the top
                            // with the band if the band starts above, or aligns the bottom if the
                            // band ends below.
                            if (aRect.top > elemTop) aRect.offsetTo(aRect.left, elemTop);
                            else if (aRect.bottom < elemBottom) aRect.offsetTo(aRect.left, elemBottom - aRect.height());
                            buddyJumpScrollTo(0, aRect.top);
                        }
                    }
                    return;
                }
            }
        }
    }

    @Override
    protected void invalidate(BroadcastMarker aMarker) {
        // After the base handling, repaints only the band of the marked tile's row, and only when
        // that band overlaps the visible area.
        super.invalidate(aMarker);
        if (getWidth() > 0 && aBroadcastChannels.length == 1 && aBroadcastChannels[0] != null && aBroadcastChannels[0].length > 0 && aData != null && aData.rows[0] != null) {
            final BroadcastNG[] broadcasts = aData.rows[0].broadcasts;
            for (int i = 0; i < broadcasts.length; i++) {
                if (broadcasts[i].id == aMarker.broadcastId) {
                    final int elemsPerRow = (getWidth() - aSpacingHorizontal) / (aColumnWidth + aSpacingHorizontal);
                    if (aMarker.fits(this, aBroadcastChannels)) {
                        aRect.left   = 0;
                        aRect.top    = getScrollY();
                        aRect.right  = getWidth();
                        aRect.bottom = getHeight() + aRect.top;
                        final int elemTop    = (aRowHeight + aSpacingVertical) * (i / elemsPerRow),
                                  elemBottom = aRowHeight + elemTop + aSpacingVertical * 2;
                        if (aRect.intersects(0, elemTop, getWidth(), elemBottom)) {
                            invalidate(0, elemTop, getWidth(), elemBottom);
                        }
                    }
                    return;
                }
            }
        }
    }

    // ------------------------------------------------------------------------

    @Override
    public void setData(BroadcastDataNG aData) {
        // Data of any other type is dropped, so the view keeps showing whatever it held before.
        if (aData == null || aData.type == BroadcastDataNG.TYPE_HIGHLIGHTS) {
            super.setData(aData);
            invalidate();
        }
    }

    @Override
    public void onBroadcastDataUpdate(BroadcastDataNG aData) {
        super.onBroadcastDataUpdate(aData);
        // Rebuilds elements only for updates to the data this view shows, and only once channels
        // have been set, so each broadcast gets a new element and old layouts and drawables are
        // dropped.
        if (this.aData == aData && aBroadcastChannels != EMPTY_CHANNELS) {
            reorder();
            requestLayout();
        }
    }

    protected void reorder() {
        // creates one element per broadcast with the position of its text
        if (aData != null) {
            final BroadcastChannelNG data = aData.rows[0];
            if (data != null) {
                final BroadcastElement[] elements = new BroadcastElement[data.broadcasts.length];
                // Text starts just below the top three fifths of the tile, where onDraw places the
                // foreground strip. The value is relative to the tile, because onDraw translates
                // the canvas to each tile first.
                int ypos = aRowHeight * 3 / 5 + aPadText;
                for (int n = 0; n < elements.length; n++) {
                    final BroadcastElement elem = new BroadcastElement();
                    elements[n] = elem;
                    elem.layoutX = aPadText;
                    elem.layoutY = ypos;
                }
                // Replaces the elements with a single array, which lookupElement, scrollToElement
                // and onDraw all require.
                aBroadcastChannels = new BroadcastElement[][] { elements };
            }
        }
        invalidate();
    }

    @Override
    public void invalidateDrawable(Drawable aDrawable) {
        // Tile images get bounds relative to the translated tile origin, not the view, so
        // redrawing only their bounds would hit the wrong area. The whole view is redrawn instead.
        if (aDrawable instanceof ImageHandler.ImageDrawable) invalidate();
        else super.invalidateDrawable(aDrawable);
    }

    // ------------------------------------------------------------------------

    @Override
    protected int getScrollMaxX() {
        // The grid scrolls only vertically.
        return 0;
    }

    @Override
    protected int getScrollMaxY() {
        if (aData != null && aData.rows.length > 0)
        {
            if (aData.rows[0] != null)
            {
                final int elemsPerRow = (getWidth() - aSpacingHorizontal) / (aColumnWidth + aSpacingHorizontal);
                final int rowsN = aData.rows[0].broadcasts.length / elemsPerRow + (aData.rows[0].broadcasts.length % elemsPerRow == 0 ? 0 : 1);
                // Content height is rows times row height plus gap, plus one trailing gap, less
                // the view height. Example: 3 rows of 200 with gaps of 10 in an 800 px view give
                // 640 - 800 = -160.
                return rowsN * (aRowHeight + aSpacingVertical) + aSpacingVertical - getHeight();
            }
        }
        return 0;
    }

    // ------------------------------------------------------------------------

    @Override
    protected void onDraw(Canvas aCanvas) {
        super.onDraw(aCanvas);

        if (getWidth() > 0 && aData != null && aData.rows.length > 0 && aData.rows[0] != null && aBroadcastChannels.length == 1 && aBroadcastChannels[0] != null)
        {
            // aRect becomes the area being redrawn, so tiles outside it skip all drawing except
            // their cheap clipped colour fill.
            aCanvas.getClipBounds(aRect);
            final BroadcastElement[] elems = aBroadcastChannels[0];
            final BroadcastNG[]      bcs   = aData.rows[0].broadcasts;
            final AbstractSession    s     = AbstractApplication.getSession(getContext());
            final boolean in_moving        = isFlinging();
            int nset = 0;                                       // how many layouts have been built
            final int elemsPerRow = (getWidth() - aSpacingHorizontal) / (aColumnWidth + aSpacingHorizontal);
            final int spacing     = (getWidth() - aColumnWidth * elemsPerRow) / (elemsPerRow + 1);    // adjust spacing
            int ypos = aSpacingVertical,
                rStop = bcs.length / elemsPerRow + (bcs.length % elemsPerRow == 0 ? 0 : 1);

            // ypos tracks the top of row r, which equals the vertical gap plus r times the row
            // pitch.
            for (int r = 0; r < rStop; r++)
            {
                for (int c = 0, e = r * elemsPerRow;
                     c < elemsPerRow && e < bcs.length;
                     c++, e++)
                {
                    aCanvas.save(Canvas.CLIP_SAVE_FLAG);
                    aCanvas.clipRect((spacing + aColumnWidth) * c + spacing,
                                     (aSpacingVertical + aRowHeight) * r + aSpacingVertical,
                                     (spacing + aColumnWidth) * c + spacing + aColumnWidth,
                                     (aSpacingVertical + aRowHeight) * r + aSpacingVertical + aRowHeight);
                    // The colour is seeded from the broadcast id, so each tile keeps the same
                    // placeholder colour on every frame. It is clipped to the tile's cell.
                    aCanvas.drawColor(new Random(bcs[e].id).nextInt(0xFFFFFF) | 0xFF000000);
                    aCanvas.restore();

                    final BroadcastElement         elem    = elems[e];
                    final int left = spacing + (aColumnWidth + spacing) * c,
                              right = left + aColumnWidth;
                    if (aRect.intersects(left, ypos, right, ypos + aRowHeight))
                    {
                        aCanvas.save(Canvas.MATRIX_SAVE_FLAG);
                        aCanvas.translate(left, ypos);
                        final BroadcastNG bc = bcs[e];
                        // With channel filtering on, tiles whose channel is not in aFilterChannels
                        // fade to alpha 63. Arrays.binarySearch requires aFilterChannels to be
                        // sorted.
                        final int alpha = aFilterChannelsEnabled ? (Arrays.binarySearch(aFilterChannels, bc.channelId) < 0 ? 63 : 0xFF) : 255;
                        // Picks one of eight drawable state sets from three flags: pressed, on the
                        // user's watch list and focused.
                        final int[] state = aPressed.broadcastId == bc.id ?
                            (s != null && s.getUserWatchItemById(bc.id) != null ?
                                (aFocused.broadcastId == bc.id ? PRESSED_ENABLED_FOCUSED_SELECTED_STATE_SET : PRESSED_SELECTED_STATE_SET) :
                                (aFocused.broadcastId == bc.id ? PRESSED_ENABLED_FOCUSED_STATE_SET : PRESSED_ENABLED_STATE_SET)
                            ) :
                            (s != null && s.getUserWatchItemById(bc.id) != null ?
                                (aFocused.broadcastId == bc.id ? FOCUSED_SELECTED_STATE_SET: ENABLED_SELECTED_STATE_SET) :
                                (aFocused.broadcastId == bc.id ? FOCUSED_STATE_SET : EMPTY_STATE_SET)
                            );

                        aElementBackground.setBounds(0, 0, aColumnWidth, aRowHeight);
                        aElementBackground.setState(state);
                        aElementBackground.setAlpha(alpha);
                        aElementBackground.draw(aCanvas);

                        // When a new image drawable was just attached, it gets tile bounds and
                        // this view as callback, so its redraw requests arrive through
                        // invalidateDrawable.
                        if (updateBroadcastDrawable(elem, bc, in_moving))
                        {
                            elem.drawable.setBounds(0, 0, aColumnWidth, aRowHeight);
                            elem.drawable.setCallback(this);
                        }
                        if (elem.drawable != null)
                        {
                            elem.drawable.setAlpha(alpha);
                            elem.drawable.draw(aCanvas);
                        }

                        // The foreground covers the lower two fifths of the tile, behind the text
                        // placed there by reorder.
                        aElementForeground.setBounds(0, aRowHeight * 3 / 5, aColumnWidth, aRowHeight);
                        aElementForeground.setAlpha(alpha);
                        aElementForeground.draw(aCanvas);

                        if (aTileOverlay != null) {
                            aTileOverlay.setBounds(0, 0, aColumnWidth, aRowHeight);
                            aTileOverlay.setState(state);
                            aTileOverlay.draw(aCanvas);
                        }

                        // Alpha goes onto all three paints before the cached layout draws, so
                        // layouts built earlier still fade with the tile.
                        mTimePaint.setAlpha(alpha);
                        mTitlePaint.setAlpha(alpha);
                        mTextPaint.setAlpha(alpha);

                        if (elem.layout == null)
                        {
                            // While flinging, at most two new layouts are built per frame. Later
                            // tiles without a layout show no text until a later frame, and the
                            // restore balances the save made for this tile.
                            if (in_moving && nset > 1) {
                                aCanvas.restore();
                                continue;
                            }
                            elem.layout = buildLayout(elem, bc, state);
                            nset++;
                        }

                        aCanvas.translate(elem.layoutX, elem.layoutY);
                        elem.layout.draw(aCanvas);
                        aCanvas.restore();
                    }
                }
                ypos += aRowHeight + aSpacingVertical;
            }
        }
    }

    /**
     * Builds the tile text as up to three lines: channel name and time on the first, the title on
     * the second and the genre on the third. Each line is cut with an ellipsis when it would
     * overflow.
     */
    private Layout buildLayout(BroadcastElement aOut, BroadcastNG aBc, int[] aState)
    {
        // Text wraps inside the tile width less the inset on both sides.
        final int width    = aColumnWidth - aPadText * 2;
        final SpannableStringBuilder buf = new SpannableStringBuilder();
        int start, end;
        final Layout lastLayout;

        // channel
        {
            final AbstractSession session = AbstractApplication.getSession(getContext());
            final Channel channel = session != null ? session.getChannelById(aBc.channelId) : null;
            if (channel != null && channel.getName() != null) buf.append(channel.getName()).append(' ').append('\u2022').append(' ');
        }

        // time
        {
            start = buf.length();
            buf.append(aBc.getNormalizedTimeString());
            end = buf.length();
            buf.setSpan(mSpanTime, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            // A DynamicLayout over the builder reflows whenever the builder is edited, so the
            // line-count checks below always see the current text. Line spacing adds 5dp.
            lastLayout = new DynamicLayout(buf, mTextPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 5f * getResources().getDisplayMetrics().density, true);
            if (lastLayout.getLineCount() > 1)
            {
                // When the first line overflows, the text is cut after the second wrapped line.
                // Each loop pass then moves one character further back and swaps the tail for the
                // ellipsis until the text fits on one line.
                end = lastLayout.getLineEnd(1);
                buf.delete(end, buf.length());
                while (lastLayout.getLineCount() > 1) buf.replace(--end, buf.length(), TextLayoutHelper.ELLIPSIS_SEQ);
            }
        }

        // title
        if (aBc.title != null)
        {
            // The title goes after a hard line break, so it always starts the second line.
            buf.append('\n');
            start = buf.length();
            buf.append(aBc.title);
            end = buf.length();
            buf.setSpan(mSpanTitle, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        // The title is limited to one line, keeping at most two lines in total, with the same
        // character-by-character ellipsis trimming.
        if (lastLayout.getLineCount() > 2)
        {
            end = lastLayout.getLineEnd(2);
            buf.delete(end, buf.length());
            while (lastLayout.getLineCount() > 2) buf.replace(--end, buf.length(), TextLayoutHelper.ELLIPSIS_SEQ);
        }

        // genre
        if (aBc.genre != null)
        {
            buf.append('\n').append(aBc.genre);

            // The genre gets the third line and is trimmed the same way when it wraps.
            if (lastLayout.getLineCount() > 3)
            {
                end = lastLayout.getLineEnd(3);
                buf.delete(end, buf.length());
                while (lastLayout.getLineCount() > 3) buf.replace(--end, buf.length(), TextLayoutHelper.ELLIPSIS_SEQ);
            }
        }

        // The result is a fixed StaticLayout snapshot of the trimmed text, using the same width
        // and spacing as the working layout. onDraw caches it in the element.
        return new StaticLayout(buf, 0, buf.length(), mTextPaint, width, Layout.Alignment.ALIGN_NORMAL, lastLayout.getSpacingMultiplier(), lastLayout.getSpacingAdd(), true);
    }

    // ------------------------------------------------------------------------

}
