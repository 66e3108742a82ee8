/*
 * Draws the channel column beside a programme grid, one row of aRowHeight per entry in the data's
 * rowChannelIds. Each row shows a divider and either the channel's logo drawable or, failing that,
 * its name as laid-out text. For TYPE_PROGRAM_BY_STATION data only the first row's channel is
 * drawn and scrolling is pinned at zero. Otherwise the view scrolls vertically only. setData
 * subscribes to genre, list and search data, and an update to that data redraws the view. Logo
 * bounds set in updateBounds are relative to one row; onDraw and invalidateDrawable add the row's
 * top.
 */
package de.evlator.klack.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.util.AttributeSet;

import de.evlator.klack.app.AbstractApplication;
import de.evlator.klack.model.Channel;
import de.evlator.klack.model.broadcast.BroadcastDataNG;
import de.evlator.klack.model.broadcast.IBroadcastDataNGListener;
import de.evlator.klack.model.session.AbstractSession;
import de.evlator.ui.util.GraphicUtils;
import de.evlator.ui.util.TextLayoutHelper;

public class ProgramChannelView extends AbstractChannelView implements IBroadcastDataNGListener {
	
    public ProgramChannelView(final Context pContext, final AttributeSet pAttributes) {
        this(pContext, pAttributes, 0);
    }
    
    public ProgramChannelView(final Context pContext, final AttributeSet pAttributes, final int pDefaultAttributes) {
    	super(pContext, pAttributes, pDefaultAttributes);
    }
	
	@Override
	protected int getScrollMaxX() {
		return 0;
	}
	
	@Override
	protected int getScrollMaxY() {
        // For example, 20 rows of 100 px in a 1500 px view with aShiftTop 50 allow 20*100 - 1500 +
        // 50 = 550 px of scroll.
        return aData != null && aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION ? 0 :
        	getItemCount() * aRowHeight - getHeight() + aShiftTop;
	}
	
	@Override
	public void scrollTo(int x, int y) {
		// x is always forced to 0. y is forced to 0 too for single-station data.
		super.scrollTo(0, aData != null && aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION ? 0 : y);
	}
	
	@Override
	public void invalidateDrawable(Drawable d) {
		// small optimization
		if (aData != null && !d.getBounds().isEmpty()) {
			// Looks up the channel id the changed logo is stored under, then invalidates only the
			// visible rows showing that channel.
			final int index = aDrawables.indexOfValue(d);
			if (index >= 0) {
				final short channelId = aDrawables.keyAt(index);
				final Rect bounds = d.getBounds();
				// The visible area in content coordinates, shifted by the top and left offsets.
				aRect.set(getScrollX() + aShiftLeft, getScrollY() + aShiftTop,
						getScrollX() + getWidth() + aShiftLeft, getScrollY() + getHeight() + aShiftTop);
	            // For example, scrollY 250, aShiftTop 50, height 600 and 100 px rows give top 300
	            // and bottom 950. That is rows 3 up to 10 (950/100 = 9, plus 1 for the partial
	            // row), capped at the row count.
	            final int firstPosition = Math.max(0, aRect.top / aRowHeight);
	            final int lastPosition = Math.min(
	            		aRect.bottom / aRowHeight + (aRect.bottom % aRowHeight != 0 ? 1 : 0),
	            		aData.rowChannelIds.length
	            );
	            int top = firstPosition * aRowHeight + aShiftTop;
	            int bottom = top + aRowHeight;
	            for (int position = firstPosition; position < lastPosition; position++) {
	                // The same channel may fill several rows, so each matching visible row has its
	                // logo area invalidated at that row's top.
	                if (aData.rowChannelIds[position] == channelId) {
                        invalidate(bounds.left, bounds.top + top, bounds.right, bounds.bottom + top);
	                }
	                top = bottom;
	                bottom += aRowHeight;
	            }
			}
		}
		// The base call still runs after any partial invalidation.
		super.invalidateDrawable(d);
	}
	
	/**
	 * Calculate layout of given drawable.
	 * 
	 * @param pDrawable the given drawable.
	 */
	@Override
	protected void updateBounds(final Drawable pDrawable) {
		// Fits the logo into the padded width less two margins and into one row height, then
		// centres it. Assuming the scale is 1, a 200x50 logo in a 300 px width with margin 10 and
		// 100 px rows gets left = (280-200)/2 + 10 + padding = 50 + padding and top = (100-50)/2 =
		// 25.
		final int iw = pDrawable.getIntrinsicWidth();
		final int ih = pDrawable.getIntrinsicHeight();
		final int w = getWidth() - getPaddingLeft() - getPaddingRight();
		final int l = getPaddingLeft();
		final float scale = GraphicUtils.measureScaleDown(w - aMargin * 2, aRowHeight, iw, ih);
		final int width = Math.round(iw * scale);
		final int height = Math.round(ih * scale);
		final int left = (int) ((w - aMargin * 2 - width) / 2f) + aMargin + l;
		final int top = (int) ((aRowHeight - height) / 2f);
		pDrawable.setBounds(left, top, left + width, top + height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (aData != null) {
			canvas.getClipBounds(aRect);
			// An empty clip means nothing needs redrawing, so the channel lookups are skipped.
			if (!aRect.isEmpty()) {
				final AbstractSession session = AbstractApplication.getSession(getContext());
				final int width = getWidth() - getPaddingLeft() - getPaddingRight();
				final int left = getPaddingLeft();
		        // Single-station data draws only rowChannelIds[0]; an empty array draws nothing.
		        if (aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION) {
			        if (aData.rowChannelIds.length > 0) {
			        	final Channel channel = session.getChannelById(aData.rowChannelIds[0]);
			        	if (channel != null) {
			    			final Drawable d = getChannelDrawable(channel);
			    			if (d != null) {
				        		// draw image drawable
				        		canvas.save(Canvas.MATRIX_SAVE_FLAG);
				        		// Bounds from updateBounds are row-relative, so shifting by
				        		// aShiftTop places the logo in the first row.
				        		canvas.translate(0f, aShiftTop);
				        		d.draw(canvas);
				        		canvas.restore();
			    			} else if (channel.getName() != null && channel.getName().length() > 0) {
			                    // compute text layout
			                    aTextLayout = TextLayoutHelper.layout(channel.getName(), aTextPaint,
			                            getWidth() - aMargin * 2, aRowHeight - aMargin * 2, Layout.Alignment.ALIGN_NORMAL, 1f, 1f, false);
			                    if (aTextLayout != null) {
			                    	canvas.save(Canvas.MATRIX_SAVE_FLAG);
			                    	// The name layout is moved to half the view width and centred
			                    	// vertically within the row.
			                    	canvas.translate(getWidth() / 2f, (aRowHeight - aTextLayout.getHeight()) / 2f + aShiftTop);
				                    aTextLayout.draw(canvas);
				                    canvas.restore();
			                    }
			    			}
			        	}
			        }
		        } else {
		        	for (int i = 0; i < aData.rowChannelIds.length; i++) {
			    		// Skips rows whose band, divider included, lies outside the clip. For each
			    		// channel, only visible rows cost a lookup and drawing.
			    		if (!aRect.intersects(0, i * aRowHeight + aDividerVerticalCorrection + aShiftTop,
			    				getWidth(), (i + 1) * aRowHeight + aDividerHeight + aDividerVerticalCorrection + aShiftTop)) continue;
		        		// draw divider
		        		if (aDivider != null) {
			        		// Only the first row also draws a divider along its top edge, so n
			        		// drawn rows get n+1 dividers.
			        		if (i == 0) {
			        			aDivider.setBounds(left, aDividerVerticalCorrection + aShiftTop,
			        					width + left, aDivider.getIntrinsicHeight() + aDividerVerticalCorrection + aShiftTop);
			        			aDivider.draw(canvas);
			        		}
			        		aDivider.setBounds(left, (i + 1) * aRowHeight + aDividerVerticalCorrection + aShiftTop,
			        				width + left, (i + 1) * aRowHeight + aDivider.getIntrinsicHeight() + aDividerVerticalCorrection + aShiftTop);
			        		aDivider.draw(canvas);
		        		}

		        		// draw channel logo instead of text
		        		final Channel channel = session.getChannelById(aData.rowChannelIds[i]);
		        		if (channel != null) {
		        			final Drawable d = getChannelDrawable(channel);
		        			if (d != null) {
		        				// draw image drawable
		        				canvas.save(Canvas.MATRIX_SAVE_FLAG);
		        				// Moves the row-relative logo bounds down to row i.
		        				canvas.translate(0f, i * aRowHeight + aShiftTop);
		        				d.draw(canvas);
			        			canvas.restore();
		        			} else if (channel.getName() != null && channel.getName().length() > 0) {
			        			// draw text instead of image
			        			// compute text layout
			                    aTextLayout = TextLayoutHelper.layout(channel.getName(), aTextPaint,
			                            getWidth() - aMargin * 2, aRowHeight - aMargin * 2, Layout.Alignment.ALIGN_NORMAL, 1f, 1f, false);
			                    if (aTextLayout != null) {
			                    	canvas.save(Canvas.MATRIX_SAVE_FLAG);
			                    	canvas.translate(getWidth() / 2f, i * aRowHeight + (aRowHeight - aTextLayout.getHeight()) / 2f + aShiftTop);
				                    aTextLayout.draw(canvas);
				                    canvas.restore();
			                    }
		        			}
		        		}
		        	}
                }
			}
		}
	}
	
	/*
	 *******************************************************************************
	 * interface IBroadcastDataNGListener
	 *******************************************************************************
	 */
	
	@Override
	public void onBroadcastDataStart(final BroadcastDataNG pData) {
		// do nothing
	}
	
	@Override
	public void onBroadcastDataUpdate(final BroadcastDataNG pData) {
		// Updates for any other data object are ignored.
		if (aData == pData) {
			invalidate();
		}
	}
	
	@Override
	public void onBroadcastDataFailed(final BroadcastDataNG pData, final String pCause) {
		// do nothing
	}
	
	@Override
	public void onBroadcastDataDone(final BroadcastDataNG pData) {
		// do nothing
	}
	
	/*
	 *******************************************************************************
	 * overrides AbstractChannelView
	 *******************************************************************************
	 */
	
	@Override
    public void setData(final BroadcastDataNG pData) {
		// The listener changes only when the data object differs. The same three types gate both
		// removal and addition, so every added listener is removed later. super.setData runs in
		// every case.
		if (aData != pData) {
			if (aData != null) {
				if (aData.type == BroadcastDataNG.TYPE_BROADCAST_GENRE
						|| aData.type == BroadcastDataNG.TYPE_BROADCAST_LIST
						|| aData.type == BroadcastDataNG.TYPE_BROADCAST_SEARCH) {
		    		aData.removeListener(this);
		    	}
			}
			if (pData != null) {
				if (pData.type == BroadcastDataNG.TYPE_BROADCAST_GENRE
						|| pData.type == BroadcastDataNG.TYPE_BROADCAST_LIST
						|| pData.type == BroadcastDataNG.TYPE_BROADCAST_SEARCH) {
		    		pData.addListener(this);
		    	}
			}
		}
		super.setData(pData);
	}
}
