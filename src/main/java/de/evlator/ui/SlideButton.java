/*
 * Draws a CompoundButton as a sliding switch: a slider drawable over an unchecked background and
 * text, with the checked background and text revealed to the left of the slider. The constructor
 * reads custom attributes and gives each drawable its intrinsic bounds. onMeasure sizes the
 * control from the text bounds, the larger padding of the two backgrounds and the slider, then
 * stretches both backgrounds to that box, which onDraw and onTouchEvent rely on through mBounds
 * and the slider bounds. Touch moves the slider by storing the touch position, and release decides
 * the checked state. An optional attribute names a handler method on the context that is called by
 * reflection on each change.
 */
package de.evlator.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.CompoundButton;

import de.evlator.ui.util.TypefaceCache;
import de.evlator.ui.util.ViewUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import evlator.klack.base.R;

public class SlideButton extends CompoundButton {
    /**
     * Any of these may stay null when the attribute is absent; every use checks for null first.
     */
    private Drawable mSlider, mBackgroundChecked, mBackgroundUnchecked;
    private String mTextChecked, mTextUnchecked;

    // the position of the latest touch event relative to left edge of this view
    private int mTouchPosition = Integer.MIN_VALUE;

    // used to calculate how much space we need
    private Rect mBounds = new Rect(), mTextBounds = new Rect(), mPaddingChecked = new Rect(), mPaddingUnchecked = new Rect();

    public SlideButton(final Context pContext) {
        this(pContext, null);
    }

    public SlideButton(final Context pContext, final AttributeSet pAttrs) {
        this(pContext, pAttrs, 0);
    }

    public SlideButton(final Context pContext, final AttributeSet pAttrs, final int pDefStyle) {
        super(pContext, pAttrs, pDefStyle);

        int tTextStyle = Typeface.NORMAL;
        String tFontName = null;

        // Only attributes present in the XML or style are visited through getIndexCount, so fields
        // with no attribute keep their null or default values.
        final TypedArray tAttr = pContext.getTheme().obtainStyledAttributes(pAttrs, R.styleable.SlideButton, pDefStyle, 0);
        for (int i = 0, n = tAttr.getIndexCount(); i < n; i++) {
            final int attr = tAttr.getIndex(i);
            switch (attr) {
            // text style
            case R.styleable.SlideButton_android_textStyle:
                tTextStyle = tAttr.getInt(attr, Typeface.NORMAL);
                break;

            // asset font name
            case R.styleable.SlideButton_customFont:
                tFontName = tAttr.getString(attr);
                break;

            // text shown when checked
            case R.styleable.SlideButton_textChecked:
                mTextChecked = tAttr.getString(attr);
                break;

            // text shown when unchecked
            case R.styleable.SlideButton_textUnchecked:
                mTextUnchecked = tAttr.getString(attr);
                break;

            // background when checked
            case R.styleable.SlideButton_backgroundChecked:
                mBackgroundChecked = tAttr.getDrawable(attr);
                break;

            // background when unchecked
            case R.styleable.SlideButton_backgroundUnchecked:
                mBackgroundUnchecked = tAttr.getDrawable(attr);
                break;

            // slider drawable
            case R.styleable.SlideButton_slider:
                mSlider = tAttr.getDrawable(attr);
                break;

            // onCheckedChanged handler method name
            case R.styleable.SlideButton_onCheckedChanged:
                // A restricted context cannot be used to call back into, so the attribute is
                // rejected here before any listener is installed.
                if (pContext.isRestricted()) {
                    throw new IllegalStateException("The onCheckedChanged attribute cannot "
                            + "be used within a restricted context");
                }

                final String tHandlerName = tAttr.getString(attr);
                if (tHandlerName != null) {
                    // The reflective handler is installed as the normal listener, so a later
                    // setOnCheckedChangeListener call replaces it.
                    setOnCheckedChangeListener(new OnCheckedChangeListener() {
                        private Method aMethod;

                        public void onCheckedChanged(CompoundButton pButtonView, boolean pIsChecked) {
                            // The method is looked up lazily on the first change and cached.
                            // getMethod only finds public methods taking (CompoundButton, boolean)
                            // on the context's class or its supertypes.
                            if (aMethod == null) {
                                try {
                                    aMethod = getContext().getClass().getMethod(tHandlerName, CompoundButton.class, boolean.class);
                                } catch (NoSuchMethodException e) {
                                    int id = getId();
                                    String idText = id == NO_ID ? "" : " with id '"
                                        + getContext().getResources().getResourceEntryName(id) + "'";

                                    throw new IllegalStateException("Could not find a method " + 
                                            tHandlerName + "(View) in the activity " 
                                            + getContext().getClass() + " for onCheckedChanged handler" 
                                            + " on view " + SlideButton.this.getClass() + idText, e);
                                }
                            }

                            try {
                                // Both reflective failures, and any exception thrown by the
                                // handler itself, are rethrown as IllegalStateException.
                                aMethod.invoke(getContext(), pButtonView, pIsChecked);
                            } catch (IllegalAccessException e) {
                                throw new IllegalStateException("Could not execute non "
                                        + "public method of the activity", e);
                            } catch (InvocationTargetException e) {
                                throw new IllegalStateException("Could not execute "
                                        + " method of the activity", e);
                            }
                        }
                    });
                }
                break;
            }
        }
        // Recycled only after every attribute has been read; the TypedArray must not be used
        // afterwards.
        tAttr.recycle();

        // The font is applied only when a name was given and TypefaceCache returns a face;
        // otherwise the inherited typeface stays.
        if (tFontName != null) {
            final Typeface tFont = TypefaceCache.getAssetTypeface(pContext, tFontName, tTextStyle);
            if (tFont != null) {
                setTypeface(tFont, tTextStyle);
            }
        }

        // The slider keeps its intrinsic size, and its width is used by measuring, drawing and
        // touch handling. The background bounds set here are replaced in onMeasure.
        if (mSlider != null) {
          mSlider.setBounds(0, 0, mSlider.getIntrinsicWidth(), mSlider.getIntrinsicHeight());
        }
        if (mBackgroundChecked != null) {
            mBackgroundChecked.setBounds(0, 0, mBackgroundChecked.getIntrinsicWidth(), mBackgroundChecked.getIntrinsicHeight());
        }
        if (mBackgroundUnchecked != null) {
            mBackgroundUnchecked.setBounds(0, 0, mBackgroundUnchecked.getIntrinsicWidth(), mBackgroundUnchecked.getIntrinsicHeight());
        }

        ViewUtil.parseAttributes(this, pAttrs, pDefStyle);
    }

    @Override
    protected void onMeasure(final int pWidthMeasureSpec, final int pHeightMeasureSpec) {
        // mBounds and the padding rects are reused, so they are cleared on every pass before text
        // and padding are accumulated.
        mBounds.setEmpty();
        mPaddingChecked.setEmpty();
        mPaddingUnchecked.setEmpty();

        // Text bounds are relative to the baseline, so top is usually negative. The union covers
        // whichever text is wider or taller.
        if (mTextChecked != null) {
            getPaint().getTextBounds(mTextChecked, 0, mTextChecked.length(), mTextBounds);
          mBounds.union(mTextBounds);
        }
        if (mTextUnchecked != null) {
            getPaint().getTextBounds(mTextUnchecked, 0, mTextUnchecked.length(), mTextBounds);
            mBounds.union(mTextBounds);
        }

        if (mBackgroundChecked != null) {
            mBackgroundChecked.getPadding(mPaddingChecked);
        }

        if (mBackgroundUnchecked != null) {
            mBackgroundUnchecked.getPadding(mPaddingUnchecked);
        }
        // Each side grows by the larger padding of the two backgrounds. Example: text spanning
        // 0..100, left paddings 10 and 6, right paddings 8 and 12 gives -10..112, width 122.
        mBounds.left -= Math.max(mPaddingChecked.left, mPaddingUnchecked.left);
        mBounds.top -= Math.max(mPaddingChecked.top, mPaddingUnchecked.top);
        mBounds.right += Math.max(mPaddingChecked.right, mPaddingUnchecked.right);
        mBounds.bottom += Math.max(mPaddingChecked.bottom, mPaddingUnchecked.bottom);

        // The slider's width is added beside the text, and the height becomes the taller of
        // content and slider. Example: a 40-pixel slider makes the width above 162.
        if (mSlider != null) {
            mBounds.right += mSlider.getBounds().width();
            mBounds.bottom = mBounds.top + Math.max(mBounds.height(), mSlider.getBounds().height());
        }

        // Both backgrounds are stretched to the full content box at the origin; onDraw translates
        // the canvas to place them.
        if (mBackgroundUnchecked != null) {
            mBackgroundUnchecked.setBounds(0, 0, mBounds.width(), mBounds.height());
        }
        if (mBackgroundChecked != null) {
            mBackgroundChecked.setBounds(0, 0, mBounds.width(), mBounds.height());
        }

        // The width spec is ignored. Only an EXACTLY height is honoured; otherwise the content
        // height is used.
        switch (MeasureSpec.getMode(pHeightMeasureSpec)) {
        case MeasureSpec.EXACTLY:
            setMeasuredDimension(mBounds.width(), MeasureSpec.getSize(pHeightMeasureSpec));
            break;

        default:
            setMeasuredDimension(mBounds.width(), mBounds.height());
            break;
        }
    }

    @Override
    public void setChecked(boolean pChecked) {
        // The state only changes when it differs. super notifies the listener, and invalidate
        // moves the slider to its resting end.
        if (isChecked() != pChecked) {
            super.setChecked(pChecked);
            invalidate();
        }
    }

    public boolean onTouchEvent(MotionEvent pEvent) {
        boolean tConsumed = true;

        switch (pEvent.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Keeps a scrolling parent from taking over the gesture while the slider is dragged;
            // released again on up or cancel.
            getParent().requestDisallowInterceptTouchEvent(true);
            // fall through

        case MotionEvent.ACTION_MOVE:
            // The position is clamped to 0..width so the slider cannot be dragged outside the
            // view.
            mTouchPosition = (int) Math.min(getWidth(), Math.max(0, pEvent.getX()));
            invalidate();
            break;

        case MotionEvent.ACTION_UP:
            // Resetting the position makes onDraw use the resting position for the new state.
            mTouchPosition = Integer.MIN_VALUE;

            // The split point is half of the width minus the slider width. Example: width 162 and
            // slider 40 give 61. Across both branches, a release within the tap timeout always
            // toggles, and a longer press sets the state by the side released on.
            if (pEvent.getX() < (getWidth() - (mSlider != null ? mSlider.getBounds().width() : 0) ) / 2) {
                if (isChecked()) {
                    setChecked(false);
                } else {
                    // button has been clicked -> toggle
                    if ((pEvent.getEventTime() - pEvent.getDownTime()) <= ViewConfiguration.getTapTimeout()) {
                        setChecked(!isChecked());
                    }
                }
              } else {
                if (!isChecked()) {
                    setChecked(true);
                } else {
                    // button has been clicked -> toggle
                    if ((pEvent.getEventTime() - pEvent.getDownTime()) <= ViewConfiguration.getTapTimeout()) {
                        setChecked(!isChecked());
                    }
                }
              }

            invalidate();
            getParent().requestDisallowInterceptTouchEvent(false);
            break;

        // A cancelled gesture ends the drag without changing the checked state.
        case MotionEvent.ACTION_CANCEL:
            mTouchPosition = Integer.MIN_VALUE;
            getParent().requestDisallowInterceptTouchEvent(false);
            break;

        default:
            // Other actions are reported as not consumed.
            tConsumed = false;
        }

        return tConsumed;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // helper variables
        final TextPaint p = getPaint();
        // offset is the slider's left edge within the content box.
        final float offset;
        final int tSliderWidth = mSlider != null ? mSlider.getBounds().width() : 0;

        // save canvas to undo our changes later
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        // Centres the content box vertically when an EXACTLY height made the view taller than
        // mBounds.
        canvas.translate(0, (getHeight() - mBounds.height()) / 2);

        // At rest the slider sits at the right end when checked and at 0 otherwise. While dragging
        // it is centred on the touch and clamped. Example: width 162, slider 40, touch 100 gives
        // 80; touch 150 gives min(122, 130) = 122.
        if (mTouchPosition == Integer.MIN_VALUE) {
            offset = isChecked() ? (mBounds.width() - tSliderWidth) : 0;
        } else {
            offset = Math.min(mBounds.width() - tSliderWidth, Math.max(0 ,  mTouchPosition - tSliderWidth / 2));
        }

        if (mBackgroundUnchecked != null) {
            mBackgroundUnchecked.draw(canvas);
        }
        // The unchecked text is centred in the area right of the slider, shifted left by the
        // unchecked right padding. Subtracting mTextBounds.top turns the vertical centre into a
        // baseline.
        if (mTextUnchecked != null) {
            p.getTextBounds(mTextUnchecked,  0,  mTextUnchecked.length(), mTextBounds);
            p.setColor(getResources().getColor(R.color.darkblue));
            canvas.drawText(
                mTextUnchecked,
              tSliderWidth + (mBounds.width() - tSliderWidth - mTextBounds.width() + mTextBounds.left) / 2 - mPaddingUnchecked.right,
              (mBounds.height() - mTextBounds.height()) / 2f - mTextBounds.top,
              p
            );
        }

        // The checked background and text are clipped to end at the slider's centre, so they grow
        // as the slider moves right. At offset 0 none of them is drawn.
        if (offset > 0) {
            canvas.save(Canvas.CLIP_SAVE_FLAG);
            canvas.clipRect(0, 0, tSliderWidth / 2 + offset, mBounds.height());
            if (mBackgroundChecked != null) {
                mBackgroundChecked.draw(canvas);
            }
            if (mTextChecked != null) {
                p.getTextBounds(mTextChecked,  0,  mTextChecked.length(), mTextBounds);
                p.setColor(Color.WHITE);
                canvas.drawText(
                  mTextChecked,
                  (mBounds.width() - mTextBounds.width() - tSliderWidth + mPaddingChecked.left) / 2 + mTextBounds.left,
                  (mBounds.height() - mTextBounds.height()) / 2f - mTextBounds.top,
                  p
                );
            }
            canvas.restore();
        }

        // The slider's bounds start at the origin, so translating by offset places it. Its matrix
        // save is undone before the outer restore.
        if (mSlider != null) {
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.translate(offset, 0);
            mSlider.draw(canvas);
            canvas.restore();
        }

        // restore canvas to the state it had before some lines up above changed it
        canvas.restore();
    }
}
