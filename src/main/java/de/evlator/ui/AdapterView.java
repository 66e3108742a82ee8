/*
 * Base AdapterView that hands touches to a TouchDelegate first when one is set, and emulates
 * setAlpha below API 11. On those versions the alpha is only stored, and dispatchDraw draws the
 * children into a translucent layer. Above that level the platform alpha is used directly. The
 * constructor also passes the attributes to ViewUtil.parseAttributes.
 */
package de.evlator.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.widget.Adapter;

import de.evlator.ui.util.IViewAlphaBackport;
import de.evlator.ui.util.ViewUtil;

/**
 * Enhanced {@link android.widget.AdapterView} widget.
 * <p>
 * The API level 11 feature {@link #setAlpha(float)} is automatically back
 * ported to older API levels.
 * 
 */
public abstract class AdapterView<T extends Adapter> extends android.widget.AdapterView<T> implements
		IViewAlphaBackport {

	/**
	 * Read and written only below API 11; 1.0 is fully opaque, and no layer is used while the
	 * value stays at 1.0.
	 */
	private float	aBackportAlpha	= 1.0f;

	public AdapterView(final Context context) {
		this(context, null);
	}

	public AdapterView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AdapterView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		ViewUtil.parseAttributes(this, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		final TouchDelegate delegate = getTouchDelegate();
		// The delegate gets the event first; if it consumes it, normal touch handling is skipped.
		return (delegate != null && delegate.onTouchEvent(event)) ? true : super.onTouchEvent(event);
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
			// Alpha is passed as 0..255, so 0.5 becomes 127. A redraw is always requested because
			// the emulated alpha is drawn in dispatchDraw.
			onSetAlpha((int) (alpha * 0xFF));
			invalidate();
		}
	}

	@Override
	protected void dispatchDraw(final Canvas canvas) {
		// The layer is used only while the stored alpha is below 1.0; for 0.25 it is drawn with 63
		// of 255. restoreToCount removes the layer so later drawing on the canvas is unaffected.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && aBackportAlpha < 1.0f) {
			final int restoreCount = canvas.saveLayerAlpha(0.0f, 0.0f, canvas.getWidth(), canvas.getHeight(),
					(int) (aBackportAlpha * 0xFF), Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
			super.dispatchDraw(canvas);
			canvas.restoreToCount(restoreCount);
		} else {
			super.dispatchDraw(canvas);
		}
	}
}
