/*
 * Draws a horizontally scrolling time ruler for one day, with one column of aColumnWidth pixels
 * per hour. onDraw makes four passes over the visible columns: full hours, then quarter, half and
 * three-quarter hours. Each pass draws a centred "H:MM" label and a tick below it. The passes
 * differ only in the canvas offset, in the minutes added to each hour and in which paint and tick
 * height they use. Times start from getDay() read as seconds, rounded down to a full hour. Hour
 * and minute are read through the calendar from BroadcastFactoryNG.getRemoteCalendar(). Vertical
 * scrolling is pinned to zero.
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

public class OverviewTimeView extends AbstractTimeView {
	
	public OverviewTimeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}
	
	public OverviewTimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	@Override
	protected int getScrollMaxX() {
		// Content width is the day width plus both side shifts. For example, a 2400 px day with 40
		// px shifts on each side in a 1080 px view gives a maximum of 1400.
		return getDayWidth() + aShiftLeft + aShiftRight - getWidth();
	}
	
	@Override
	protected int getScrollMaxY() {
		return 0;
	}

	@Override
	public void scrollTo(int x, int y) {
		// Any requested y is dropped, so only horizontal scrolling takes effect.
		super.scrollTo(x, 0);
	}
	
	/**
	 * Sets tick sizes from dp values and picks the typefaces. If the themeFont resource is null or
	 * empty, the default bold and normal faces are used. Otherwise TypefaceCache supplies the bold
	 * face for hour labels and the normal face for the small quarter labels.
	 */
	private void initialize() {
		
		// init strings and constants
		this.aThumbSpacing   = MetricUtil.dpToPx(1, getContext());
		this.aThumbWidth       = MetricUtil.dpToPx(1, getContext());
		this.aThumbLargeHeight = MetricUtil.dpToPx(2, getContext());
		this.aThumbSmallHeight = MetricUtil.dpToPx(2, getContext());
		this.aThumbSpacing   = MetricUtil.dpToPx(1, getContext());
		final String theme = getResources().getString(R.string.themeFont);
		if (theme == null || theme.length() <= 0) {
			aTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			aTextSmallPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		} else {
			aTextPaint.setTypeface(TypefaceCache.getAssetTypeface(getContext(), theme, Typeface.BOLD));
			aTextSmallPaint.setTypeface(TypefaceCache.getAssetTypeface(getContext(), theme, Typeface.NORMAL));
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Casting to long before multiplying keeps seconds * 1000 from overflowing int. The modulo
		// then rounds down to an hour, e.g. 5,400,000 ms becomes 3,600,000 ms.
		long millis = ((long) getDay()) * 1000;
		millis = millis - millis % DateUtils.HOUR_IN_MILLIS;
		final Calendar calendar = BroadcastFactoryNG.getRemoteCalendar();
		
		// draw full hour labels
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		// Puts full-hour label k at x = aShiftLeft + aColumnWidth * (k - 1/2). Clip bounds are
		// read after translating, so aRect is in this pass's coordinates.
		canvas.translate(-aColumnWidth / 2f + aShiftLeft, 0f);
		canvas.getClipBounds(aRect);
		
		// Column indices come from the clip edges. The "+ 2" also covers labels whose centred text
		// pokes in from the right. For example, a clip of 0..1000 with 200 px columns visits
		// indices 0 through 5.
		int left = aRect.left / aColumnWidth;
		final int right = aRect.right / aColumnWidth + 2;
		while (left < right) {
			calendar.setTimeInMillis(millis + left * DateUtils.HOUR_IN_MILLIS);
			
			// Locale.GERMAN fixes the digit style, giving labels like "9:00" or "14:00".
			final String text = String.format(Locale.GERMAN, "%d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
			aTextPaint.getTextBounds(text, 0, text.length(), aTextBounds);
			// x centres the text on the column position by subtracting half its width and its left
			// bearing. y puts the glyph bottoms above the tick, the spacing and the bottom
			// padding, because -top turns the box top into a baseline.
			canvas.drawText(
					text,
					aColumnWidth * left - aTextBounds.width()/2f - aTextBounds.left,
					-aTextBounds.top + getHeight() - aThumbLargeHeight - aThumbSpacing - aTextBounds.height() - getPaddingBottom(),
					aTextPaint
			);
			
			// The tick is a thumbWidth by thumbLargeHeight rectangle filled by clipping and
			// drawColor. The inner save/restore undoes both translate and clip, so the next column
			// starts from the pass offset.
			canvas.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG);
			canvas.translate(aColumnWidth * left - aThumbWidth / 2f, getHeight() - aThumbLargeHeight - getPaddingBottom());
			canvas.clipRect(0f, 0f, aThumbWidth, aThumbLargeHeight);
			canvas.drawColor(aTextPaint.getColor());
			canvas.restore();
			
			left ++;
		}
		// Returns to the untranslated canvas so the next pass can apply its own offset and reread
		// its clip bounds.
		canvas.restore();
		
		// draw Q1 hour labels
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		// Quarter labels land a quarter column to the right of the full-hour labels (-1/2 + 1/4).
		canvas.translate(-aColumnWidth / 4f + aShiftLeft, 0f);
		canvas.getClipBounds(aRect);
		
		String temp = "15";
		aTextSmallPaint.getTextBounds(temp, 0, temp.length(), aTextBounds);

		left = aRect.left / aColumnWidth;
		final int rightLeft = aRect.right / aColumnWidth + 2;
		while (left < rightLeft) {
			// Adds 15 minutes to each hour, so "9:15" follows "9:00".
			calendar.setTimeInMillis(millis + left * DateUtils.HOUR_IN_MILLIS + DateUtils.MINUTE_IN_MILLIS * 15);
			
			final String text = String.format(Locale.GERMAN, "%d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
			aTextSmallPaint.getTextBounds(text, 0, text.length(), aTextBounds);
			canvas.drawText(
					text,
					aColumnWidth * left - aTextBounds.width()/2f - aTextBounds.left,
					-aTextBounds.top + getHeight() - aThumbSmallHeight - aThumbSpacing - aTextBounds.height() - getPaddingBottom(),
					aTextSmallPaint
			);
			
			canvas.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG);
			canvas.translate(aColumnWidth * left - aThumbWidth / 2f, getHeight() - aThumbSmallHeight - getPaddingBottom());
			canvas.clipRect(0f, 0f, aThumbWidth, aThumbSmallHeight);
			canvas.drawColor(aTextSmallPaint.getColor());
			canvas.restore();
			
			left ++;
		}
		canvas.restore();
		
		// draw half hour labels
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		// With no extra offset, half-hour labels sit half a column right of the full hours.
		canvas.translate(aShiftLeft, 0f);
		canvas.getClipBounds(aRect);
		
		temp = "30";
		aTextSmallPaint.getTextBounds(temp, 0, temp.length(), aTextBounds);

		left = aRect.left / aColumnWidth;
		final int rightHalf = aRect.right / aColumnWidth + 2;
		while (left < rightHalf) {
			calendar.setTimeInMillis(millis + left * DateUtils.HOUR_IN_MILLIS + DateUtils.MINUTE_IN_MILLIS * 30);
			
			final String text = String.format(Locale.GERMAN, "%d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
			aTextSmallPaint.getTextBounds(text, 0, text.length(), aTextBounds);
			canvas.drawText(
					text,
					aColumnWidth * left - aTextBounds.width()/2f - aTextBounds.left,
					-aTextBounds.top + getHeight() - aThumbSmallHeight - aThumbSpacing - aTextBounds.height() - getPaddingBottom(),
					aTextSmallPaint
			);
			
			canvas.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG);
			canvas.translate(aColumnWidth * left - aThumbWidth / 2f, getHeight() - aThumbSmallHeight - getPaddingBottom());
			canvas.clipRect(0f, 0f, aThumbWidth, aThumbSmallHeight);
			canvas.drawColor(aTextSmallPaint.getColor());
			canvas.restore();
			
			left ++;
		}
		canvas.restore();
		
		// draw Q3 hour labels
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		// Three-quarter labels sit three quarters of a column past each full hour.
		canvas.translate(aColumnWidth / 4 + aShiftLeft, 0f);
		canvas.getClipBounds(aRect);
		
		temp = "45";
		aTextSmallPaint.getTextBounds(temp, 0, temp.length(), aTextBounds);

		left = aRect.left / aColumnWidth;
		final int rightThreeQuarter = aRect.right / aColumnWidth + 2;
		while (left < rightThreeQuarter) {
			calendar.setTimeInMillis(millis + left * DateUtils.HOUR_IN_MILLIS + DateUtils.MINUTE_IN_MILLIS * 45);
			
			final String text = String.format(Locale.GERMAN, "%d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
			aTextSmallPaint.getTextBounds(text, 0, text.length(), aTextBounds);
			canvas.drawText(
					text,
					aColumnWidth * left - aTextBounds.width()/2f - aTextBounds.left,
					-aTextBounds.top + getHeight() - aThumbSmallHeight - aThumbSpacing - aTextBounds.height() - getPaddingBottom(),
					aTextSmallPaint
			);
			
			canvas.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG);
			canvas.translate(aColumnWidth * left - aThumbWidth / 2f, getHeight() - aThumbSmallHeight - getPaddingBottom());
			canvas.clipRect(0f, 0f, aThumbWidth, aThumbSmallHeight);
			canvas.drawColor(aTextSmallPaint.getColor());
			canvas.restore();
			
			left ++;
		}
		canvas.restore();
	}
}
