/*
 * Draws an item's cropped image and its name, rotated by 45 degrees, into a corner of the view.
 * onDraw fetches the drawable on first draw and caches it. A Genre image is tinted and scaled to
 * fit near the centre of a region; any other image is rotated and scaled along a diagonal. The
 * name is then shortened with an ellipsis until it fits a second diagonal. setItem and detaching
 * clear the cached drawable's callback and drop it so it is fetched again, and verifyDrawable
 * accepts it so its invalidations redraw the view.
 */
package de.evlator.klack.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import de.evlator.klack.model.AbstractImageItem;
import de.evlator.klack.model.Genre;
import de.evlator.ui.util.GraphicUtils;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.TextLayoutHelper;
import de.evlator.ui.util.TypefaceCache;

import evlator.klack.base.R;

public class CornerView extends View {

    private TextPaint mPaint;
    private AbstractImageItem<?> mItem;
    private Drawable mDrawable;
    private Rect mRect = new Rect();
    private ColorFilter mColorFilter;

    public CornerView(Context context) {
        super(context);
        initialize();
    }

    public CornerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public CornerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        mPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);

        final String theme_font = getResources().getString(R.string.themeFont);
        if (theme_font != null && theme_font.length() > 0) {
            mPaint.setTypeface(TypefaceCache.getAssetTypeface(getContext(), theme_font, Typeface.BOLD));
        } else {
            mPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }

        mPaint.setTextSize(MetricUtil.dpToPx(10.0f, getContext()));
        mPaint.setColor(Color.WHITE);

        // SRC_IN keeps the drawable's alpha and replaces its colours with the filter colour; it is
        // applied only to Genre drawables.
        mColorFilter = new PorterDuffColorFilter(0xff1a2f44, PorterDuff.Mode.SRC_IN);

        // This later call decides the final text size of 14dp.
        mPaint.setTextSize(MetricUtil.dpToPx(14.0f, getContext()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final AbstractImageItem<?> item = mItem;

        if (item != null) {
            Drawable d = mDrawable;

            // Fetched once per item and cached. A null result leaves mDrawable null, so the next
            // draw tries again.
            if (d == null) {
                d = item.getCroppedDrawable(getContext());

                if ((mDrawable = d) != null) {
                    if (mColorFilter != null && item instanceof Genre) {
                        d.setColorFilter(mColorFilter);
                    }
                    // Bounds use the intrinsic size; all placement and scaling happen on the
                    // canvas.
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                    d.setCallback(CornerView.this);
                }
            }

            float xFrom, yFrom, xTo, yTo;
            float xDelta, yDelta, a;

            if (d != null) {
                // The matrix is saved so the image transform does not affect the text drawn
                // afterwards.
                canvas.save(Canvas.MATRIX_SAVE_FLAG); // matrix save flag
                if (item instanceof Genre) {
                    final float paddingDp = 4.0f;
                    final float padding, scale;

                    // The region spans from 29% of the width to the right edge minus 4dp, and from
                    // 29% of the height to the bottom minus 4dp. On a 100x100 view at density 1,
                    // its centre is (62.5, 62.5).
                    final float xFromRatio = 0.29f;
                    final float yToRatio = 0.29f;

                    // start and end positions
                    xFrom = getWidth() * xFromRatio;
                    yFrom = getHeight() - (padding = paddingDp * getResources().getDisplayMetrics().density);
                    xTo = getWidth() - padding;
                    yTo = getHeight() * yToRatio;

                    // get center of the desired area
                    xFrom = xFrom + (xTo - xFrom) / 2;
                    yFrom = yTo + (yFrom - yTo) / 2;

                    // The space from the centre to the padded right and bottom edges limits the
                    // scale; in the example it is 33 by 33 pixels.
                    scale = GraphicUtils.measureScaleDown((int) (getWidth() - xFrom - padding), (int) (getHeight() - yFrom - padding), d.getBounds().width(), d.getBounds().height());

                    canvas.scale(scale, scale);
                    // The scale is applied first, so the offsets are divided by it to land on the
                    // centre in view pixels.
                    canvas.translate(xFrom / scale, yFrom / scale);

                } else {
                    // start and end positions
                    xFrom = getWidth() * 0.35f;
                    yFrom = getHeight();
                    xTo = getWidth();
                    yTo = getHeight() * 0.35f;

                    // get triangular
                    xDelta = xTo - xFrom;
                    yDelta = yTo - yFrom;
                    // a is the diagonal length from (35% width, bottom) to (right edge, 35%
                    // height); on a 100x100 view it is about 91.9, limiting the image to about 55
                    // by 36.
                    a = (float) Math.sqrt((xDelta * xDelta) + (yDelta * yDelta));

                    // get center
                    xFrom = xFrom + (xTo - xFrom) / 2;
                    yFrom = yTo + (yFrom - yTo) / 2;

                    final float scale = GraphicUtils.measureScaleDown((int) (a * 0.6f), (int) (a * 0.4f), d.getBounds().width(), d.getBounds().height());
                    // dy is the distance from the view origin to the diagonal's centre.
                    final float dy = (float) Math.sqrt((xFrom * xFrom) + (yFrom * yFrom));

                    // After rotating by -45 degrees, translating by dy along the rotated y axis
                    // moves the origin along the view's main diagonal. This lands on the centre
                    // when the view is square, e.g. (67.5, 67.5) for 100x100. The x offset centres
                    // the scaled image horizontally.
                    canvas.rotate(-45.0f, 0, 0); // rotate around origin
                    canvas.translate(-(d.getBounds().width() / 2.0f) * scale, dy); // translate from origin
                    canvas.scale(scale, scale);
                }

                d.draw(canvas);
                canvas.restore();
            }

            xFrom = getWidth() * 0.2f;
            yFrom = getHeight();
            xTo = getWidth() * 0.89f;
            yTo = getHeight() * 0.22f;

            xDelta = xTo - xFrom;
            yDelta = yTo - yFrom;
            // a is the allowed text width: the diagonal from (20% width, bottom) to (89% width,
            // 22% height), about 104 pixels on a 100x100 view.
            a = (float) Math.sqrt((xDelta * xDelta) + (yDelta * yDelta));

            String text = item.getName();
            // text vorbereiten!
            while (text.length() > 1) {
                final int breaks = mPaint.breakText(text, true, a, null);
                if (breaks < text.length()) {
                    text = text.substring(0, (text.length() - 1) - 1) + TextLayoutHelper.ELLIPSIS_SEQ;
                } else {
                    break;
                }
            }

            mPaint.getTextBounds(text, 0, text.length(), mRect);

            canvas.save(Canvas.MATRIX_SAVE_FLAG); // matrix save flag
            // The origin moves to the midpoint of the text diagonal before rotating, so the text
            // runs along that diagonal.
            canvas.translate((xTo - xFrom) / 2 + xFrom, (yTo - yFrom) / 2 + yFrom);
            canvas.rotate(-45.0f, 0, 0); // rotate around origin
            // Subtracting the bounds' left/top and half their size centres the text's visible box
            // on the rotated origin.
            canvas.drawText(text, -mRect.left - mRect.width() / 2.0f, -mRect.top - mRect.height() / 2.0f, mPaint);
            canvas.restore();
        }
    }

    public AbstractImageItem<?> getItem() {
        return mItem;
    }

    public void setItem(AbstractImageItem<?> item) {
        // The cached drawable is dropped even for the same item, so the next draw fetches it again
        // and reapplies the filter.
        mItem = item;
        if (mDrawable != null) {
            mDrawable.setCallback(null);
            mDrawable = null;
        }
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // detach callback
        if (mDrawable != null) {
            mDrawable.setCallback(null);
            mDrawable = null;
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Identity comparison against the one cached drawable.
        return super.verifyDrawable(who) || who == mDrawable;
    }

}
