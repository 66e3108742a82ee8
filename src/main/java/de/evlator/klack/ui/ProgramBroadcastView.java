/*
 * Draws a scrollable grid of broadcast tiles whose geometry depends on the data type. In
 * program-by-station mode each broadcast of the single station is one full-width row; in the
 * current/next, genre and search modes each row is one channel holding one or two tiles side by
 * side, with an image slot at the left of the first tile (or of every tile in landscape).
 * onBroadcastDataUpdate creates the BroadcastElement arrays with their x ranges, reset recomputes
 * them when the width changes, and onDraw paints tiles, images, lazily built text layouts and a
 * progress bar for running broadcasts. A requested scroll time is kept in aLocalScrollToTime and
 * retried from onSizeChanged, onBroadcastDataUpdate and computeScroll until data allows the
 * scroll; a user scroll drops it. In current/next mode a horizontal drag shifts one row and, on
 * release, can select the neighbouring broadcast's start time.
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
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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

public class ProgramBroadcastView extends AbstractBroadcastView implements IBroadcastLoadDirectionAdapter {

	/**
	 * Values are either HttpClientTask or Bitmap objects; clearImages aborts or recycles each one
	 * and empties the map while holding the map's own lock.
	 */
	private Map<String, Object> aBitmaps = new HashMap<String, Object>();
	/**
	 * Width of the image slot in pixels: 160 dp times the display density, e.g. 160 * 2.0 = 320
	 * px.
	 */
	private int aImageWidth;

	/**
	 * Scratch rectangle for text measurement, shared by buildLayout and the progress label in
	 * onDraw, so it must not be expected to hold a value across calls.
	 */
	Rect aTextBounds = new Rect();

	/**
	 * Left limit for text in content coordinates; set in onSizeChanged to aShiftLeft plus one
	 * density-pixel, and used by buildLayout so text never starts left of it.
	 */
	private int aLeft;
	/**
	 * Right limit for text; with getScrollMaxX() returning 0 it is the view width plus one
	 * density-pixel, e.g. 1080 + 3 = 1083 at density 3.
	 */
	private int aRight;
	/**
	 * Pending target time in local seconds, or -1 when no scroll is pending.
	 */
	private int aLocalScrollToTime = -1;

	/**
	 * Last touch position; on each move it is reset so drag deltas are measured from the previous
	 * event.
	 */
	private PointF aTouchPoint = new PointF();
	private int aTouchSlop;
	/**
	 * Row index under the finger at ACTION_DOWN (from lookupChannel), or -1 when the touch started
	 * outside any row.
	 */
	private int aDragChannel = -1;
	private boolean aDragging;
	/**
	 * Current horizontal shift of the dragged row, kept within [aDragMin, aDragMax]; onDraw adds
	 * it to the x of every tile in aDragChannel.
	 */
	private int aDragX;
	private int aDragMin;
	private int aDragMax;
	private Scroller aDragScroller;
	/**
	 * Progress bar of 68 x 8 dp; only its size is fixed, onDraw moves it with offsetTo for each
	 * running broadcast, and its width sets the refresh interval in calculateNextRefresh.
	 */
	private Rect aTimeProgress;

	public ProgramBroadcastView(Context pContext) {
		super(pContext);
		initialize();
	}

	public ProgramBroadcastView(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
		initialize();
	}

	public ProgramBroadcastView(Context pContext, AttributeSet pAttrs, int pDefStyle) {
		super(pContext, pAttrs, pDefStyle);
		initialize();
	}

	private void initialize() {
		aImageWidth = Math.round(160.0F * getResources().getDisplayMetrics().density);
		// Four times the platform touch slop, so a horizontal drag starts only after a clearly
		// larger sideways movement than a normal scroll needs.
		aTouchSlop = 4 * ViewConfiguration.get(getContext()).getScaledTouchSlop();
		aDragScroller = new Scroller(getContext());
		aTimeProgress = new Rect();
		aTimeProgress.set(0, 0, MetricUtil.dpToPx(68, getContext()), MetricUtil.dpToPx(8, getContext()));
	}

	@Override
	public void scrollToBegin() {
		// Keeps the current x and scrolls to the top row.
		buddyScrollTo(getScrollX(), 0);
	}

	@Override
	protected int getScrollMaxX() {
		// No horizontal scrolling: every tile x range is laid out inside the view width.
		return 0;
	}

	@Override
	protected int getScrollMaxY() {
		// Total rows height minus the view height plus the top shift, e.g. 20 rows of 100 px,
		// height 800 and aShiftTop 50 give 1250; the result is negative when the rows are shorter
		// than the view.
		return getChannelCount() * aRowHeight - getHeight() + aShiftTop;
	}

	@Override
	protected int getChannelCount() {
		// In program-by-station mode with exactly one loaded station row, each broadcast of that
		// station is drawn as its own row, so the row count is the broadcast count.
		return aData != null && aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION && aData.rows.length == 1 && aData.rows[0] != null ? aData.rows[0].broadcasts.length : super.getChannelCount();
	}

	@Override
	protected void doScrollToTime(int pTime, boolean pScrollToBegin) {
		// Only records the time; the actual scroll is done later when computeScroll or
		// onSizeChanged calls scrollToTime.
		aLocalScrollToTime = pTime;
		if (pScrollToBegin) {
			scrollToBegin();
		}
	}

	@Override
	public void scrollToTime(int pTime, boolean pScrollToBegin) {
		// Current/next data has no time axis to scroll along, so only the optional jump to the top
		// applies.
		if (aData != null && aData.type != BroadcastDataNG.TYPE_CURRENT_NEXT) {
			// Broadcast times are in remote time, so the local target is mapped before any
			// comparison.
			final int vRemote = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote(pTime);
			if (aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION) {
				// While done is not 1 the time is kept so a later data update can retry the
				// scroll.
				if (aData.done != 1) {
					aLocalScrollToTime = pTime;
				} else {
					final BroadcastChannelNG vChannel = aData.rows[0];
					if (vChannel != null) {
						for (int vPos = 0; vPos < vChannel.broadcasts.length; ++vPos) {
							final BroadcastNG vBroadcast = vChannel.broadcasts[vPos];
							// Picks the broadcast whose half-open span [time, timeEnd) holds the
							// target, e.g. target 1000 matches a broadcast 900..1100 at index 7,
							// scrolling to 7 * aRowHeight, and the pending time is cleared.
							if (vBroadcast.time <= vRemote && vBroadcast.timeEnd > vRemote) {
								buddyScrollTo(getScrollX(), vPos * aRowHeight);
								aLocalScrollToTime = -1;
								return;
							}
						}
						// No broadcast covers the target, so the request is dropped instead of
						// retried.
						aLocalScrollToTime = -1;
					} else {
						aLocalScrollToTime = pTime;
					}
				}
			} else if (aData.type == BroadcastDataNG.TYPE_BROADCAST_GENRE || aData.type == BroadcastDataNG.TYPE_BROADCAST_SEARCH) {
				// The pending time stays set in this branch; rows are walked in order and the
				// first row whose shown broadcast starts at or after the target decides the
				// scroll, with no scroll if none does.
				aLocalScrollToTime = pTime;
				for (int vPos = 0; vPos < aData.rows.length; ++vPos) {
					final BroadcastNG vBroadcast = aData.rows[vPos].broadcasts[aData.rowPositions[vPos]];
					if (vBroadcast.time == vRemote) {
						buddyScrollTo(getScrollX(), vPos * aRowHeight);
						return;
					}
					// Backs up one row and then over earlier rows with the same start time, e.g.
					// row start times 10, 20, 20, 30 and target 25 stop at row 3, step back to row
					// 2 (20), then to row 1, scrolling to 1 * aRowHeight.
					if (vBroadcast.time > vRemote) {
						int vPrev = vPos;
						if (vPrev > 0) {
							--vPrev;
						}
						int vPrevTime = aData.rows[vPrev].broadcasts[aData.rowPositions[vPrev]].time;
						while (vPrev > 0 && aData.rows[vPrev - 1].broadcasts[aData.rowPositions[vPrev - 1]].time == vPrevTime) {
							--vPrev;
						}
						buddyScrollTo(getScrollX(), vPrev * aRowHeight);
						return;
					}
				}
			}
		} else if (pScrollToBegin) {
			scrollToBegin();
		}
	}

	@Override
	protected void onScrollChanged(int pScrollX, int pScrollY, int pOldX, int pOldY) {
		super.onScrollChanged(pScrollX, pScrollY, pOldX, pOldY);

		// A scroll in progress cancels the pending time so the retry in computeScroll does not
		// pull the view back against the user.
		if (isScrolling())
			aLocalScrollToTime = -1;
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);

		// Tile x ranges and text limits depend only on the width, so a pure height change keeps
		// them.
		if (width != oldWidth) {
			reset();

			aRight = getScrollMaxX() + getWidth() + Math.round(getResources().getDisplayMetrics().density);
			aLeft = aShiftLeft + Math.round(getResources().getDisplayMetrics().density);
		}
		// The new size may now allow the pending scroll, so it is retried without jumping to the
		// top.
		if (aLocalScrollToTime != -1)
			scrollToTime(aLocalScrollToTime, false);
	}

	/**
	 * Recomputes in/out of every existing element with the same geometry onBroadcastDataUpdate
	 * uses, and drops cached layouts so onDraw rebuilds them for the new width.
	 */
	private void reset() {
		final Rect vRect = new Rect();

		if (aData != null) {
			if (aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION) {
				if (aBroadcastChannels.length > 0 && aBroadcastChannels[0] != null) {
					// Every station broadcast spans from aShiftLeft to the right edge of the view.
					vRect.set(aShiftLeft, 0, getWidth(), aRowHeight);
					for (final BroadcastElement vBroadcast : aBroadcastChannels[0]) {
						vBroadcast.in = vRect.left;
						vBroadcast.out = vRect.right;
						vBroadcast.layout = null;
					}
				}
			} else {
				final boolean vLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

				if (aData.type == BroadcastDataNG.TYPE_CURRENT_NEXT) {
					// Current/next puts two tiles in the row: in landscape both get an image slot,
					// in portrait only the first; e.g. width 1080, aShiftLeft 100, image 320,
					// portrait gives (1080 - 100 - 320) / 2 = 330 px of text area per tile.
					vRect.set(0, 0, (getWidth() - aShiftLeft - (vLandscape ? 2 : 1) * aImageWidth) / 2, aRowHeight);
				} else {
					vRect.set(0, 0, getWidth() - aShiftLeft - aImageWidth, aRowHeight);
				}
				for (final BroadcastElement[] vBroadcastChannel : aBroadcastChannels) {
					if (vBroadcastChannel != null) {
						// vPos is 1-based here, so vPos == 1 marks the first tile, which always
						// has an image slot.
						int vPos = 1;
						for (final BroadcastElement vElement : vBroadcastChannel) {
							vElement.in = vRect.left + aShiftLeft + aShifting;
							// Continuing the portrait example with aShifting s: tile one spans 100
							// + s to 750 - s, the rect then moves by 330 + 320 to x 650, and tile
							// two spans 750 + s to 1080 - s.
							vElement.out = vRect.right + aShiftLeft + (vLandscape || vPos == 1 ? aImageWidth : 0) - aShifting;
							vElement.layout = null;
							vRect.offset(vRect.width() + (vLandscape || vPos == 1 ? aImageWidth : 0), 0);
							vPos++;
						}
						// Rewinds the rect to x 0 so the next channel starts at the left again.
						vRect.offset(-vRect.left, 0);
					}
				}
			}
		}
	}

	/**
	 * Maps a touch point to a row index by adding the scroll offset, e.g. y 250 with scrollY 1000
	 * and rows of 100 px gives row 12; returns -1 when that row has no element data.
	 */
	protected int lookupChannel(PointF pPoint) {
		int vY = (int) pPoint.y + getScrollY();
		int vRow = vY / aRowHeight;

		if (aData == null || 
				((aData.type != BroadcastDataNG.TYPE_PROGRAM_BY_STATION && (vRow < 0 || aBroadcastChannels.length <= vRow))
						||
						(aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION && (vRow < 0 || aBroadcastChannels.length <= 0 || aBroadcastChannels[0] == null || aBroadcastChannels[0].length <= vRow)))) {
			return -1;
		}
		return vRow;
	}

	@Override
	protected boolean lookupElement(PointF pPoint, BroadcastMarker pOut) {
		boolean vRet = false;
		int vX = (int) pPoint.x + getScrollX();
		int vY = (int) pPoint.y + getScrollY();
		int vRow = vY / aRowHeight;

		if (aData != null) {
			if (aData.type == BroadcastDataNG.TYPE_CURRENT_NEXT || aData.type == BroadcastDataNG.TYPE_BROADCAST_GENRE || aData.type == BroadcastDataNG.TYPE_BROADCAST_SEARCH) {
				if (vRow >= 0 && aBroadcastChannels.length > vRow) {
					final BroadcastElement[] vChannel = aBroadcastChannels[vRow];
					final int vLength = vChannel != null ? vChannel.length : 0;
					int vPos = 0;
					for (; vPos < vLength;) {
						final BroadcastElement vBroadcast = vChannel[vPos];
						if (vBroadcast.in <= vX && vBroadcast.out > vX) {
							pOut.channel = vRow;
							pOut.broadcast = vPos;
							pOut.broadcastId = aData.rows[vRow].broadcasts[aData.rowPositions[vRow] + vPos].id;
							return true;
						}
						++vPos;
					}
				}
			} else if (aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION) {
				if (vRow >= 0 && aBroadcastChannels.length > 0 && aBroadcastChannels[0] != null && aBroadcastChannels[0].length > vRow) {
					pOut.channel = 0;
					pOut.broadcast = vRow;
					pOut.broadcastId = aData.rows[0].broadcasts[vRow].id;
					vRet = true;
				}
			}
		}
		return vRet;
	}

	@Override
	protected void invalidate(BroadcastMarker pBroadcast) {
		// aRect is shared scratch state; it is set to the visible area before this repaint test.
		if (pBroadcast.fits(this, aBroadcastChannels)) {
			aRect.left = getScrollX();
			aRect.top = getScrollY();
			aRect.right = aRect.left + getWidth();
			aRect.bottom = aRect.top + getHeight();
			final BroadcastElement vElement = aBroadcastChannels[pBroadcast.channel][pBroadcast.broadcast];

			// The row of a tile is its channel index in row-per-channel modes but its broadcast
			// index in program-by-station mode; only tiles overlapping the visible area are
			// invalidated.
			if (aData.type == BroadcastDataNG.TYPE_CURRENT_NEXT || aData.type == BroadcastDataNG.TYPE_BROADCAST_GENRE || aData.type == BroadcastDataNG.TYPE_BROADCAST_SEARCH) {
				if (vElement != null && aRect.left < vElement.out && aRect.right > vElement.in && aRect.bottom > pBroadcast.channel * aRowHeight && aRect.top < (pBroadcast.channel + 1) * aRowHeight) {
					invalidate(vElement.in, pBroadcast.channel * aRowHeight, vElement.out, (pBroadcast.channel + 1) * aRowHeight);
				}
			} else if (aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION) {
				if (vElement != null && aRect.left < vElement.out && aRect.right > vElement.in && aRect.bottom > pBroadcast.broadcast * aRowHeight && aRect.top < (pBroadcast.broadcast + 1) * aRowHeight) {
					invalidate(vElement.in, pBroadcast.broadcast * aRowHeight, vElement.out, (pBroadcast.broadcast + 1) * aRowHeight);
				}
			}
		}
	}

	@Override
	protected void scrollToElement(BroadcastMarker pBroadcast) {
		// The visible area excludes the left shift; if the tile is not fully inside, the
		// horizontal fix aligns a too-wide tile to its left edge, otherwise brings the overflowing
		// edge into view, and then the row is brought in from above or below.
		if (pBroadcast.fits(this, aBroadcastChannels)) {
			aRect.left = getScrollX() + aShiftLeft;
			aRect.top = getScrollY();
			aRect.right = aRect.left + getWidth() - aShiftLeft;
			aRect.bottom = aRect.top + getHeight();

			final BroadcastElement vElement = aBroadcastChannels[pBroadcast.channel][pBroadcast.broadcast];

			if (!aRect.contains(vElement.in, aRowHeight * (aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION ? pBroadcast.broadcast : pBroadcast.channel), vElement.out, aRowHeight * (aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION ? pBroadcast.broadcast : pBroadcast.channel) + aRowHeight)) {
				if (aRect.width() < vElement.out - vElement.in) {
					aRect.offsetTo(vElement.in, aRect.top);
				} else if (aRect.right < vElement.out) {
					aRect.offsetTo(vElement.out - aRect.width(), aRect.top);
				} else if (aRect.left > vElement.in) {
					aRect.offsetTo(vElement.in, aRect.top);
				}
				if (aRect.top > aRowHeight * (aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION ? pBroadcast.broadcast : pBroadcast.channel)) {
					aRect.offsetTo(aRect.left, aRowHeight * (aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION ? pBroadcast.broadcast : pBroadcast.channel));
				} else if (aRect.bottom < aRowHeight * (aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION ? pBroadcast.broadcast : pBroadcast.channel) + aRowHeight) {
					aRect.offsetTo(aRect.left, aRowHeight * (aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION ? pBroadcast.broadcast : pBroadcast.channel) + aRowHeight - aRect.height());
				}
				// Clamps the left edge to [aShiftLeft, getScrollMaxX() + aShiftLeft]; as the
				// maximum x scroll is 0, the resulting scroll x is always 0 and only the y
				// changes.
				aRect.left = Math.min(getScrollMaxX() + aShiftLeft, Math.max(aRect.left, aShiftLeft));
				buddyJumpScrollTo(aRect.left - aShiftLeft, aRect.top);
			}
		}
	}

	@Override
	protected long calculateNextRefresh() {
		int vChannel;
		long vRet = -1;

		if (aData != null) {
			aRect.left = getScrollX();
			aRect.top = getScrollY();
			aRect.right = aRect.left + getWidth();
			aRect.bottom = aRect.top + getHeight();
			if (!aRect.isEmpty()) {
				// First visible row below the top shift; vMax below adds the visible row count
				// rounded up, e.g. a height of 850 with rows of 100 px checks 8 + 1 = 9 rows.
				vChannel = (aRect.top - aShiftTop) / aRowHeight;
				if (aData.type != BroadcastDataNG.TYPE_BROADCAST_GENRE && aData.type != BroadcastDataNG.TYPE_CURRENT_NEXT && aData.type != BroadcastDataNG.TYPE_BROADCAST_SEARCH) {
					if (aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION) {
						// Only a positive mapped time is used; otherwise the result stays -1.
						final long vNow = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote((int) (System.currentTimeMillis() / 1000));

						if (vNow > 0 && vChannel >= 0 && aData.rows.length > 0 && aData.rows[0] != null && aData.rows[0].broadcasts.length > vChannel) {
							final BroadcastChannelNG vData = aData.rows[0];

							if (vData != null) {
								final BroadcastNG[] vBroadcasts = vData.broadcasts;
								int vRefresh, vNowRefresh;

								vNowRefresh = vRefresh = 0;
								for (int vPos = vChannel, vMax = Math.min(vBroadcasts.length, vPos + aRect.height() / aRowHeight + (aRect.height() % aRowHeight != 0 ? 1 : 0)); vPos < vMax;) {
									final BroadcastNG vBroadcast = vBroadcasts[vPos++];

									// A running broadcast takes precedence: the result is then its
									// length in milliseconds divided by the progress bar width in
									// pixels, e.g. a 5400 s broadcast and a 136 px bar give 39705.
									// Otherwise it is the milliseconds until the upcoming start
									// held in vNowRefresh. It stays -1 when nothing visible is
									// running or upcoming.
									if (vBroadcast.time > vNow) {
										vNowRefresh = vBroadcast.time;
									} else if (vBroadcast.timeEnd > vNow) {
										vRefresh = Math.max(vBroadcast.timeEnd - vBroadcast.time, vRefresh);
									}
								}
								if (vRefresh != 0) {
									vRet = vRefresh * 1000L / aTimeProgress.width();
								} else if (vNowRefresh != 0) {
									vRet = (vNowRefresh - vNow) * 1000L;
								}
							}
						}
					}
				} else {
					// Current/next checks the shown broadcast and the next one per row; genre and
					// search check only the shown one.
					final int vCount = aData.type == BroadcastDataNG.TYPE_CURRENT_NEXT ? 2 : 1;
					final long vNow = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote((int) (System.currentTimeMillis() / 1000));

					if (vNow > 0 && vChannel >= 0 && aData.rows.length > vChannel) {
						int vNowRefresh, vRefresh;
						vNowRefresh = vRefresh = 0;
						for (int vPos = vChannel, vMax = Math.min(aData.rows.length, vPos + aRect.height() / aRowHeight + (aRect.height() % aRowHeight != 0 ? 1 : 0)); vPos < vMax;) {
							final BroadcastChannelNG vData = aData.rows[vPos];
							// rowPositions gives the index of the first shown broadcast of the
							// row; -1 skips the row.
							final int vBPos = aData.rowPositions[vPos++];

							if (vData != null && vBPos != -1) {
								final BroadcastNG[] vBroadcasts = vData.broadcasts;
								if (vBroadcasts.length > vBPos) {
									for (int vCP = 0; vCP < vCount; ++vCP) {
										if (vBroadcasts.length > vBPos + vCP) {
											final BroadcastNG vBroadcast = vBroadcasts[vBPos + vCP];

											if (vBroadcast.time > vNow) {
												vNowRefresh = vBroadcast.time;
											} else if (vBroadcast.timeEnd > vNow) {
												vRefresh = Math.max(vBroadcast.timeEnd - vBroadcast.time, vRefresh);
											}
										}
									}
								}
							}
						}
						// Same rule as the station branch: a running broadcast yields its length
						// per progress-bar pixel, otherwise the wait until the upcoming start held
						// in vNowRefresh.
						if (vRefresh != 0) {
							vRet = vRefresh * 1000L / aTimeProgress.width();
						} else if (vNowRefresh != 0) {
							vRet = (vNowRefresh - vNow) * 1000L;
						}
					}
				}
			}
		}
		return vRet;
	}

	@Override
	protected void clearImages() {
		// Locks on the map so image loads that write to it cannot interleave with aborting and
		// clearing.
		synchronized (aBitmaps) {
			for (final Object vElement : aBitmaps.values()) {
				if (vElement instanceof HttpClientTask) {
					((HttpClientTask) vElement).abort();
				} else if (vElement instanceof Bitmap) {
					((Bitmap) vElement).recycle();
				}
			}
			aBitmaps.clear();
		}
	}

	@Override
	public void onBroadcastDataUpdate(BroadcastDataNG pData) {
		// The base class handles the update first; the local work runs only when the update
		// belongs to the data this view currently shows.
		super.onBroadcastDataUpdate(pData);

		if (aData == pData) {
			final Rect vRect = new Rect();

			if (pData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION) {
				if (pData.rows.length > 0) {
					final BroadcastChannelNG vChannel = pData.rows[0];

					if (vChannel != null && vChannel.broadcasts.length >= 0) {
						// Every station broadcast gets a full-width element from aShiftLeft to the
						// view width, and the whole element array of row 0 is replaced.
						vRect.set(aShiftLeft, 0, getWidth(), aRowHeight);

						final BroadcastElement[] vBroadcasts = new BroadcastElement[vChannel.broadcasts.length];

						for (int vPos = 0; vPos < vBroadcasts.length; ++vPos) {
							final BroadcastElement vElement = new BroadcastElement();
							vBroadcasts[vPos] = vElement;
							vElement.in = vRect.left;
							vElement.out = vRect.right;
						}
						aBroadcastChannels[0] = vBroadcasts;
					}

					/* Try to scroll again, if the time was not yet loaded ! */
					if (aLocalScrollToTime != -1 && getContext().getMainLooper().getThread() == Thread.currentThread()) {
						scrollToTime(aLocalScrollToTime, false);
					}
				}
			} else {
				final int vCount = pData.type == BroadcastDataNG.TYPE_CURRENT_NEXT ? 2 : 1;
				final boolean vLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

				// Tile text width for vCount tiles, matching reset: e.g. width 1080, aShiftLeft
				// 100, image 320 in portrait current/next gives (1080 - 100 - 320) / 2 = 330.
				vRect.set(0, 0, (getWidth() - aShiftLeft - (vLandscape ? vCount : 1) * aImageWidth) / vCount, aRowHeight);
				/* Resize the channels array. */
				if (aData.type == BroadcastDataNG.TYPE_BROADCAST_GENRE || aData.type == BroadcastDataNG.TYPE_BROADCAST_SEARCH) {
					// Genre and search rows get a fresh array when the row count changes, so all
					// rows are rebuilt below.
					if (pData.rows.length != aBroadcastChannels.length) {
						aBroadcastChannels = new BroadcastElement[pData.rows.length][];
					}
				} else {
					aBroadcastChannels = Helper.resize(aBroadcastChannels, pData.rows.length);
				}
				for (int vChannel = 0; vChannel < pData.rows.length; ++vChannel) {
					/* Only when not yet done. */
					if (aBroadcastChannels[vChannel] == null) {
						final BroadcastChannelNG vData = pData.rows[vChannel];
						/* Skip unexisting broadcasts. */
						if (vData != null && pData.rowPositions[vChannel] >= 0) {
							if (vData.broadcasts.length > pData.rowPositions[vChannel]) {
								// Number of tiles is capped by the broadcasts left after the row
								// position, e.g. position 5 of 6 broadcasts in current/next gives
								// one tile.
								final BroadcastElement[] vBroadcasts = new BroadcastElement[Math.min(vCount, vData.broadcasts.length - pData.rowPositions[vChannel])];

								for (int vPos = 0; vPos < vBroadcasts.length; ++vPos) {
									final BroadcastElement vElement;

									vElement = new BroadcastElement();
									vElement.in = vRect.left + aShiftLeft + aShifting;
									vElement.out = vRect.right + aShiftLeft + (vLandscape || vPos == 0 ? aImageWidth : 0) - aShifting;
									vBroadcasts[vPos] = vElement;
									vRect.offset(vRect.width() + (vLandscape || vPos == 0 ? aImageWidth : 0), 0);
								}
								aBroadcastChannels[vChannel] = vBroadcasts;
							} else {
								// A position past the end of the broadcasts yields EMPTY_CHANNEL,
								// so the row counts as built and is not tried again.
								aBroadcastChannels[vChannel] = EMPTY_CHANNEL;
							}
							if (aData.type != BroadcastDataNG.TYPE_BROADCAST_GENRE && aData.type != BroadcastDataNG.TYPE_BROADCAST_SEARCH) {
								/* Set the identical rows to the same broadcast element array. */
								for (int vPos = vChannel + 1; vPos < pData.rows.length; ++vPos) {
									if (pData.rowChannelIds[vPos] == vData.channelId) {
										aBroadcastChannels[vPos] = aBroadcastChannels[vChannel];
									}
								}
							}
							// Rewinds the rect to x 0 for the next row.
							vRect.offset(-vRect.left, 0);
						}
					}
				}
			}
			// postInvalidate is used because this update may arrive off the main thread.
			postInvalidate();
		}
	}

	@Override
	public void computeScroll() {
		super.computeScroll();

		// Retries the pending time on each scroll computation once no scroll is running, which is
		// how doScrollToTime takes effect.
		if (aLocalScrollToTime != -1 && !isScrolling())
			scrollToTime(aLocalScrollToTime, false);
	}

	@Override
	protected void onDraw(Canvas pCanvas) {
		int vStartChannel;
		int vStopChannel;
		int vStartY;
		int vChannelHeight;
		BroadcastChannelNG vChannelData;
		BroadcastNG vBroadcastData;
		final boolean vLandscape;
		final boolean vFlinging;
		int vNow;
		int vShiftX = 0;

		super.onDraw(pCanvas);

		if (aData == null)
			return;
		// vFlinging is true only while flinging; it is passed to updateBroadcastDrawable and
		// limits layout building.
		vFlinging = isFlinging();
		vLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		vNow = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote((int) (System.currentTimeMillis() / 1000));
		// Only rows intersecting the clip rectangle are drawn.
		pCanvas.getClipBounds(aRect);
		if (aData.type != BroadcastDataNG.TYPE_PROGRAM_BY_STATION) {
			int vSegments;

			vStartChannel = Math.max(0, aRect.top / aRowHeight);
			vStopChannel = Math.min(aRect.bottom / aRowHeight + (aRect.bottom % aRowHeight != 0 ? 1 : 0), aBroadcastChannels.length);
			// vStartY is the top of the first tile inset by aShifting and vChannelHeight its
			// bottom, e.g. rows of 100 px, aShifting 4 and start row 3 give 304 and 396; both
			// advance by one row per iteration.
			vStartY = vStartChannel * aRowHeight + aShifting;
			vChannelHeight = aRowHeight + vStartY - 2 * aShifting;

			final AbstractSession vSession = AbstractApplication.getSession(getContext());

			for (int vSubChannel = vStartChannel; vSubChannel < vStopChannel; ++vSubChannel, vStartY += aRowHeight, vChannelHeight += aRowHeight) {
				final BroadcastElement[] vBroadcastChannel = aBroadcastChannels[vSubChannel];

				if (vBroadcastChannel == null)
					continue;
				vChannelData = aData.rows[vSubChannel];
				// Only the row being dragged is drawn with the drag offset.
				if (aDragging && aDragChannel == vSubChannel) {
					vShiftX = aDragX;
				} else {
					vShiftX = 0;
				}
				// Draws no more tiles than there are broadcasts left after the row position.
				vSegments = vChannelData != null ? Math.min(vBroadcastChannel.length, vChannelData.broadcasts.length - aData.rowPositions[vSubChannel]) : 0;
				for (int vPos = 0; vPos < vSegments; ++vPos) {
					final BroadcastElement vBroadcast = vBroadcastChannel[vPos];

					if (aRect.intersects(vBroadcast.in + vShiftX, vStartY, vBroadcast.out + vShiftX, vChannelHeight)) {
						int vState[];

						pCanvas.save(Canvas.MATRIX_SAVE_FLAG);
						pCanvas.translate(vBroadcast.in + vShiftX, vStartY);
						vBroadcastData = vChannelData.broadcasts[aData.rowPositions[vSubChannel] + vPos];
						// The tile state combines pressed, selected (the session has a watch item
						// for the broadcast) and focused, and is applied to both the tile
						// background and the overlay.
						if (aPressed.broadcastId == vBroadcastData.id && aPressed.channel == vSubChannel) {
							if (vSession != null && vSession.getUserWatchItemById(vBroadcastData.id) != null) {
								if (aFocused.broadcastId == vBroadcastData.id) {
									vState = PRESSED_ENABLED_FOCUSED_SELECTED_STATE_SET;
								} else {
									vState = PRESSED_SELECTED_STATE_SET;
								}
							} else {
								if (aFocused.broadcastId == vBroadcastData.id && aFocused.channel == vSubChannel) {
									vState = PRESSED_ENABLED_FOCUSED_STATE_SET;
								} else {
									vState = PRESSED_ENABLED_STATE_SET;
								}
							}
						} else if (vSession != null && vSession.getUserWatchItemById(vBroadcastData.id) != null) {
							if (aFocused.broadcastId == vBroadcastData.id && aFocused.channel == vSubChannel) {
								vState = FOCUSED_SELECTED_STATE_SET;
							} else {
								vState = ENABLED_SELECTED_STATE_SET;
							}
						} else if (aFocused.broadcastId == vBroadcastData.id && aFocused.channel == vSubChannel) {
							vState = FOCUSED_STATE_SET;
						} else {
							vState = EMPTY_STATE_SET;
						}
						aTileMain.setBounds(0, 0, vBroadcast.out - vBroadcast.in, vChannelHeight - vStartY);
						aTileMain.setState(vState);
						aTileMain.draw(pCanvas);
						// Image slots exist only on the first tile, or on every tile in landscape,
						// matching the geometry from onBroadcastDataUpdate.
						if (vLandscape || vPos == 0) {
							// When this returns true the drawable is given bounds inside the tile
							// and this view as callback, so its updates reach invalidateDrawable.
							if (updateBroadcastDrawable(vBroadcast, vBroadcastData, vFlinging)) {
								vBroadcast.drawable.setBounds(aTilePad.left, aTilePad.top, aImageWidth + aTilePad.left, vChannelHeight - vStartY - aTilePad.bottom);
								vBroadcast.drawable.setCallback(this);
							}
							if (vBroadcast.drawable != null) {
								vBroadcast.drawable.draw(pCanvas);
							} else if (aEmptyImage != null) {
								aEmptyImage.setBounds(aTilePad.left, aTilePad.top, aImageWidth + aTilePad.left, vChannelHeight - vStartY - aTilePad.bottom);
								aEmptyImage.draw(pCanvas);
							}
						}
						if (aTileOverlay != null) {
							aTileOverlay.setBounds(0, 0, vBroadcast.out - vBroadcast.in, vChannelHeight - vStartY);
							aTileOverlay.setState(vState);
							aTileOverlay.draw(pCanvas);
						}
						// Layouts are built on first draw and cleared by reset when the width
						// changes.
						if (vBroadcast.layout == null) {
							vBroadcast.layout = buildLayout(vBroadcast, vBroadcastData, vState, vLandscape || vPos == 0);
						}
						// Moves to the text origin, draws the layout, then moves below it so
						// drawFacts gets the height left above the bottom padding.
						pCanvas.translate(vBroadcast.layoutX, vBroadcast.layoutY);
						vBroadcast.layout.draw(pCanvas);
						pCanvas.translate(0, vBroadcast.layout.getHeight());
						drawFacts(vBroadcastData, pCanvas, vBroadcast.layout.getWidth(), vChannelHeight - aTextPad.bottom - vStartY - vBroadcast.layoutY - vBroadcast.layout.getHeight());
						pCanvas.restore();

						// For a running broadcast the bar outline is drawn, then the canvas is
						// clipped to the elapsed fraction and filled, e.g. 1800 s of 5400 s fills
						// a third of a 136 px bar (45.3 px) and the label reads "seit 30 min".
						if (vBroadcastData.timeEnd > vNow && vBroadcastData.time <= vNow) {
							aTimeProgress.offsetTo(vBroadcast.in + vBroadcast.layoutX + vShiftX, vChannelHeight - aTimeProgress.height() - aTextPad.bottom);
							pCanvas.drawRect(aTimeProgress, mPaintTime);
							pCanvas.save(Canvas.CLIP_SAVE_FLAG);
							pCanvas.clipRect(aTimeProgress);
							pCanvas.clipRect(aTimeProgress.left, aTimeProgress.top, aTimeProgress.left + (vNow - vBroadcastData.time) / (float) (vBroadcastData.timeEnd - vBroadcastData.time) * aTimeProgress.width(),
									aTimeProgress.bottom);
							pCanvas.drawColor(mPaintTime.getColor());
							pCanvas.restore();
							int vSeit = (vNow - vBroadcastData.time) / 60;
							String vInfo = String.format(Locale.GERMAN, "seit %d min", vSeit);
							float vSize = mPaintTime.getStrokeWidth();
							// The stroke width is set to 0 for measuring and drawing the label and
							// restored afterwards, since the same paint outlines the bar.
							mPaintTime.setStrokeWidth(0);
							mPaintTime.getTextBounds(vInfo, 0, vInfo.length(), aTextBounds);
							pCanvas.drawText(vInfo, vBroadcast.in + vBroadcast.layoutX - aTextBounds.left + vShiftX + aTimeProgress.width() + aTextPad.left, vChannelHeight - aTextPad.bottom - aTextBounds.height() - aTextBounds.top, mPaintTime);
							mPaintTime.setStrokeWidth(vSize);
						}
					}
				}
			}
		} else {
			final BroadcastChannelNG vChannel;
			final BroadcastElement[] vElements;
			int vStartX;
			int vStopX;
			int vUpdates = 0;

			// Program-by-station: each visible row is one broadcast of station 0, indexed directly
			// by the row number.
			if (aData.rows.length > 0 && (vChannel = aData.rows[0]) != null && (vElements = aBroadcastChannels[0]) != null) {
				vStartChannel = Math.max(0, aRect.top / aRowHeight);
				vStopChannel = Math.min(aRect.bottom / aRowHeight + (aRect.bottom % aRowHeight != 0 ? 1 : 0), vChannel.broadcasts.length);
				vStartY = vStartChannel * aRowHeight + aShifting;
				vChannelHeight = aRowHeight + vStartY - 2 * aShifting;
				final AbstractSession vSession = AbstractApplication.getSession(getContext());
				for (int vSubChannel = vStartChannel; vSubChannel < vStopChannel; ++vSubChannel, vStartY += aRowHeight, vChannelHeight += aRowHeight) {
					final BroadcastElement vBroadcast = vElements[vSubChannel];

					vStartX = vBroadcast.in;
					vStopX = vBroadcast.out;
					if (aRect.intersects(vStartX, vStartY, vStopX, vChannelHeight)) {
						int vState[];
						pCanvas.save(Canvas.MATRIX_SAVE_FLAG);
						pCanvas.translate(vStartX, vStartY);
						vBroadcastData = vChannel.broadcasts[vSubChannel];
						if (aPressed.broadcastId == vBroadcastData.id && aPressed.broadcast == vSubChannel) {
							if (vSession != null && vSession.getUserWatchItemById(vBroadcastData.id) != null) {
								if (aFocused.broadcastId == vBroadcastData.id) {
									vState = PRESSED_ENABLED_FOCUSED_SELECTED_STATE_SET;
								} else {
									vState = PRESSED_SELECTED_STATE_SET;
								}
							} else {
								if (aFocused.broadcastId == vBroadcastData.id && aFocused.broadcast == vSubChannel) {
									vState = PRESSED_ENABLED_FOCUSED_STATE_SET;
								} else {
									vState = PRESSED_ENABLED_STATE_SET;
								}
							}
						} else if (vSession != null && vSession.getUserWatchItemById(vBroadcastData.id) != null) {
							if (aFocused.broadcastId == vBroadcastData.id && aFocused.broadcast == vSubChannel) {
								vState = FOCUSED_SELECTED_STATE_SET;
							} else {
								vState = ENABLED_SELECTED_STATE_SET;
							}
						} else if (aFocused.broadcastId == vBroadcastData.id && aFocused.broadcast == vSubChannel) {
							vState = FOCUSED_STATE_SET;
						} else {
							vState = EMPTY_STATE_SET;
						}
						aTileMain.setBounds(0, 0, vStopX - vStartX, vChannelHeight - vStartY);
						aTileMain.setState(vState);
						aTileMain.draw(pCanvas);
						if (updateBroadcastDrawable(vBroadcast, vBroadcastData, vFlinging)) {
							vBroadcast.drawable.setBounds(aTilePad.left, aTilePad.top, aImageWidth + aTilePad.left, vChannelHeight - vStartY - aTilePad.bottom);
							vBroadcast.drawable.setCallback(this);
						}
						if (vBroadcast.drawable != null) {
							vBroadcast.drawable.draw(pCanvas);
						} else if (aEmptyImage != null) {
							aEmptyImage.setBounds(aTilePad.left, aTilePad.top, aImageWidth + aTilePad.left, vChannelHeight - vStartY - aTilePad.bottom);
							aEmptyImage.draw(pCanvas);
						}
						if (aTileOverlay != null) {
							aTileOverlay.setBounds(0, 0, vStopX - vStartX, vChannelHeight - vStartY);
							aTileOverlay.setState(vState);
							aTileOverlay.draw(pCanvas);
						}
						if (vBroadcast.layout == null) {
							/* While flinging, build at most two layouts per frame. */
							if (vFlinging && vUpdates > 1) {
								// Restores the matrix save made for this tile before skipping it,
								// keeping saves and restores balanced.
								pCanvas.restore();
								continue;
							}
							vBroadcast.layout = buildLayout(vBroadcast, vBroadcastData, vState, true);
							++vUpdates;
						}
						pCanvas.translate(vBroadcast.layoutX, vBroadcast.layoutY);
						vBroadcast.layout.draw(pCanvas);
						pCanvas.translate(0, vBroadcast.layout.getHeight());
						drawFacts(vBroadcastData, pCanvas, vBroadcast.layout.getWidth(), vChannelHeight - aTextPad.bottom - vStartY - vBroadcast.layoutY - vBroadcast.layout.getHeight());
						pCanvas.restore();

						if (vBroadcastData.timeEnd > vNow && vBroadcastData.time <= vNow) {
							aTimeProgress.offsetTo(vStartX + vBroadcast.layoutX + vShiftX, vChannelHeight - aTimeProgress.height() - aTextPad.bottom);
							pCanvas.drawRect(aTimeProgress, mPaintTime);
							pCanvas.save(Canvas.CLIP_SAVE_FLAG);
							pCanvas.clipRect(aTimeProgress);
							pCanvas.clipRect(aTimeProgress.left, aTimeProgress.top, aTimeProgress.left + (vNow - vBroadcastData.time) / (float) (vBroadcastData.timeEnd - vBroadcastData.time) * aTimeProgress.width(),
									aTimeProgress.bottom);
							pCanvas.drawColor(mPaintTime.getColor());
							pCanvas.restore();
							int vSeit = (vNow - vBroadcastData.time) / 60;
							String vInfo = String.format(Locale.GERMAN, "seit %d min", vSeit);
							float vSize = mPaintTime.getStrokeWidth();
							mPaintTime.setStrokeWidth(0);
							mPaintTime.getTextBounds(vInfo, 0, vInfo.length(), aTextBounds);
							pCanvas.drawText(vInfo, vStartX + vBroadcast.layoutX - aTextBounds.left + vShiftX + aTimeProgress.width() + aTextPad.left, vChannelHeight - aTextPad.bottom - aTextBounds.height() - aTextBounds.top, mPaintTime);
							mPaintTime.setStrokeWidth(vSize);
						}
					}
				}
			}
		}
	}

	/**
	 * Computes the text origin and width for a tile, clipped to aLeft and aRight, and returns
	 * aDummyLayout when the title is empty, no width remains or the text cannot be fitted.
	 */
	private Layout buildLayout(BroadcastElement pBroadcast, BroadcastNG pBroadcastData, int[] pState, boolean pShowImage) {
		Layout vRet = aDummyLayout;
		final String vTitle = pBroadcastData.title;

		if (vTitle != null && vTitle.length() > 0) {
			// Text starts after the padding and the image slot but not left of aLeft, e.g. in 100,
			// padding 10, image 320 gives layoutX = max(430, aLeft) - 100 = 330.
			pBroadcast.layoutX = Math.max(pBroadcast.in + aTextPad.left + (pShowImage ? aImageWidth : 0), aLeft) - pBroadcast.in;
			pBroadcast.layoutY = aTextPad.top;
			// Width runs to the tile's right edge less padding, but not beyond aRight.
			final int vWidth = Math.min(pBroadcast.out - aTextPad.right, aRight) - (pBroadcast.in + pBroadcast.layoutX);
			final int vHeight = aRowHeight - aTextPad.top - aTextPad.bottom;

			if (vWidth > 0) {

				if (TABLET) {

					SpannableStringBuilder vSource = new SpannableStringBuilder();
					// The DynamicLayout reflows as vSource is edited below, so its line counts
					// reflect each edit.
					DynamicLayout vTmp = new DynamicLayout(vSource, mTextPaint, vWidth, Layout.Alignment.ALIGN_NORMAL, 1, 1, true);

					vSource.append(pBroadcastData.getNormalizedTimeString());
					vSource.setSpan(mSpanExtra, 0, vSource.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					// Only if the time string fits on one line is a layout built; otherwise the
					// dummy layout is returned.
					if (vTmp.getLineCount() <= 1) {
						vSource.setSpan(mSpanTime, 0, vSource.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
						final CharSequence vEllipsized = TextUtils.ellipsize(vTitle, mTextPaint, vWidth, TextUtils.TruncateAt.END);

						// The ellipsized title goes first on its own line, then the time string,
						// then the optional extra after a bullet.
						vSource.insert(0, vEllipsized).insert(vEllipsized.length(), "\n");
						int vTitleLength = vEllipsized.length();
						vSource.setSpan(mSpanTitle, 0, vTitleLength, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
						if (pBroadcastData.hasExtra()) {
							vSource.append(" \u2022 " + pBroadcastData.getExtra());
						}

						if (vTmp.getLineBottom(vTmp.getLineCount() - 1) > vHeight) {
							for (int vLine = vTmp.getLineCount() - 2; vLine > 0; --vLine) {
								if (vTmp.getLineBottom(vLine) <= vHeight) {
									vSource.replace(vTmp.getLineStart(vLine), vSource.length(), TextUtils.ellipsize(vSource.subSequence(vTmp.getLineStart(vLine), vSource.length()), mTextPaint, vWidth, TextUtils.TruncateAt.END));
									break;
								}
							}
						}
						vRet = vTmp;
					}
				} else {

					// Single-line path: when the title is too wide, breakText finds how many chars
					// fit, the last is replaced by an ellipsis, and chars are dropped until it
					// fits; if only the ellipsis is left the length becomes 0 and the dummy layout
					// is used.
					char[] vTextBuffer = vTitle.toCharArray();
					int vLength = vTextBuffer.length;

					mTextPaint.getTextBounds(vTextBuffer, 0, vLength, aTextBounds);
					if (aTextBounds.width() > vWidth) {
						vLength = mTextPaint.breakText(vTextBuffer, 0, vLength, vWidth, null);
						if (vLength > 0) {
							vTextBuffer[vLength - 1] = '\u2026';
							mTextPaint.getTextBounds(vTextBuffer, 0, vLength, aTextBounds);
							while (vLength > 1 && aTextBounds.width() > vWidth) {
								vTextBuffer[--vLength - 1] = '\u2026';
								mTextPaint.getTextBounds(vTextBuffer, 0, vLength, aTextBounds);
							}
							if (vLength == 1)
								vLength = 0;
						}
					}
					vRet = vLength == 0 ? aDummyLayout : new StaticLayout(new String(vTextBuffer, 0, vLength), mTextPaint, vWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
				}

			}
		}
		return vRet;
	}

	@Override
	public boolean onTouchEvent(MotionEvent pEvent) {
		boolean vRet;

		if (aData != null && aData.type == BroadcastDataNG.TYPE_CURRENT_NEXT && !isDragging()) {
			switch (pEvent.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: {
				aTouchPoint.set(pEvent.getX(), pEvent.getY());
				aDragChannel = lookupChannel(aTouchPoint);
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				if (aDragging) {
					/* Finish dragging. */
					BroadcastNG vBroadcast;
					final BroadcastChannelNG vBroadcastChannel = aData.rows[aDragChannel];

					vBroadcast = null;
					// Releasing past half of the left range selects the next broadcast of the row,
					// past half of the right range the previous one, e.g. aDragMin -330 needs
					// aDragX at or below -165.
					if (aDragX <= aDragMin / 2) {
						if (aData.rowPositions[aDragChannel] + 1 < vBroadcastChannel.broadcasts.length) {
							vBroadcast = vBroadcastChannel.broadcasts[aData.rowPositions[aDragChannel] + 1];
						}
					} else if (aDragX >= aDragMax / 2) {
						if (vBroadcastChannel.broadcasts.length > 0) {
							if (aData.rowPositions[aDragChannel] - 1 >= 0) {
								vBroadcast = vBroadcastChannel.broadcasts[aData.rowPositions[aDragChannel] - 1];
							}
						}
					}
					invalidate(getScrollX(), aRowHeight * aDragChannel, getScrollX() + getWidth(), aRowHeight * (aDragChannel + 1));
					aDragChannel = -1;
					aDragging = false;
					aDragX = 0;
					clearPressed();
					if (vBroadcast != null) {
						// The selected start time is passed in milliseconds.
						if (getContext() instanceof AbstractKlackActivity) {
							((AbstractKlackActivity) getContext()).onTimeSelected(1000L * vBroadcast.time);
						}
					}
					return true;
				}
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				int vX;
				// A drag starts only on a row found at ACTION_DOWN and after horizontal movement
				// of at least aTouchSlop.
				if (!aDragging && aDragChannel != -1 && GraphicUtils.distanceX(aTouchPoint, pEvent) >= aTouchSlop) {
					Log.d(this, "DRAGGING");
					aTouchPoint.set(pEvent.getX(), pEvent.getY());
					aDragging = true;
					clearPressed();
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						// The range is half the content width each way, e.g. width 1080 and
						// aShiftLeft 100 give 490 and -490 in landscape; portrait also subtracts
						// the image, giving 330 and -330 with a 320 px image.
						aDragMax = (getWidth() - aShiftLeft) / 2;
						aDragMin = aDragMax - (getWidth() - aShiftLeft);
					} else {
						aDragMax = (getWidth() - aShiftLeft - aImageWidth) / 2;
						aDragMin = aDragMax - (getWidth() - aShiftLeft - aImageWidth);
					}
					aDragX = 0;
					/* Stop the scroller. */
					if (!aDragScroller.isFinished())
						aDragScroller.abortAnimation();
				}
				if (aDragging) {
					// Adds the movement since the previous event to the shift and clamps it to the
					// drag range.
					vX = (int) (aDragX + (pEvent.getX() - aTouchPoint.x));
					vX = Math.max(aDragMin, Math.min(aDragMax, vX));
					if (vX != aDragX) {
						aDragX = vX;
						invalidate(getScrollX(), aRowHeight * aDragChannel, getScrollX() + getWidth(), aRowHeight * (aDragChannel + 1));
					}
					aTouchPoint.set(pEvent.getX(), pEvent.getY());
				}
				break;
			}
			}
			if (aDragging) {
				vRet = true;
			} else {
				super.onTouchEvent(pEvent);
				vRet = true;
			}
		} else {
			vRet = super.onTouchEvent(pEvent);
		}
		return vRet;
	}

	@Override
	public void setData(BroadcastDataNG pData) {
		if (aData != pData) {
			if (aData != null) {
				aData.setLoadDirectionAdapter(null);
			}
			aLocalScrollToTime = -1;
			super.setData(pData);
			if (pData != null) {
				pData.setLoadDirectionAdapter(this);
				setUsePagingTouchSlop(pData.type == BroadcastDataNG.TYPE_CURRENT_NEXT);
			} else {
				setUsePagingTouchSlop(false);
			}
		}
	}

	@Override
	public int calulateLoadDirection(BroadcastDataNG pData) {
		if (aData == pData && pData.type == BroadcastDataNG.TYPE_CURRENT_NEXT)
			return (getScrollY() / aRowHeight) & LOAD_DIRECTION_POSITION_MASK;
		return 0;
	}

	@Override
	public void invalidateDrawable(Drawable drawable) {
		// Image drawables have bounds in tile-local coordinates of a translated canvas, so the
		// whole view is invalidated instead of the drawable's bounds.
		if (drawable instanceof ImageHandler.ImageDrawable) {
			invalidate();
		} else {
			super.invalidateDrawable(drawable);
		}
	}

	@Override
	void discard() {
		BroadcastElement[] vChannel;
		BroadcastElement vBroadcast;

		for (int vPos = 0; vPos < aBroadcastChannels.length; ++vPos) {
			vChannel = aBroadcastChannels[vPos];
			if (vChannel != null) {
				for (int vBroadcastPos = 0; vBroadcastPos < vChannel.length; ++vBroadcastPos) {
					vBroadcast = vChannel[vBroadcastPos];
					if (vBroadcast != null && vBroadcast.drawable instanceof ImageHandler.ImageDrawable) {
						((ImageHandler.ImageDrawable) vBroadcast.drawable).discard();
					}
				}
			}
		}
		super.discard();
		ImageHandler.getInstance(getContext()).trim();
	}

	@Override
	public boolean hasSurfaceLoadingElements() {
		if (aData != null) {
			if (aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION) {
				if (aData.rows.length > 0) {
					if (aBroadcastChannels[0] == null) {
						return true;
					}
				}
				return false;
			}
			aRect.left = getScrollX();
			aRect.top = getScrollY();
			aRect.right = aRect.left + getWidth();
			aRect.bottom = aRect.top + getHeight();
			int vStartChannel = Math.max(0, aRect.top / aRowHeight);
			int vStopChannel = Math.min(aRect.bottom / aRowHeight + (aRect.bottom % aRowHeight != 0 ? 1 : 0), aBroadcastChannels.length);
			int vStartY = vStartChannel * aRowHeight + aShifting;
			int vChannelHeight = aRowHeight + vStartY - 2 * aShifting;
			BroadcastElement[] vBroadcastChannel;
			for (int vSubChannel = vStartChannel; vSubChannel < vStopChannel; ++vSubChannel) {
				vBroadcastChannel = aBroadcastChannels[vSubChannel];
				if (vBroadcastChannel == null)
					return true;
				vStartY += aRowHeight;
				vChannelHeight += aRowHeight;
			}
		}
		return false;
	}

}
