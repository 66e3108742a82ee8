/*
 * An ImageView that can tint its drawable from a color state list in XML, show itself in only one
 * screen orientation, fake alpha below Honeycomb, and optionally recycle the bitmap it replaces.
 * Each image setter first calls recycle for the outgoing image, then records whether the new image
 * may be recycled later.
 */
package de.evlator.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import de.evlator.graphics.TintColorStateDrawable;
import de.evlator.ui.util.IViewAlphaBackport;
import de.evlator.ui.util.IViewOrientationVisibility;
import de.evlator.ui.util.ViewUtil;

import evlator.klack.base.R;

public class ImageView extends android.widget.ImageView implements IViewAlphaBackport,
                                                                   IViewOrientationVisibility
{
	private float		aBackportAlpha		= 1.0f;

	private boolean		mRecycleEnabled		= false;
	/**
	 * This is true only while the image came from setImageBitmap with a non-null bitmap, or from
	 * setImageURI producing a BitmapDrawable.
	 */
	private boolean		aRecycle			= false;

	private int			aOrientationVisibility = 0; // 0: visible in every orientation

	public ImageView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);

		final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ImageView, defStyle, 0);
		final int n = a.getIndexCount();
		Drawable oldDrawable;
		Drawable newDrawable;

		for (int i = 0; i < n; i++)
		{
			final int attr = a.getIndex(i);

			switch (attr)
			{
				case R.styleable.ImageView_tint:
					// wrap the current drawable to tint it with the given color state list
					oldDrawable = getDrawable();
					if (oldDrawable != null)
					{
						newDrawable = TintColorStateDrawable.createFromColorStateList(a.getColorStateList(attr), oldDrawable);
						// If the factory returns the same drawable, nothing is swapped. Otherwise
						// setImageDrawable(null) first detaches the old drawable, which ImageView
						// does by clearing its callback. Only after that are connectCallback and
						// the wrapper installed.
						if (newDrawable != oldDrawable)
						{
							setImageDrawable(null);
							((TintColorStateDrawable)newDrawable).connectCallback();
							setImageDrawable(newDrawable);
						}
					}
					break;

				default:
					// unknown, just ignore
					break;
			}
		}
		a.recycle();

		ViewUtil.parseAttributes(this, attrs, defStyle);
	}


	public ImageView(final Context context)
	{
		this(context, null);
	}

	public ImageView(final Context context, final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// visability handling
		if (aOrientationVisibility != 0)
		{
			// A stored portrait or landscape value is matched against the new orientation to
			// choose VISIBLE or GONE. The value 0 leaves visibility alone.
			if (aOrientationVisibility == newConfig.orientation)
				setVisibility(View.VISIBLE);
			else
				setVisibility(View.GONE);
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
			if (orientationVisibility == 0)
				setVisibility(View.VISIBLE);
			else
			if (orientationVisibility == Configuration.ORIENTATION_PORTRAIT
			 || orientationVisibility == Configuration.ORIENTATION_LANDSCAPE)
			{
				if (getResources().getConfiguration().orientation == orientationVisibility)
					setVisibility(View.VISIBLE);
				else
					setVisibility(View.GONE);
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
			if (aBackportAlpha != alpha)
			{
				aBackportAlpha = alpha;

				onSetAlpha((int) (255 * alpha));
				invalidate();
			}
		}
	}

	@Override
	protected void onDraw(final Canvas canvas)
	{
		// Alpha is applied in onDraw because an ImageView draws its own content. restoreToCount
		// removes the full-canvas layer afterwards.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && aBackportAlpha < 1.0f)
		{
			final int count = canvas.saveLayerAlpha(0f, 0f, canvas.getWidth(), canvas.getHeight(), (int)(aBackportAlpha * 255), Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);

			super.onDraw(canvas);
			canvas.restoreToCount(count);
		}
		else
			super.onDraw(canvas);
	}


	public boolean isRecycleEnabled()
	{
		return mRecycleEnabled;
	}

	public void setRecycleEnabled(boolean recycle)
	{
		mRecycleEnabled = recycle;
	}

	/**
	 * Frees the current bitmap at most once, because the flag is cleared afterwards. A null or
	 * already recycled bitmap is skipped. It must run before super swaps the drawable, because
	 * getDrawable then returns the new image.
	 */
	private void recycle()
	{
		if (aRecycle && mRecycleEnabled)
		{
			final Drawable drawable = getDrawable();

			if (drawable instanceof BitmapDrawable)
			{
				final Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

				if (bitmap != null && !bitmap.isRecycled())
					bitmap.recycle();
			}

			aRecycle = false;
		}
	}

	@Override
	public void setImageResource(final int id)
	{
		recycle();

		super.setImageResource(id);

		// Images from resources are never marked for recycling.
		aRecycle = false;
	}

	@Override
	public void setImageBitmap(final Bitmap bitmap)
	{
		recycle();

		super.setImageBitmap(bitmap);

		aRecycle = (bitmap != null);
	}

	@Override
	public void setImageURI(final Uri uri)
	{
		recycle();

		super.setImageURI(uri);

		// Only a URI that yields a BitmapDrawable is marked for recycling.
		aRecycle = getDrawable() instanceof BitmapDrawable;
	}
}
