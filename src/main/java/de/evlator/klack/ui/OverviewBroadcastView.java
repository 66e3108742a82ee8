/*
 * Draws a scrollable grid of broadcasts, with one row per channel and aColumnWidth pixels per
 * hour, and maps touches and markers back to single broadcasts. onBroadcastDataUpdate turns each
 * newly loaded channel's start and end times into pixel spans (BroadcastElement in/out). onDraw,
 * lookupElement, invalidate and scrollToElement all read those spans, and a row that is still null
 * counts as not loaded. onDraw builds each tile's text layout lazily and caches it on the element,
 * and buildLayout limits the text to aLeft and aRight, which onSizeChanged sets. setData registers
 * the view as the data's load-direction adapter, so loading can follow the first visible row.
 */
package de.evlator.klack.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.DynamicLayout;
import android.text.Layout;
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

public class OverviewBroadcastView extends AbstractBroadcastView implements IBroadcastLoadDirectionAdapter {

	/**
	 * Scratch rectangle that buildLayout overwrites on every text measurement.
	 */
	Rect aTextBounds = new Rect();

	/**
	 * Horizontal text limits in content coordinates, set in onSizeChanged: no title starts left of
	 * aLeft or runs past aRight.
	 */
	private int aLeft, aRight;

	public OverviewBroadcastView(Context context) {
		super(context);
	}

	public OverviewBroadcastView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OverviewBroadcastView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void scrollToBegin() {
		buddyScrollTo(getScrollX(), 0);
	}

	@Override
	protected int getScrollMaxX() {
		// Full day width minus the visible width, plus aShiftLeft; for example 24 hours at 100 px,
		// an 800 px view and a shift of 60 give 1660.
		return getHoursOfDay() * aColumnWidth - getWidth() + aShiftLeft;
	}

	@Override
	protected int getScrollMaxY() {
		return getChannelCount() * aRowHeight - getHeight() + aShiftTop;
	}

	/**
	 * Maps the time to the remote clock and takes seconds since aData.day, divided by seconds per
	 * pixel, then moves back by half the visible width so the time lands centred. Example: at 120
	 * px per hour (30 s/px), 7200 s gives 240 px; with width 800 and shift 80 that is 240 - 360 +
	 * 40 = -80. The vertical position is kept unless scrollToTop.
	 */
	@Override
	protected void doScrollToTime(int time, boolean scrollToTop) {

		// convert from unixtime to overviewposition
		int timeoffset = (int) ((BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote(time) - aData.day)
				/ (3600f / aColumnWidth) // convert to pixel
				- (getWidth() - aShiftLeft) / 2 + aShiftLeft / 2);

		buddyScrollTo(timeoffset, scrollToTop ? 0 : getScrollY());

		invalidate();

	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		if (aData != null) {

			// Only the clip rectangle is repainted, and the row range below is derived from it.
			canvas.getClipBounds(aRect);

			boolean isFlinging = isFlinging();

			// Counts layouts built in this frame: while flinging, only two are built (counts 0 and
			// 1), and later tiles draw without text until a later frame.
			int localTextForwardStop = 0;
			AbstractSession session = AbstractApplication.getSession(getContext());

			// Rows from floor(top / rowHeight) up to, but not including, ceil(bottom / rowHeight),
			// capped at the row count; with rowHeight 50 and clip 120..260 that is rows 2 to 5.
			int localRowIn = Math.max(0, aRect.top / aRowHeight);
			int localRowOut = Math.min(aRect.bottom / aRowHeight + ((aRect.bottom % aRowHeight != 0) ? 1 : 0),
					aBroadcastChannels.length);

			// Each tile is inset by aShifting at top and bottom, which leaves a gap of 2 *
			// aShifting between rows.
			int localRowTop = localRowIn * aRowHeight + aShifting;
			int localRowBottom = localRowTop + aRowHeight - aShifting * 2;

			for (int localRowIndex = localRowIn; localRowIndex < localRowOut; localRowIndex++, localRowTop += aRowHeight, localRowBottom += aRowHeight) {

				BroadcastElement[] localBroadcasts = aBroadcastChannels[localRowIndex];

				if (localBroadcasts != null) {

					BroadcastChannelNG localChannel = aData.rows[localRowIndex];

					if (localChannel != null) {

						// The element array was built from this channel's broadcasts, so both use
						// the same indexes.
						for (int localBroadcastIndex = 0; localBroadcastIndex < localChannel.broadcasts.length; localBroadcastIndex++) {

							BroadcastElement localElement = localBroadcasts[localBroadcastIndex];

							if (aRect.intersects(localElement.in, localRowTop, localElement.out, localRowBottom)) {

								// Tile-local coordinates from here on; every path through this
								// block, including the skip below, ends in restore.
								canvas.save(Canvas.CLIP_SAVE_FLAG | Canvas.MATRIX_SAVE_FLAG);
								canvas.translate(localElement.in, localRowTop);

								BroadcastNG localBroadcast = localChannel.broadcasts[localBroadcastIndex];
								int[] localState;

								// The drawable state combines three flags: pressed (matches
								// aPressed), selected (the session has a watch item for this
								// broadcast) and focused (matches aFocused).
								if (aPressed.broadcastId == localBroadcast.id && aPressed.channel == localRowIndex) {

									if (session != null && session.getUserWatchItemById(localBroadcast.id) != null) {

										if (aFocused.broadcastId == localBroadcast.id && aFocused.channel == localRowIndex)
											localState = PRESSED_ENABLED_FOCUSED_SELECTED_STATE_SET;
										else
											localState = PRESSED_SELECTED_STATE_SET;

									} else if (aFocused.broadcastId == localBroadcast.id && aFocused.channel == localRowIndex)
										localState = PRESSED_ENABLED_FOCUSED_STATE_SET;
									else
										localState = PRESSED_ENABLED_STATE_SET;

								} else if (session != null && session.getUserWatchItemById(localBroadcast.id) != null) {

									if (aFocused.broadcastId == localBroadcast.id && aFocused.channel == localRowIndex)
										localState = FOCUSED_SELECTED_STATE_SET;
									else
										localState = ENABLED_SELECTED_STATE_SET;

								} else {

									if (aFocused.broadcastId == localBroadcast.id && aFocused.channel == localRowIndex)
										localState = FOCUSED_STATE_SET;
									else
										localState = EMPTY_STATE_SET;

								}

								// highlight program with selected genre
								final int localAlpha;
								// A broadcast stays opaque only if it has every bit of the mask:
								// with mask 0110, genres 0111 give 255 and genres 0100 give 127.
								if (aGenreMask != 0) {
									if ((localBroadcast.genres & aGenreMask) == aGenreMask)
										localAlpha = 255;
									else
										localAlpha = 127;
								} else {
									localAlpha = 255;
								}

								aTileMain.setAlpha(localAlpha);
								aTileMain.setBounds(0, 0, localElement.out - localElement.in, localRowBottom - localRowTop);
								aTileMain.setState(localState);
								aTileMain.draw(canvas);

								if (aTileOverlay != null) {
									aTileOverlay.setAlpha(localAlpha);
									aTileOverlay.setBounds(0, 0, localElement.out - localElement.in, localRowBottom - localRowTop);
									aTileOverlay.setState(localState);
									aTileOverlay.draw(canvas);
								}

								// The layout is built once per element and reused by later frames.
								if (localElement.layout == null) {

									if (isFlinging && localTextForwardStop > 1) {

										canvas.restore();

										continue;

									}

									localElement.layout = buildLayout(localElement, localBroadcast, localState);

									localTextForwardStop++;

								}

								// Clips text to the tile so that long layouts cannot paint over
								// neighbouring tiles.
								canvas.clipRect(0, 0, localElement.out - localElement.in, localRowBottom - localRowTop);
								canvas.translate(localElement.layoutX, localElement.layoutY);
								localElement.layout.draw(canvas);

								// draw facts below title
								canvas.translate(0, localElement.layout.getHeight());

								// The height left below the title: row bottom minus bottom
								// padding, title offset and title height, all relative to the tile
								// top.
								drawFacts(localBroadcast, canvas, // canvas
										localElement.layout.getWidth(), // width
										localRowBottom - aTextPad.bottom - localRowTop - localElement.layoutY - localElement.layout.getHeight() // height
								);

								canvas.restore();

							}
						}
					}
				}
			}

			// draw marker at current time position
			long localMarkerTime = (BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote((int) (System.currentTimeMillis() / 1000L)) - aData.day) * 1000L;
			// Negative before the day starts, so no marker is drawn then. Position = milliseconds
			// / milliseconds per pixel + aShiftLeft; at 120 px per hour (30000 ms/px), 90 minutes
			// gives 180 + aShiftLeft.
			if (localMarkerTime > 0) {
				float localMarkerPosX = localMarkerTime / (DateUtils.HOUR_IN_MILLIS / aColumnWidth) + aShiftLeft; // convert to pixel
				canvas.save(Canvas.CLIP_SAVE_FLAG);
				{
					// Tints everything left of the marker, then a strip about 2 dp wide that ends
					// at the marker with the end paint.
					canvas.clipRect(aRect.left, aRect.top, localMarkerPosX, aRect.bottom);
					canvas.drawPaint(mPaintOverlay);
				}
				{
					canvas.clipRect(localMarkerPosX - 2 * getResources().getDisplayMetrics().density, aRect.top, localMarkerPosX, aRect.bottom);
					canvas.drawPaint(mPaintOverlayEnd);
				}
				canvas.restore();
			}
		}

	}

	/**
	 * Returns aDummyLayout when the title is empty or there is no room, and as a side effect sets
	 * the element's text offset. Example: in 100, left pad 8 and aLeft 61 give layoutX 8; out 300,
	 * right pad 8 and a large aRight give a width of 292 - 108 = 184.
	 */
	private Layout buildLayout(BroadcastElement element, BroadcastNG broadcast, int[] state) {

		if (broadcast.title == null || broadcast.title.length() == 0)
			return aDummyLayout;

		Layout localLayout;

		element.layoutX = Math.max(element.in + aTextPad.left, aLeft) - element.in;
		element.layoutY = aTextPad.top;

		int localTextLength = broadcast.title.length();
		int localWidth = Math.min(element.out - aTextPad.right, aRight) - (element.in + element.layoutX);
		int localHeight = aRowHeight - aTextPad.top - aTextPad.bottom;

		if (localWidth <= 0)
			return aDummyLayout;

		// A single ellipsized title line. breakText finds how many chars fit, the last one kept
		// becomes an ellipsis, and the loop below moves the ellipsis left until the text fits. If
		// only the ellipsis is left, no text is drawn.
		if (!TABLET) {

			char[] localText = broadcast.title.toCharArray();

			// measure ellipsize entire label
			mTextPaint.getTextBounds(localText, 0, localTextLength, aTextBounds);

			if (aTextBounds.width() > localWidth) {

				// test breakText() if we can reuse this
				localTextLength = mTextPaint.breakText(localText, 0, localTextLength, localWidth, null);

				if (localTextLength > 0) {

					localText[localTextLength - 1] = '\u2026';

					// remeasure original width
					mTextPaint.getTextBounds(localText, 0, localTextLength, aTextBounds);

					while (localTextLength > 1 && aTextBounds.width() > localWidth) {
						// remove another char
						localText[localTextLength - 2] = '\u2026';

						// remeasure after remove
						mTextPaint.getTextBounds(localText, 0, --localTextLength, aTextBounds);
					}

					// only ellipsize character fits
					if (localTextLength == 1)
						localTextLength = 0;

				}

			}

			if (localTextLength == 0)
				localLayout = aDummyLayout;

			else
				localLayout = new StaticLayout(new String(localText, 0, localTextLength), mTextPaint, localWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f,
						false);

		} else {

			// DynamicLayout reflows as the builder is edited, so the line counts read below always
			// reflect the current text. The time line is laid out first, and the tile gets no text
			// if the time alone needs two lines.
			SpannableStringBuilder localBuilder = new SpannableStringBuilder();
			DynamicLayout localDynamicLayout = new DynamicLayout(localBuilder, mTextPaint, localWidth,
					Layout.Alignment.ALIGN_NORMAL, 1f, 1f, true);
			localLayout = localDynamicLayout;

			localBuilder.append(broadcast.getNormalizedTimeString());
			localBuilder.setSpan(mSpanExtra, 0, localBuilder.length(), android.text.Spanned.SPAN_INCLUSIVE_INCLUSIVE);

			if (localDynamicLayout.getLineCount() > 1)
				return aDummyLayout;

			localBuilder.setSpan(mSpanTime, 0, localBuilder.length(), android.text.Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

			CharSequence localSequene = TextUtils.ellipsize(broadcast.title, mTextPaint, localWidth, TextUtils.TruncateAt.END);

			// The ellipsized title goes in front of the time on its own line.
			localBuilder.insert(0, localSequene).insert(localSequene.length(), "\n");

			// The title length lets the title span cover only the title chars.
			localTextLength = localSequene.length();

			localBuilder.setSpan(mSpanTitle, 0, localTextLength, android.text.Spanned.SPAN_INCLUSIVE_INCLUSIVE);

			if (broadcast.hasExtra()) {
				localBuilder.append(" \u2022 " + broadcast.getExtra());
			}

			if (localDynamicLayout.getLineBottom(localDynamicLayout.getLineCount() - 1) > localHeight) {
				for (int localLineIndex = localDynamicLayout.getLineCount() - 2; localLineIndex > 0; localLineIndex--) {
					if (localDynamicLayout.getLineBottom(localLineIndex) <= localHeight) {
						localBuilder.replace(localDynamicLayout.getLineStart(localLineIndex), localBuilder.length(),
								TextUtils.ellipsize(
										localBuilder.subSequence(localDynamicLayout.getLineStart(localLineIndex),
												localBuilder.length()), mTextPaint, localWidth, TextUtils.TruncateAt.END));
						break;
					}
				}
			}

		}

		return localLayout;

	}

	/**
	 * Converts the touch to content coordinates and picks the row by integer division (scrollY 170
	 * and touch y 30 give 200, row 4 at 50 px). The first tile whose in <= x < out decides. A gap
	 * between tiles, a missing row or a missing broadcast returns false and leaves buffer
	 * unchanged.
	 */
	@Override
	protected boolean lookupElement(PointF touch, BroadcastMarker buffer) {
		boolean matches = false;

		int off_x = (int) touch.x + getScrollX();
		int off_y = (int) touch.y + getScrollY();
		int row = off_y / aRowHeight;

		// check for channel index
		if (row >= 0 && aBroadcastChannels.length > row) {
			// access row
			BroadcastElement[] children = aBroadcastChannels[row];

			int i = 0, end = children == null ? 0 : children.length;

			lineloop: for (; i < end; i++) {
				BroadcastElement element = children[i];

				// match x position against regular cells
				if (element.in <= off_x && element.out > off_x) {

					// if filled with real data
					if (aData.rowCount > row && aData.rows[row].broadcasts.length > i) {
						buffer.channel = row;
						buffer.broadcast = i;

						buffer.broadcastId = aData.rows[row].broadcasts[i].id;

						matches = true;
					}
					break lineloop;
				}
			}
		}
		return matches;
	}

	/**
	 * Repaints the marker's tile over its full row band, not the inset tile, and only when that
	 * band overlaps the viewport.
	 */
	@Override
	protected void invalidate(BroadcastMarker marker) {
		if (marker.fits(this, aBroadcastChannels)) {

			// lookup element
			BroadcastElement element = aBroadcastChannels[marker.channel][marker.broadcast];

			if (element != null) {
				// Tiles outside the visible area, set into aRect here, are not invalidated.
				aRect.set(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight());
				if (aRect.left < element.out && aRect.right > element.in && aRect.bottom > aRowHeight * marker.channel
						&& aRect.top < aRowHeight * (marker.channel + 1))
					invalidate(element.in, aRowHeight * marker.channel, element.out, aRowHeight * (marker.channel + 1));
			}

		}
	}

	/**
	 * Uses the viewport minus the aShiftLeft strip. A tile wider than the viewport is aligned to
	 * its left edge, otherwise whichever edge sticks out is brought in; rows work the same way.
	 * Example: viewport 500..1220 and tile 1300..1450 move the left edge to 730, so the scroll
	 * becomes 730 - 60 = 670.
	 */
	@Override
	protected void scrollToElement(final BroadcastMarker marker) {

		if (marker.fits(this, aBroadcastChannels)) {

			aRect.left = getScrollX() + aShiftLeft;
			aRect.top = getScrollY();
			aRect.right = aRect.left + getWidth() - aShiftLeft;
			aRect.bottom = aRect.top + getHeight();

			BroadcastElement element = aBroadcastChannels[marker.channel][marker.broadcast];

			int top = aRowHeight * marker.channel;
			int bottom = top + aRowHeight;

			if (!aRect.contains(element.in, top, element.out, bottom)) {
				if (aRect.width() < element.out - element.in)
					aRect.offsetTo(element.in, aRect.top);
				else if (aRect.right < element.out)
					aRect.offsetTo(element.out - aRect.width(), aRect.top);
				else if (aRect.left > element.in)
					aRect.offsetTo(element.in, aRect.top);

				if (aRect.top > top)
					aRect.offsetTo(aRect.left, top);
				else if (aRect.bottom < bottom)
					aRect.offsetTo(aRect.left, bottom - aRect.height());

				// Keeps the horizontal target within the scrollable range.
				aRect.left = Math.min(getScrollMaxX() + aShiftLeft, Math.max(aRect.left, aShiftLeft));

				buddyJumpScrollTo(aRect.left - aShiftLeft, aRect.top);
			}

		}

	}

	/**
	 * Example: at 120 px per hour this is 30000 ms, the time in which the marker in onDraw moves
	 * one pixel.
	 */
	@Override
	protected long calculateNextRefresh() {

		// milliseconds covered by one pixel column
		return DateUtils.HOUR_IN_MILLIS / aColumnWidth;

	}

	/**
	 * Fills only rows that are still null, so existing elements and their cached layouts survive
	 * repeated updates. Updates from data other than the current one are ignored.
	 */
	@Override
	public void onBroadcastDataUpdate(BroadcastDataNG data) {
		super.onBroadcastDataUpdate(data);

		// build element bounds for newly loaded channels
		if (aData == data && aBroadcastChannels != EMPTY_CHANNELS) {

			for (int i = 0; i < data.rowCount; i++) {

				if (aBroadcastChannels[i] == null) {

					BroadcastChannelNG channel = data.rows[i];

					if (channel != null) {

						if (channel.broadcasts.length > 0) {

							BroadcastElement[] elements = new BroadcastElement[channel.broadcasts.length];

							for (int j = 0; j < elements.length; j++) {
								BroadcastNG broadcast = channel.broadcasts[j];
								BroadcastElement element = new BroadcastElement();
								// Minutes since the day start are converted to pixels, shifted by
								// aShiftLeft and inset by aShifting at both ends.
								element.in = _duration_width(((broadcast.time - aData.day) / 60)) + aShiftLeft + aShifting;
								element.out = _duration_width(((broadcast.timeEnd - aData.day) / 60)) + aShiftLeft - aShifting;
								elements[j] = element;
							}

							aBroadcastChannels[i] = elements;

						} else
							aBroadcastChannels[i] = EMPTY_CHANNEL;

						// feedback this mapping to duplicate channels
						for (int j = i + 1; j < data.rowCount; j++) {

							// Later rows showing the same channel share this array, including its
							// cached layouts.
							if (data.rowChannelIds[j] == channel.channelId)
								aBroadcastChannels[j] = aBroadcastChannels[i];

						}
					}
				}
			}

			postInvalidate();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);

		// check if right position of what is visible
		aRight = getScrollMaxX() + getWidth() - (int) (0.5 + getResources().getDisplayMetrics().density);
		aLeft = aShiftLeft + (int) (0.5 + getResources().getDisplayMetrics().density);

	}

	@Override
	public void setData(BroadcastDataNG data) {

		// The adapter moves from the old data to the new one only when the data actually changes.
		if (aData != data) {

			if (aData != null)
				aData.setLoadDirectionAdapter(null);

			super.setData(data);

			if (data != null)
				data.setLoadDirectionAdapter(this);

		}

	}

	@Override
	public int calulateLoadDirection(BroadcastDataNG source) {
		// The first visible row index, masked; for example scrollY 430 at 50 px per row gives 8.
		// Other sources get 0.
		return aData == source ? (getScrollY() / aRowHeight) & LOAD_DIRECTION_POSITION_MASK : 0;
	}

	/**
	 * Uses the same row range as onDraw, but over the whole viewport; true as soon as a visible
	 * row has no elements yet.
	 */
	@Override
	public boolean hasSurfaceLoadingElements() {

		if (aData != null) {

			aRect.left = getScrollX();
			aRect.top = getScrollY();
			aRect.right = aRect.left + getWidth();
			aRect.bottom = aRect.top + getHeight();

			int localRowIn = Math.max(0, aRect.top / aRowHeight);
			int localRowOut = Math.min(aRect.bottom / aRowHeight + ((aRect.bottom % aRowHeight != 0) ? 1 : 0),
					aBroadcastChannels.length);

			int localRowTop = localRowIn * aRowHeight + aShifting;
			int localRowBottom = localRowTop + aRowHeight - aShifting * 2;

			for (int localRowIndex = localRowIn; localRowIndex < localRowOut; localRowIndex++, localRowTop += aRowHeight, localRowBottom += aRowHeight)

				if (aBroadcastChannels[localRowIndex] == null)
					return true;

		}

		return false;

	}

}
