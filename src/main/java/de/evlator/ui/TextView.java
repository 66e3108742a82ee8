/*
 * Extends the platform text view with four features. The constructor reads extra styled
 * attributes: text style, adjust-view-bounds, an asset font name and a tint color list. Below
 * Honeycomb, alpha is emulated by drawing into an alpha layer. The view shows or hides itself by
 * screen orientation. When adjust-view-bounds is on, an AT_MOST width shrinks to the widest text
 * line. Compound drawables are wrapped in TintColorStateDrawable when a tint was given.
 * aCompoundTint is the shared state: the constructor sets it, and both compound-drawable setters
 * read it.
 */
package de.evlator.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;

import de.evlator.graphics.TintColorStateDrawable;
import de.evlator.ui.util.IViewAlphaBackport;
import de.evlator.ui.util.IViewOrientationVisibility;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.ui.util.ViewUtil;

import evlator.klack.base.R;

public class TextView extends android.widget.TextView implements IViewAlphaBackport, IViewOrientationVisibility
{

	/**
	 * Emulated opacity in 0..1, used only below Honeycomb; at 1 the view draws without a layer.
	 */
	private float aBackportAlpha = 1.0f;
	// 0 means visible in every orientation
	private int aOrientationVisibility = 0;

	/**
	 * Set from android:adjustViewBounds; onMeasure uses it to narrow the width to the text.
	 */
	private boolean aAdjustViewBounds = false;

	public TextView(Context context)
	{
		this(context, null);
	}

	public TextView(Context context, AttributeSet attrs)
	{
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public TextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		// Only attributes present in XML or the style are visited through getIndex, so absent ones
		// keep the defaults declared below.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TextView, defStyle, 0);
		final int n = a.getIndexCount();
		// Stays NORMAL unless textStyle is given; it is used only together with an asset font,
		// both for the cache lookup and for setTypeface.
		int style = Typeface.NORMAL;
		String font = null;
		ColorStateList tint = null;
		for (int i = 0; i < n; ++i)
		{
			int attr = a.getIndex(i);
			switch (attr)
			{
				// typeface style
				case R.styleable.TextView_android_textStyle:
					style = a.getInt(attr, style);
					break;
				// adjust view bounds
				case R.styleable.TextView_android_adjustViewBounds:
					aAdjustViewBounds = a.getBoolean(attr, false);
					break;
				// asset typeface
				case R.styleable.TextView_customFont:
					font = a.getString(attr);
					break;
				// compound drawable tint
				case R.styleable.TextView_tint:
					tint = a.getColorStateList(attr);
					break;
			}
		}
		a.recycle();

		// If the cache returns null, the typeface already set by the super constructor is kept.
		if (font != null)
		{
			Typeface typeface = TypefaceCache.getAssetTypeface(context, font, style);
			if (typeface != null)
			{
				setTypeface(typeface, style);
			}
		}
		// The super constructor installs XML compound drawables while aCompoundTint is still null,
		// so they are unwrapped. Assigning the tint and passing the same drawables back through
		// setCompoundDrawables wraps them afterwards.
		if (tint != null)
		{
			aCompoundTint = tint;
			Drawable[] d = getCompoundDrawables();
			setCompoundDrawables(d[0], d[1], d[2], d[3]);
		}

		// Shared attribute parsing runs last, after font and tint are applied.
		ViewUtil.parseAttributes(this, attrs, defStyle);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// A stored value of LANDSCAPE or PORTRAIT is compared with the new orientation; e.g.
		// PORTRAIT stored and rotation to landscape gives GONE.
		if (aOrientationVisibility != 0)
		{
			if (aOrientationVisibility == newConfig.orientation)
			{
				setVisibility(VISIBLE);
			}
			else
			{
				setVisibility(GONE);
			}
		}
	}

	@Override
	public int getOrientationVisibility()
	{
		return aOrientationVisibility;
	}

	@Override
	public void setOrientationVisibility(int visibility)
	{
		// Only 0, LANDSCAPE and PORTRAIT are accepted. Any other value returns before being
		// stored, so both the field and the visibility stay unchanged. Accepted values apply at
		// once against the current configuration.
		if (aOrientationVisibility != visibility)
		{
			switch (visibility)
			{
				case 0:
					setVisibility(VISIBLE);
					break;
				case Configuration.ORIENTATION_LANDSCAPE:
				case Configuration.ORIENTATION_PORTRAIT:
					if (getResources().getConfiguration().orientation == visibility)
					{
						setVisibility(VISIBLE);
					}
					else
					{
						setVisibility(GONE);
					}
					break;
				default:
					return;
			}
			aOrientationVisibility = visibility;
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public float getAlpha()
	{
		// On Honeycomb and later the platform alpha is authoritative and aBackportAlpha is not
		// read.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? super.getAlpha() : aBackportAlpha;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setAlpha(float alpha)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			super.setAlpha(alpha);
		}
		else
		{
			if (aBackportAlpha != alpha)
			{
				aBackportAlpha = alpha;
				// onSetAlpha takes 0..255, so 0.5f becomes 127 after truncation. A redraw is
				// always requested, since the emulated alpha is drawn in draw.
				onSetAlpha((int) (alpha * (float) 0xFF));
				invalidate();
			}
		}
	}

	@Override
	public void draw(Canvas canvas)
	{
		// The layer spans the whole canvas with alpha scaled to 0..255; e.g. 0.5 gives 127.
		// restoreToCount composites everything drawn by super at that opacity.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && aBackportAlpha < 1f)
		{
			int restoreCount = canvas.saveLayerAlpha(0, 0, canvas.getWidth(), canvas.getHeight(), (int) (aBackportAlpha * (float) 0xFF), Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
			super.draw(canvas);
			canvas.restoreToCount(restoreCount);
		}
		else
		{
			super.draw(canvas);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (aAdjustViewBounds)
		{
			// Narrowing happens only when the parent gives an upper bound, not with EXACTLY or
			// UNSPECIFIED, and only once a text layout exists.
			if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST)
			{
				Layout layout = getLayout();
				if (layout != null)
				{
					int max = 0;
					// Each line width is rounded up before taking the maximum; e.g. widths 40.2
					// and 55.7 give 56.
					for (int i = 0, n = layout.getLineCount(); i < n; ++i)
					{
						max = (int) Math.max(max, Math.ceil(layout.getLineWidth(i)));
					}

					// Compound padding includes the left and right drawables as well as the view
					// padding.
					int width = max + getCompoundPaddingLeft() + getCompoundPaddingRight();

					// When the text width differs from the current measurement, the view measures
					// again with that width as the bound. The nested call repeats this check, and
					// the return skips the rest of this pass.
					if (width != this.getMeasuredWidth())
					{
						widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
						measure(widthMeasureSpec, heightMeasureSpec);
						return;
					}

					// Top and bottom drawables are not part of the left and right compound
					// padding, so their widths are folded into max to keep them from being
					// clipped.
					Drawable[] d = getCompoundDrawables();
					if (d != null)
					{
						if (d[1] != null)
						{
							max = Math.max(max, d[1].getIntrinsicWidth());
						}
						if (d[3] != null)
						{
							max = Math.max(max, d[3].getIntrinsicWidth());
						}
					}

					// Only shrinks: e.g. spec size 300, compound paddings 10 and 10, max 120 gives
					// 280 > 120, so the width becomes 140. Height is kept as measured.
					if (max >= 0 && MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight() > max)
					{
						setMeasuredDimension(getCompoundPaddingLeft() + max + getCompoundPaddingRight(), this.getMeasuredHeight());
					}
				}
			}
		}
	}

	/**
	 * Null unless the tint attribute was set in the constructor; while non-null, both
	 * compound-drawable setters wrap every drawable they receive.
	 */
	private ColorStateList aCompoundTint;

	@Override
	public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom)
	{
		if (aCompoundTint != null)
		{
			// A slot counts as wrapped when the returned object differs from the input. Only those
			// slots are cast to TintColorStateDrawable and connected.
			Drawable tmpLeft = TintColorStateDrawable.createFromColorStateList(aCompoundTint, left);
			Drawable tmpTop = TintColorStateDrawable.createFromColorStateList(aCompoundTint, top);
			Drawable tmpRight = TintColorStateDrawable.createFromColorStateList(aCompoundTint, right);
			Drawable tmpBottom = TintColorStateDrawable.createFromColorStateList(aCompoundTint, bottom);
			if (left != tmpLeft || top != tmpTop || right != tmpRight || bottom != tmpBottom)
			{
				// Clearing all slots first makes the platform release the previously held
				// drawables before connectCallback runs on the wrappers installed below.
				super.setCompoundDrawables(null, null, null, null);
				if (left != tmpLeft)
				{
					left = tmpLeft;
					((TintColorStateDrawable) tmpLeft).connectCallback();
				}
				if (top != tmpTop)
				{
					top = tmpTop;
					((TintColorStateDrawable) tmpTop).connectCallback();
				}
				if (right != tmpRight)
				{
					right = tmpRight;
					((TintColorStateDrawable) tmpRight).connectCallback();
				}
				if (bottom != tmpBottom)
				{
					bottom = tmpBottom;
					((TintColorStateDrawable) tmpBottom).connectCallback();
				}
			}
		}
		super.setCompoundDrawables(left, top, right, bottom);
	}

	@Override
	@TargetApi(17)
	public void setCompoundDrawablesRelative(Drawable start, Drawable top, Drawable end, Drawable bottom)
	{
		if (aCompoundTint != null)
		{
			Drawable tmpStart = TintColorStateDrawable.createFromColorStateList(aCompoundTint, start);
			Drawable tmpTop = TintColorStateDrawable.createFromColorStateList(aCompoundTint, top);
			Drawable tmpEnd = TintColorStateDrawable.createFromColorStateList(aCompoundTint, end);
			Drawable tmpBottom = TintColorStateDrawable.createFromColorStateList(aCompoundTint, bottom);
			if (start != tmpStart || top != tmpTop || end != tmpEnd || bottom != tmpBottom)
			{
				super.setCompoundDrawablesRelative(null, null, null, null);
				if (start != tmpStart)
				{
					start = tmpStart;
					((TintColorStateDrawable) tmpStart).connectCallback();
				}
				if (top != tmpTop)
				{
					top = tmpTop;
					((TintColorStateDrawable) tmpTop).connectCallback();
				}
				if (end != tmpEnd)
				{
					end = tmpEnd;
					((TintColorStateDrawable) tmpEnd).connectCallback();
				}
				if (bottom != tmpBottom)
				{
					bottom = tmpBottom;
					((TintColorStateDrawable) tmpBottom).connectCallback();
				}
			}
		}
		super.setCompoundDrawablesRelative(start, top, end, bottom);
	}

}
