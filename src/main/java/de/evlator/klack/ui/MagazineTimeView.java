/*
 * Draws a vertical time ruler for one day: right-aligned labels in H:MM form, each with a short
 * tick mark, at every full hour and at 15, 30 and 45 minutes past. Hour labels use the bold paint
 * and quarter labels the regular one. Scrolling is vertical only: the horizontal limit is zero and
 * scrollTo drops any x it is given. onDraw makes four passes, one per quarter, each shifting the
 * canvas by its own fraction of aRowHeight and drawing only the hour rows inside the current clip.
 * The hour and minute text comes from the calendar returned by
 * BroadcastFactoryNG.getRemoteCalendar.
 */
package de.evlator.klack.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.util.AttributeSet;

import de.evlator.klack.model.broadcast.BroadcastFactoryNG;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.TypefaceCache;

import java.util.Calendar;
import java.util.Locale;

import evlator.klack.base.R;

public class MagazineTimeView extends AbstractTimeView
{
	public MagazineTimeView(Context pContext, AttributeSet pAttrs, int pDefStyle)
	{
		super(pContext, pAttrs, pDefStyle);
		this.initialize();
	}
	
	public MagazineTimeView(Context pContext, AttributeSet pAttrs)
	{
		super(pContext, pAttrs);
		this.initialize();
	}
	
	/**
	 * Sizes are converted from dp to pixels once here and read by onDraw: tick length for hours
	 * and for quarters (both 2 dp), tick thickness (1 dp) and the gap between a tick and its label
	 * (1 dp).
	 */
	private void initialize()
	{
		this.aThumbSpacing  = MetricUtil.dpToPx(1, this.getContext());
		this.aThumbWidth     = MetricUtil.dpToPx(1, this.getContext());
		this.aThumbLargeHeight = MetricUtil.dpToPx(2, this.getContext());
		this.aThumbSmallHeight = MetricUtil.dpToPx(2, this.getContext());
		this.aThumbSpacing    = MetricUtil.dpToPx(1, this.getContext());;
		// A non-empty themeFont string loads that asset font for both paints, bold for hour labels
		// and normal for quarter labels; otherwise the platform default is used in the same two
		// styles.
		final String sFont = this.getResources().getString(R.string.themeFont);
		if ( sFont != null && sFont.length() > 0 ) {
			this.aTextPaint.setTypeface(TypefaceCache.getAssetTypeface(this.getContext(), sFont, Typeface.BOLD));
			this.aTextSmallPaint.setTypeface(TypefaceCache.getAssetTypeface(this.getContext(), sFont, Typeface.NORMAL));
		} else {
			this.aTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			this.aTextSmallPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		}
	}

	
	
	@Override protected int getScrollMaxX()
	{
		return 0;
	}

	/**
	 * Content height is the day plus the top and bottom shifts, less the visible height. Example:
	 * a day of 2400 px, shifts of 20 and 20 and a view of 800 px give 1640; shorter content gives
	 * a negative value.
	 */
	@Override protected int getScrollMaxY()
	{
		return this.getDayHeight() + this.aShiftTop + this.aShiftBottom - this.getHeight();
	}
	
	@Override public void scrollTo(int pX, int pY)
	{
		// Passing 0 for x makes any call scroll only vertically, matching the zero limit from
		// getScrollMaxX.
		super.scrollTo(0, pY);
	}


	
	
	@Override
	protected void onDraw(Canvas pCanvas)
	{
		super.onDraw(pCanvas);
		
		// truncate start to a full hour
		long initDate = (this.getDay() * 1000L);
		// getDay is multiplied by 1000 to get milliseconds, then the part past a full hour is
		// dropped: 5,400,000 ms (1.5 h) becomes 3,600,000. The cut is made on the raw millisecond
		// value, while the labels come from the calendar's own hour and minute fields.
		initDate -= (initDate % DateUtils.HOUR_IN_MILLIS);
		
		final Calendar aCalendar = BroadcastFactoryNG.getRemoteCalendar();
		
		// -- time numbers (full hours) --
		pCanvas.save(Canvas.MATRIX_SAVE_FLAG);
		// Moves the full-hour pass up by half a row, so the label for row index hour sits at
		// hour*aRowHeight - aRowHeight/2 + aShiftTop in view coordinates; the 15, 30 and 45 passes
		// use -1/4, 0 and +1/4 of a row, placing the four marks a quarter row apart.
		pCanvas.translate(0, -this.aRowHeight / 2.0f + this.aShiftTop);
		
		// The clip is read after the translate, so its bounds are in the shifted coordinates that
		// the loop indexes by.
		pCanvas.getClipBounds(this.aRect);
		
		int hour = this.aRect.top / this.aRowHeight;
		// Integer division picks the first and past-last rows inside the clip, and +2 also draws
		// labels that reach past the bottom. Example: rowHeight 100 and a clip of 250..1050 draw
		// hours 2 through 11.
		final int hourEnd = this.aRect.bottom / this.aRowHeight + 2;
		
		while ( hour < hourEnd )
		{
			aCalendar.setTimeInMillis( initDate + hour * DateUtils.HOUR_IN_MILLIS );
			// The hour has no leading zero: 9 hours 5 minutes gives "9:05".
			final String sTime = String.format(Locale.GERMAN, "%d:%02d", aCalendar.get(Calendar.HOUR_OF_DAY), aCalendar.get(Calendar.MINUTE));
			this.aTextPaint.getTextBounds(sTime, 0, sTime.length(), this.aTextBounds);
			// x right-aligns the text against the tick: the view width, less right padding, tick
			// length, spacing and text width, with bounds.left removing the glyph's own left
			// offset. y puts the text's vertical centre on the row line, because bounds.top is
			// negative above the baseline.
			pCanvas.drawText(sTime, -this.aTextBounds.left + this.getWidth() - this.aThumbLargeHeight - this.aThumbSpacing - this.aTextBounds.width() - this.getPaddingRight(), this.aRowHeight * hour - this.aTextBounds.height() / 2.0f - this.aTextBounds.top, this.aTextPaint);
			// Saving the clip as well lets the clipRect below shrink the clip to a single tick and
			// have that undone before the next label.
			pCanvas.save(Canvas.CLIP_SAVE_FLAG | Canvas.MATRIX_SAVE_FLAG);
			pCanvas.translate(this.getWidth() - this.aThumbLargeHeight - this.getPaddingRight(), this.aRowHeight * hour - this.aThumbWidth / 2.0f);
			pCanvas.clipRect(0, 0, this.aThumbLargeHeight, this.aThumbWidth);
			// drawColor fills the whole clip, which is only the tick rectangle aThumbLargeHeight
			// wide and aThumbWidth tall, centred on the row line by the -aThumbWidth/2 shift.
			pCanvas.drawColor(this.aTextPaint.getColor());
			pCanvas.restore();
			hour++;
		}
		
		// Undoes the half-row shift, so the next pass starts again from the unshifted matrix.
		pCanvas.restore();

		
		// -- time numbers (15 minutes) --
		pCanvas.save(Canvas.MATRIX_SAVE_FLAG);
		pCanvas.translate(0, -this.aRowHeight / 4.0f + this.aShiftTop);
		
		pCanvas.getClipBounds(this.aRect);
		
		final String sDummyTime = "15";
		this.aTextSmallPaint.getTextBounds(sDummyTime, 0, sDummyTime.length(), this.aTextBounds);
		
		hour = this.aRect.top / this.aRowHeight;
		final int hourEnd1 = this.aRect.bottom / this.aRowHeight + 2;
		
		while ( hour < hourEnd1 )
		{
			// Same layout as the hour pass, but 15 minutes later in time and a quarter row lower,
			// with the small paint and the short tick.
			aCalendar.setTimeInMillis( initDate + (hour * DateUtils.HOUR_IN_MILLIS) + 15 * DateUtils.MINUTE_IN_MILLIS );
			final String sTime = String.format(Locale.GERMAN, "%d:%02d", aCalendar.get(Calendar.HOUR_OF_DAY), aCalendar.get(Calendar.MINUTE));
			this.aTextSmallPaint.getTextBounds(sTime, 0, sTime.length(), this.aTextBounds);
			pCanvas.drawText(sTime, -this.aTextBounds.left + this.getWidth() - this.aThumbSmallHeight - this.aThumbSpacing - this.aTextBounds.width() - this.getPaddingRight(), this.aRowHeight * hour - this.aTextBounds.height() / 2.0f - this.aTextBounds.top, this.aTextSmallPaint);
			pCanvas.save(Canvas.CLIP_SAVE_FLAG | Canvas.MATRIX_SAVE_FLAG);
			pCanvas.translate(this.getWidth() - this.aThumbSmallHeight - this.getPaddingRight(), this.aRowHeight * hour - this.aThumbWidth / 2.0f);
			pCanvas.clipRect(0, 0, this.aThumbSmallHeight, this.aThumbWidth);
			pCanvas.drawColor(this.aTextSmallPaint.getColor());
			pCanvas.restore();
			hour++;
		}
		
		pCanvas.restore();

		
		// -- time numbers (30 minutes) --
		pCanvas.save(Canvas.MATRIX_SAVE_FLAG);
		pCanvas.translate(0, this.aShiftTop);
		
		pCanvas.getClipBounds(this.aRect);
		
		final String sDummyTime2 = "30";
		this.aTextSmallPaint.getTextBounds(sDummyTime2, 0, sDummyTime2.length(), this.aTextBounds);
		
		hour = this.aRect.top / this.aRowHeight;
		final int hourEnd2 = this.aRect.bottom / this.aRowHeight + 2;
		
		while ( hour < hourEnd2 )
		{
			aCalendar.setTimeInMillis( initDate + (hour * DateUtils.HOUR_IN_MILLIS) + 30 * DateUtils.MINUTE_IN_MILLIS );
			final String sTime = String.format(Locale.GERMAN, "%d:%02d", aCalendar.get(Calendar.HOUR_OF_DAY), aCalendar.get(Calendar.MINUTE));
			this.aTextSmallPaint.getTextBounds(sTime, 0, sTime.length(), this.aTextBounds);
			pCanvas.drawText(sTime, -this.aTextBounds.left + this.getWidth() - this.aThumbSmallHeight - this.aThumbSpacing - this.aTextBounds.width() - this.getPaddingRight(), this.aRowHeight * hour - this.aTextBounds.height() / 2.0f - this.aTextBounds.top, this.aTextSmallPaint);
			pCanvas.save(Canvas.CLIP_SAVE_FLAG | Canvas.MATRIX_SAVE_FLAG);
			pCanvas.translate(this.getWidth() - this.aThumbSmallHeight - this.getPaddingRight(), this.aRowHeight * hour - this.aThumbWidth / 2.0f);
			pCanvas.clipRect(0, 0, this.aThumbSmallHeight, this.aThumbWidth);
			pCanvas.drawColor(this.aTextSmallPaint.getColor());
			pCanvas.restore();
			hour++;
		}
		
		pCanvas.restore();

		
		// -- time numbers (45 minutes) --
		pCanvas.save(Canvas.MATRIX_SAVE_FLAG);
		// aRowHeight / 4 is integer division here, so a row of 90 shifts by 22, where the float
		// quarter in the 15-minute pass gives 22.5.
		pCanvas.translate(0, this.aRowHeight / 4 + this.aShiftTop);
		
		pCanvas.getClipBounds(this.aRect);
		
		final String sDummyTime3 = "45";
		this.aTextSmallPaint.getTextBounds(sDummyTime3, 0, sDummyTime3.length(), this.aTextBounds);
		
		hour = this.aRect.top / this.aRowHeight;
		final int hourEnd3 = this.aRect.bottom / this.aRowHeight + 2;
		
		while ( hour < hourEnd3 )
		{
			aCalendar.setTimeInMillis( initDate + (hour * DateUtils.HOUR_IN_MILLIS) + 45 * DateUtils.MINUTE_IN_MILLIS );
			final String sTime = String.format(Locale.GERMAN, "%d:%02d", aCalendar.get(Calendar.HOUR_OF_DAY), aCalendar.get(Calendar.MINUTE));
			this.aTextSmallPaint.getTextBounds(sTime, 0, sTime.length(), this.aTextBounds);
			pCanvas.drawText(sTime, -this.aTextBounds.left + this.getWidth() - this.aThumbSmallHeight - this.aThumbSpacing - this.aTextBounds.width() - this.getPaddingRight(), this.aRowHeight * hour - this.aTextBounds.height() / 2.0f - this.aTextBounds.top, this.aTextSmallPaint);
			pCanvas.save(Canvas.CLIP_SAVE_FLAG | Canvas.MATRIX_SAVE_FLAG);
			pCanvas.translate(this.getWidth() - this.aThumbSmallHeight - this.getPaddingRight(), this.aRowHeight * hour - this.aThumbWidth / 2.0f);
			pCanvas.clipRect(0, 0, this.aThumbSmallHeight, this.aThumbWidth);
			pCanvas.drawColor(this.aTextSmallPaint.getColor());
			pCanvas.restore();
			hour++;
		}
		
		pCanvas.restore();
	}
}
