package de.evlator.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Builds nine-patch drawables from plain bitmaps at run time, with one stretchable column and one
 * stretchable row.
 */
public final class NinePatchBitmapFactory {

	/**
	 * Colour entry of the chunk meaning "not a solid colour, draw from the bitmap".
	 */
	private static final int NO_COLOR = 0x00000001;

	private NinePatchBitmapFactory() {
	}

	/**
	 * The stretch area runs from stretchLeft to stretchRight and from stretchTop to stretchBottom,
	 * right and bottom exclusive; the padding is the content padding on each side.
	 */
	public static NinePatchDrawable createNinePatchDrawable(Resources res, Bitmap bitmap,
			int stretchLeft, int stretchTop, int stretchRight, int stretchBottom,
			int padLeft, int padTop, int padRight, int padBottom) {

		return new NinePatchDrawable(res, bitmap,
				createChunk(stretchLeft, stretchTop, stretchRight, stretchBottom, padLeft, padTop, padRight, padBottom),
				new Rect(padLeft, padTop, padRight, padBottom), null);
	}

	/**
	 * Serializes the chunk in the layout that aapt writes: a 32 byte header (flag, counts, two
	 * unused offsets, padding left/right/top/bottom, one unused offset), then the x divs, the
	 * y divs and the 9 region colours, all in native byte order.
	 */
	private static byte[] createChunk(int stretchLeft, int stretchTop, int stretchRight, int stretchBottom,
			int padLeft, int padTop, int padRight, int padBottom) {

		final ByteBuffer buffer = ByteBuffer.allocate(32 + 2 * 4 + 2 * 4 + 9 * 4).order(ByteOrder.nativeOrder());
		buffer.put((byte) 1);   // serialized
		buffer.put((byte) 2);   // x divs
		buffer.put((byte) 2);   // y divs
		buffer.put((byte) 9);   // colours
		buffer.putInt(0);       // x divs offset
		buffer.putInt(0);       // y divs offset
		buffer.putInt(padLeft);
		buffer.putInt(padRight);
		buffer.putInt(padTop);
		buffer.putInt(padBottom);
		buffer.putInt(0);       // colours offset
		buffer.putInt(stretchLeft);
		buffer.putInt(stretchRight);
		buffer.putInt(stretchTop);
		buffer.putInt(stretchBottom);
		for (int i = 0; i < 9; i++) {
			buffer.putInt(NO_COLOR);
		}
		return buffer.array();
	}
}
