/*
 * Button that, when customFont is set, loads a typeface from the app's assets through
 * TypefaceCache and applies it with the android:textStyle style. Below API 11, setAlpha is
 * emulated: the value is stored and onDraw draws the text into a translucent canvas layer. The
 * attributes are also passed to ViewUtil.parseAttributes once the typeface is set.
 */
package de.evlator.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;

import de.evlator.ui.util.IViewAlphaBackport;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.ui.util.ViewUtil;

import evlator.klack.base.R;

/**
 * Enhanced {@link android.widget.Button} widget.
 * <p>
 * The attribute fontFamily is supported, loading custom fonts from assets.
 * <p>
 * The API level 11 feature {@link #setAlpha(float)} is automatically back
 * ported to older API levels.
 * 
 * @see TypefaceCache
 */
public class Button extends android.widget.Button implements IViewAlphaBackport {

	/**
	 * Used only below API 11; defaults to fully opaque.
	 */
	private float	aBackportAlpha	= 1.0f;

	public Button(final Context context) {
		this(context, null);
	}

	public Button(final Context context, final AttributeSet attrs) {
		// Falls back to the theme's buttonStyle so an inflated button keeps the theme's button
		// look.
		this(context, attrs, android.R.attr.buttonStyle);
	}

	public Button(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		String customFont = null;
		int style = 0;
		final Theme theme = context.getTheme();
		// defStyle is passed as the default style attribute, so values from the theme's button
		// style are read along with those in the layout.
		final TypedArray array = theme.obtainStyledAttributes(attrs, R.styleable.Button, defStyle, 0);
		// The case values are attribute positions in R.styleable.Button: the typeface style and
		// the font name.
		for (int i = 0, l = array.getIndexCount(); i < l; i++) {
			final int index = array.getIndex(i);
			switch (index) {
			case R.styleable.Button_android_textStyle:
				style = array.getInt(index, 0);
				break;
			case R.styleable.Button_customFont:
				customFont = array.getString(index);
				break;
			}
		}
		array.recycle();
		// Without customFont, or when the cache returns null, the typeface set by the superclass
		// stays in place.
		if (customFont != null) {
			final Typeface typeface = TypefaceCache.getAssetTypeface(context, customFont, style);
			if (typeface != null) {
				setTypeface(typeface, style);
			}
		}
		ViewUtil.parseAttributes(this, attrs, defStyle);
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public float getAlpha() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? super.getAlpha() : aBackportAlpha;
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void setAlpha(final float alpha) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.setAlpha(alpha);
		} else if (aBackportAlpha != alpha) {
			aBackportAlpha = alpha;
			// The int passed is the alpha scaled to 0..255.
			onSetAlpha((int) (alpha * 0xFF));
			invalidate();
		}
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		// Opaque buttons, and every API 11+ device, draw straight to the canvas; translucent ones
		// draw into a layer that is removed afterwards.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && aBackportAlpha < 1.0f) {
			final int restoreCount = canvas.saveLayerAlpha(0.0f, 0.0f, canvas.getWidth(), canvas.getHeight(),
					(int) (aBackportAlpha * 0xFF), Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
			super.onDraw(canvas);
			canvas.restoreToCount(restoreCount);
		} else {
			super.onDraw(canvas);
		}
	}
}
