/*
 * A LinearLayout with the same layout and drawing additions as the FrameLayout in this package,
 * but without the visibility listener. These are fixed maximum sizes, sizes as percentages of the
 * smallest or largest screen size, orientation-bound visibility, and alpha below Honeycomb.
 * Setters store the value and request layout or a redraw. onMeasure rewrites the measure specs
 * before the platform measure, and dispatchDraw composites the children through an alpha layer.
 */
package de.evlator.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;

import de.evlator.ui.util.IViewAlphaBackport;
import de.evlator.ui.util.IViewMaxSize;
import de.evlator.ui.util.IViewOrientationVisibility;
import de.evlator.ui.util.IViewScreenSize;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.ViewUtil;

public class LinearLayout extends android.widget.LinearLayout implements IViewAlphaBackport, IViewOrientationVisibility,
                                                                         IViewMaxSize, IViewScreenSize
{
	/**
	 * Alpha is used only below Honeycomb. The value 1.0 skips the layer.
	 */
	private float		aBackportAlpha					= 1.0f;

	/**
	 * These are pixel limits, with -1 meaning none. Negative setter input becomes -1.
	 */
	private int			aMaxWidth						= -1;
	private int			aMaxHeight						= -1;
	/**
	 * This holds 0 for every orientation, or the portrait or landscape constant.
	 */
	private int			aOrientationVisibility			= 0; // 0: visible in every orientation
	/**
	 * These are percentages of screen size. The setters keep only one of each largest/smallest
	 * pair active.
	 */
	private int			aLargestMaxWidth				= -1;
	private int			aLargestMaxHeight				= -1;
	private int			aSmallestMaxWidth				= -1;
	private int			aSmallestMaxHeight				= -1;

	/**
	 * These cache the pixel size for each axis. They start at -1 and are reset by the percentage
	 * setters so the next onMeasure computes them again.
	 */
	private int			aTempMaxWidth					= -1;
	private int			aTempMaxHeight					= -1;

	/**
	 * Uses the two-argument platform constructor, which is available on all API levels, and parses
	 * the attributes with defStyle 0.
	 */
	public LinearLayout(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);

		ViewUtil.parseAttributes(this, attrs, 0);
	}

	/**
	 * The three-argument platform constructor exists only from Honeycomb onwards.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public LinearLayout(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);

		ViewUtil.parseAttributes(this, attrs, defStyle);
	}

	public LinearLayout(final Context context)
	{
		this(context, null);
	}

	/*
	 * maxSize by screen size in percent
	 */
	public int getLargestMaxWidth()
	{
		return aLargestMaxWidth;
	}

	public void setLargestMaxWidth(final int widthPercent)
	{
		final int newWidth = Math.max(-1, widthPercent);

		if (aLargestMaxWidth != newWidth)
		{
			aLargestMaxWidth = newWidth;
			aSmallestMaxWidth = -1;
			aTempMaxWidth = -1;  // will recalculated in onMeasure()

			requestLayout();
		}
	}

	public int getLargestMaxHeight()
	{
		return aLargestMaxHeight;
	}

	/**
	 * Selecting the largest screen size as the basis for the height clears the smallest-screen
	 * percentage. It also drops the cached height, so onMeasure recomputes it.
	 */
	public void setLargestMaxHeight(final int heightPercent)
	{
		final int newHeight = Math.max(-1, heightPercent);

		if (aLargestMaxHeight != newHeight)
		{
			aLargestMaxHeight = newHeight;
			aSmallestMaxHeight = -1;
			aTempMaxHeight = -1; // will recalculated in onMeasure()

			requestLayout();
		}
	}

	public int getSmallestMaxWidth()
	{
		return aSmallestMaxWidth;
	}

	public void setSmallestMaxWidth(final int widthPercent)
	{
		final int newWidth = Math.max(-1, widthPercent);

		if (aSmallestMaxWidth != newWidth)
		{
			aSmallestMaxWidth = newWidth;
			aLargestMaxWidth = -1;
			aTempMaxWidth = -1; // will recalculated in onMeasure()

			requestLayout();
		}
	}

	public int getSmallestMaxHeight()
	{
		return aSmallestMaxHeight;
	}

	/**
	 * This mirrors the largest-screen setter: the smallest screen size becomes the basis, and the
	 * largest-screen percentage is cleared.
	 */
	public void setSmallestMaxHeight(final int heightPercent)
	{
		final int newHeight = Math.max(-1, heightPercent);

		if (aSmallestMaxHeight != newHeight)
		{
			aSmallestMaxHeight = newHeight;
			aLargestMaxHeight = -1;
			aTempMaxHeight = -1; // will recalculated in onMeasure()

			requestLayout();
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// visability handling
		if (aOrientationVisibility != 0)
		{
			// The stored constant is compared directly with newConfig.orientation to choose
			// between VISIBLE and GONE.
			if (aOrientationVisibility == newConfig.orientation)
				setVisibility(VISIBLE);
			else
				setVisibility(GONE);
		}
	}

	public int getOrientationVisibility()
	{
		return aOrientationVisibility;
	}

	public void setOrientationVisibility(final int orientationVisibility)
	{
		if (aOrientationVisibility != orientationVisibility)
		{
			// A value of 0 shows the view and unbinds it. Values other than 0, portrait or
			// landscape return without being stored.
			if (orientationVisibility == 0)
				setVisibility(VISIBLE);
			else
			if (orientationVisibility == Configuration.ORIENTATION_PORTRAIT
			 || orientationVisibility == Configuration.ORIENTATION_LANDSCAPE)
			{
				if (getResources().getConfiguration().orientation == orientationVisibility)
					setVisibility(VISIBLE);
				else
					setVisibility(GONE);
			}
			else
				return;

			// remember changes
			aOrientationVisibility = orientationVisibility;
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public float getAlpha()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			return super.getAlpha();
		else
			return aBackportAlpha;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void setAlpha(final float alpha)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			super.setAlpha(alpha);
		else
		{
			// The alpha is stored, passed to onSetAlpha as 0..255 (0.25 gives 63), and made
			// visible through invalidate.
			if (aBackportAlpha != alpha)
			{
				aBackportAlpha = alpha;

				onSetAlpha((int) (255 * alpha));
				invalidate();
			}
		}
	}

	@Override
	protected void dispatchDraw(final Canvas canvas)
	{
		// A layer is needed here because a LinearLayout draws its children in dispatchDraw.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && aBackportAlpha < 1.0f)
		{
			final int count = canvas.saveLayerAlpha(0f, 0f, canvas.getWidth(), canvas.getHeight(), (int)(aBackportAlpha * 255), Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);

			super.dispatchDraw(canvas);
			canvas.restoreToCount(count);
		}
		else
			super.dispatchDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// find minimum max-sizes
		if (aMaxWidth != -1)
		{
			final int mode = MeasureSpec.getMode(widthMeasureSpec);

			if (mode != MeasureSpec.EXACTLY)
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(mode == MeasureSpec.AT_MOST ? Math.min(aMaxWidth, MeasureSpec.getSize(widthMeasureSpec)) : aMaxWidth, MeasureSpec.AT_MOST);
		}
		// With aMaxHeight 200, AT_MOST 800 becomes AT_MOST 200 and UNSPECIFIED becomes AT_MOST
		// 200. An EXACTLY spec from the parent is left untouched.
		if (aMaxHeight != -1)
		{
			final int mode = MeasureSpec.getMode(heightMeasureSpec);

			if (mode != MeasureSpec.EXACTLY)
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(mode == MeasureSpec.AT_MOST ? Math.min(aMaxHeight, MeasureSpec.getSize(heightMeasureSpec)) : aMaxHeight, MeasureSpec.AT_MOST);
		}

		if (aSmallestMaxWidth != -1 || aLargestMaxWidth != -1)
		{
			final int mode = MeasureSpec.getMode(widthMeasureSpec);

			if (mode != MeasureSpec.EXACTLY)
			{
				if (aTempMaxWidth == -1)
				{
					if (aSmallestMaxWidth != -1)
						aTempMaxWidth = Math.round(MetricUtil.measureSmallestScreenSize(getContext()) * aSmallestMaxWidth / 100f);
					else
						aTempMaxWidth = Math.round(MetricUtil.measureLargestScreenSize(getContext()) * aLargestMaxWidth / 100f);
				}

				widthMeasureSpec = MeasureSpec.makeMeasureSpec(aTempMaxWidth, MeasureSpec.EXACTLY);
			}
		}
		// A spec that is not EXACTLY becomes EXACTLY the cached size, overriding the fixed limit.
		// For example, a largest screen size of 1280 with aLargestMaxHeight 25 gives round(1280 *
		// 25 / 100f) = 320.
		if (aSmallestMaxHeight != -1 || aLargestMaxHeight != -1)
		{
			final int mode = MeasureSpec.getMode(heightMeasureSpec);

			if (mode != MeasureSpec.EXACTLY)
			{
				if (aTempMaxHeight == -1)
				{
					if (aSmallestMaxHeight != -1)
						aTempMaxHeight = Math.round(MetricUtil.measureSmallestScreenSize(getContext()) * aSmallestMaxHeight / 100f);
					else
						aTempMaxHeight = Math.round(MetricUtil.measureLargestScreenSize(getContext()) * aLargestMaxHeight / 100f);
				}

				heightMeasureSpec = MeasureSpec.makeMeasureSpec(aTempMaxHeight, MeasureSpec.EXACTLY);
			}
		}

		// measure normally
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public int getMaxWidth()
	{
		return aMaxWidth;
	}

	/**
	 * Negative input clamps to -1, which disables the limit. No cache is involved, because
	 * onMeasure reads aMaxWidth directly.
	 */
	public void setMaxWidth(final int maxWidth)
	{
		final int newWidth = Math.max(-1, maxWidth);

		if (aMaxWidth != newWidth)
		{
			aMaxWidth = newWidth;

			requestLayout();
		}
	}

	public int getMaxHeight()
	{
		return aMaxHeight;
	}

	public void setMaxHeight(final int maxHeight)
	{
		final int newHeight = Math.max(-1, maxHeight);

		if (aMaxHeight != newHeight)
		{
			aMaxHeight = newHeight;

			requestLayout();
		}
	}
}
