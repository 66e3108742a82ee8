/*
 * Abstract base view group that adds the same two features as the custom TextView: alpha emulated
 * below Honeycomb and visibility tied to screen orientation. The constructor hands the attributes
 * to ViewUtil.parseAttributes. The emulated alpha is applied in dispatchDraw, so it wraps the
 * drawing of the children only.
 */
package de.evlator.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;

import de.evlator.ui.util.IViewAlphaBackport;
import de.evlator.ui.util.IViewOrientationVisibility;
import de.evlator.ui.util.ViewUtil;

public abstract class ViewGroup extends android.view.ViewGroup implements IViewAlphaBackport, IViewOrientationVisibility
{

	/**
	 * Emulated opacity in 0..1, read only below Honeycomb; at 1 no layer is used.
	 */
	private float aBackportAlpha = 1.0f;
	// 0 means visible in every orientation
	private int aOrientationVisibility = 0;

	public ViewGroup(Context context)
	{
		this(context, null);
	}

	public ViewGroup(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public ViewGroup(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		ViewUtil.parseAttributes(this, attrs, defStyle);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public float getAlpha()
	{
		// On Honeycomb and later the platform alpha is returned and the backport field is not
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
				// onSetAlpha takes 0..255, so 0.25f becomes 63. A redraw is always requested because
				// the emulated alpha is drawn in dispatchDraw.
				onSetAlpha((int) (alpha * (float) 0xFF));
				invalidate();
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		// The layer is opened around child drawing only, so the group's own background and onDraw
		// output stay fully opaque. An alpha of 0.5 maps to 127 in the layer.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && aBackportAlpha < 1f)
		{
			int restoreCount = canvas.saveLayerAlpha(0, 0, canvas.getWidth(), canvas.getHeight(), (int) (aBackportAlpha * (float) 0xFF), Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
			super.dispatchDraw(canvas);
			canvas.restoreToCount(restoreCount);
		}
		else
		{
			super.dispatchDraw(canvas);
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Only a stored LANDSCAPE or PORTRAIT value reacts to rotation; 0 leaves visibility alone.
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
		// Values other than 0, LANDSCAPE and PORTRAIT return without being stored. Accepted values
		// apply immediately against the current orientation.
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

}
