/*
 * Base class for a scrollable broadcast grid. It turns style attributes and tablet resources into
 * tile drawables, text paints and fact icons. It holds one BroadcastDataNG model plus a parallel
 * array of BroadcastElement slots with one entry per data row, and it turns touches into pressed,
 * focused and click handling. setData keeps that slot array lined up with the new rows and
 * registers the view as the data's listener; subclasses fill the slots from onBroadcastDataUpdate,
 * draw them, and implement lookup, invalidation and time scrolling. Detaching or hiding the window
 * drops the slots, and attaching or showing it rebuilds them from the same data.
 */
package de.evlator.klack.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.ImageSpan;
import android.text.style.MetricAffectingSpan;
import android.util.AttributeSet;
import android.view.ViewConfiguration;
import android.view.ViewDebug;

import de.evlator.graphics.NinePatchBitmapFactory;
import de.evlator.klack.app.AbstractApplication;
import de.evlator.klack.model.BroadcastImageHandler;
import de.evlator.klack.model.ImageHandler;
import de.evlator.klack.model.broadcast.BroadcastChannelNG;
import de.evlator.klack.model.broadcast.BroadcastDataNG;
import de.evlator.klack.model.broadcast.BroadcastFactoryNG;
import de.evlator.klack.model.broadcast.BroadcastNG;
import de.evlator.klack.model.broadcast.IBroadcastDataNGListener;
import de.evlator.ui.util.AttributeSetHelper;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import evlator.klack.base.R;

public abstract class AbstractBroadcastView extends ScrollBuddyLayout implements ImageHandler.ImageLoadCallback, IBroadcastDataNGListener {
    /**
     * Runnable waiting to mark an element pressed 30 ms after a touch, or null when none is
     * queued; run, onPressedAt and clearPressed set it back to null.
     */
    private DelayedPressedCallback aDelayedPressedCallback;
    /**
     * Cached reflective handle to onBroadcastClicked on the context's class; onClickAt reads and
     * writes it only under synchronized(this) and drops it when the context class no longer
     * matches the declaring class.
     */
    private Method                                                                              aMethod;
    protected static final BroadcastElement[]                                                   EMPTY_CHANNEL = new BroadcastElement[0];
    /**
     * Shared sentinel meaning "no slots built or slots discarded"; setData and recover compare
     * against it with ==, so a freshly allocated empty array would not be recognised.
     */
    protected static final BroadcastElement[][]                                                 EMPTY_CHANNELS = new BroadcastElement[0][];
    // Platform ---------------------------------------------------------------
    protected final boolean                                                                     TABLET;
    // Layout and rendering flags and colors ----------------------------------
    protected int                                                                               aColumnWidth, aRowHeight;
    /**
     * Extra insets from custom attributes, 0 when absent; aShiftLeft is added to the horizontal
     * scroll range in getScrollMaxX.
     */
    protected int                                                                               aShiftLeft, aShiftTop, aShiftRight, aShiftBottom;
    /**
     * 1dp by default; the tablet branch of the constructor replaces it with minus half the tile's
     * left padding, e.g. left padding 6 gives -3.
     */
    protected int                                                                               aShifting;
    protected Paint                         mPaintOverlay, mPaintOverlayEnd;
    protected int                                                                               aSpacingHorizontal, aSpacingVertical;
    protected Drawable                                                                          aTileMain, aTileOverlay;
    /**
     * aTilePad and aTextPad start as copies of aTileMain's padding (zero when there is no tile);
     * on tablets aTextPad grows by 10dp on each side. aRect is a shared scratch rectangle.
     */
    protected Rect                                                                              aTilePad, aTextPad, aRect = new Rect();
    protected TextPaint                     mTextPaint;
    protected CharacterStyle                                                                    mSpanExtra;
    protected TextPaint                     mPaintExtra;
    protected CharacterStyle                                                                    mSpanTitle;
    protected CharacterStyle                                                                    mSpanTime;
    protected TextPaint                     mPaintTime;
    protected Drawable                                                                          aFactsRating, aFactsStereo, aFactsDolby, aFactsSubtitle, aFactsLive, aFacts169, aFactsBlackAndWhite, aFactsDualChannel, aFactsAudioComment, aFactsHD;
    protected int                                                                               aFactsPadding;
    /**
     * Scratch list of fact icons collected by drawFacts; each of the ten flag checks adds at most
     * one icon, so ten entries always suffice.
     */
    Drawable[]                                                                                  aDrawables = new Drawable[10];
    /**
     * Scroll target in local seconds saved by scrollToTime while the view still has zero width or
     * height; onSizeChanged applies it once. -1 means nothing is pending.
     */
    private int                                                                                 aLocalScrollToTime = -1;
    /**
     * Bit in BroadcastElement.flags marking a generic placeholder drawable, which
     * updateBroadcastDrawable swaps for the real drawable later.
     */
    protected static final int                                                                  FLAG_TEMPORARY_DRAWABLE = 1;
    // Genres, drawing, channels... -------------------------------------------
    protected ImageSpan                                                                         aFactsRatingSpan[], aFactsStereoSpan, aFactsDolbySpan, aFactsSubtitleSpan, aFactsLiveSpan,
            aFacts169Span, aFactsBlackAndWhiteSpan, aFactsDualChannelSpan, aFactsAudioCommentSpan, aFactsHDSpan;
    protected Drawable                                                                          aEmptyImage;
    /**
     * Zero-width layout of an empty string, built with mTextPaint at the end of the constructor.
     */
    protected final BoringLayout aDummyLayout;
    protected int                                                                               aGenreMask;
    /**
     * Current model; while it is held, this view is registered as its listener.
     */
    protected BroadcastDataNG aData;
    /**
     * One inner array per data row, indexed by marker.channel and then marker.broadcast; inner
     * arrays start null and are filled by subclasses.
     */
    protected BroadcastElement[][]                                                              aBroadcastChannels = EMPTY_CHANNELS;
    /**
     * Cached result of getHoursOfDay; -1 forces a recompute and is set whenever the slot array is
     * rebuilt for new data.
     */
    private int                                                                                 aHoursOfDay                  = -1;

    // Buffers ----------------------------------------------------------------
    protected final BroadcastMarker aFocused                     = new BroadcastMarker(this);
    /**
     * Element shown as pressed; set by DelayedPressedCallback and cleared by ClearPressedCallback.
     */
    protected final BroadcastMarker aPressed                     = new BroadcastMarker(this);
    /**
     * Scratch marker that every point lookup overwrites, so anything that must outlive the call
     * has to copy it (DelayedPressedCallback clones it).
     */
    protected final BroadcastMarker aTempMarker                  = new BroadcastMarker(this);

    /**
     * The order of setup matters: the size attributes are read before createDrawables because the
     * tile bitmaps are aRowHeight tall, and the tile padding is read after it because aTileMain is
     * only set there. Without an AttributeSet, spacing and shifts stay 0 and the 100dp by 178dp
     * defaults hold.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public AbstractBroadcastView(Context hContext, AttributeSet attrs, int defStyle) {
        super(hContext, attrs, defStyle);

        final AttributeSetHelper         hHelper;

        // Decided first because createDrawables and the font and icon setup below all branch on
        // it.
        TABLET = AbstractApplication.isTabletApp(getContext());

        // Clears the will-not-draw flag so the platform runs this view's own drawing for the grid.
        setWillNotDraw(false);

        aColumnWidth  = MetricUtil.dpToPx(100, getContext());
        aRowHeight    = MetricUtil.dpToPx(178, getContext());

        mPaintOverlay = new Paint(); mPaintOverlay.setColor(0x3F1A2F44);
        mPaintOverlayEnd = new Paint(); mPaintOverlayEnd.setColor(0xFFD20059);

        aShifting = MetricUtil.dpToPx(1, getContext());

        if (attrs != null) {
            hHelper = new AttributeSetHelper();
            hHelper.add(android.R.attr.columnWidth);
            hHelper.add(android.R.attr.rowHeight);
            hHelper.add(android.R.attr.horizontalSpacing);
            hHelper.add(android.R.attr.verticalSpacing);
            hHelper.add(R.attr.shiftLeft);
            hHelper.add(R.attr.shiftTop);
            hHelper.add(R.attr.shiftRight);
            hHelper.add(R.attr.shiftBottom);

            // The TypedArray's indexes follow the order of the add calls, which is why every read
            // goes through hHelper.indexOf; the array is recycled once all eight values are read.
            final TypedArray hArray = hHelper.obtainStyledAttributes(getContext(), attrs);

            aColumnWidth        = hArray.getDimensionPixelSize(hHelper.indexOf(android.R.attr.columnWidth), aColumnWidth);
            aRowHeight          = hArray.getDimensionPixelSize(hHelper.indexOf(android.R.attr.rowHeight), aRowHeight);
            aSpacingHorizontal  = hArray.getDimensionPixelSize(hHelper.indexOf(android.R.attr.horizontalSpacing), 0);
            aSpacingVertical    = hArray.getDimensionPixelSize(hHelper.indexOf(android.R.attr.verticalSpacing), 0);
            aShiftLeft          = hArray.getDimensionPixelSize(hHelper.indexOf(R.attr.shiftLeft), 0);
            aShiftTop           = hArray.getDimensionPixelSize(hHelper.indexOf(R.attr.shiftTop), 0);
            aShiftRight         = hArray.getDimensionPixelSize(hHelper.indexOf(R.attr.shiftRight), 0);
            aShiftBottom        = hArray.getDimensionPixelSize(hHelper.indexOf(R.attr.shiftBottom), 0);
            hArray.recycle();
        }

        // On phones, or at API level Honeycomb and below, this builds nothing and aTileMain stays
        // null, so both pads below stay zero.
        createDrawables();

        aTextPad = new Rect();
        aTilePad = new Rect();

        if (aTileMain != null) {
            aTileMain.getPadding(aTextPad);
            aTileMain.getPadding(aTilePad);
        }

        // A null or empty font name falls back to the platform default typeface in the matching
        // style.
        final String hFontName = getResources().getString(R.string.themeFont);

        // Only the tablet branch creates the extra and time paints, the spans, the fact icons and
        // the empty cover. The phone branch sets up mTextPaint alone, which is why drawFacts
        // checks TABLET before touching any icon.
        if (TABLET) {
            mTextPaint = new TextPaint((Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG));
            if (hFontName != null && hFontName.length() > 0) {
                mTextPaint.setTypeface(TypefaceCache.getAssetTypeface(getContext(), hFontName, Typeface.BOLD));
            } else {
                mTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            }
            mTextPaint.setTextSize(MetricUtil.dpToPx(15.0f, getContext()));
            mTextPaint.setColor(0xFF1A2F44);

            final int hPadding = MetricUtil.dpToPx(10, getContext());

            aTextPad.left   += hPadding;
            aTextPad.top    += hPadding;
            aTextPad.right  += hPadding;
            aTextPad.bottom += hPadding;

            mPaintExtra = new TextPaint((Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG));
            if (hFontName != null && hFontName.length() > 0) mPaintExtra.setTypeface(TypefaceCache.getAssetTypeface(getContext(), hFontName, Typeface.NORMAL)); else mPaintExtra.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            mPaintExtra.setTextSize(MetricUtil.dpToPx(12.0f, hContext));
            mPaintExtra.setColor(0xFF1A2F44);

            // Copies typeface and size from mPaintExtra, then switches to stroke style with its
            // own color.
            mPaintTime = new TextPaint(mPaintExtra);
            mPaintTime.setStyle(Paint.Style.STROKE);
            mPaintTime.setStrokeWidth(MetricUtil.dpToPx(1, hContext));
            mPaintTime.setColor(0xFFD20059);

            // Spans used by subclasses when styling text; each TypefaceSpan copies its whole paint
            // onto the text.
            mSpanTime = new ColorSpan(0xFFD20059);
            mSpanExtra = new TypefaceSpan(mPaintExtra);
            mSpanTitle = new TypefaceSpan(mTextPaint);

            final Resources res = getResources();

            // Every fact icon gets bounds at its intrinsic size with its origin at 0,0, so
            // drawFacts only has to translate the canvas before drawing. The rating icon's level
            // is set per broadcast in drawFacts.
            aFactsRating = res.getDrawable(evlator.klack.tablet.R.drawable.ic_broadcast_detail_rating);
            aFactsRating.setLevel(0x01);
            aFactsRating.setBounds(0, 0, aFactsRating.getIntrinsicWidth(), aFactsRating.getIntrinsicHeight());

            aFactsStereo = res.getDrawable(evlator.klack.tablet.R.drawable.ic_broadcast_detail_stereo);
            aFactsStereo.setBounds(0, 0, aFactsStereo.getIntrinsicWidth(), aFactsStereo.getIntrinsicHeight());

            aFactsDolby = res.getDrawable(evlator.klack.tablet.R.drawable.ic_broadcast_detail_dolby);
            aFactsDolby.setBounds(0, 0, aFactsDolby.getIntrinsicWidth(), aFactsDolby.getIntrinsicHeight());

            aFactsSubtitle = res.getDrawable(evlator.klack.tablet.R.drawable.ic_broadcast_detail_subtitle);
            aFactsSubtitle.setBounds(0, 0, aFactsSubtitle.getIntrinsicWidth(), aFactsSubtitle.getIntrinsicHeight());

            aFactsLive = res.getDrawable(evlator.klack.tablet.R.drawable.ic_broadcast_detail_live);
            aFactsLive.setBounds(0, 0, aFactsLive.getIntrinsicWidth(), aFactsLive.getIntrinsicHeight());

            aFacts169 = res.getDrawable(evlator.klack.tablet.R.drawable.ic_broadcast_detail_16_9);
            aFacts169.setBounds(0, 0, aFacts169.getIntrinsicWidth(), aFacts169.getIntrinsicHeight());

            aFactsBlackAndWhite = res.getDrawable(evlator.klack.tablet.R.drawable.ic_broadcast_detail_black_and_white);
            aFactsBlackAndWhite.setBounds(0, 0, aFactsBlackAndWhite.getIntrinsicWidth(), aFactsBlackAndWhite.getIntrinsicHeight());

            aFactsDualChannel = res.getDrawable(evlator.klack.tablet.R.drawable.ic_broadcast_detail_dual_channel);
            aFactsDualChannel.setBounds(0, 0, aFactsDualChannel.getIntrinsicWidth(), aFactsDualChannel.getIntrinsicHeight());

            aFactsAudioComment = res.getDrawable(evlator.klack.tablet.R.drawable.ic_broadcast_detail_audio_comment);
            aFactsAudioComment.setBounds(0, 0, aFactsAudioComment.getIntrinsicWidth(), aFactsAudioComment.getIntrinsicHeight());

            aFactsHD = res.getDrawable(evlator.klack.tablet.R.drawable.ic_broadcast_detail_hd);
            aFactsHD.setBounds(0, 0, aFactsHD.getIntrinsicWidth(), aFactsHD.getIntrinsicHeight());

            // Indexed by rating level 1 to 3; slot 0 stays null, so only those three levels can be
            // looked up.
            aFactsRatingSpan = new ImageSpan[4];
            aFactsRatingSpan[1] = new ImageSpan(getContext(), evlator.klack.tablet.R.drawable.ic_broadcast_detail_rating_1);
            aFactsRatingSpan[2] = new ImageSpan(getContext(), evlator.klack.tablet.R.drawable.ic_broadcast_detail_rating_2);
            aFactsRatingSpan[3] = new ImageSpan(getContext(), evlator.klack.tablet.R.drawable.ic_broadcast_detail_rating_3);
            aFactsStereoSpan = new ImageSpan(getContext(), evlator.klack.tablet.R.drawable.ic_broadcast_detail_stereo);
            aFactsDolbySpan = new ImageSpan(getContext(), evlator.klack.tablet.R.drawable.ic_broadcast_detail_dolby);
            aFactsSubtitleSpan = new ImageSpan(getContext(), evlator.klack.tablet.R.drawable.ic_broadcast_detail_subtitle);
            aFactsLiveSpan = new ImageSpan(getContext(), evlator.klack.tablet.R.drawable.ic_broadcast_detail_live);
            aFacts169Span = new ImageSpan(getContext(), evlator.klack.tablet.R.drawable.ic_broadcast_detail_16_9);
            aFactsBlackAndWhiteSpan = new ImageSpan(getContext(), evlator.klack.tablet.R.drawable.ic_broadcast_detail_black_and_white);
            aFactsDualChannelSpan = new ImageSpan(getContext(), evlator.klack.tablet.R.drawable.ic_broadcast_detail_dual_channel);
            aFactsAudioCommentSpan = new ImageSpan(getContext(), evlator.klack.tablet.R.drawable.ic_broadcast_detail_audio_comment);
            aFactsHDSpan = new ImageSpan(getContext(), evlator.klack.tablet.R.drawable.ic_broadcast_detail_hd);

            // Gap between fact icons and between icon rows: density times 4, rounded, e.g. density
            // 1.5 gives 6 px.
            aFactsPadding = Math.round(getResources().getDisplayMetrics().density * 4);
            aShifting = -aTilePad.left / 2;

            aEmptyImage = hContext.getResources().getDrawable(evlator.klack.tablet.R.drawable.broadcast_details_empty_cover);
        } else {
            mTextPaint = new TextPaint((Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG));
            if (hFontName != null && hFontName.length() > 0) {
                mTextPaint.setTypeface(TypefaceCache.getAssetTypeface(getContext(), hFontName, Typeface.NORMAL));
            } else {
                mTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }
            mTextPaint.setTextSize(MetricUtil.dpToPx(10.0f, getContext()));
        }
        // Built after both branches have assigned mTextPaint.
        aDummyLayout = BoringLayout.make("", mTextPaint, 0, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, new BoringLayout.Metrics(), false);
    }

    /**
     * Chains through the two-argument constructor with no attributes.
     */
    public AbstractBroadcastView(final Context hContext) {
        this(hContext, null);
    }

    public AbstractBroadcastView(final Context hContext, final AttributeSet attrs) {
        // Uses the platform scroll view style as the default style attribute.
        this(hContext, attrs, android.R.attr.scrollViewStyle);
    }

    /**
     * Builds the tile state lists and returns true, or returns false and leaves aTileMain and
     * aTileOverlay untouched. A StateListDrawable picks the first added set that matches the
     * current state, so the specific pressed and focused sets are added before SELECTED_STATE_SET,
     * and EMPTY_STATE_SET, which matches every state, comes last as the fallback.
     */
    protected boolean createDrawables() {
        if (TABLET && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            StateListDrawable hBorderDrawable = new StateListDrawable();
            StateListDrawable hContentDrawable = new StateListDrawable();
            StateListDrawable hOverlayDrawable = new StateListDrawable();

            Drawable hPressed = createTileDrawable(0xFFD1D1D8, 0xFFD1D1D8);
            Drawable hFocused = createBorderDrawable(0xFFD20059, 0xFFD20059);

            hContentDrawable.addState(PRESSED_ENABLED_FOCUSED_SELECTED_STATE_SET, hPressed);
            hBorderDrawable.addState(FOCUSED_SELECTED_STATE_SET, hFocused);
            hBorderDrawable.addState(FOCUSED_STATE_SET, hFocused);
            hContentDrawable.addState(PRESSED_SELECTED_STATE_SET, hPressed);
            hContentDrawable.addState(PRESSED_ENABLED_STATE_SET, hPressed);
            hContentDrawable.addState(SELECTED_STATE_SET, createTileDrawable(0xFFE891B6, 0xFFF79AC1));
            hContentDrawable.addState(EMPTY_STATE_SET, createTileDrawable(0xFFD7D6DB, 0xFFFFFFFF));
            hContentDrawable.setState(SELECTED_STATE_SET);
            hContentDrawable.setState(EMPTY_STATE_SET);

            aTileMain = hContentDrawable;
            // The border state list is layered above hOverlayDrawable, so the focus frame draws on
            // top.
            aTileOverlay = new LayerDrawable(new Drawable[] { hOverlayDrawable, hBorderDrawable });

            return true;
        }
        return false;
    }

    /**
     * Fills only the middle one-pixel column of a transparent bitmap that is 2*border+1 wide and
     * aRowHeight tall with a vertical gradient, then wraps it as a nine-patch stretched across
     * that column and the rows between the borders. Example: border 2 and aRowHeight 356 give a 5
     * by 356 bitmap with the gradient at x 2..3 and y 2..354, plus 2 px padding on every side.
     */
    final Drawable createTileDrawable(int startColor, int endColor) {
        int border = MetricUtil.dpToPx(1, getContext());
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { startColor, endColor });
        gradient.setDither(true); gradient.setBounds(border, border, border+1, aRowHeight-border);
        Bitmap bmp = Bitmap.createBitmap(2 * border + 1, aRowHeight, Bitmap.Config.ARGB_8888);
        bmp.setDensity(getResources().getDisplayMetrics().densityDpi);
        Canvas canvas = new Canvas(bmp);
        gradient.draw(canvas);
        NinePatchDrawable drawable = NinePatchBitmapFactory.createNinePatchDrawable(getResources(), bmp, border,border, border+1, aRowHeight-border, border,border,border,border);
        drawable.setTargetDensity(getResources().getDisplayMetrics().densityDpi);
        return drawable;
    }

    /**
     * Fills the whole bitmap with the gradient and then clears its middle column, leaving a frame
     * border pixels thick. Padding is zero, so content drawn inside is not inset.
     */
    final Drawable createBorderDrawable(int startColor, int endColor) {
        int border = MetricUtil.dpToPx(2, getContext());
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { startColor, endColor });
        gradient.setDither(true); gradient.setBounds(0, 0, 2 * border + 1, aRowHeight);
        Bitmap bmp = Bitmap.createBitmap(2 * border + 1, aRowHeight, Bitmap.Config.ARGB_8888);
        bmp.setDensity(getResources().getDisplayMetrics().densityDpi);
        Canvas canvas = new Canvas(bmp);
        gradient.draw(canvas);
        // punch out the center so only the border remains
        canvas.clipRect(border, border, border+1, aRowHeight-border);
        // CLEAR writes transparent pixels whatever the paint's color; only the clip set just above
        // is affected.
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawPaint(paint);
        NinePatchDrawable drawable = NinePatchBitmapFactory.createNinePatchDrawable(getResources(), bmp, border,border, border+1, aRowHeight-border, 0,0,0,0);
        drawable.setTargetDensity(getResources().getDisplayMetrics().densityDpi);
        return drawable;
    }

    /**
     * Builds a frame in three layers: a transparent margin of border pixels, a ring of borderInner
     * pixels filled with the gradient, and a cleared centre. Example: border 2 and borderInner 6
     * give a 17 px wide bitmap with the gradient at x 2..15 and the cleared, stretchable column at
     * x 8..9.
     */
    final Drawable createInnerBorderDrawable(int startColor, int endColor) {
        int border = MetricUtil.dpToPx(1, getContext());
        int borderInner = MetricUtil.dpToPx(3, getContext());
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { startColor, endColor });
        gradient.setDither(true); gradient.setBounds(border, border, border + 2 * borderInner + 1, aRowHeight-border);
        Bitmap bmp = Bitmap.createBitmap(2 * border + 2 * borderInner + 1, aRowHeight, Bitmap.Config.ARGB_8888);
        bmp.setDensity(getResources().getDisplayMetrics().densityDpi);
        Canvas canvas = new Canvas(bmp);
        gradient.draw(canvas);
        canvas.clipRect(border+borderInner, border+borderInner, border+borderInner+1, aRowHeight-border-borderInner);
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawPaint(paint);
        NinePatchDrawable drawable = NinePatchBitmapFactory.createNinePatchDrawable(getResources(), bmp, border + borderInner, border + borderInner, border+borderInner+1, aRowHeight-border-borderInner, 0,0,0,0);
        drawable.setTargetDensity(getResources().getDisplayMetrics().densityDpi);
        return drawable;
    }

    /**
     * Does nothing here; subclasses override it to use loaded images.
     */
    @Override
    public void onImageLoadSuccessful(long id, Bitmap bitmap) {
        // IMPLEMENT in childs
    }

    @Override
    public void onImageLoadFailed(long id) {
        // IMPLEMENT in childs
    }

    /**
     * Subclasses repaint the area the marker's current channel and broadcast cover.
     */
    protected abstract void invalidate(BroadcastMarker marker);

    /**
     * Fills out with a channel and a broadcast index relative to the slot array, and returns
     * whether the point hit an element; press, click and lookupElement(PointF) all depend on this
     * contract.
     */
    protected abstract boolean lookupElement(PointF pt, BroadcastMarker out);

    /**
     * Subclasses scroll so the marked element becomes visible; scrollToFocused passes aFocused.
     */
    protected abstract void scrollToElement(BroadcastMarker element);

    /**
     * Invalidates before clearing, because once cleared the marker no longer tells the subclass
     * which area to repaint.
     */
    public void clearFocused() {
        if (!aFocused.isEmpty()) {
            invalidate(aFocused);
            aFocused.clear();
        }
    }

    /**
     * Ignored when the marker does not fit the current slots (wrong view, empty, out of range or a
     * null row); otherwise the old area and then the new one are repainted.
     */
    public void setFocused(final BroadcastMarker broadcast) {
        if (broadcast.fits(this, aBroadcastChannels)) {
            if (!aFocused.isEmpty()) {
                invalidate(aFocused);
            }

            aFocused.set(broadcast);
            invalidate(aFocused);
        }
    }

    /**
     * Linear scan of every row for the id. rowPositions[c] is the absolute index of the row's
     * first slot, so the stored index is relative: with rowPositions[c] equal to 3 and a match at
     * 5, out.broadcast becomes 2. A position of -1 sets length to -1, so that row is skipped.
     */
    protected boolean lookupElement(final long broadcastId, final BroadcastMarker out) {

        if (aData != null) {
            for (int c       = 0, cc = aData.rows.length; c < cc; ++c) {
                BroadcastChannelNG item = aData.rows[c];

                for (int broadcast = aData.rowPositions[c], length = (broadcast < 0 ? -1 : item.broadcasts.length); broadcast < length; ++broadcast) {
                    if (item.broadcasts[broadcast].id == broadcastId) {
                        out.channel = c;
                        out.broadcast = (broadcast - aData.rowPositions[c]);
                        out.broadcastId = broadcastId;

                        return true;
                    }
                }
            }
        }

        return false;
    }

    public void scrollToFocused() {
        scrollToElement(aFocused);
    }

    public void scrollToBegin() {
        buddyScrollTo(0, 0);
    }

    /**
     * Reporting opaque lets the framework skip drawing whatever lies behind this view, so
     * subclasses must paint the whole area.
     */
    @Override
    @ViewDebug.ExportedProperty(category = "drawing")
    public boolean isOpaque() {
        return true;
    }

    /**
     * Content width minus view width, e.g. 24 hours times 100 px, minus 800, plus a shift of 0
     * gives 1600; the result is negative when the content is narrower than the view.
     */
    @Override
    protected int getScrollMaxX() {
        return getHoursOfDay() * aColumnWidth - getWidth() + aShiftLeft;
    }

    @Override
    protected int getScrollMaxY() {
        // Same idea vertically: one aRowHeight per data row, with no shift added.
        return getChannelCount() * aRowHeight - getHeight();
    }

    /**
     * Converts minutes to pixels: whole hours in integer steps plus the rounded remainder, e.g. 90
     * minutes with a 200 px column gives 200 + round(0.5*200) = 300.
     */
    protected int _duration_width(final int duration) {
        return duration / 60 * aColumnWidth + (Math.round(duration % 60 / 60f * aColumnWidth));
    }

    protected int _duration_height(final int duration) {
        return duration / 60 * aRowHeight + (Math.round(duration % 60 / 60f * aRowHeight));
    }

    /**
     * -1 means no timed redraw; computeScroll only schedules one when this returns a positive
     * delay.
     */
    protected long calculateNextRefresh() {
        return -1;
    }

    protected void clearImages() {
        // IMPLEMENT in childs
    }

    /**
     * Zero when there is no data.
     */
    protected int getChannelCount() {
        return (aData != null ? aData.rows.length : 0);
    }

    /**
     * Adds the row's start position back to the marker's relative index, reversing lookupElement;
     * aData must be non-null.
     */
    protected BroadcastNG getBroadcast(final BroadcastMarker marker) {
        return aData.rows[marker.channel].broadcasts[(marker.broadcast + aData.rowPositions[marker.channel])];
    }

    protected BroadcastElement lookupElement(final PointF point) {
        // Works through aTempMarker, so the next point lookup overwrites the marker that found
        // this element.
        return (lookupElement(point, aTempMarker) ? aBroadcastChannels[aTempMarker.channel][aTempMarker.broadcast] : null);
    }

    public BroadcastDataNG getData() {
        return aData;
    }

    /**
     * Does nothing when the same instance is passed again. Otherwise it unsubscribes from the old
     * data and decides on the slots: with a non-empty slot array and the same date and type,
     * existing row arrays move to the new rows by matching id; in every other case the slots
     * become a fresh array of null rows, or EMPTY_CHANNELS when there are no rows, and the hour
     * count is reset. Finally it subscribes to the new data and requests a layout.
     */
    public void setData(final BroadcastDataNG data) {
        if (aData != data) {
            if (aData != null) {
                aData.removeListener(this);

                if (data != null) {
                    if (aBroadcastChannels == EMPTY_CHANNELS || aData.date != data.date || aData.type != data.type) {
                        if (data.rows.length > 0) {
                            aBroadcastChannels = new BroadcastElement[data.rows.length][];
                            aHoursOfDay = -1;
                        } else {
                            aBroadcastChannels = EMPTY_CHANNELS;
                            aHoursOfDay = -1;
                        }
                    }
                    else {
                        // New rows that match no old row stay null, so subclasses rebuild them; if
                        // several new rows carry the same id, each receives the same old row
                        // array.
                        BroadcastElement[][] list = new BroadcastElement[data.rows.length][];

                        // type 5 rows are matched by broadcast id, type 6 rows are not matched at all
                        if (aData.type == BroadcastDataNG.TYPE_BROADCAST_LIST) {
                            for (int i = 0; i < aData.rows.length; ++i) {
                                long id = aData.broadcastIds[i];

                                for (int j = 0; j < data.rows.length; ++j) {
                                    if (data.broadcastIds[j] == id)
                                        list[j] = aBroadcastChannels[i];
                                }
                            }
                        } else if (aData.type != BroadcastDataNG.TYPE_BROADCAST_GENRE) {
                            for (int i = 0; i < aData.rows.length; ++i) {
                                short id = aData.rowChannelIds[i];

                                for (int j = 0; j < data.rows.length; ++j) {
                                    if (data.rowChannelIds[j] == id)
                                        list[j] = aBroadcastChannels[i];
                                }
                            }
                        }

                        aBroadcastChannels = list;
                    }
                } else {
                    aBroadcastChannels = EMPTY_CHANNELS;
                    aHoursOfDay = -1;
                }
            } else if (data.rows.length > 0) {
                aBroadcastChannels = new BroadcastElement[data.rows.length][];
                aHoursOfDay = -1;
            }
            else {
                aBroadcastChannels = EMPTY_CHANNELS;
                aHoursOfDay = -1;
            }

            aData = data;

            // When data.done is above zero, onBroadcastDataUpdate is called at once so subclasses
            // can fill the new slots without waiting for the next listener event.
            if (data != null) {
                data.addListener(this);

                if (data.done > 0) {
                    onBroadcastDataUpdate(data);
                }
            }

            requestLayout();
        }
    }

    /**
     * Computed lazily: from the data's date when there is data, otherwise from the current time in
     * epoch seconds; it stays cached until setData or a rebuild resets it to -1.
     */
    protected int getHoursOfDay() {
        if (aHoursOfDay == -1) {
            if (aData != null)
                aHoursOfDay = BroadcastFactoryNG.getRemoteHoursOfDay(aData.date);
            else
                aHoursOfDay = BroadcastFactoryNG.getLocalHoursOfDay((int) (System.currentTimeMillis()/1000L));
        }

        return aHoursOfDay;
    }

    @Override
    public void onBroadcastDataStart(BroadcastDataNG data) {
        // IMPLEMENT in childs
    }

    @Override
    public void onBroadcastDataUpdate(BroadcastDataNG data) {
        // IMPLEMENT in childs
    }

    @Override
    public void onBroadcastDataDone(BroadcastDataNG data) {
        // IMPLEMENT in childs
    }

    @Override
    public void onBroadcastDataFailed(BroadcastDataNG data, String message) {
        // IMPLEMENT in childs
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Only GONE discards; INVISIBLE leaves the slots in place.
        if (visibility == GONE) {
            discard();
        } else if (visibility == VISIBLE) {
            recover();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        discard();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        recover();
    }

    /**
     * Drops all slot rows, and with them their references to layouts and drawables, while the data
     * stays subscribed so recover can rebuild from it.
     */
    void discard() {
        aBroadcastChannels = EMPTY_CHANNELS;
    }

    void recover() {
        // Acts only after a discard (or when nothing was built), so repeated calls never wipe
        // slots that are already filled.
        if (aData != null && aBroadcastChannels == EMPTY_CHANNELS) {
            aBroadcastChannels = new BroadcastElement[aData.rows.length][];
            onBroadcastDataUpdate(aData);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Applies a scroll that scrollToTime deferred while the view had no size, then clears the
        // pending value.
        if (aLocalScrollToTime != -1) {
            scrollToTime(aLocalScrollToTime, false);
            aLocalScrollToTime = -1;
        }
    }

    protected abstract void doScrollToTime(int localTimeInSeconds, boolean forceLocal);

    /**
     * Stops any running scroll first so it cannot override the jump. At zero width or height the
     * target is stored instead, and only the latest call is kept.
     */
    public void scrollToTime(final int localTimeInSeconds, boolean forceLocal) {
        stopScroll();
        if (getWidth() != 0 && getHeight() != 0) {
            doScrollToTime(localTimeInSeconds, forceLocal);
        } else {
            aLocalScrollToTime = localTimeInSeconds;
        }
    }

    public void pause() {// optional
    }

    /**
     * Forces a full redraw.
     */
    public void resume() {// optional
        invalidate();
    }

    public int getGenreMask() {
        return aGenreMask;
    }

    public void setGenreMask(int hGenreMask) {
        // Repaints only when the mask actually changes.
        if (aGenreMask != hGenreMask) {
            aGenreMask = hGenreMask;
            invalidate();
        }
    }

    /**
     * Cancels any pending press and any pending clear, then schedules the pressed marking 30 ms
     * later. The callback keeps a clone because aTempMarker is overwritten by later lookups.
     */
    @Override
    protected void onPressedAt(PointF hPoint) {
        if (aDelayedPressedCallback != null) {
            removeCallbacks(aDelayedPressedCallback);
            aDelayedPressedCallback = null;
        }

        removeCallbacks(aClearPressedCallback);

        if (lookupElement(hPoint, aTempMarker)) {
            postDelayed(aDelayedPressedCallback = new DelayedPressedCallback(aTempMarker), 30);
        }
    }

    /**
     * Forwards the click to a public onBroadcastClicked(BroadcastNG, BroadcastMarker) on the
     * context's class, looked up through getMethod, so inherited public methods count too. A
     * failed lookup is logged and leaves the cache null, so the next click tries again. The call
     * runs outside the lock; exceptions thrown by the callee arrive wrapped in
     * InvocationTargetException and are only logged. The callee gets aTempMarker itself and must
     * copy it to keep it.
     */
    @Override
    protected void onClickAt(final PointF hPoint) {
        if (lookupElement(hPoint, aTempMarker)) {
            final BroadcastNG hBroadcast = getBroadcast(aTempMarker);
            Method hMethod;

            synchronized (this) {
                if (aMethod != null && aMethod.getDeclaringClass() != getContext().getClass()) {
                    aMethod = null;
                }

                if (aMethod == null) {
                    try {
                        aMethod = getContext().getClass().getMethod("onBroadcastClicked", BroadcastNG.class, BroadcastMarker.class);
                    } catch (SecurityException e) {
                        Log.e(this, e);
                    } catch (NoSuchMethodException e) {
                        Log.e(this, e);
                    }
                }
                hMethod = aMethod;
            }

            if (hMethod != null) {
                try {
                    hMethod.invoke(getContext(), hBroadcast, aTempMarker);
                } catch (IllegalArgumentException e) {
                    Log.e(this, e);
                } catch (IllegalAccessException e) {
                    Log.e(this, e);
                } catch (InvocationTargetException e) {
                    Log.e(this, e);
                }
            }
        }
    }

    /**
     * Returns true when a drawable was assigned. With no drawable and touched set, a generic
     * placeholder is stored and flagged; with no drawable otherwise, the real drawable is fetched.
     * A flagged placeholder is replaced by the real drawable once touched is false; every other
     * case changes nothing and returns false.
     */
    protected boolean updateBroadcastDrawable(BroadcastElement element, BroadcastNG broadcast, boolean touched) {
        boolean updated = true;
        if (element.drawable == null) {
            if ( touched )
            {
                element.drawable = BroadcastImageHandler.getInstance(this).getGenericDrawable(broadcast);
                element.flags |= FLAG_TEMPORARY_DRAWABLE;
            }
            else
                element.drawable = BroadcastImageHandler.getInstance(this).getDrawable(broadcast, false, false);
        }
        else if (!touched && (element.flags & FLAG_TEMPORARY_DRAWABLE) == FLAG_TEMPORARY_DRAWABLE)
        {
            element.flags &= ~FLAG_TEMPORARY_DRAWABLE;
            element.drawable = BroadcastImageHandler.getInstance(this).getDrawable(broadcast, false, false);
        }
        else
            updated = false;
        return updated;
    }

    /**
     * Lays out the broadcast's fact icons left to right inside a box posx wide and posy tall,
     * starting aFactsPadding below the caller's origin. Each new line adds aFactsPadding plus the
     * first icon's height, and drawing stops at the first icon row that would pass posy. Nothing
     * is drawn unless both sizes are positive and the view is on a tablet.
     */
    protected void drawFacts( BroadcastNG broadcast, Canvas canvas, int posx, int posy)
    {
        if ( posx > 0 && posy > 0 && TABLET)
        {
            int count = 0;

            // lowest two bits hold the rating level
            if ( (broadcast.flags & BroadcastNG.MASK_RATING) > 0 )
            {
                // The single shared rating drawable takes its level from each broadcast just
                // before it is drawn.
                aFactsRating.setLevel(broadcast.flags & BroadcastNG.MASK_RATING);
                aDrawables[count++] = aFactsRating;
            }

            if ( (broadcast.flags & BroadcastNG.FLAG_IS_STEREO) != 0 ) {
                aDrawables[count++] = aFactsStereo;
            }

            if ( (broadcast.flags & BroadcastNG.FLAG_IS_DOLBY) != 0 ) {
                aDrawables[count++] = aFactsDolby;
            }

            if ( (broadcast.flags & BroadcastNG.FLAG_IS_SUBTITLE) != 0 )
                aDrawables[count++] = aFactsSubtitle;

            if ( (broadcast.flags & BroadcastNG.FLAG_IS_HDTV) != 0 )
                aDrawables[count++] = aFactsHD;

            if ( (broadcast.flags & BroadcastNG.FLAG_IS_LIVE) != 0 )
                aDrawables[count++] = aFactsLive;

            if ( (broadcast.flags & BroadcastNG.FLAG_IS_WIDESCREEN) != 0 )
                aDrawables[count++] = aFacts169;

            if ( (broadcast.flags & BroadcastNG.FLAG_IS_BLACK_WHITE) != 0 )
                aDrawables[count++] = aFactsBlackAndWhite;

            if ( (broadcast.flags & BroadcastNG.FLAG_IS_DUAL_CHANNEL) != 0 )
                aDrawables[count++] = aFactsDualChannel;

            if ( (broadcast.flags & BroadcastNG.FLAG_IS_AUDIO_COMMENT) != 0 )
                aDrawables[count++] = aFactsAudioComment;

            if ( count > 0 )
            {
                Drawable draw;
                int i, h, y, x, w;

                canvas.save(Canvas.MATRIX_SAVE_FLAG);
                canvas.translate(0,aFactsPadding);

                h = aDrawables[0].getIntrinsicHeight();
                y = aFactsPadding;
                x = 0;

                // Example: posx 100, icons 40 wide and padding 8. Icons land at x 0 and 48; the
                // third would reach 136, so it wraps to the next line.
                for ( i = 0; i < count && y+h < posy; ++i )
                {
                    draw = aDrawables[i];
                    w = draw.getIntrinsicWidth();

                    // wrap to the next line when the icon does not fit
                    if ( x+w > posx )
                    {
                        y += aFactsPadding+h;

                        if ( y+h > posy )
                            break;

                        x = 0;
                        // Restoring goes back to the caller's matrix, so the translate that
                        // follows places the new line start at absolute 0,y rather than relative
                        // to the previous icon.
                        canvas.restore();
                        canvas.save(Canvas.MATRIX_SAVE_FLAG);
                        canvas.translate(x, y);
                    }

                    draw.draw(canvas);
                    canvas.translate(aFactsPadding + w, 0);

                    x += aFactsPadding + w;
                }

                // Leaves the canvas matrix as the caller had it.
                canvas.restore();
            }
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();

        if (!isScrolling()) {
            long hNext = calculateNextRefresh();

            if (hNext > 0) {
                postInvalidateDelayed(hNext);
            }
        }
    }

    /**
     * Holds its own copy of the marker. When it runs it re-checks the copy against the current
     * slots, since data may have changed or been discarded during the delay.
     */
    private class DelayedPressedCallback implements Runnable {
        private BroadcastMarker    aMarker;

        public DelayedPressedCallback(BroadcastMarker marker) {
            aMarker = marker.clone();
        }

        @Override
        public void run() {
            aDelayedPressedCallback = null;

            if (aMarker.fits(aMarker.source, aBroadcastChannels)) {
                aPressed.set(aMarker);
                invalidate(aMarker);
            }
        }
    }
    /**
     * Invalidates before clearing so the subclass still knows which area to repaint.
     */
    private class                                                                               ClearPressedCallback implements Runnable {

        @Override
        public void run() {
            invalidate(aPressed);
            aPressed.clear();
        }
    }
    private ClearPressedCallback                                                                aClearPressedCallback = new ClearPressedCallback();

    /**
     * Cancelling the pending press means a touch that ends within 30 ms never shows as pressed; an
     * element already pressed stays so for the platform's pressed-state duration and is then
     * cleared.
     */
    @Override
    protected void clearPressed() {
        if (aDelayedPressedCallback != null) {
            removeCallbacks(aDelayedPressedCallback);
            aDelayedPressedCallback = null;
        }

        if (aPressed != null) {
            removeCallbacks(aClearPressedCallback);
            postDelayed(aClearPressedCallback, ViewConfiguration.getPressedStateDuration());
        }
    }

    boolean isLoading() {
        // False when there is no data.
        return (aData != null ? aData.isLoading() : false);
    }

    public boolean hasSurfaceLoadingElements() {
        // The base class always reports true; subclasses can override it.
        return true;
    }

    /**
     * Grid position of one element in its source view's slot array plus the broadcast id; a
     * negative channel or broadcast, or an id of -1, makes it empty.
     */
    public static class BroadcastMarker {
        /* package */ int channel, broadcast;
        /* package */ long broadcastId;
        public final AbstractBroadcastView source;

        BroadcastMarker(AbstractBroadcastView view) {
            source = view;
            channel = -1;
            broadcast = -1;
            broadcastId = -1;
        }

        void clear() {
            channel = -1;
            broadcast = -1;
            broadcastId = -1;
        }

        void set(BroadcastMarker marker) {
            // Copies only from a marker of the same view; a marker from any other view is silently
            // ignored.
            if (marker.source == source) {
                channel = marker.channel;
                broadcast = marker.broadcast;
                broadcastId = marker.broadcastId;
            }
        }

        boolean fits(AbstractBroadcastView view, BroadcastElement[][] list) {
            // Example: with three rows and row 1 holding four slots, channel 1 and broadcast 3
            // fit, while broadcast 4 or a null row 1 do not.
            return (view == source && list != null &&
                    channel >= 0                            && broadcast >= 0                   && broadcastId != -1 &&
                    list.length > channel                   && list[channel] != null            && list[channel].length > broadcast);
        }

        @Override
        protected BroadcastMarker clone() {
            BroadcastMarker o = new BroadcastMarker(source);

            o.channel = channel;
            o.broadcast = broadcast;
            o.broadcastId = broadcastId;

            return o;
        }

        boolean isEmpty() {
            return (channel < 0 || broadcast < 0 || broadcastId == -1);
        }
    }

    /**
     * Changes only the text color.
     */
    static class ColorSpan extends CharacterStyle {
        private int        aColor;

        public ColorSpan(int color) {
            aColor = color;
        }

        @Override
        public void updateDrawState(TextPaint textPaint) {
            textPaint.setColor(aColor);
        }
    }

    /**
     * Copies every attribute of the given paint (typeface, size, color and more) both when
     * measuring and when drawing, so the text is measured with the same metrics it is drawn with.
     */
    static class TypefaceSpan extends MetricAffectingSpan {
        private TextPaint aTextPaint;

        public TypefaceSpan(TextPaint textPaint) {
            super();
            aTextPaint = textPaint;
        }

        @Override
        public void updateMeasureState(TextPaint hPaint) {
            hPaint.set(aTextPaint);
        }

        @Override
        public void updateDrawState(TextPaint hPaint) {
            hPaint.set(aTextPaint);
        }
    }

    /**
     * Per-broadcast render cache held in the slot rows; updateBroadcastDrawable manages drawable
     * and the temporary-drawable bit in flags.
     */
    protected class BroadcastElement {
        Layout layout;
        Drawable drawable;
        int layoutX, layoutY, flags, in, out;
    }
}
