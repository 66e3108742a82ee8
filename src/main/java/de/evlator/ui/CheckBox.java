/*
 * CheckBox that applies a custom asset typeface the same way as Button and emulates setAlpha below
 * API 11 by drawing through an alpha layer. It also reads an onCheckedChanged attribute naming a
 * method. A listener looks up that public method on the context's class, by name with a
 * (CompoundButton, boolean) signature, on the first check change and calls it each time. Lookup
 * and call failures are rethrown as IllegalStateException.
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
import android.widget.CompoundButton;

import de.evlator.ui.util.IViewAlphaBackport;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.ui.util.ViewUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import evlator.klack.base.R;

/**
 * Enhanced {@link android.widget.CheckBox} widget.
 * <p>
 * The attribute fontFamily is supported, loading custom fonts from assets.
 * <p>
 * The attribute onCheckedChanged is supported, routing onCheckedChanged events
 * to methods that are provided within the activity context. Callback methods
 * have the signature: public void method(CompoundButton buttonView, boolean
 * isChecked).
 * <p>
 * The API level 11 feature {@link #setAlpha(float)} is automatically back
 * ported to older API levels.
 * 
 * @see TypefaceCache
 */
public class CheckBox extends android.widget.CheckBox implements IViewAlphaBackport {

	/**
	 * Used only below API 11; defaults to fully opaque.
	 */
	private float	aBackportAlpha	= 1.0f;

	public CheckBox(final Context context) {
		this(context, null);
	}

	public CheckBox(final Context context, final AttributeSet attrs) {
		// Falls back to the theme's checkboxStyle so an inflated checkbox keeps the theme's look.
		this(context, attrs, android.R.attr.checkboxStyle);
	}

	public CheckBox(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		String customFont = null;
		int style = 0;
		final Theme theme = context.getTheme();
		final TypedArray array = theme.obtainStyledAttributes(attrs, R.styleable.CheckBox, defStyle, 0);
		// The case values are positions in R.styleable.CheckBox: the typeface style, the font name
		// and the onCheckedChanged handler name.
		for (int i = 0, l = array.getIndexCount(); i < l; i++) {
			final int index = array.getIndex(i);
			switch (index) {
			case R.styleable.CheckBox_android_textStyle:
				style = array.getInt(index, 0);
				break;
			case R.styleable.CheckBox_customFont:
				customFont = array.getString(index);
				break;
			case R.styleable.CheckBox_onCheckedChanged:
				// A restricted context makes inflation fail as soon as the attribute is present,
				// before any handler lookup.
				if (context.isRestricted()) {
					throw new IllegalStateException("The onCheckedChanged attribute cannot "
							+ "be used within a restricted context");
				}
				final String handlerName = array.getString(index);
				// A missing name leaves no listener installed.
				if (handlerName != null) {
					setOnCheckedChangeListener(new OnCheckedChangeListener() {

						// Looked up on the first check change and then reused, so a missing method
						// only surfaces when the box is first toggled, not when it is inflated.
						private Method	aMethod;

						@Override
						public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
							if (aMethod == null) {
								try {
									// getMethod finds only public methods, including inherited
									// ones, with exactly the parameters (CompoundButton, boolean).
									aMethod = getContext().getClass().getMethod(handlerName, CompoundButton.class,
											boolean.class);
								} catch (final NoSuchMethodException e) {
									// The message names the view's id resource when it has one and
									// omits it for NO_ID.
									final int id = getId();
									final String idText = id == NO_ID ? "" : " with id '"
											+ getContext().getResources().getResourceEntryName(id) + "'";
									throw new IllegalStateException("Could not find a method " + handlerName
											+ "(View) in the activity " + getContext().getClass()
											+ " for onCheckedChanged handler" + " on view " + CheckBox.this.getClass()
											+ idText, e);
								}
							}
							try {
								// The context itself is the receiver, so the handler must be
								// declared on the context's class or a superclass.
								aMethod.invoke(getContext(), buttonView, isChecked);
							} catch (final IllegalAccessException e) {
								throw new IllegalStateException(
										"Could not execute non public method of the activity", e);
							} catch (final InvocationTargetException e) {
								throw new IllegalStateException("Could not execute  method of the activity", e);
							}
						}
					});
				}
				break;
			}
		}
		array.recycle();
		// Without customFont, or when the cache returns null, the existing typeface is kept.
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
		// Only translucent checkboxes on versions below API 11 draw into a layer; it is removed
		// after the superclass draws.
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
