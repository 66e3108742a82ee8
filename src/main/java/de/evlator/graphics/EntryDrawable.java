/*
 * Draws a BitmapCache.Entry, either as one bitmap or as TILE_SIZE tiles in rows of entry.columns,
 * into its bounds through a matrix rebuilt only after bounds change. FLAG_CROP selects the entry's
 * crop region over the full image, and FLAG_FIT_ASPECT selects centered aspect fit over
 * stretching. When the entry is not loaded, prepare and draw either load it synchronously through
 * the cache or enqueue it, depending on FLAG_QUEUED. All drawing reads the entry under its
 * monitor. Alpha and color filter changes go into a private copy of a shared default paint.
 */
package de.evlator.graphics;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;

class EntryDrawable extends PrepareableDrawable {

	final static int TILE_SIZE = 512;
	final static int TILE_MINIMUM = 2048;

	/**
	 * Shared by every instance; setAlpha and setColorFilter copy it before changing anything, so
	 * it is never modified.
	 */
	private static final Paint PAINT_DEFAULT = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	
	final BitmapCache.Entry aEntry;
	int aFlags;
	private Paint aPaint;
	private Matrix aMatrix;
	private RectF aRectSource, aRectTarget;
	private Rect aRect;
	/**
	 * Set by onBoundsChange; draw recomputes aMatrix only while this is true, then clears it.
	 */
	private boolean aDirty;
	private final BitmapCache aBitmapCache;
	
	EntryDrawable(BitmapCache bitmapCache, BitmapCache.Entry entry, int flags) {
		
		super();
		aBitmapCache = bitmapCache;
		aEntry = entry;
		aFlags = flags;
		aPaint = PAINT_DEFAULT;
		// With FLAG_CROP the cropped region is drawn, and the shared entry is marked with
		// ENTRY_FLAG_CROP_REQUEST.
		if ((flags & BitmapCache.FLAG_CROP) == BitmapCache.FLAG_CROP) entry.flags |= BitmapCache.ENTRY_FLAG_CROP_REQUEST;
	}

	@Override
	public boolean equals(Object object) {
		
		// Two instances are equal whenever they share the same entry object, whatever their flags
		// or paint.
		return super.equals(object) ? true : ((object instanceof EntryDrawable) && ((EntryDrawable)object).aEntry == aEntry);
	}

	@Override
	protected void finalize() throws Throwable {

		// Gives this holder back to the cache when the drawable is garbage-collected.
		aBitmapCache.release(this);
		super.finalize();
	}

	@Override
	public boolean canDraw() {
		
		return aEntry.state == BitmapCache.EntryState.LOADED;
	}

	@Override
	public boolean prepare() {


		// Returns true when loaded and false when broken. It loads synchronously only when FLAG_QUEUED
		// is clear and no load is running, and otherwise enqueues the entry.
		return aEntry.state==BitmapCache.EntryState.LOADED ?
			true : (aEntry.state==BitmapCache.EntryState.BROKEN ?
				false : (((aFlags&BitmapCache.FLAG_QUEUED)==0 && (aEntry.state!=BitmapCache.EntryState.LOADING)) ?
					aBitmapCache.load(aEntry, aBitmapCache.aTempStorage) : aBitmapCache.enqueue(aEntry, this)));
	}
	
	@Override
	public void draw(Canvas canvas) {
		
		// Entry state, bitmaps and sizes are read and drawn inside the entry's monitor.
		if (isVisible()) synchronized (aEntry) {
			
			if (aEntry.state == BitmapCache.EntryState.LOADED) {
				
				if (aDirty) {

					// Reset to identity so branches that need no transform leave it that way, and
					// the isIdentity checks below then skip the canvas save.
					if (aMatrix != null) aMatrix.reset();
					if (aRect != null) copyBounds(aRect);
					else aRect = copyBounds();
					if ((aFlags & BitmapCache.FLAG_CROP) != 0) {
						
						// Same size as the crop: translate only. Example: crop at (30,40), bounds
						// 100x80 at (10,20); the pre-translate moves the crop origin to 0,0 and
						// the translate moves it to (10,20).
						if (aRect.width() == aEntry.realCropWidth && aRect.height() == aEntry.realCropHeight) {
							
							if (aRect.left != 0 || aRect.top != 0) {
								
								if (aMatrix == null) aMatrix = new Matrix();
								aMatrix.setTranslate(aRect.left, aRect.top);
								aMatrix.preTranslate(-aEntry.cropX, -aEntry.cropY);
								
							} else if (aEntry.cropX != 0 || aEntry.cropY != 0) {
									
								if (aMatrix == null) aMatrix = new Matrix();
								aMatrix.setTranslate(-aEntry.cropX, -aEntry.cropY);
							}
						} else {
							
							if (aMatrix == null) {
								
								aMatrix = new Matrix();
								aRectSource = new RectF(aEntry.cropX, aEntry.cropY, aEntry.cropX + aEntry.realCropWidth, aEntry.cropY + aEntry.realCropHeight);
								aRectTarget = new RectF(aRect);
							} else {
								
								// The matrix may exist from a translate-only pass without the
								// rects, so both are created here if needed.
								if (aRectSource == null) { aRectSource = new RectF(); aRectTarget = new RectF(); }
								aRectSource.set(aEntry.cropX, aEntry.cropY, aEntry.cropX + aEntry.realCropWidth, aEntry.cropY + aEntry.realCropHeight);
								aRectTarget.set(aRect);
							}
							// FILL scales each axis separately, so the crop region exactly covers
							// the bounds.
							aMatrix.setRectToRect(aRectSource, aRectTarget, Matrix.ScaleToFit.FILL);
						}
					} else {
						
						// Uncropped image at its real size: only an offset from the origin needs a
						// matrix.
						if (aRect.width() == aEntry.realWidth && aRect.height() == aEntry.realHeight) {
							
							if (aRect.left != 0 || aRect.top != 0) {
								
								if (aMatrix == null) aMatrix = new Matrix();
								aMatrix.setTranslate(aRect.left, aRect.top);
							}
						} else {
							
							if (aMatrix == null) {
								
								aMatrix = new Matrix();
								aRectSource = new RectF(0, 0, aEntry.realWidth, aEntry.realHeight);
								aRectTarget = new RectF(aRect);
								
							} else {

								if (aRectSource == null) { aRectSource = new RectF(); aRectTarget = new RectF(); }
								aRectSource.set(0, 0, aEntry.realWidth, aEntry.realHeight);
								aRectTarget.set(aRect);
							}
							// FLAG_FIT_ASPECT keeps the aspect ratio and centers the image instead of
							// stretching it.
							if ((aFlags & BitmapCache.FLAG_FIT_ASPECT) != 0) 
								aMatrix.setRectToRect(aRectSource, aRectTarget, Matrix.ScaleToFit.CENTER);
							else aMatrix.setRectToRect(aRectSource, aRectTarget, Matrix.ScaleToFit.FILL);
						}
					}
					aDirty = false;
				}
				if (aMatrix != null && !aMatrix.isIdentity()) {
					
					canvas.save(Canvas.MATRIX_SAVE_FLAG);
					canvas.concat(aMatrix);
				}
				if (aEntry.bitmaps.length != 1) {
					
					// Tiles are stored row by row: the inner loop draws entry.columns tiles
					// stepping x by TILE_SIZE, then y steps by TILE_SIZE. With 3 columns and 6
					// tiles, tiles go to (0,0), (512,0), (1024,0), (0,512), (512,512) and
					// (1024,512).
					for (int y = 0, i = 0; i < aEntry.bitmaps.length;  y += TILE_SIZE) for (int x = 0, n = i + aEntry.columns; i < n; i++, x += TILE_SIZE) canvas.drawBitmap(aEntry.bitmaps[i], x, y, aPaint);
				} else canvas.drawBitmap(aEntry.bitmaps[0], 0, 0, aPaint);

				if (aMatrix != null && !aMatrix.isIdentity()) canvas.restore();
				
			} else if ((aFlags & BitmapCache.FLAG_QUEUED) != 0) aBitmapCache.enqueue(aEntry, this); else {
				
				BitmapCache.addHolder(aEntry, this);
				aBitmapCache.load(aEntry, aBitmapCache.aTempStorage);
			}
		}
	}
	
	@Override
	public int getIntrinsicWidth() {
		
		return (aFlags & BitmapCache.FLAG_CROP) != 0 ? aEntry.cropWidth : aEntry.width;
	}

	@Override
	public int getIntrinsicHeight() {
		
		return (aFlags & BitmapCache.FLAG_CROP) != 0 ? aEntry.cropHeight : aEntry.height;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {

		super.onBoundsChange(bounds);
		aDirty = true;
	}

	@Override
	public void setAlpha(int alpha) {

		// At full alpha the shared paint is kept; the first other alpha value makes a private
		// copy.
		if (aPaint == PAINT_DEFAULT) {
			
			if (alpha == 255) return;
			aPaint = new Paint(PAINT_DEFAULT);
		}
		aPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		
		// Same copy-on-first-change rule as setAlpha, with null meaning no filter.
		if (aPaint == PAINT_DEFAULT) {
			
			if (cf == null) return;
			aPaint = new Paint(PAINT_DEFAULT);
		}
		aPaint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {

		// Opaque only when the entry was tested for alpha, has none and the paint has full alpha.
		return (aEntry.flags & BitmapCache.ENTRY_FLAG_ALPHA_TESTED) != 0 && (aEntry.flags & BitmapCache.ENTRY_FLAG_HAS_ALPHA) == 0 && aPaint.getAlpha() >= 255 ? 
				PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
	}

	/**
	 * Requests a redraw only once the entry has reached LOADED.
	 */
	void pulse() {

		if (aEntry.state == BitmapCache.EntryState.LOADED) invalidateSelf();
	}

}
