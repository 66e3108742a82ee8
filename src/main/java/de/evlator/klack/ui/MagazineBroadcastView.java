/*
 * Draws a program grid in which each column is one row of the loaded broadcast data and the
 * vertical axis is time, at aRowHeight pixels per hour. When data arrives, onBroadcastDataUpdate
 * turns each broadcast's start and end times into pixel spans stored in aBroadcastChannels.
 * Drawing, hit testing, invalidation and scrolling all index that array by column and broadcast
 * position. Tile text layouts are built lazily in onDraw and cached on each element, and a shaded
 * band marks the time already elapsed today. While it shows a data object, the view is that
 * object's load direction adapter.
 */
package de.evlator.klack.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;

import de.evlator.klack.app.AbstractApplication;
import de.evlator.klack.model.broadcast.BroadcastChannelNG;
import de.evlator.klack.model.broadcast.BroadcastDataNG;
import de.evlator.klack.model.broadcast.BroadcastFactoryNG;
import de.evlator.klack.model.broadcast.BroadcastNG;
import de.evlator.klack.model.broadcast.IBroadcastLoadDirectionAdapter;
import de.evlator.klack.model.session.AbstractSession;

public class MagazineBroadcastView extends AbstractBroadcastView implements IBroadcastLoadDirectionAdapter {

	/**
	 * Scratch rectangle reused by buildLayout for text measurement, so measuring a title allocates
	 * no new Rect.
	 */
	Rect aTextBounds = new Rect();

	/** the bottom, where in pixels the clipping for the title should occur */
	private int aBottom;

	/** the top, where in pixels the clipping for the title should occur */
	private int aTop;


	public MagazineBroadcastView(Context context) {
		super(context);
	}

	public MagazineBroadcastView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MagazineBroadcastView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * just a handy method scrolling to the beginning
	 */
	@Override
	public void scrollToBegin() {
		// Keeps the current vertical offset and moves only to the first channel column.
		buddyScrollTo(0, getScrollY());
	}


	@Override
	protected int getScrollMaxX() {
		// Full width of all columns plus the left and right shifts, minus the visible width; for
		// example, 10 channels at 200 px with no shifts in an 800 px view allow scrolling up to
		// 1200 px.
		return getChannelCount() * aColumnWidth + aShiftLeft + aShiftRight - getWidth();
	}

	@Override
	protected int getScrollMaxY() {
		// The same on the vertical axis: one row per hour of the day plus the top and bottom
		// shifts, minus the view height.
		return getHoursOfDay() * aRowHeight + aShiftTop + aShiftBottom - getHeight();
	}


	@Override
	protected void doScrollToTime(int time, boolean left) {
		// The time is mapped from local to remote time so it is on the same clock as aData.day
		// before the subtraction below.
		time = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote(time);
		// Seconds since the day start are divided by seconds per pixel. With aRowHeight 120, a
		// pixel is 30 s, so a time 7200 s in scrolls to y 240. When left is set, the horizontal
		// scroll also returns to the first column.
		buddyScrollTo(left ? 0 : getScrollX(), (int) ((time - aData.day) / (60 * 60 / (float) aRowHeight)));
	}

	@Override
	protected void invalidate(BroadcastMarker c) {
		// fits guards the marker's channel and broadcast indices before they index the element
		// array.
		if (c.fits(this, aBroadcastChannels)) {
			final BroadcastElement bc = aBroadcastChannels[c.channel][c.broadcast];
			if (bc != null) {
				// Invalidates only the marked tile: its column's horizontal span and the tile's
				// vertical pixel span.
				invalidate(aColumnWidth * c.channel, bc.in, aColumnWidth * (c.channel + 1), bc.out);
			}
		}
	}

	@Override
	protected boolean lookupElement(PointF point, BroadcastMarker marker) {
		// Touch coordinates are view-relative, so the scroll offsets are added to compare them
		// with the content-space element spans and column grid.
		final int y = (int) point.y + getScrollY();
		final int channel = ((int) point.x  + getScrollX()) / aColumnWidth;

		// A column whose elements are not built yet (null) is treated as empty.
		if (channel >= 0 && aBroadcastChannels.length > channel) {
			final BroadcastElement[] bcs = aBroadcastChannels[channel];
			final int count = (bcs != null ? bcs.length : 0);

			for (int i = 0; i < count; i++) {
				final BroadcastElement b = bcs[i];
				// Spans include in and exclude out; a point in the gap that aShifting leaves
				// between adjacent tiles matches nothing.
				if (b.in <= y && b.out > y) {
					marker.channel = channel;
					marker.broadcast = i;
					// The id is read from the row at the same position, because element arrays are
					// built in the same order as row.broadcasts.
					marker.broadcastId = aData.rows[channel].broadcasts[i].id;
					return true;
				}
			}
		}

		return false;
	}

	@Override
	protected void scrollToElement(BroadcastMarker c) {
		if (c.fits(this, aBroadcastChannels)) {
			// Viewport in content coordinates, shrunk by the left and top shifts, so a tile hidden
			// under them counts as out of view.
			aRect.left = getScrollX() + aShiftLeft;
			aRect.top = getScrollY() + aShiftTop;
			aRect.right = getWidth() + aRect.left - aShiftLeft;
			aRect.bottom = getHeight() + aRect.top - aShiftTop;

			final BroadcastElement bc = aBroadcastChannels[c.channel][c.broadcast];
			int left = aColumnWidth * c.channel;
			int right = left + aColumnWidth;

			// Nothing scrolls when the tile already lies fully inside the viewport.
			if (!aRect.contains(left, bc.in, right, bc.out)) {
				if (aRect.height() < bc.out - bc.in) { // if the broadcast does not fit, just auto scroll to the top of it
					aRect.offsetTo(aRect.left, bc.in);
				} else if (aRect.bottom < bc.out) { // the bottom is out
					aRect.offsetTo(aRect.left, bc.out - aRect.height());
				} else if (aRect.top > bc.in) { // the top is out
					aRect.offsetTo(aRect.left, bc.in);
				}

				if (aRect.left > left) { // left is out
					aRect.offsetTo(left, aRect.top);
				} else if (aRect.right < right) { // right is out
					aRect.offsetTo(right - aRect.width(), aRect.top);
				}

				// clamp the top to the scrollable range
				aRect.top = Math.min(getScrollMaxY() + aShiftTop, Math.max(aRect.top, aShiftTop));

				// The shifts are removed again to turn the viewport corner back into a scroll
				// offset.
				buddyJumpScrollTo(aRect.left - aShiftLeft, aRect.top - aShiftTop);
			}

		}
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (aData != null) {
			// The clip bounds are in content coordinates; only columns and tiles meeting them are
			// processed.
			canvas.getClipBounds(aRect);

			final boolean flinging = isFlinging();
			int built = 0;
			AbstractSession session = AbstractApplication.getSession(getContext());

			int start = Math.max(0, aRect.left / aColumnWidth);
			// end rounds up so a partly visible column is drawn; with aColumnWidth 200 and a clip
			// right edge of 450, columns 0 to 2 are visited.
			int end = aRect.right / aColumnWidth + (aRect.right % aColumnWidth != 0 ? 1 : 0);
			end = Math.min(end, aBroadcastChannels.length);
			// lo and hi are the tile's horizontal edges for the current column, inset by aShifting
			// on the left; both advance one column per iteration.
			int lo = start * aColumnWidth + aShifting;
			int hi = lo + aColumnWidth - aShifting;

			for (int channel = start; channel < end; channel++, lo += aColumnWidth, hi += aColumnWidth) {
				final BroadcastElement[] bcs = aBroadcastChannels[channel];
				// row stays null when the column's elements are not built, so that column draws
				// nothing.
				final BroadcastChannelNG row = (bcs != null ? aData.rows[channel] : null);

				if (row != null) {
					for (int broadcast = 0; broadcast < row.broadcasts.length; broadcast++) {
						BroadcastElement bc = bcs[broadcast];

						if (aRect.intersects(lo, bc.in, hi, bc.out)) {
							// Each tile draws in its own translated and clipped frame; every path
							// through this block must reach a restore to keep the canvas save
							// stack balanced.
							canvas.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG);
							canvas.translate(lo, bc.in);

							final int[] state;
							final BroadcastNG b = row.broadcasts[broadcast];

							// The state set combines three flags: pressed (this tile is the
							// pressed marker), selected (the session holds a watch item with this
							// id) and focused (this tile is the focused marker).
							if (aPressed.broadcastId == b.id && aPressed.channel == channel) {
								if (session != null && session.getUserWatchItemById(b.id) != null) {
									state = aFocused.broadcastId == b.id && aFocused.channel == channel ? PRESSED_ENABLED_FOCUSED_SELECTED_STATE_SET : PRESSED_SELECTED_STATE_SET;
								} else {
									state = aFocused.broadcastId == b.id && aFocused.channel == channel ? PRESSED_ENABLED_FOCUSED_STATE_SET : PRESSED_ENABLED_STATE_SET;
								}
							} else {
								if (session != null && session.getUserWatchItemById(b.id) != null) {
									state = aFocused.broadcastId == b.id && aFocused.channel == channel ? FOCUSED_SELECTED_STATE_SET : ENABLED_SELECTED_STATE_SET;
								} else {
									state = aFocused.broadcastId == b.id && aFocused.channel == channel ? FOCUSED_STATE_SET : EMPTY_STATE_SET;
								}
							}

							final int alpha;
							// With a genre filter set, tiles whose genres contain every bit of the
							// mask stay opaque, and all others are drawn at about half alpha.
							if (aGenreMask != 0) {
								alpha = (b.genres & aGenreMask) == aGenreMask ? 0xFF : 0x7F;
							} else {
								alpha = 0xFF;
							}

							aTileMain.setAlpha(alpha);
							aTileMain.setBounds(0, 0, (aColumnWidth  - (aShifting * 2)), bc.out - bc.in);
							aTileMain.setState(state);
							aTileMain.draw(canvas);

							if (aTileOverlay != null) {
								aTileOverlay.setAlpha(alpha);
								aTileOverlay.setBounds(0, 0, (aColumnWidth  - (aShifting * 2)), bc.out - bc.in);
								aTileOverlay.setState(state);
								aTileOverlay.draw(canvas);
							}

							/* build only what's visible */
							if (bc.layout == null) {
								// While flinging, at most two new layouts are built per frame;
								// later tiles without one get only their background and are
								// retried on a later frame, and the restore before continue keeps
								// the save stack balanced.
								if (flinging && built > 1) {
									canvas.restore();
									continue;
								} else {
									bc.layout = buildLayout(bc, b, state);
									built++;
								}
							}

							// Text is clipped to the tile so long layouts cannot spill into
							// neighbouring tiles.
							canvas.clipRect(0, 0, hi - lo, bc.out - bc.in); // clip it
							canvas.translate(bc.layoutX, bc.layoutY); // set relative offset
							bc.layout.draw(canvas);
							// drawFacts starts right under the layout and receives what remains of
							// the tile after the layout offset, the layout and the bottom padding.
							canvas.translate(0, bc.layout.getHeight()); // translate again

							// display facts below title and time instead beside the title
							drawFacts(b, canvas, hi - lo - aTextPad.left - aTextPad.right, bc.out - bc.in - bc.layoutY - bc.layout.getHeight() - aTextPad.bottom);
							canvas.restore();
						}
					}
				}
			}

			/* draw progress (time) */
			final long now = (BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote((int) (System.currentTimeMillis() / 1000)) - aData.day) * 1000;

			// now is milliseconds since the day start; before the day begins it is not positive,
			// and no progress band is drawn.
			if (now > 0) {
				// Milliseconds are divided by milliseconds per pixel. With aRowHeight 120, a pixel
				// is 30000 ms, so 90 minutes gives 180 px below aShiftTop.
				float top = now / (DateUtils.HOUR_IN_MILLIS / aRowHeight) + aShiftTop;

				canvas.save(Canvas.CLIP_SAVE_FLAG);
				// The overlay paint covers everything above the time line inside the clip; the
				// second clip intersects the first, leaving a strip about two dp high ending at
				// the line for the end paint.
				canvas.clipRect(aRect.left, aRect.top, aRect.right, top);
				canvas.drawPaint(mPaintOverlay);
				canvas.clipRect(aRect.left, top - 2 * getResources().getDisplayMetrics().density, aRect.right, top);
				canvas.drawPaint(mPaintOverlayEnd);
				canvas.restore();
			}
		}
	}

	/**
	 * With aRowHeight 120, the view refreshes every 30000 ms.
	 */
	@Override
	protected long calculateNextRefresh() {
		// the time it takes the timeline to advance by one pixel
		return DateUtils.HOUR_IN_MILLIS / aRowHeight;
	}

	/**
	 * Returns aDummyLayout whenever no readable text fits; onDraw stores the result on the
	 * element, so this runs once per element.
	 */
	private Layout buildLayout(BroadcastElement bc, BroadcastNG b, final int[] state) {
		Layout r;
		final String title = b.title;
		if (title != null && title.length() > 0) {
			// The title offset keeps text below aTop when a tile starts above it: with in at -300,
			// a top pad of 4 and aTop 42, layoutY becomes 342.
			bc.layoutX = aTextPad.left;

			// calculate the title offset
			bc.layoutY = Math.max(bc.in + aTextPad.top, aTop) - bc.in;

			int textlen = title.length();
			int width = aColumnWidth - aTextPad.left - aTextPad.right;
			// The text area ends at the tile bottom less padding but never below aBottom;
			// subtracting in and layoutY makes this the height available from the title offset
			// down.
			int height = Math.min(bc.out - aTextPad.bottom, aBottom);

			height -= bc.in + bc.layoutY;

			if (width > 0) {
				if (!TABLET) { // the scaled text thingie!
					char[] text = title.toCharArray();

					// If the title is too wide, breakText gives how many characters fit, the last
					// is replaced by an ellipsis, and the loop moves the ellipsis left one
					// character at a time until the measured text fits.
					mTextPaint.getTextBounds(text, 0, textlen, aTextBounds);

					if (aTextBounds.width() > width) {
						textlen = mTextPaint.breakText(text, 0, textlen, width, null);

						if (textlen > 0) {
							text[textlen - 1] = '\u2026';

							mTextPaint.getTextBounds(text, 0, textlen, aTextBounds);

							while (textlen > 1 && aTextBounds.width() > width) {
								text[--textlen - 1] = '\u2026';
								mTextPaint.getTextBounds(text, 0, textlen, aTextBounds);
							}

							// A lone ellipsis is dropped, which yields the dummy layout.
							if (textlen == 1) {
								textlen = 0;
							}
						}
					}

					r = (textlen == 0 ? aDummyLayout : new StaticLayout(new String(text, 0, textlen), mTextPaint, width, Layout.Alignment.ALIGN_NORMAL, 1, 0, false));
				} else {
					SpannableStringBuilder ssb = new SpannableStringBuilder();
					// DynamicLayout reflows as ssb is edited, so the line counts and bottoms read
					// below reflect every append, insert and replace.
					final DynamicLayout dl = new DynamicLayout(ssb, mTextPaint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 1f, true);

					r = dl;

					// time string
					ssb.append(b.getNormalizedTimeString());
					ssb.setSpan(mSpanExtra, 0, ssb.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

					// ensure that there are no more than one line
					if (dl.getLineCount() > 1) {
						r = aDummyLayout;
					} else {
						// setting the time flag
						ssb.setSpan(mSpanTime, 0, ssb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

						// title section
						CharSequence ellipsized = TextUtils.ellipsize(title, mTextPaint, width, TextUtils.TruncateAt.END);
						// The title goes in front of the time and is followed by a newline, so the
						// title takes the first line and the time starts the next.
						ssb.insert(0, ellipsized).insert(ellipsized.length(), "\n");
						textlen = ellipsized.length();
						ssb.setSpan(mSpanTitle, 0, textlen, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

						// additional info section
						if (b.hasExtra()) {
							// The extra info follows the time, separated by a bullet.
							ssb.append(" " + (char) 0x2022 + " " + b.getExtra());
						}

						/* check if broadcast entry fits into space */
						if (dl.getLineBottom(dl.getLineCount() - 1) > height) {
							int i;
							for (i = dl.getLineCount() - 2; i > 0; i--) {
								if (dl.getLineBottom(i) <= height) { // found the last line that fits, ellipsize the rest
									ssb.replace(dl.getLineStart(i), ssb.length(), TextUtils.ellipsize(ssb.subSequence(dl.getLineStart(i), ssb.length()), mTextPaint, width, TextUtils.TruncateAt.END));
									break;
								}
							}

							if (i == 0) { // hrmpfl, does not fit
								r = aDummyLayout;
							}
						}

					}
				}
			} else { // base is just not good (too small)
				r = aDummyLayout;
			}
		} else { // no title provided, don't render stuffz
			r = aDummyLayout;
		}

		return r;
	}

	@Override
	public void onBroadcastDataUpdate(BroadcastDataNG data) {
		super.onBroadcastDataUpdate(data);

		// Runs only for the data currently shown and only when a channel array exists; built rows
		// are left alone, so repeated updates only fill in newly loaded rows.
		if (aData == data && aBroadcastChannels != EMPTY_CHANNELS) {
			for (int i = 0; i < data.rowCount; i++) {
				// A null slot means the row was not available yet; rows still missing stay null
				// and are tried again on the next update.
				if (aBroadcastChannels[i] == null) {
					BroadcastChannelNG row = data.rows[i];

					if (row != null) {
						if (row.broadcasts.length > 0) {
							BroadcastElement[] bcs = new BroadcastElement[row.broadcasts.length];

							for (int o = 0; o < bcs.length; o++) {
								final BroadcastNG b = row.broadcasts[o];
								BroadcastElement bc = new BroadcastElement();
								// Start and end minutes since the day start become pixel
								// positions; adding aShifting to in and subtracting it from out
								// leaves a gap of twice aShifting between consecutive broadcasts.
								bc.in = _duration_height((b.time - aData.day) / 60) + aShiftTop + aShifting;
								bc.out = _duration_height((b.timeEnd - aData.day) / 60) + aShiftTop - aShifting;
								bcs[o] = bc;
							}
							aBroadcastChannels[i] = bcs;
						} else {
							// Empty rows get EMPTY_CHANNEL instead of null so they are not rebuilt
							// on the next update.
							aBroadcastChannels[i] = EMPTY_CHANNEL;
						}

						// duplicate the values faster access of adjacent channels
						for (int o = i + 1; o < data.rowCount; o++) {
							// Later rows with the same channel id share this array, and with it
							// the cached layouts, and are skipped by the outer loop.
							if (data.rowChannelIds[o] == row.channelId) {
								aBroadcastChannels[o] = aBroadcastChannels[i];
							}
						}
					}
				}
			}

			// postInvalidate schedules a redraw and may be called from a non-UI thread.
			postInvalidate();
		}
	}

	@Override
	public void setData(BroadcastDataNG data) {
		// The registration moves with the data: the old data drops this view as adapter before the
		// switch, and the new data receives it after; passing the same data does nothing.
		if (aData != data) {
			if (aData != null) {
				aData.setLoadDirectionAdapter(null);
			}

			super.setData(data);

			if (data != null) {
				data.setLoadDirectionAdapter(this);
			}
		}
	}

	@Override
	public int calulateLoadDirection(BroadcastDataNG data) {
		// Division binds tighter than &, so this is the leftmost visible column index masked with
		// LOAD_DIRECTION_POSITION_MASK; data not shown here gets 0.
		return aData == data ? getScrollX() / aColumnWidth & LOAD_DIRECTION_POSITION_MASK : 0;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// getScrollMaxY plus the height is the full content height, so aBottom lies about one dp
		// below the content and aTop about one dp below aShiftTop; buildLayout reads both.
		super.onSizeChanged(w, h, oldw, oldh);

		// set the bottom here, it's raised by 'one'
		aBottom = getScrollMaxY() + getHeight() + Math.round(getResources().getDisplayMetrics().density);
		aTop = Math.round(getResources().getDisplayMetrics().density) + aShiftTop;
	}

}
