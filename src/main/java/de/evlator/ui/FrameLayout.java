/*
 * A FrameLayout with four opt-in additions: a fixed maximum width and height, a size taken as a
 * percentage of the smallest or largest screen size, visibility tied to one screen orientation,
 * and a software alpha below Honeycomb. Setters store a value and then request layout or a redraw.
 * onMeasure rewrites the incoming measure specs before the platform measure runs, and dispatchDraw
 * wraps child drawing in an alpha layer. setVisibility reports real changes to an optional
 * listener, including changes made by the orientation logic.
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
import de.evlator.ui.util.IViewVisibilityChangeSupport;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.ViewUtil;

public class FrameLayout extends android.widget.FrameLayout implements IViewAlphaBackport,
                                                                       IViewMaxSize,
                                                                       IViewOrientationVisibility,
                                                                       IViewScreenSize,
                                                                       IViewVisibilityChangeSupport
{
	/**
	 * Alpha is read only below Honeycomb. At 1.0 dispatchDraw skips the offscreen layer.
	 */
	private float		aBackportAlpha					= 1.0f;
	/**
	 * These are pixel limits placed into the measure spec. The value -1 means no limit, and the
	 * setters turn any negative input into -1.
	 */
	private int			aMaxWidth						= -1;
	private int			aMaxHeight						= -1;
	/**
	 * This holds 0, Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE, because
	 * setOrientationVisibility refuses any other value.
	 */
	private int			aOrientationVisibility			= 0; // 0: visible in every orientation
	/**
	 * These are screen-size percentages. For each axis, the setters keep at most one of the
	 * largest/smallest pair different from -1.
	 */
	private int			aLargestMaxWidth				= -1;
	private int			aLargestMaxHeight				= -1;
	private int			aSmallestMaxWidth				= -1;
	private int			aSmallestMaxHeight				= -1;

	/**
	 * These hold pixel sizes computed from the percentages on the first measure that needs them,
	 * then reused. The value -1 means not computed yet, and each percentage setter resets the
	 * cache for its axis.
	 */
	private int			aTempMaxWidth					= -1;
	private int			aTempMaxHeight					= -1;

	private OnVisibilityChangedListener aOnVisibilityChangedListener = null;

	public FrameLayout(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);

		ViewUtil.parseAttributes(this, attrs, defStyle);
	}

	public FrameLayout(final Context context)
	{
		this(context, null);
	}

	public FrameLayout(final Context context, final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	/*
	 * maxSize by screen size in percent
	 */
	public int getLargestMaxWidth()
	{
		return aLargestMaxWidth;
	}

	/**
	 * A negative input becomes -1, which turns the limit off. The call clears the smallest-screen
	 * percentage for the width and drops the cached size, so the next onMeasure recomputes it. An
	 * unchanged value skips the layout request.
	 */
	public void setLargestMaxWidth(final int widthPercent)
	{
		final int newWidth = Math.max(-1, widthPercent);

		if (aLargestMaxWidth != newWidth)
		{
			aLargestMaxWidth = newWidth;
			aSmallestMaxWidth = -1;
			aTempMaxWidth = -1; // will recalculated in onMeasure()

			requestLayout();
		}
	}

	public int getLargestMaxHeight()
	{
		return aLargestMaxHeight;
	}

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
			// The stored orientation constant is compared with newConfig.orientation. A view tied
			// to portrait goes GONE in landscape and becomes VISIBLE again when portrait returns.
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

	/**
	 * A value of 0 makes the view visible and unbound. Portrait or landscape sets visibility from
	 * the current orientation straight away. Any other value returns before it is stored, so the
	 * old setting stays.
	 */
	public void setOrientationVisibility(final int orientationVisibility)
	{
		if (aOrientationVisibility != orientationVisibility)
		{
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
			// Below Honeycomb the value is passed to onSetAlpha on a 0..255 scale, so 0.5 gives
			// (int)127.5 = 127. invalidate then makes dispatchDraw apply the layer.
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
		// Children are drawn into a layer that covers the whole canvas and is composited with the
		// stored alpha. restoreToCount pops that layer together with anything saved above it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && aBackportAlpha < 1.0f)
		{
			final int count = canvas.saveLayerAlpha(0f, 0f, canvas.getWidth(), canvas.getHeight(), (int)(aBackportAlpha * 255), Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);

			super.dispatchDraw(canvas);
			canvas.restoreToCount(count);
		}
		else
			super.dispatchDraw(canvas);
	}

	/**
	 * Fixed limits are applied first: a spec that is not EXACTLY becomes AT_MOST the smaller of
	 * the limit and the offered size. With aMaxWidth 300, AT_MOST 500 becomes AT_MOST 300,
	 * UNSPECIFIED becomes AT_MOST 300, and EXACTLY 500 stays as it is.
	 */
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
		if (aMaxHeight != -1)
		{
			final int mode = MeasureSpec.getMode(heightMeasureSpec);

			if (mode != MeasureSpec.EXACTLY)
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(mode == MeasureSpec.AT_MOST ? Math.min(aMaxHeight, MeasureSpec.getSize(heightMeasureSpec)) : aMaxHeight, MeasureSpec.AT_MOST);
		}

		// A percentage spec that is not EXACTLY is replaced by an EXACTLY spec, so it overrides
		// the fixed limit set above. For example, a smallest screen size of 720 with
		// aSmallestMaxWidth 50 gives round(720 * 50 / 100f) = 360, which is cached in
		// aTempMaxWidth.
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

	@Override
	public void setOnVisibilityChangedListener(OnVisibilityChangedListener listener)
	{
		aOnVisibilityChangedListener = listener;
	}

	@Override
	public void setVisibility(int visibility)
	{
		// The listener fires only when the value actually changes. It runs after super has applied
		// the change and receives the value read back from getVisibility.
		if (aOnVisibilityChangedListener == null
		 || visibility == getVisibility())
			super.setVisibility(visibility);
		else
		{
			super.setVisibility(visibility);

			aOnVisibilityChangedListener.onVisibilityChanged(this, getVisibility());
		}
	}
}
