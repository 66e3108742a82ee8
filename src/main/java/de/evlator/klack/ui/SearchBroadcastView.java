/*
 * Draws a vertically scrolling list of broadcast tiles for four data types and lets the user
 * scroll, tap and drag them. With program-by-station data each broadcast of the single channel
 * gets its own full-width row. With current/next data each row is a channel showing up to two
 * broadcasts side by side. With genre and search data each row shows one broadcast.
 * onBroadcastDataUpdate and reset compute each tile's horizontal span (in/out), onDraw paints
 * tiles, images, cached text layouts and live progress bars, and calculateNextRefresh tells the
 * base class when those bars next need repainting. A requested scroll time is kept in
 * aLocalScrollToTime and retried from several callbacks until the data allows it to be resolved.
 */
package de.evlator.klack.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import de.evlator.klack.app.AbstractApplication;
import de.evlator.klack.app.AbstractKlackActivity;
import de.evlator.klack.model.ImageHandler;
import de.evlator.klack.model.broadcast.BroadcastChannelNG;
import de.evlator.klack.model.broadcast.BroadcastDataNG;
import de.evlator.klack.model.broadcast.BroadcastFactoryNG;
import de.evlator.klack.model.broadcast.BroadcastNG;
import de.evlator.klack.model.broadcast.IBroadcastLoadDirectionAdapter;
import de.evlator.klack.model.session.AbstractSession;
import de.evlator.net.http.HttpClientTask;
import de.evlator.ui.util.GraphicUtils;
import de.evlator.ui.util.MetricUtil;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SearchBroadcastView extends AbstractBroadcastView implements IBroadcastLoadDirectionAdapter {

	/**
	 * Holds either an in-flight HttpClientTask or a loaded Bitmap per key; clearImages aborts or
	 * recycles every entry while holding the map's lock.
	 */
	private Map<String, Object> aBitmaps = new HashMap<String, Object>();

	Rect aTextBounds = new Rect();

	/**
	 * Right and left text limits used by buildLayout, recomputed in onSizeChanged whenever the
	 * width changes.
	 */
	private int aRight;
	private int aLeft;
	private int aImageWidth;
	private Scroller aDragScroller;

	/**
	 * Fixed 68x8 dp bar that is moved onto each running broadcast in onDraw; its width also sets
	 * the refresh step in calculateNextRefresh.
	 */
	private Rect aTimeProgress;
	/**
	 * Pending scroll target in local seconds, or -1 when none; it survives until scrollToTime can
	 * resolve it or a scroll in progress cancels it.
	 */
	private int aLocalScrollToTime = -1;
	/**
	 * Position of the last touch event handled by the horizontal row drag, in view coordinates.
	 */
	private PointF aTouchPoint = new PointF();
	/**
	 * Bounds for aDragX, set when a drag starts; the drag offset is clamped to [aDragMin,
	 * aDragMax].
	 */
	private int aDragMax;
	private int aDragMin;
	private int aDragX;
	/**
	 * True only while a current/next row is being dragged sideways; onDraw then shifts row
	 * aDragChannel by aDragX.
	 */
	private boolean aDragging;
	/**
	 * Four times the platform slop, so a horizontal row drag needs a clearly deliberate sideways
	 * move before it takes over from vertical scrolling.
	 */
	private int aTouchSlop;
	/**
	 * Row under the last ACTION_DOWN in current/next mode, or -1 when the touch missed every row.
	 */
	private int aDragChannel = -1;

	public SearchBroadcastView(Context aContext) {
		super(aContext);
		initialize();
	}

	public SearchBroadcastView(Context aContext, AttributeSet aAttr) {
		super(aContext, aAttr);
		initialize();
	}

	public SearchBroadcastView(Context aContext, AttributeSet aAttr, int aDefStyle) {
		super(aContext, aAttr, aDefStyle);
		initialize();
	}
	
	private void initialize() {
		// Image column width in pixels, 160 dp scaled by density: 480 px at density 3.0.
		aImageWidth = Math.round(160 * getResources().getDisplayMetrics().density);
		aTouchSlop = 4* ViewConfiguration.get(getContext()).getScaledTouchSlop();
		aDragScroller = new Scroller(getContext());

		aTimeProgress = new Rect();
		aTimeProgress.set(0, 0, MetricUtil.dpToPx(68, getContext()), MetricUtil.dpToPx(8, getContext()));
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
		// Content height minus view height plus the top shift. For example 20 rows of 100 px in an
		// 800 px view give 2000 - 800 + 0 = 1200.
		return getChannelCount() * aRowHeight - getHeight() + aShiftTop;
	}

	@Override
	protected int getChannelCount() {
		// For a single station every broadcast is its own row, so the row count is the number of
		// broadcasts rather than the number of channels.
		if (aData != null && aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION && aData.rows.length == 1 &&
				aData.rows[0] != null) {
			return aData.rows[0].broadcasts.length;
		} 
		return super.getChannelCount();
	}

	@Override
	protected void doScrollToTime(int aTs, boolean aForce) {
		// Only records the time. A later scrollToTime call from computeScroll, onSizeChanged or
		// onBroadcastDataUpdate turns it into a scroll position.
		aLocalScrollToTime = aTs;
		if (aForce) scrollToBegin();
	}
	@Override
	public void scrollToTime(int aTs, boolean aForce) {
		// Current/next rows are channels, not times, so there is no row to seek to; the request is
		// dropped unless forced.
		if (aData == null || aData.type == BroadcastDataNG.TYPE_CURRENT_NEXT) {
			if (aForce) scrollToBegin();
		} else if (aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION) {
			// Until loading is done the row for the time may not exist yet, so the request stays
			// pending for a later retry.
			if (aData.done == 1) {
				final int lRemote = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote(aTs);
				BroadcastChannelNG lChannel = aData.rows[0];
				if (lChannel != null) {
					for (int j = 0; j < lChannel.broadcasts.length; ++j) {
						BroadcastNG lBroadcast =lChannel.broadcasts[j];
						// A broadcast covers the half-open range [time, timeEnd); the first row
						// containing the remote time wins and the request is consumed.
						if (lBroadcast.time <= lRemote && lBroadcast.timeEnd > lRemote) {
							buddyScrollTo(getScrollX(), j * aRowHeight);
							aLocalScrollToTime = -1;
							return;
						}
					}
					// No broadcast covers the time, so the request is dropped rather than retried
					// forever.
					aLocalScrollToTime = -1;
				} else {
					aLocalScrollToTime = aTs;
				}
			} else {
				aLocalScrollToTime = aTs;
			}
		} else if (aData.type == BroadcastDataNG.TYPE_BROADCAST_GENRE || aData.type == BroadcastDataNG.TYPE_BROADCAST_SEARCH) {
			// Left pending here; onScrollChanged clears it once the scroll started below is
			// running.
			aLocalScrollToTime = aTs;
			final int lRemote = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote(aTs);
			for (int i = 0; i < aData.rows.length; ++i) {
				// Each row shows the broadcast at its rowPositions index, and that one's start
				// time is compared with the target.
				BroadcastNG aBroadcast = aData.rows[i].broadcasts[aData.rowPositions[i]];
				if (aBroadcast.time == lRemote) {
					buddyScrollTo(getScrollX(), i * aRowHeight);
					break;
				} else if (aBroadcast.time > lRemote) {
					if (i > 0) {
						--i;
					}

					int to = aData.rows[i].broadcasts[aData.rowPositions[i]].time;
					// Steps back over earlier rows with the same start time so the first of them
					// is shown. Target 25 with row times 10,20,20,30: row 3 (30) is first later, i
					// becomes 2, then row 1 (also 20) gives i = 1, and the scroll goes to row 1.
					for (int j = i; j > 0 && aData.rows[j - 1].broadcasts[aData.rowPositions[j - 1]].time == to; --j) {
						i = j - 1;
					}

					buddyScrollTo(getScrollX(), i * aRowHeight);
					break;
				}
			}
		}
	}

	@Override
	protected void onScrollChanged(int aL, int aT, int aOldL, int aOldT) {
		super.onScrollChanged(aL, aT, aOldL, aOldT);

		// Any running scroll, whether the user's or an animation's, cancels a pending time seek.
		if (isScrolling()) aLocalScrollToTime = -1;
	}
	
	@Override
	protected void onSizeChanged(int aW, int aH, int aOW, int aOH) {
		super.onSizeChanged(aW, aH, aOW, aOH);
		// Tile spans and text limits depend only on the width, so height-only changes keep them.
		if (aW != aOW) {
			reset();
			// With getScrollMaxX at 0 this is the view width plus about 1 dp; buildLayout clips
			// text at this edge.
			aRight = getScrollMaxX() + getWidth() + Math.round(getResources().getDisplayMetrics().density);
			aLeft = Math.round(getResources().getDisplayMetrics().density) + aShiftLeft;
		}
		if (aLocalScrollToTime != -1) {
			// A new height changes getScrollMaxY, so a pending seek is retried.
			scrollToTime(aLocalScrollToTime, false);
		}
	}

	private void reset() {
		int lMaxWidth = 2;
		Rect lTempRect = new Rect();
		if (aData != null) {
			if (aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION) {

				if (aBroadcastChannels.length > 0 && aBroadcastChannels[0] != null) {
					// Each single-station row spans from aShiftLeft to the view's right edge;
					// clearing layout forces onDraw to rebuild the text for the new width.
					lTempRect.set(aShiftLeft, 0, getWidth(), aRowHeight);
					// normal item without image
					for (BroadcastElement lBroadcastElement : aBroadcastChannels[0]) {
						lBroadcastElement.in = lTempRect.left;
						lBroadcastElement.out = lTempRect.right;
						lBroadcastElement.layout = null;
					}

				}
			} else {
				boolean lLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
				if (aData.type == BroadcastDataNG.TYPE_CURRENT_NEXT) {
					// Current/next splits the text area into two equal tiles: width minus shift
					// minus one image (portrait) or two images (landscape), halved.
					lTempRect.set(0, 0, (getWidth() - aShiftLeft - (lLandscape ? lMaxWidth : 1) * aImageWidth) / 2, aRowHeight);
				} else {
					lTempRect.set(0, 0, getWidth() - aShiftLeft - aImageWidth, aRowHeight);
				}

				int lMax = 1;
				for (BroadcastElement[] lBroadcastElements : aBroadcastChannels) {
					if (lBroadcastElements != null) {
						lMax = 1;
						for (BroadcastElement aBroadcastElement : lBroadcastElements) {
							aBroadcastElement.in = lTempRect.left + aShiftLeft + aShifting;
							// Only the first tile of a portrait row carries the image width; in
							// landscape every tile does. Portrait 1080 px with 480 px images gives
							// tile width (1080 - 480) / 2 = 300, so tile 0 spans 0..780 and tile 1
							// spans 780..1080, each inset by aShifting.
							aBroadcastElement.out = lTempRect.right + aShiftLeft + ((!lLandscape && lMax != 1)?0:aImageWidth) - aShifting;
							aBroadcastElement.layout = null;
	
							// Advances by the same width as the tile just placed, so tiles touch
							// without gaps.
							lTempRect.offset(lTempRect.width() + ((!lLandscape && lMax != 1)?0:aImageWidth), 0);
							++lMax;	
						}
						// Rewinds to x = 0 so the next row starts at the left again.
						lTempRect.offset(-lTempRect.left, 0);
					}
				}
			}
		}
	}

	protected int lookupChannel(PointF aPoint) {
		int lY = (int) aPoint.y;
		// Converts from view to content coordinates; only the row matters, x is ignored.
		lY += getScrollY();

		// channel
		int lChannel = lY / aRowHeight;

		boolean lFound = true;
		if (aData == null) {
			lFound = false;
		} else if (aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION) {
			// A single-station row is valid only when it indexes an existing broadcast of channel
			// 0.
			if (lChannel < 0 || aBroadcastChannels.length <= 0 || aBroadcastChannels[0] == null || aBroadcastChannels[0].length <= lChannel) {
				lFound = false;
			}
		} else {
			// In the other modes a row is valid if its channel slot exists, even if that slot is
			// null.
			if (lChannel < 0 || aBroadcastChannels.length <= lChannel) {
				lFound = false;
			}
		}

		if (lFound) {
			return lChannel;
		}
		
		return -1;
	}
	@Override
	protected boolean lookupElement(PointF aPoint, BroadcastMarker aRet) {
		int lX = (int) aPoint.x;
		int lY = (int) aPoint.y;
		lX += getScrollX();
		lY += getScrollY();

		// channel
		int lChannel = lY / aRowHeight;

		boolean lFound = false;
		if (aData == null) {
			lFound = false;
		} else if (aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION) {
			// Row index maps straight to the broadcast, and channel is always 0 in this mode.
			if (lChannel < 0 || aBroadcastChannels.length <= 0 || aBroadcastChannels[0] == null || aBroadcastChannels[0].length <= lChannel) {
				lFound = false;
			} else {
				lFound = true;
				aRet.channel = 0;
				aRet.broadcast = lChannel;
				aRet.broadcastId = aData.rows[0].broadcasts[lChannel].id;
			}
		} else if (aData.type == BroadcastDataNG.TYPE_CURRENT_NEXT || aData.type == BroadcastDataNG.TYPE_BROADCAST_GENRE || aData.type == BroadcastDataNG.TYPE_BROADCAST_SEARCH) {
			if (lChannel < 0 || aBroadcastChannels.length <= lChannel) {
				lFound = false;
			} else {
				BroadcastElement[] lChannels = aBroadcastChannels[lChannel];

				// broadcast
				int lBroadcast = 0;
				int lLength = lChannels!=null?lChannels.length:0;
				lFound = false;
				while (lBroadcast < lLength) {
					// The hit test uses the unshifted in/out spans, so a dragged row is tested at
					// its resting position.
					if (lChannels[lBroadcast].in <= lX && lChannels[lBroadcast].out > lX) {
						lFound = true;
						break;
					}

					++lBroadcast;
				}

				if (lFound) {
					aRet.channel = lChannel;
					aRet.broadcast = lBroadcast;
					// Element indices count from the row's visible start, so rowPositions is added
					// to reach the broadcast in the full channel list.
					aRet.broadcastId = aData.rows[lChannel].broadcasts[aData.rowPositions[lChannel] + lBroadcast].id;
				}
			}
		}

		return lFound;
	}
	
	@Override
	protected void invalidate(BroadcastMarker aElement) {
		// Invalidates only when the element overlaps the visible area, set into aRect here.
		if (aElement.fits(this, aBroadcastChannels)) {
			// Visible area in content coordinates, used to skip invalidation of tiles that are
			// fully off screen.
			aRect.set(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight());
			BroadcastElement lElement = aBroadcastChannels[aElement.channel][aElement.broadcast];
			if (aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION) {
				// In single-station mode the vertical slot comes from the broadcast index; in the
				// other modes it comes from the channel index.
				if (lElement != null && aRect.left < lElement.out && aRect.right > lElement.in &&
							aRect.bottom > aRowHeight * aElement.broadcast && aRect.top < aRowHeight * (aElement.broadcast + 1)) {
					invalidate(lElement.in, aRowHeight * aElement.broadcast, lElement.out, aRowHeight * (aElement.broadcast + 1));
				}
			} else if (aData.type == BroadcastDataNG.TYPE_CURRENT_NEXT || aData.type == BroadcastDataNG.TYPE_BROADCAST_GENRE || aData.type == BroadcastDataNG.TYPE_BROADCAST_SEARCH) {
				if (lElement != null && aRect.left < lElement.out && aRect.right > lElement.in &&
							aRect.bottom > aRowHeight * aElement.channel && aRect.top < aRowHeight * (aElement.channel + 1)) {
					invalidate(lElement.in, aRowHeight * aElement.channel, lElement.out, aRowHeight * (aElement.channel + 1));
				}
			}
		}
	}
	@Override
	protected void scrollToElement(BroadcastMarker aElement) {
		// Viewport in content coordinates, excluding the left shift area, so a tile is aligned
		// with the usable width.
		if (aElement.fits(this, aBroadcastChannels)) {
			aRect.left = getScrollX() + aShiftLeft;
			aRect.top = getScrollY();
			aRect.right = getWidth() + aRect.left - aShiftLeft;
			aRect.bottom = getHeight() + aRect.top;

			BroadcastElement lElement = aBroadcastChannels[aElement.channel][aElement.broadcast];

			// Same row rule as invalidate: broadcast index for single-station data, channel index
			// otherwise.
			int lTop = aRowHeight * (aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION ? aElement.broadcast : aElement.channel);
			int lBottom = lTop + aRowHeight;
			if (!aRect.contains(lElement.in, lTop, lElement.out, lBottom)) {
				// A tile wider than the viewport is aligned by its left edge; otherwise the
				// viewport moves just enough to bring in whichever edge sticks out.
				if (aRect.width() < lElement.out - lElement.in) {
					aRect.offsetTo(lElement.in, aRect.top);
				} else if (aRect.right < lElement.out) {
					aRect.offsetTo(lElement.out - aRect.width(), aRect.top);
				} else if (aRect.left > lElement.in) {
					aRect.offsetTo(lElement.in, aRect.top);
				}

				// Vertical alignment is minimal as well: scroll up to show the top, or down until
				// the bottom edge fits.
				if (aRect.top > lTop) {
					aRect.offsetTo(aRect.left, lTop);
				} else if (aRect.bottom < lBottom) {
					aRect.offsetTo(aRect.left, lBottom - aRect.height());
				}

				// Clamps the left edge into [aShiftLeft, getScrollMaxX() + aShiftLeft]; with
				// getScrollMaxX returning 0 this always yields aShiftLeft, so only the vertical
				// offset changes.
				aRect.left = Math.min(getScrollMaxX() + aShiftLeft, Math.max(aRect.left, aShiftLeft));
				
				buddyJumpScrollTo(aRect.left - aShiftLeft, aRect.top);
			}
		}
	}

	@Override
	protected long calculateNextRefresh() {
		if (aData != null) {
			aRect.left = getScrollX();
			aRect.top = getScrollY();

			aRect.right = aRect.left + getWidth();
			aRect.bottom = aRect.top + getHeight();

			if (!aRect.isEmpty()) {
				long lProgressTime = -1;
				// Index of the first visible row after removing the top shift; the scan below
				// covers that row through the last partly visible row.
				int lPos = (aRect.top - aShiftTop) / aRowHeight;

				if (aData.type != BroadcastDataNG.TYPE_BROADCAST_GENRE && aData.type != BroadcastDataNG.TYPE_CURRENT_NEXT && aData.type != BroadcastDataNG.TYPE_BROADCAST_SEARCH) {
					if (aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION) {
						// Now is mapped to the remote clock so it can be compared with broadcast
						// times.
						long lNow = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote((int) (System.currentTimeMillis() / 1000L));
						if (lNow > 0 &&
							lPos >= 0 && aData.rows.length > 0 && aData.rows[0] != null && aData.rows[0].broadcasts.length > lPos) {

							int lDuration = 0;
							int lStart = 0;

							BroadcastNG lTBroadcasts[] = aData.rows[0].broadcasts;
							BroadcastNG lTempBroadcast = null;
							// Rounds the visible row count up: a 750 px view with 100 px rows
							// scans 7 + 1 = 8 rows, capped at the broadcast count.
							int lEnd = Math.min(lTBroadcasts.length, lPos + aRect.height() / aRowHeight + (aRect.height() % aRowHeight != 0?1:0));

							for (; lPos < lEnd; ++lPos) {
								lTempBroadcast = lTBroadcasts[lPos];
								// A future broadcast records its start, so the last one scanned is
								// kept; a running one contributes its duration, and the longest
								// wins.
								if (lTempBroadcast.time > lNow) {
									lStart = lTempBroadcast.time;
								} else if (lTempBroadcast.timeEnd > lNow) {
									lDuration = Math.max(lTempBroadcast.timeEnd - lTempBroadcast.time, lDuration);
								}
							}

							if (lDuration != 0) {
								// One step per progress-bar pixel of the longest running
								// broadcast, in milliseconds: 3600 s over a 204 px bar gives 17647.
								lProgressTime = lDuration * 1000L / aTimeProgress.width();
							} else if (lStart != 0) {
								// Nothing is running, so the next refresh is when the recorded
								// future broadcast begins, converted to milliseconds.
								lProgressTime = (lStart - lNow) * 1000L;
							}
						}
					}
				} else {
					// Current/next rows show up to two broadcasts, so both are checked; the other
					// modes show one.
					int lMaxWidth = aData.type == BroadcastDataNG.TYPE_CURRENT_NEXT ? 2 : 1;
					long lNow = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote((int) (System.currentTimeMillis() / 1000L)); 
					if (lNow > 0 && 
						lPos >= 0 && aData.rows.length > lPos) {

						int lDuration = 0;
						int lStart = 0;

						BroadcastChannelNG lChannel = null;
						BroadcastNG lTempBroadcast = null;
						int lEnd = Math.min(aData.rows.length, lPos + aRect.height() / aRowHeight + (aRect.height() % aRowHeight != 0?1:0));

						for (; lPos < lEnd; ++lPos) {
							lChannel = aData.rows[lPos];
							// Rows without a channel, or with no position, have nothing displayed
							// and are skipped.
							if (lChannel == null || aData.rowPositions[lPos] == -1) continue;
							BroadcastNG lTBroadcasts[] = lChannel.broadcasts;
							if (lTBroadcasts.length > aData.rowPositions[lPos]) {
								for (int x = 0; x < lMaxWidth; ++x) {
									if (lTBroadcasts.length <= aData.rowPositions[lPos] + x) break;
									lTempBroadcast = lTBroadcasts[aData.rowPositions[lPos] + x];
									if (lTempBroadcast.time > lNow) {
										lStart = lTempBroadcast.time;
									} else if (lTempBroadcast.timeEnd > lNow) {
										lDuration = Math.max(lTempBroadcast.timeEnd - lTempBroadcast.time, lDuration);
									} 
								}
							}
						}

						if (lDuration != 0) {
							// Same per-pixel step as above: a 5400 s broadcast over a 204 px bar
							// needs a repaint every 26470 ms.
							lProgressTime = lDuration * 1000L / aTimeProgress.width();
						} else if (lStart != 0) {
							lProgressTime = (lStart - lNow) * 1000L;
						}
					}
				}
			
				return lProgressTime;
			}
		}
		
		return -1;
	}

	@Override
	protected void clearImages(){
		synchronized (aBitmaps) {
			// Entries are either downloads, which are aborted, or decoded bitmaps, which are
			// recycled; the map is then emptied under the same lock.
			for (Object lImage : aBitmaps.values()) {
				if (lImage instanceof HttpClientTask) {
					((HttpClientTask) lImage).abort();
				} else if (lImage instanceof Bitmap){
					((Bitmap)lImage).recycle();
				}
			}
			aBitmaps.clear();
		}
	}

	@Override
	public void onBroadcastDataUpdate(BroadcastDataNG aData) {
		super.onBroadcastDataUpdate(aData);
		// Updates for a data object no longer shown are ignored after the base class has seen
		// them.
		if (this.aData != aData) return;

		Rect lTempRect = new Rect();
	
		if (aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION) {
			if (aData.rows.length > 0) {
					BroadcastChannelNG lChannel = aData.rows[0];
					// One element per broadcast, each spanning the full row from aShiftLeft to the
					// view's right edge; this replaces the whole channel 0 array.
					if (lChannel != null && lChannel.broadcasts.length >= 0) {
						lTempRect.set(aShiftLeft, 0, getWidth(), aRowHeight);

						BroadcastElement[] lTBroadcastElements = new BroadcastElement[lChannel.broadcasts.length];

						BroadcastElement lElement;
						for (int lCount = 0; lCount < lTBroadcastElements.length; ++lCount) {
							lElement = new BroadcastElement();
							lTBroadcastElements[lCount] = lElement;

							lElement.in = lTempRect.left;
							lElement.out = lTempRect.right;
						}

						aBroadcastChannels[0] = lTBroadcastElements;
					}

					// scrollToTime scrolls the view, so it is only retried here on the main
					// thread; off-thread updates leave it to computeScroll.
					if (aLocalScrollToTime != -1 && getContext().getMainLooper().getThread() == Thread.currentThread()) {
						scrollToTime(aLocalScrollToTime, false);
					}
			}
		} else {
			int lMaxWidth = aData.type == BroadcastDataNG.TYPE_CURRENT_NEXT ? 2 : 1;
			boolean lLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			// Tile width as in reset: the text area split over lMaxWidth tiles after subtracting
			// the images. Genre and search rows get a single tile.
			lTempRect.set(0, 0, (getWidth() - aShiftLeft - (lLandscape ? lMaxWidth : 1) * aImageWidth) / lMaxWidth, aRowHeight);

			if (aData.type != BroadcastDataNG.TYPE_BROADCAST_GENRE && aData.type != BroadcastDataNG.TYPE_BROADCAST_SEARCH) {
				// Current/next keeps the array in step with the row count via Helper.resize.
				aBroadcastChannels = Helper.resize(aBroadcastChannels, aData.rows.length);
			} else {
				if (aData.rows.length != aBroadcastChannels.length) {
					// Genre and search get a new, all-null array when the row count changes, so
					// every row is rebuilt below.
					aBroadcastChannels = new BroadcastElement[aData.rows.length][];
				}
			}

			for (int lPos2 = 0; lPos2 < aData.rows.length; ++lPos2) {
				// Rows that already have elements keep them, including their cached layouts and
				// drawables.
				if (aBroadcastChannels[lPos2] != null) continue;

				BroadcastChannelNG aChannel = aData.rows[lPos2];
				BroadcastElement[] lTBroadcastElements = null;
				// A null channel or negative position leaves the row null so a later update can
				// fill it; a position past the end gets the shared EMPTY_CHANNEL.
				if (aChannel != null && aData.rowPositions[lPos2] >= 0) {
					int lCount2 = 0;
					if (aChannel.broadcasts.length > aData.rowPositions[lPos2]) {
						lCount2 = Math.min(lMaxWidth, aChannel.broadcasts.length - aData.rowPositions[lPos2]);
	
						lTBroadcastElements = new BroadcastElement[lCount2];
						BroadcastElement lElement;
						for (int lCount = 0; lCount < lTBroadcastElements.length; ++lCount) {
							lElement = new BroadcastElement();
							lElement.in = lTempRect.left + aShiftLeft + aShifting;
							lElement.out = lTempRect.right + aShiftLeft + ((!lLandscape && lCount != 0)? 0 : aImageWidth) - aShifting; 
							lTBroadcastElements[lCount] = lElement;
							lTempRect.offset(lTempRect.width() + ((!lLandscape && lCount != 0)? 0 : aImageWidth), 0);
						}
					} else {
						lTBroadcastElements = EMPTY_CHANNEL;
					}

					aBroadcastChannels[lPos2] = lTBroadcastElements;
					if (aData.type != BroadcastDataNG.TYPE_BROADCAST_GENRE && aData.type != BroadcastDataNG.TYPE_BROADCAST_SEARCH) {
						// In current/next mode later rows of the same channel id share this exact
						// element array rather than getting their own copy.
						for (int lPos3 = lPos2 + 1; lPos3 <  aData.rows.length; ++lPos3) {
							if (aData.rowChannelIds[lPos3] == aChannel.channelId) {
								aBroadcastChannels[lPos3] = lTBroadcastElements;
							}
						}
					}
					// Rewinds to x = 0 for the next row's tiles.
					lTempRect.offset(-lTempRect.left, 0);
				}
			}
		}
		// postInvalidate is used because this update may arrive off the UI thread.
		postInvalidate();
	}
	@Override
	public void computeScroll() {
		super.computeScroll();

		// Once a scroll animation has finished, a pending time seek is tried again.
		if (aLocalScrollToTime != -1 && !isScrolling()) {
			scrollToTime(aLocalScrollToTime, false);
		}
	}
	@Override
	protected void onDraw(Canvas aCanvas) {
		super.onDraw(aCanvas);
		if (aData == null) return;

		final boolean lFlinging = isFlinging();
		boolean lLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// Remote-clock now, used to find the running broadcast and its elapsed share.
		int lNow = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote((int) (System.currentTimeMillis() / 1000L)); 

		int lCount = 0;

		// Clip bounds are in content coordinates and limit drawing to rows that intersect them.
		aCanvas.getClipBounds(aRect);

		BroadcastChannelNG lChannel = null;
		BroadcastElement[] lElements = null;
		BroadcastNG lBroadcast = null;
											
		int lPos = 0;
		int lPos3 = 0;
		int lPos2 = 0;

		AbstractSession lSession = AbstractApplication.getSession(getContext());
		if (aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION) {
			if (aData.rows.length > 0) {
				lChannel = aData.rows[0];
				lElements = aBroadcastChannels[0];

				if (lChannel != null && lElements != null) {
					// First row touching the clip. With 100 px rows and aShifting 4, row 3's tile
					// runs from y 304 to 396.
					lPos = Math.max(0, aRect.top / aRowHeight);
					lPos3 = lPos * aRowHeight + aShifting;
					lPos2 = lPos3 + aRowHeight - aShifting * 2;

					// Last row is rounded up so a partly visible bottom row is still drawn: clip
					// bottom 950 with 100 px rows gives 10.
					int lEnd = Math.min(aRect.bottom / aRowHeight + (aRect.bottom % aRowHeight != 0?1:0), lChannel.broadcasts.length);

					int[] lState = null;

					while (lPos < lEnd) {
						BroadcastElement lElement = lElements[lPos];
						if (aRect.intersects(lElement.in, lPos3, lElement.out, lPos2)) {
							aCanvas.save(Canvas.MATRIX_SAVE_FLAG);

							aCanvas.translate(lElement.in,
											  lPos3);

							lBroadcast = lChannel.broadcasts[lPos];
							// State picks the tile drawable look: pressed and focused follow
							// aPressed/aFocused, and selected means the session has a watch item
							// for this broadcast.
							if (aPressed.broadcastId == lBroadcast.id && aPressed.broadcast == lPos) {
								if (lSession == null || lSession.getUserWatchItemById(lBroadcast.id) == null) {
									if (aFocused.broadcastId == lBroadcast.id && aFocused.broadcast == lPos) {
										lState = PRESSED_ENABLED_FOCUSED_STATE_SET;
									} else {
										lState = PRESSED_ENABLED_STATE_SET;
									}
								} else {
									if (aFocused.broadcastId == lBroadcast.id) {
										lState = PRESSED_ENABLED_FOCUSED_SELECTED_STATE_SET;
									} else {
										lState = PRESSED_SELECTED_STATE_SET;
									}
								}
							} else if (lSession == null || lSession.getUserWatchItemById(lBroadcast.id) == null) {
								if (aFocused.broadcastId == lBroadcast.id && aFocused.broadcast == lPos) {
									lState = FOCUSED_STATE_SET;
								} else {
									lState = EMPTY_STATE_SET;
								}
							} else {
								if (aFocused.broadcastId == lBroadcast.id && aFocused.broadcast == lPos) {
									lState = FOCUSED_SELECTED_STATE_SET;
								} else {
									lState = ENABLED_SELECTED_STATE_SET;
								}
							}

							// background and text
							aTileMain.setBounds(0, 0, lElement.out - lElement.in, lPos2 - lPos3);
							aTileMain.setState(lState);
							aTileMain.draw(aCanvas);
							if (lLandscape || lPos == 0 || aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION) {
								// When updateBroadcastDrawable returns true the drawable is sized
								// to the image column and given this view as callback, so its
								// redraw requests reach invalidateDrawable.
								if (updateBroadcastDrawable(lElement, lBroadcast, lFlinging)) {
									lElement.drawable.setBounds(aTilePad.left, 
										aTilePad.top, aImageWidth + aTilePad.left, 
										(lPos2 - lPos3) - aTilePad.bottom);
									lElement.drawable.setCallback(this);
								}
								
								if (lElement.drawable != null) {
									lElement.drawable.draw(aCanvas);
								} else if (aEmptyImage != null) {
									aEmptyImage.setBounds(aTilePad.left,
											aTilePad.top,
											aImageWidth + aTilePad.left,
											(lPos2 - lPos3) - aTilePad.bottom);
									aEmptyImage.draw(aCanvas);
								}
							}
							if (aTileOverlay != null) {
								aTileOverlay.setBounds(0, 0, lElement.out - lElement.in, lPos2 - lPos3);
								aTileOverlay.setState(lState);
								aTileOverlay.draw(aCanvas);
							}

							// Layouts are built lazily and cached on the element until reset or a
							// data update clears them.
							if (lElement.layout == null) {
								// while flinging only a limited number of layouts is built per frame
								if (lFlinging && lCount > 1) {
									aCanvas.restore();
									// The skipped row still advances its y bounds exactly like the
									// normal loop end, after restoring the canvas saved above.
									++lPos;
									lPos3 += aRowHeight;
									lPos2 += aRowHeight;
									continue;
								}
								lElement.layout = buildLayout(lElement, lBroadcast, lState, lPos == 0 || lLandscape || aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION);
								++lCount;
							}

							// The canvas is already at the tile origin; layoutX/layoutY move it to
							// the text origin computed by buildLayout.
							aCanvas.translate(lElement.layoutX, lElement.layoutY);
							
							lElement.layout.draw(aCanvas);
							aCanvas.translate(0, lElement.layout.getHeight());
							
							// Facts are drawn below the title layout and get the height left
							// between it and the bottom text padding.
							drawFacts(lBroadcast, aCanvas, lElement.layout.getWidth(), lPos2 - aTextPad.bottom - lPos3 - lElement.layoutY - lElement.layout.getHeight());

							aCanvas.restore();
							// Only the broadcast running now gets a progress bar and an
							// elapsed-minutes label.
							if (lBroadcast.timeEnd > lNow && lBroadcast.time <= lNow) {
								aTimeProgress.offsetTo(lElement.in + lElement.layoutX, lPos2 - aTimeProgress.height() - aTextPad.bottom);
								aCanvas.drawRect(aTimeProgress, mPaintTime);

								aCanvas.save(Canvas.CLIP_SAVE_FLAG);
								aCanvas.clipRect(aTimeProgress);
								// The outline is drawn first, then the elapsed part is filled by
								// clipping. Start 1000, end 4600, now 2800 fills 50 %, which is 34
								// of 68 dp.
								aCanvas.clipRect(aTimeProgress.left , aTimeProgress.top,
													aTimeProgress.left + ((float) (lNow - lBroadcast.time) / (lBroadcast.timeEnd - lBroadcast.time)) * aTimeProgress.width(), aTimeProgress.bottom);
								aCanvas.drawColor(mPaintTime.getColor());

								aCanvas.restore();

								// Elapsed whole minutes, truncated: 1800 s gives 30.
								int lMinutes = (lNow - lBroadcast.time) / 60;

								String lString = String.format(Locale.GERMAN, "seit %d min", lMinutes);
								// The stroke width is zeroed while measuring and drawing the text
								// and restored afterwards so the bar outline keeps its width.
								float lTempWidth = mPaintTime.getStrokeWidth();
								mPaintTime.setStrokeWidth(0);
								mPaintTime.getTextBounds(lString, 0, lString.length(), aTextBounds);
								aCanvas.drawText(lString, 
												 lElement.in + lElement.layoutX - aTextBounds.left + aTimeProgress.width() + aTextPad.left, lPos2 - aTextPad.bottom - aTextBounds.height() - aTextBounds.top,
												 mPaintTime);
								mPaintTime.setStrokeWidth(lTempWidth);
							}
						}

						++lPos;
						lPos3 += aRowHeight;
						lPos2 += aRowHeight;
					}
				}
			}
		} else {
			lPos = Math.max(0, aRect.top / aRowHeight);
			lPos3 = lPos * aRowHeight + aShifting;
			lPos2 = lPos3 + aRowHeight - aShifting * 2;

			int lEnd = Math.min(aRect.bottom / aRowHeight + (aRect.bottom % aRowHeight != 0?1:0), aBroadcastChannels.length);

			// Horizontal offset of a dragged row; every tile, hit box and progress bar in that row
			// is shifted by it.
			int lShift = 0;
			int[] lState = null;

			while (lPos < lEnd) {
				lElements = aBroadcastChannels[lPos];
				if (lElements == null) {
					++lPos;
					lPos3 += aRowHeight;
					lPos2 += aRowHeight;
		
					continue;
				}

				lChannel = aData.rows[lPos];
				lShift = 0;
				if (aDragging && aDragChannel == lPos) {
					lShift = aDragX;
				}

				int lBroadcastEnd = 0;
				if (lChannel != null) {
					// Caps the tiles at the broadcasts left after the row's position, so a shared
					// array never reads past the channel's list.
					lBroadcastEnd = Math.min(lElements.length, lChannel.broadcasts.length - aData.rowPositions[lPos]);
				}

				lCount = 0;
				while (lCount < lBroadcastEnd) {
					BroadcastElement lElement = lElements[lCount];
					if (aRect.intersects(lElement.in + lShift, lPos3, lElement.out + lShift, lPos2)) {
						aCanvas.save(Canvas.MATRIX_SAVE_FLAG);

						aCanvas.translate(lElement.in + lShift,
										  lPos3);

						lBroadcast = lChannel.broadcasts[aData.rowPositions[lPos] + lCount];

						if (aPressed.broadcastId == lBroadcast.id && aPressed.channel == lPos) {
							if (lSession == null || lSession.getUserWatchItemById(lBroadcast.id) == null) {
								if (aFocused.broadcastId == lBroadcast.id && aFocused.channel == lPos) {
									lState = PRESSED_ENABLED_FOCUSED_STATE_SET;
								} else {
									lState = PRESSED_ENABLED_STATE_SET;
								}
							} else {
								if (aFocused.broadcastId == lBroadcast.id) {
									lState = PRESSED_ENABLED_FOCUSED_SELECTED_STATE_SET;
								} else {
									lState = PRESSED_SELECTED_STATE_SET;
								}
							}
						} else if (lSession == null || lSession.getUserWatchItemById(lBroadcast.id) == null) {
							if (aFocused.broadcastId == lBroadcast.id && aFocused.channel == lPos) {
								lState = FOCUSED_STATE_SET;
							} else {
								lState = EMPTY_STATE_SET;
							}
						} else {
							if (aFocused.broadcastId == lBroadcast.id && aFocused.channel == lPos) {
								lState = FOCUSED_SELECTED_STATE_SET;
							} else {
								lState = ENABLED_SELECTED_STATE_SET;
							}
						}

						aTileMain.setBounds(0, 0, lElement.out - lElement.in, lPos2 - lPos3);
						aTileMain.setState(lState);
						aTileMain.draw(aCanvas);
						
						// Matches the span layout: in portrait only the first tile reserves the
						// image column, so only it draws an image.
						if (lLandscape || lCount == 0) {
							if (updateBroadcastDrawable(lElement, lBroadcast, lFlinging)) {
								lElement.drawable.setBounds(aTilePad.left, 
									aTilePad.top, aImageWidth + aTilePad.left, 
									(lPos2 - lPos3) - aTilePad.bottom);
								lElement.drawable.setCallback(this);
							}

							if (lElement.drawable != null) {
								lElement.drawable.draw(aCanvas);
							} else if (aEmptyImage != null) {
								aEmptyImage.setBounds(aTilePad.left,
										aTilePad.top,
										aImageWidth + aTilePad.left,
										(lPos2 - lPos3) - aTilePad.bottom);
								aEmptyImage.draw(aCanvas);
							}
						}

						// background and text
						if (lElement.layout == null) {
							// Unlike single-station mode there is no fling limit here; every
							// missing layout is built in the same frame.
							lElement.layout = buildLayout(lElement, lBroadcast, lState, lCount == 0 || lLandscape);
						}
						if (aTileOverlay != null) {
							aTileOverlay.setBounds(0, 0, lElement.out - lElement.in, lPos2 - lPos3);
							aTileOverlay.setState(lState);
							aTileOverlay.draw(aCanvas);
						}

						aCanvas.translate(lElement.layoutX, lElement.layoutY);
						
						lElement.layout.draw(aCanvas);

						aCanvas.translate(0, lElement.layout.getHeight());
						
						drawFacts(lBroadcast, aCanvas, lElement.layout.getWidth(), lPos2 - aTextPad.bottom - lPos3 - lElement.layoutY - lElement.layout.getHeight());

						aCanvas.restore();
						// Same progress bar and label as above, shifted with the dragged row.
						if (lBroadcast.timeEnd > lNow && lBroadcast.time <= lNow) {
							aTimeProgress.offsetTo(lElement.in + lElement.layoutX + lShift, lPos2 - aTimeProgress.height() - aTextPad.bottom);
							aCanvas.drawRect(aTimeProgress, mPaintTime);

							aCanvas.save(Canvas.CLIP_SAVE_FLAG);
							aCanvas.clipRect(aTimeProgress);
							aCanvas.clipRect(aTimeProgress.left , aTimeProgress.top,
												aTimeProgress.left + ((float) (lNow - lBroadcast.time) / (lBroadcast.timeEnd - lBroadcast.time)) * aTimeProgress.width(), aTimeProgress.bottom);
							aCanvas.drawColor(mPaintTime.getColor());

							aCanvas.restore();

							int lMinutes = (lNow - lBroadcast.time) / 60;

							String lString = String.format(Locale.GERMAN, "seit %d min", lMinutes);
							float lTempWidth = mPaintTime.getStrokeWidth();
							mPaintTime.setStrokeWidth(0);
							mPaintTime.getTextBounds(lString, 0, lString.length(), aTextBounds);
							aCanvas.drawText(lString, 
											 lElement.in + lElement.layoutX - aTextBounds.left + lShift + aTimeProgress.width() + aTextPad.left, lPos2 - aTextPad.bottom - aTextBounds.height() - aTextBounds.top,
											 mPaintTime);
							mPaintTime.setStrokeWidth(lTempWidth);
						}
					}

					++lCount;
				}

				++lPos;
				lPos3 += aRowHeight;
				lPos2 += aRowHeight;
			}
		}
	}


	private Layout buildLayout(BroadcastElement aElement, BroadcastNG aBroadcast, int[] aState, boolean aFirst) {
		// Falls back to aDummyLayout when the title is empty, the width is not positive, or
		// truncation leaves nothing.
		Layout lLayout = aDummyLayout;

		String lTitle = aBroadcast.title;
		if (lTitle != null && lTitle.length() > 0) {
			aElement.layoutX = aElement.in + aTextPad.left;
			// Text starts after the padding and, for tiles with an image, after the image, but
			// never left of aLeft; layoutX is then stored relative to the tile's in.
			aElement.layoutX = Math.max(aElement.layoutX + (aFirst?aImageWidth : 0), aLeft) - aElement.in;
			aElement.layoutY = aTextPad.top;

			int lTextLen = lTitle.length();
			// Text ends at the tile's right padding or aRight, whichever is smaller. Tile
			// 780..1080 with 16 px padding, not first: x = 796, width = 1064 - 796 = 268.
			int lWidth = Math.min(aElement.out - aTextPad.right, aRight) - (aElement.in + aElement.layoutX);
			
			int lHeight = aRowHeight - aTextPad.top - aTextPad.bottom;

			if (lWidth > 0) {
				// Non-tablet tiles show only the title, cut to one line.
				if (!TABLET) {
					char[] lText = lTitle.toCharArray();

					mTextPaint.getTextBounds(lText, 0, lTextLen, aTextBounds);
					if (aTextBounds.width() > lWidth) {
						// breakText gives how many chars fit; the last one becomes an ellipsis,
						// and chars are dropped until the ellipsized text fits too.
						lTextLen = mTextPaint.breakText(lText, 0, lTextLen, lWidth, null);
						if (lTextLen > 0) {
							lText[lTextLen - 1] = '\u2026';

							mTextPaint.getTextBounds(lText, 0, lTextLen, aTextBounds);
							while (lTextLen > 1 && aTextBounds.width() > lWidth) {
								--lTextLen;
								lText[lTextLen - 1] = '\u2026';

								mTextPaint.getTextBounds(lText, 0, lTextLen, aTextBounds);
							}

							// Only the ellipsis is left, so no text is shown at all.
							if (lTextLen == 1) {
								lTextLen = 0;
							}
						}
					}
					if (lTextLen != 0) {
						// A new String is made only when the text was shortened; the layout wraps
						// at lWidth.
						lLayout = new StaticLayout((lTextLen != lText.length)?new String(lText, 0, lTextLen):new String(lText), mTextPaint, lWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
					}
				} else {
					// DynamicLayout watches the builder, so the line counts and bottoms read below
					// reflect each edit made to the builder.
					SpannableStringBuilder lTempBuilder = new SpannableStringBuilder();
					DynamicLayout lTempLayout = new DynamicLayout(lTempBuilder, mTextPaint, lWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, true);
					lLayout = lTempLayout;

					lTempBuilder.append(aBroadcast.getNormalizedDateString());
					lTempBuilder.append(" \u2022 ");
					lTextLen = lTempBuilder.length();
					lTempBuilder.append(aBroadcast.getNormalizedTimeString());
					// Extra styling covers the whole date and time line; if that line alone needs
					// two lines at this width, no text is shown.
					lTempBuilder.setSpan(mSpanExtra, 0, lTempBuilder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

					if ( lTempLayout.getLineCount() > 1) {
						lLayout = aDummyLayout;
					} else {
						lTempBuilder.setSpan(mSpanTime, lTextLen, lTempBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						// Title is ellipsized to one line width and put above the date line, so
						// the title stays on one line and the date line starts on a new one.
						lTitle = TextUtils.ellipsize(lTitle, mTextPaint, lWidth, TextUtils.TruncateAt.END).toString();
						lTempBuilder.insert(0, lTitle).insert(lTitle.length(), "\n");
						lTextLen = lTitle.length();
						
						lTempBuilder.setSpan(mSpanTitle, 0, lTextLen, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
						if (aBroadcast.hasExtra()) {
							lTempBuilder.append(" \u2022 " + aBroadcast.getExtra());
						}
						if (lTempLayout.getLineBottom(lTempLayout.getLineCount() - 1) > lHeight) {
							for (int i = lTempLayout.getLineCount() - 2; i > 0; --i) {
								if (lTempLayout.getLineBottom(i) <= lHeight) {
									lTempBuilder.replace(lTempLayout.getLineStart(i), lTempBuilder.length(), TextUtils.ellipsize(lTempBuilder.subSequence(lTempLayout.getLineStart(i), lTempBuilder.length()), mTextPaint, lWidth, TextUtils.TruncateAt.END));
									break;
								}
							}
						}
					}
				}
			}
		}

		return lLayout;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean lReturn;
		// Row dragging applies only to current/next data and only when the base class is not
		// already dragging the list.
		if (aData != null && aData.type == BroadcastDataNG.TYPE_CURRENT_NEXT && !isDragging()) {
			switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				aTouchPoint.set(ev.getX(), ev.getY()); 
				// Remembers the row under the finger; a drag can only start on a real row.
				aDragChannel = lookupChannel(aTouchPoint);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (aDragging) {
					BroadcastNG lMove = null;
					BroadcastChannelNG lChannel = aData.rows[aDragChannel];
					// Released past half the left limit selects the broadcast after the shown one;
					// past half the right limit selects the one before. With limits ±300, aDragX
					// -160 picks the next broadcast.
					if (aDragX <= aDragMin / 2) {
						if (aData.rowPositions[aDragChannel] + 1 < lChannel.broadcasts.length) {
							lMove = lChannel.broadcasts[aData.rowPositions[aDragChannel] + 1];
						}
					} else if (aDragX >= aDragMax / 2) {
						if (lChannel.broadcasts.length > 0 && (aData.rowPositions[aDragChannel] - 1) >= 0) {
							lMove = lChannel.broadcasts[aData.rowPositions[aDragChannel] - 1];
						}
					}
					
					invalidate(getScrollX(), aRowHeight * aDragChannel, getScrollX() +getWidth(), aRowHeight * (aDragChannel + 1));
					aDragChannel = -1;
					aDragging = false;
					aDragX = 0;
					clearPressed();

					if (lMove != null) {
						// The activity is told the chosen broadcast's start time in milliseconds;
						// the row itself snaps back since aDragX is reset.
						if (getContext() instanceof AbstractKlackActivity) {
							((AbstractKlackActivity) getContext()).onTimeSelected(((long) lMove.time) * 1000L);
						}
					}

					return true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (!aDragging && aDragChannel != -1) {
					// Only horizontal distance counts; once it reaches the slop the drag starts
					// and the press highlight is cleared.
					if (GraphicUtils.distanceX(aTouchPoint, ev) >= aTouchSlop) {
						Log.d(this, "DRAGGING");
						aTouchPoint.set(ev.getX(), ev.getY());

						aDragging = true;
						clearPressed();

						// The drag range is one text-area width centered on 0: portrait 1080 px
						// with 480 px images gives max (1080 - 480) / 2 = 300 and min 300 - 600 =
						// -300.
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
							aDragMax = (getWidth() - aShiftLeft) / 2;
							aDragMin = aDragMax - (getWidth() - aShiftLeft);
						} else {
							aDragMax = (getWidth() - aShiftLeft - aImageWidth) / 2;
							aDragMin = aDragMax - (getWidth() - aShiftLeft - aImageWidth);
						}

						aDragX = 0;

						if (!aDragScroller.isFinished()) {
							aDragScroller.abortAnimation();
						}
					}
				}

				if (aDragging) {
					// Adds the move since the last event to the offset and clamps it; only a
					// changed offset repaints the row.
					int lDragX = Math.max(aDragMin, Math.min(aDragMax, (int) (aDragX + ev.getX() - aTouchPoint.x)));
					if (lDragX != aDragX) {
						aDragX = lDragX;
						invalidate(getScrollX(), aRowHeight * aDragChannel, getScrollX() +getWidth(), aRowHeight * (aDragChannel + 1));
					}
					aTouchPoint.set(ev.getX(), ev.getY());
				}
				break;
			}

			// A drag in progress consumes the event so the base class does not scroll as well.
			if (aDragging) {
				return true;
			}

			// Outside a drag the base class still handles the event, but this mode always reports
			// it as consumed.
			super.onTouchEvent(ev);
			lReturn = true;
		} else {
			lReturn = super.onTouchEvent(ev);
		}
		return lReturn;
	}
	@Override
	public void setData(BroadcastDataNG aData) {
		if (this.aData != aData) {
			if (this.aData != null) {
				// The old data stops asking this view for load directions before the new data is
				// attached.
				this.aData.setLoadDirectionAdapter(null);
			}

			// A pending seek belongs to the old data and is dropped.
			aLocalScrollToTime = -1;
			super.setData(aData);
			
			if (aData != null) {
				aData.setLoadDirectionAdapter(this);
				// Paging touch slop is enabled only for current/next data, where rows can be
				// dragged sideways.
				setUsePagingTouchSlop(aData.type == BroadcastDataNG.TYPE_CURRENT_NEXT);
			} else {
				setUsePagingTouchSlop(false);
			}
		}
	}

	@Override
	public int calulateLoadDirection(BroadcastDataNG aData) {
		// Division binds tighter than &, so the top visible row index is masked with
		// LOAD_DIRECTION_POSITION_MASK; other data or types get 0.
		return (aData == this.aData && aData.type == BroadcastDataNG.TYPE_CURRENT_NEXT)?getScrollY() / aRowHeight & LOAD_DIRECTION_POSITION_MASK:0;
	}
	@Override
	public void invalidateDrawable(Drawable aDrawable) {
		if (aDrawable instanceof ImageHandler.ImageDrawable) {
			// Tile images are drawn on a translated canvas, so their bounds are tile-relative; the
			// whole view is invalidated instead.
			invalidate();
		} else {
			super.invalidateDrawable(aDrawable);
		}
	}
	@Override
	void discard() {
		for (int aChannel = 0; aChannel < aBroadcastChannels.length; ++aChannel) {
			BroadcastElement[] lElements = aBroadcastChannels[aChannel];
			if (lElements == null) continue;
			for (int aElement = 0; aElement < lElements.length; ++aElement) {
				BroadcastElement lElement = lElements[aElement];
				// Each tile's loaded image is discarded before the base class discards its own
				// state.
				if (lElement != null && lElement.drawable instanceof ImageHandler.ImageDrawable) {
					((ImageHandler.ImageDrawable) lElement.drawable).discard();
				}
			}
		}
		super.discard();
		
		// Afterwards the shared image handler is trimmed so it can drop what the discarded
		// drawables held.
		ImageHandler.getInstance(getContext()).trim();
	}
}
