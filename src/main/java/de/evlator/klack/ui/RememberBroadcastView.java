/*
 * A vertically scrolling list that draws one tile per channel row, each showing the broadcast at
 * that row's position in the data: an image, a text layout, facts and, for a broadcast running
 * now, a progress bar with the minutes elapsed. setData and onBroadcastDataUpdate supply the data
 * and lazily create a single BroadcastElement per row. onDraw then builds each element's text
 * layout on demand, and onSizeChanged drops the layouts when the width changes so they are
 * rebuilt. The view registers itself as its data's load direction adapter and reports the first
 * visible row. scrollToTime either scrolls at once or stores the time to retry after the next size
 * change.
 */
package de.evlator.klack.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;

import de.evlator.klack.model.ImageHandler;
import de.evlator.klack.model.broadcast.BroadcastChannelNG;
import de.evlator.klack.model.broadcast.BroadcastDataNG;
import de.evlator.klack.model.broadcast.BroadcastFactoryNG;
import de.evlator.klack.model.broadcast.BroadcastNG;
import de.evlator.klack.model.broadcast.IBroadcastLoadDirectionAdapter;
import de.evlator.ui.util.MetricUtil;

import java.util.Locale;

public class RememberBroadcastView extends AbstractBroadcastView implements IBroadcastLoadDirectionAdapter {

	/** Image width */
	private int aImageWidth;

	/** Helper value */
	private int aLeft;

	/** Helper value */
	private int aRight;

	/** Helper rect */
	Rect aTextBounds = new Rect();

	/** Progress bar shape */
	private Rect aTimeProgress;

	/**
	 * Pending local time in seconds to scroll to, or -1 for none. scrollToTime sets it when the
	 * data is not ready, and onSizeChanged retries it.
	 */
	private int aLocalScrollToTime = -1;

	/**
	 * Construct a new {@link RememberBroadcastView}.
	 * 
	 * @param pContext
	 *            Context.
	 */
	public RememberBroadcastView(final Context pContext) {
		super(pContext);

		initialize();
	}

	/**
	 * Construct a new {@link RememberBroadcastView}.
	 * 
	 * @param pContext
	 *            Context.
	 * @param pAttributes
	 *            View attributes.
	 */
	public RememberBroadcastView(final Context pContext, final AttributeSet pAttributes) {
		super(pContext, pAttributes);

		initialize();
	}

	/**
	 * Construct a new {@link RememberBroadcastView}.
	 * 
	 * @param pContext
	 *            Context.
	 * @param pAttributes
	 *            View attributes.
	 * @param pInitialStyle
	 *            Initial view style.
	 */
	public RememberBroadcastView(final Context pContext, final AttributeSet pAttributes, final int pInitialStyle) {
		super(pContext, pAttributes, pInitialStyle);

		initialize();
	}

	/**
	 * Initial setup (called from all constructors).
	 */
	private void initialize() {
		// 160 dp converted to pixels by density and rounded; for example, a density of 2.0 gives
		// 320 px.
		aImageWidth = Math.round(160 * getResources().getDisplayMetrics().density);

		aTimeProgress = new Rect();
		// An 80 by 8 dp bar anchored at the origin; onDraw moves it per row with offsetTo.
		aTimeProgress.set(0, 0, MetricUtil.dpToPx(80, getContext()), MetricUtil.dpToPx(8, getContext()));
	}

	@Override
	public void scrollToBegin() {
		buddyScrollTo(getScrollX(), 0);
	}

	@Override
	protected int getScrollMaxX() {
		return 0;
	}

	@Override
	protected int getScrollMaxY() {
		// Total row height plus the top shift, minus the view height. For example, 10 channels of
		// 100 px with a height of 600 and a shift of 0 give 400. The result is negative when the
		// content is shorter than the view.
		return getChannelCount() * aRowHeight - getHeight() + aShiftTop;
	}

	@Override
	protected void doScrollToTime(final int pSecondsLocal, final boolean pImmediate) {
	}

	@Override
	public void scrollToTime(int pSecondsLocal, final boolean pImmediate) {
		// Only program-by-station data is searched; any other type, or no data, leaves the pending
		// time unchanged.
		if (aData == null || aData.type != BroadcastDataNG.TYPE_PROGRAM_BY_STATION) return;
		// Only when done equals 1 are the broadcasts searched; otherwise the time is kept for a
		// later retry.
		if (aData.done == 1) {
			// Only row 0's broadcasts are scanned, and the index of the match, times the row
			// height, becomes the scroll Y.
			BroadcastChannelNG channel = aData.rows[0];
			if (channel != null) {
				BroadcastNG[] b = channel.broadcasts;
				// Broadcast times are compared in remote time, so the local seconds are converted
				// first.
				final int secondsRemote = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote(pSecondsLocal);
				for (int i = 0; i < b.length; i++) {
					BroadcastNG broadcast = b[i];
					// The match interval is half-open: the start time is included and the end time
					// is excluded.
					if (broadcast.time <= secondsRemote && broadcast.timeEnd > secondsRemote) {
						buddyScrollTo(getScrollX(), i * aRowHeight);
						aLocalScrollToTime = -1;
						return;
					}
				}
				// When nothing matches, the pending time is cleared so it is not retried.
				aLocalScrollToTime = -1;
			} else {
				aLocalScrollToTime = pSecondsLocal;
			}
		} else {
			aLocalScrollToTime = pSecondsLocal;
		}
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {

		super.onSizeChanged(w, h, oldw, oldh);

		// Element bounds and layouts depend on the width, so only a width change resets them.
		if (w != oldw) {
			reset();

			// aRight and aLeft bound the text area in buildLayout. Because the maximum X is 0,
			// aRight is the width plus one density-rounded pixel.
			aRight = getScrollMaxX() + getWidth() + Math.round(getResources().getDisplayMetrics().density);
			aLeft = Math.round(getResources().getDisplayMetrics().density) + aShiftLeft;
		}

		// Retry a scroll that scrollToTime could not perform earlier.
		if (aLocalScrollToTime != -1) {
			scrollToTime(aLocalScrollToTime, false);
		}
	}

	private void reset() {
		// Reset broadcast channels.

		if (aData != null) {
			final int w;
			w = getWidth();

			// Each element spans from aShiftLeft to the full width. Its layout is dropped so that
			// onDraw rebuilds it for the new width.
			for (BroadcastElement[] broadcastChannel : aBroadcastChannels) {
				if (broadcastChannel != null) {
					for (BroadcastElement broadcastElement : broadcastChannel) {
						broadcastElement.in = aShiftLeft;
						broadcastElement.out = w;
						broadcastElement.layout = null;
					}
				}
			}
		}
	}

	protected int lookupChannel(final PointF pLocation) {
		final int channel;
		// Row index from the touch Y plus the scroll offset; for example, y 50 with scrollY 230
		// and a row height of 100 gives row 2.
		channel = ((int) pLocation.y + getScrollY()) / aRowHeight;

		if (aData == null || channel < 0 || aBroadcastChannels.length <= channel) {
			return -1;
		}

		return channel;
	}

	@Override
	protected boolean lookupElement(final PointF pLocation, final BroadcastMarker pMarker) {
		final int channel;
		channel = ((int) pLocation.y + getScrollY()) / aRowHeight;

		if (aData == null || channel < 0 || aBroadcastChannels.length <= channel) {
			return false;
		}

		final BroadcastElement[] elements;
		elements = aBroadcastChannels[channel];

		if (elements != null && elements.length > 0) {
			pMarker.channel = channel;
			// Rows built by this view hold exactly one element, so the broadcast index is 0 and
			// the id comes from the row's current position.
			pMarker.broadcast = 0;
			pMarker.broadcastId = aData.rows[channel].broadcasts[aData.rowPositions[channel]].id;

			return true;
		}

		return false;
	}

	@Override
	protected void invalidate(final BroadcastMarker pMarker) {
		// Invalidate broadcast.

		if (pMarker.fits(this, aBroadcastChannels)) {
			final BroadcastElement broadcastElement;
			broadcastElement = aBroadcastChannels[pMarker.channel][pMarker.broadcast];

			// Invalidates only when the tile overlaps the visible area, set into aRect here.
			aRect.set(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight());
			// The element's rectangle and the visible rectangle are compared in content
			// coordinates, so off-screen tiles cause no redraw.
			if (broadcastElement != null && aRect.left < broadcastElement.out && aRect.right > broadcastElement.in && aRect.bottom > aRowHeight * pMarker.channel
					&& aRect.top < aRowHeight * (pMarker.channel + 1)) {
				invalidate(broadcastElement.in, aRowHeight * pMarker.channel, broadcastElement.out, aRowHeight * (pMarker.channel + 1));
			}
		}
	}

	@Override
	protected void scrollToElement(final BroadcastMarker pMarker) {
		// Scroll to broadcast.

		if (pMarker.fits(this, aBroadcastChannels)) {
			final BroadcastElement broadcastElement;
			final int top, bottom;

			// Create view rectangle.

			aRect.left = getScrollX() + aShiftLeft;
			aRect.top = getScrollY();
			aRect.right = getWidth() + aRect.left - aShiftLeft;
			aRect.bottom = getHeight() + aRect.top;

			// Make broadcast element visible.

			broadcastElement = aBroadcastChannels[pMarker.channel][pMarker.broadcast];
			top = aRowHeight * pMarker.channel;
			bottom = top + aRowHeight;

			if (!aRect.contains(broadcastElement.in, top, broadcastElement.out, bottom)) {
				// Horizontally: if the element is wider than the view, align its left edge;
				// otherwise reveal whichever edge is cut off.
				if (aRect.width() < broadcastElement.out - broadcastElement.in) {
					aRect.offsetTo(broadcastElement.in, aRect.top);
				} else if (aRect.right < broadcastElement.out) {
					aRect.offsetTo(broadcastElement.out - aRect.width(), aRect.top);
				} else if (aRect.left > broadcastElement.in) {
					aRect.offsetTo(broadcastElement.in, aRect.top);
				}

				// Vertically: if the row is above the view, scroll up to the row's top; if it is
				// below, scroll down so the row's bottom meets the view's bottom.
				if (aRect.top > top) {
					aRect.offsetTo(aRect.left, top);
				} else if (aRect.bottom < bottom) {
					aRect.offsetTo(aRect.left, bottom - aRect.height());
				}

				// The left edge is clamped between aShiftLeft and the maximum X plus aShiftLeft.
				// With a maximum X of 0, the scroll X always ends up 0.
				aRect.left = Math.min(getScrollMaxX() + aShiftLeft, Math.max(aRect.left, aShiftLeft));

				buddyJumpScrollTo(aRect.left - aShiftLeft, aRect.top);
			}
		}
	}

	@Override
	public void onBroadcastDataUpdate(final BroadcastDataNG pData) {
		super.onBroadcastDataUpdate(pData);

		// Ignore updates for other data, and updates that arrive before a channels array exists.
		if (aData != pData || aBroadcastChannels == EMPTY_CHANNELS) return;

		final int w = getWidth();

		for (int i = 0; i < pData.rowCount; ++i) {
			final BroadcastChannelNG channel;
			channel = pData.rows[i];

			// A single element is created only for an empty slot whose row exists and whose
			// position is valid within that row's broadcasts; existing elements are kept.
			if (aBroadcastChannels[i] == null && channel != null && pData.rowPositions[i] != -1 && pData.rowPositions[i] < channel.broadcasts.length) {
				final BroadcastElement[] elements;

				elements = new BroadcastElement[] { new BroadcastElement() };
				elements[0].in = aShiftLeft;
				elements[0].out = w;
				aBroadcastChannels[i] = elements;
			}
		}

		postInvalidate();
	}

	@Override
	protected void onDraw(final Canvas pCanvas) {
		BroadcastElement broadcastElement;
		BroadcastChannelNG broadcastChannel;
		BroadcastNG broadcast;
		BroadcastElement[] elements;
		int j, y, h, p, n, t, m;
		int[] state;
		boolean flinging;
		String time;
		float strokeWidth;

		super.onDraw(pCanvas);

		if (aData == null) return;

		flinging = isFlinging();

		pCanvas.getClipBounds(aRect);
		p = 0;
		// n first holds the current time in seconds, which is converted to remote time t; n is
		// reused below.
		n = (int) (System.currentTimeMillis() / 1000);
		t = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote(n);

		// Visible rows come from the clip bounds, with the last row rounded up. For example, a
		// clip of 250 to 720 with 100 px rows gives j=2 and n=8, capped by the channel count.
		j = Math.max(0, aRect.top / aRowHeight);
		n = aRect.bottom / aRowHeight + ((aRect.bottom % aRowHeight) != 0 ? 1 : 0);
		n = Math.min(n, aBroadcastChannels.length);
		// y and h are the tile's top and bottom, inset by aShifting on both sides.
		y = j * aRowHeight + aShifting;
		h = y + aRowHeight - aShifting * 2;

		while (j < n) {
			elements = aBroadcastChannels[j];
			if (elements != null) {
				broadcastChannel = aData.rows[j];

				if (broadcastChannel != null) {
					broadcastElement = elements[0];

					pCanvas.save(Canvas.MATRIX_SAVE_FLAG);
					pCanvas.translate(broadcastElement.in, y);

					broadcast = broadcastChannel.broadcasts[aData.rowPositions[j]];

					// Pressed and focused markers on this row pick the drawable state that is
					// shared by the tile, the overlay and the text.
					if (aPressed.channel == j) {
						if (aFocused.channel == j) {
							state = PRESSED_ENABLED_FOCUSED_STATE_SET;
						} else {
							state = PRESSED_ENABLED_STATE_SET;
						}
					} else if (aFocused.channel == j) {
						state = FOCUSED_STATE_SET;
					} else {
						state = EMPTY_STATE_SET;
					}

					aTileMain.setBounds(0, 0, broadcastElement.out - broadcastElement.in, h - y);
					aTileMain.setState(state);
					aTileMain.draw(pCanvas);

					// Bounds and callback are set only when updateBroadcastDrawable returns true.
					// The image fills aImageWidth inside the tile padding.
					if (updateBroadcastDrawable(broadcastElement, broadcast, flinging)) {
						broadcastElement.drawable.setBounds(aTilePad.left, aTilePad.top, aImageWidth + aTilePad.left, h - y - aTilePad.bottom);
						broadcastElement.drawable.setCallback(this);
					}

					if (broadcastElement.drawable != null) {
						broadcastElement.drawable.draw(pCanvas);
					} else if (aEmptyImage != null) {
						aEmptyImage.setBounds(aTilePad.left, aTilePad.top, aImageWidth + aTilePad.left, h - y - aTilePad.bottom);
						aEmptyImage.draw(pCanvas);
					}

					if (aTileOverlay != null) {
						aTileOverlay.setBounds(0, 0, broadcastElement.out - broadcastElement.in, h - y);
						aTileOverlay.setState(state);
						aTileOverlay.draw(pCanvas);
					}

					// Create text layout and compute its bounds; while flinging at most two layouts are built per frame.

					if (broadcastElement.layout == null) {
						// p counts the layouts built in this frame. A skipped row restores the
						// canvas to balance the save and draws no text or progress; its layout
						// stays null so a later frame builds it.
						if (!(flinging && p > 1)) {
							broadcastElement.layout = buildLayout(broadcastElement, broadcast, state, true);

							p++;
						} else {
							pCanvas.restore();
							j++;
							y += aRowHeight;
							h += aRowHeight;
							continue;
						}
					}

					// Draw text.

					pCanvas.translate(broadcastElement.layoutX, broadcastElement.layoutY);
					broadcastElement.layout.draw(pCanvas);

					// The facts go below the title and get the height that remains above the
					// bottom padding.
					pCanvas.translate(.0f, broadcastElement.layout.getHeight());
					drawFacts(broadcast, pCanvas, broadcastElement.layout.getWidth(), h - aTextPad.bottom - y
							- broadcastElement.layoutY - broadcastElement.layout.getHeight());

					pCanvas.restore();

					// Draw progress bar while the broadcast is running.

					if (broadcast.timeEnd > t && broadcast.time <= t) {
						// The bar is drawn after the restore, so it uses view coordinates, at the
						// bottom left of the text area.
						aTimeProgress.offsetTo(broadcastElement.in + broadcastElement.layoutX, h - aTimeProgress.height() - aTextPad.bottom);
						pCanvas.drawRect(aTimeProgress, mPaintTime);

						pCanvas.save(Canvas.CLIP_SAVE_FLAG);
						pCanvas.clipRect(aTimeProgress);
						// The fill is the elapsed fraction. For example, a start of 1000, an end
						// of 4600 and t of 1900 give 0.25, so 20 of the 80 dp are filled.
						pCanvas.clipRect(aTimeProgress.left, aTimeProgress.top, aTimeProgress.left + ((float) (t - broadcast.time) / (broadcast.timeEnd - broadcast.time))
								* aTimeProgress.width(), aTimeProgress.bottom);
						pCanvas.drawColor(mPaintTime.getColor());
						pCanvas.restore();

						// Whole minutes elapsed; 900 s gives "seit 15 Minuten". Exactly one minute
						// uses the singular phrase.
						m = (t - broadcast.time) / 60;
						if (m == 1) {
							time = "seit einer Minute";
						} else {
							time = String.format(Locale.GERMAN, "seit %d Minuten", m);
						}

						// The stroke width is zeroed for the text and then restored, because the
						// same paint also draws the bar outline.
						strokeWidth = mPaintTime.getStrokeWidth();
						mPaintTime.setStrokeWidth(.0f);

						mPaintTime.getTextBounds(time, 0, time.length(), aTextBounds);
						// The text sits right of the bar after the left padding, with its bottom
						// aligned to the bottom padding.
						pCanvas.drawText(time, broadcastElement.in + broadcastElement.layoutX - aTextBounds.left + aTimeProgress.width() + aTextPad.left, h - aTextPad.bottom
								- aTextBounds.height() - aTextBounds.top, mPaintTime);

						mPaintTime.setStrokeWidth(strokeWidth);
					}
				}
			}

			j++;
			y += aRowHeight;
			h += aRowHeight;
		}
	}

	/**
	 * Returns aDummyLayout when the title is empty or the width is not positive. It also sets the
	 * element's layoutX and layoutY, which onDraw uses as the text offset.
	 */
	private Layout buildLayout(final BroadcastElement pElement, final BroadcastNG pBroadcast, final int[] pState, final boolean pWithLabel) {
		int offset, width, count, i, iN, y;
		Layout layout;
		String title;

		// Process broadcast title

		layout = aDummyLayout;
		title = pBroadcast.title;

		if (title != null && title.length() > 0) {
			offset = pElement.in + aTextPad.left;
			// layoutX is relative to the element's left edge: it lies past the padding and, when
			// pWithLabel is set, past the image, but never left of aLeft.
			pElement.layoutX = Math.max(offset + (pWithLabel ? aImageWidth : 0), aLeft) - pElement.in;
			pElement.layoutY = aTextPad.top;
			offset = pElement.in + pElement.layoutX;
			count = title.length();
			// The width extends to the element's right edge minus the padding, capped by aRight.
			width = Math.min(pElement.out - aTextPad.right, aRight) - offset;
			y = (aRowHeight - aTextPad.top - aTextPad.bottom);

			if (width > 0) {
				// Off tablets, the title becomes a single line cut to fit, ending with an
				// ellipsis.
				if (!TABLET) {
					final char[] buffer;

					// Find cutting position that will cause the text to fit inside the
					// width available.

					buffer = title.toCharArray();
					mTextPaint.getTextBounds(buffer, 0, count, aTextBounds);
					iN = count;

					if (aTextBounds.width() > width) {
						// breakText gives the count that fits. The last kept character becomes an
						// ellipsis, and the count shrinks until the measured width fits.
						iN = mTextPaint.breakText(buffer, 0, count, width, null);

						if (iN > 0) {
							buffer[iN - 1] = '…';

							for (mTextPaint.getTextBounds(buffer, 0, iN, aTextBounds); iN > 1 && aTextBounds.width() > width; mTextPaint.getTextBounds(buffer, 0, iN, aTextBounds)) {
								--iN;
								buffer[iN - 1] = '…';
							}

							// If only the ellipsis would remain, nothing is drawn.
							if (iN == 1) {
								iN = 0;
							}
						}
					}

					return (iN == 0) ? aDummyLayout : (new StaticLayout(new String(buffer, 0, iN), mTextPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false));
				} else {
					SpannableStringBuilder s;
					CharSequence title2;
					DynamicLayout dl;
					// A DynamicLayout reflows as the builder is edited, so the line counts below
					// reflect each change.
					dl = new DynamicLayout((s = new SpannableStringBuilder()), mTextPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, true);
					layout = dl;

					// Date and time are added first to check whether they fit on one line.
					s.append(pBroadcast.getNormalizedDateString()).append(" • ");
					iN = s.length();
					s.append(pBroadcast.getNormalizedTimeString());
					s.setSpan(mSpanExtra, 0, s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

					// When broadcast time/date take more than one line there's not enough space for the other information.

					if (dl.getLineCount() > 1) {
						return aDummyLayout;
					}

					// The time span starts after the separator, at offset iN.
					s.setSpan(mSpanTime, iN, s.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					title2 = TextUtils.ellipsize(title, mTextPaint, width, TextUtils.TruncateAt.END);
					// The title, ellipsized to the width, goes in front on its own line.
					s.insert(0, title2).insert(title2.length(), "\n");
					s.setSpan(mSpanTitle, 0, title2.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

					if (pBroadcast.hasExtra()) {
						s.append(" • " + pBroadcast.getExtra());
					}

					// If more than one line is available make sure that only text will be drawn that fits

					if (dl.getLineBottom(dl.getLineCount() - 1) > y) {
						for (i = dl.getLineCount() - 2; i > 0; --i) {
							if (dl.getLineBottom(i) <= y) {
								s.replace(dl.getLineStart(i), s.length(), TextUtils.ellipsize(s.subSequence(dl.getLineStart(i), s.length()), mTextPaint, width,
										TextUtils.TruncateAt.END));
								break;
							}
						}
					}
				}
			}
		}

		return layout;
	}

	@Override
	public void setData(final BroadcastDataNG pData) {
		// The adapter is detached from the old data before switching, so the old data stops
		// querying this view.
		if (aData != pData) {
			if (aData != null) {
				aData.setLoadDirectionAdapter(null);
			}

			super.setData(pData);

			if (pData != null) {
				pData.setLoadDirectionAdapter(this);
			} else {
				setUsePagingTouchSlop(false);
			}
		}
	}

	@Override
	public int calulateLoadDirection(final BroadcastDataNG pData) {
		// Index of the first visible row, masked by LOAD_DIRECTION_POSITION_MASK, or 0 for data
		// this view does not hold.
		return (aData == pData) ? ((getScrollY() / aRowHeight) & LOAD_DIRECTION_POSITION_MASK) : 0;
	}

	@Override
	public void invalidateDrawable(final Drawable pDrawable) {
		// Image drawables redraw the whole view.
		if (pDrawable instanceof ImageHandler.ImageDrawable) {
			invalidate();
		} else {
			super.invalidateDrawable(pDrawable);
		}
	}

	@Override
	void discard() {
		// Image drawables are discarded before the superclass cleanup, and the shared image cache
		// is trimmed afterwards.
		for (int i = 0; i < aBroadcastChannels.length; ++i) {
			final BroadcastElement[] elements;
			elements = aBroadcastChannels[i];
			if (elements != null) {
				for (int j = 0; j < elements.length; ++j) {
					final BroadcastElement element;
					element = elements[j];
					if (element != null && element.drawable instanceof ImageHandler.ImageDrawable) {
						((ImageHandler.ImageDrawable) element.drawable).discard();
					}
				}
			}
		}

		super.discard();

		ImageHandler.getInstance(getContext()).trim();
	}

}
