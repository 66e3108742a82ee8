/*
 * Draws a fixed, non-scrolling header line. On the left it shows the formatted date and time
 * selection, followed by the genre name for genre data. With no data or current/next data, it adds
 * a "Danach" label at the column centre computed from the view width and aImageWidth.
 */
package de.evlator.klack.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.util.AttributeSet;

import de.evlator.klack.app.AbstractApplication;
import de.evlator.klack.model.Genre;
import de.evlator.klack.model.broadcast.BroadcastDataNG;
import de.evlator.util.CalendarUtil;

public class ProgramTimeView extends AbstractTimeView {
	
	// variables
	private int aImageWidth = 0;
	
	public ProgramTimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 160 dp in pixels, e.g. 320 at density 2.
		this.aImageWidth = Math.round(160f * getResources().getDisplayMetrics().density);
	}
	
	public ProgramTimeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.aImageWidth = Math.round(160f * getResources().getDisplayMetrics().density);
	}
	
	@Override
	protected int getScrollMaxX() {
		return 0;
	}
	
	@Override
	protected int getScrollMaxY() {
		return 0;
	}

	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(0, 0);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		final boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		final int date = getDate();
		// Landscape reserves two image widths and portrait one. In portrait, a 1080 px view with
		// aShiftLeft 40 and 320 px images gives (1080-40-320)/2 + 320 = 680.
		final int center = isLandscape ? (getWidth() - aShiftLeft - 2 * aImageWidth) / 2 + aImageWidth : (getWidth() - aShiftLeft - aImageWidth) / 2 + aImageWidth;
		
		// draw date and genre
		String text = CalendarUtil.formatDayTimeSelection(getContext(), date, aTimeHint);
		if (aData != null && aData.type == BroadcastDataNG.TYPE_BROADCAST_GENRE) {
			final Genre genre = AbstractApplication.getSession(getContext()).getGenre(aData.genre);
			if (genre != null) {
				// The genre name follows a dot-operator separator.
				text += " \u22c5 " + genre.getName();
			}
		}
		aTextPaint.getTextBounds(text, 0, text.length(), aTextBounds);
		canvas.drawText(
				text,
				aShiftLeft - aTextBounds.left,
				(getHeight() - aTextBounds.height()) / 2f - aTextBounds.top,
				aTextPaint
		);
		
		// draw "Danach"
		if (aData == null || aData.type == BroadcastDataNG.TYPE_CURRENT_NEXT) {
			text = "Danach";
			aTextPaint.getTextBounds(text, 0, text.length(), aTextBounds);
			canvas.drawText(
					text,
					aShiftLeft - aTextBounds.left + center,
					(getHeight() - aTextBounds.height()) / 2f - aTextBounds.top,
					aTextPaint
			);
		}
	}
}
