/*
 * Draws a bitmap too large for one texture as a grid of BitmapDrawable tiles of at most TILE_SIZE
 * per side. Each tile's bounds place it in the full image's coordinates. The static newDrawable
 * methods tile only when a side exceeds TILE_MINIMUM and otherwise return a plain BitmapDrawable.
 * draw maps the canvas onto this drawable's bounds and draws only tiles that intersect the clip.
 * Intrinsic size comes from the last tile's bounds, so tiles must run row by row and end at the
 * bottom-right corner. duplicate shares the tile bitmaps, and recycle frees bitmaps, including
 * those in nested containers.
 */
package de.evlator.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;

import de.evlator.ui.util.GraphicUtils;

public class LargeBitmapDrawable extends Drawable {

	public static final int TILE_SIZE = 512;
	public static final int TILE_MINIMUM = 2048;

	private Bitmap[] mBitmaps;

	private BitmapDrawable[] mDrawables;

	private Rect mRect = new Rect();
	
	/**
	 * Used only by duplicate, which fills both arrays itself.
	 */
	private LargeBitmapDrawable() {
	}
	
	LargeBitmapDrawable(Resources aResources, Bitmap aBitmap, boolean aRecycleBitmap) {
		
		// Tiling example: 3000x1000 gives 6 columns (5 full plus 440 px) and 2 rows (1 full plus
		// 488 px), so 12 tiles; the last is 440x488 at (2560,512).
		if (aBitmap.getWidth() > TILE_MINIMUM || aBitmap.getHeight() > TILE_MINIMUM) {

			int bitmapWidth = aBitmap.getWidth();
			int bitmapHeight = aBitmap.getHeight();
			Bitmap.Config config = aBitmap.getConfig();
			if (config == null) config = Bitmap.Config.RGB_565;

			int x, y, i;
			final int columns = bitmapWidth / TILE_SIZE + (bitmapWidth % TILE_SIZE == 0 ? 0 : 1);
			final int rows = bitmapHeight / TILE_SIZE + (bitmapHeight % TILE_SIZE == 0 ? 0 : 1);
			mBitmaps = new Bitmap[columns * rows];
			mDrawables = new BitmapDrawable[mBitmaps.length];
			// The outer loop ends when i reaches the tile count; the inner loop advances i once
			// per column, so tiles are stored row by row.
			for (i = y = 0; i < mBitmaps.length;  y += TILE_SIZE) {

				for (x = 0; x < bitmapWidth; x += TILE_SIZE, i++) {
	
					mBitmaps[i] = Bitmap.createBitmap(aBitmap, x, y, x + TILE_SIZE > bitmapWidth ? bitmapWidth - x : TILE_SIZE, y + TILE_SIZE > bitmapHeight ? bitmapHeight - y : TILE_SIZE);
					mDrawables[i] = new BitmapDrawable(aResources, mBitmaps[i]);
					mDrawables[i].setBounds(x, y, x + mBitmaps[i].getWidth(), y + mBitmaps[i].getHeight());
				}
			}

			// Tiles hold their own pixels, so the source can be recycled when the caller allows
			// it.
			if (aRecycleBitmap) aBitmap.recycle();
			
		} else {
			
			mBitmaps = new Bitmap[1];
			mDrawables = new BitmapDrawable[mBitmaps.length];
			// A bitmap small enough is used as is and is never recycled here, whatever
			// aRecycleBitmap says.
			mDrawables[0] = new BitmapDrawable(aResources, mBitmaps[0] = aBitmap);
			mDrawables[0].setBounds(0, 0, mBitmaps[0].getWidth(), mBitmaps[0].getHeight());
		}
	}

	/**
	 * Tiles are already split: each row is aColumns tiles high as its first tile, and x adds up
	 * widths across the row. The array length must be a multiple of aColumns.
	 */
	LargeBitmapDrawable(Resources aResources, Bitmap[] aBitmaps, int aColumns) {

		mBitmaps = aBitmaps;
		mDrawables = new BitmapDrawable[mBitmaps.length];
		int x, y, n, i, h;
		for (y = h = i = 0, n = aColumns; i < mBitmaps.length;  n += aColumns, y += h) {

			for (h = mBitmaps[i].getHeight(), x = 0; i < n; x += mBitmaps[i].getWidth(), i++) {
				
				mDrawables[i] = new BitmapDrawable(aResources, mBitmaps[i]);
				mDrawables[i].setBounds(x, y, x + mBitmaps[i].getWidth(), y + h);
			}
		}
	}


	public static Drawable newDrawable(Resources aResources, Drawable aDrawable, boolean aRecycleSource) {
		
		// Only BitmapDrawables with a side over TILE_MINIMUM are tiled; anything else comes back
		// unchanged.
		return aDrawable instanceof BitmapDrawable ? (aDrawable.getIntrinsicWidth() > TILE_MINIMUM || aDrawable.getIntrinsicHeight() > TILE_MINIMUM ?
				newDrawable(aResources, ((BitmapDrawable)aDrawable).getBitmap(), aRecycleSource) : aDrawable) : aDrawable;
	}

	public static Drawable newDrawable(Resources aResources, Bitmap aBitmap) {
		
		return newDrawable(aResources, aBitmap, true);
	}

	public static Drawable newDrawable(Resources aResources, Bitmap aBitmap, boolean aRecycleBitmap) {
		
		return newDrawable(aResources, 1, new Bitmap[] { aBitmap }, aRecycleBitmap);
	}
	
	public static Drawable newDrawable(Resources aResources, int aColumns, Bitmap[] aBitmaps) {
	
		return newDrawable(aResources, aColumns, aBitmaps, true);
	}

	public static Drawable newDrawable(Resources aResources, int aColumns, Bitmap[] aBitmaps, boolean aRecycleBitmap) {

		// Returns null when the tiles cannot form full rows.
		if (aBitmaps.length % aColumns != 0) return null;
		// A single bitmap is tiled only when a side exceeds TILE_MINIMUM; otherwise it is wrapped
		// in a plain BitmapDrawable.
		if (aBitmaps.length == 1) return aBitmaps[0].getWidth() > TILE_MINIMUM || aBitmaps[0].getHeight() > TILE_MINIMUM ?
				new LargeBitmapDrawable(aResources, aBitmaps[0], aRecycleBitmap) : new BitmapDrawable(aResources, aBitmaps[0]);
		
		return new LargeBitmapDrawable(aResources, aBitmaps, aColumns);
	}
	
	public static Drawable duplicate(Resources aResources, Drawable aDrawable) {
		
		Drawable ret;
		if (aDrawable instanceof LargeBitmapDrawable) {
			
			// The copy shares the bitmaps array with the source, so recycling one also recycles
			// the other's pixels; only the tile drawables are new.
			ret = new LargeBitmapDrawable();
			((LargeBitmapDrawable)ret).mBitmaps = ((LargeBitmapDrawable)aDrawable).mBitmaps;
			((LargeBitmapDrawable)ret).mDrawables = new BitmapDrawable[((LargeBitmapDrawable)aDrawable).mDrawables.length];
			for (int i = 0; i < ((LargeBitmapDrawable)ret).mDrawables.length; i++) {
				
				((LargeBitmapDrawable)ret).mDrawables[i] = (BitmapDrawable) ((BitmapDrawable)((LargeBitmapDrawable)aDrawable).mDrawables[i]).getConstantState().newDrawable(aResources);
				((LargeBitmapDrawable)ret).mDrawables[i].setBounds(((LargeBitmapDrawable)aDrawable).mDrawables[i].getBounds());
			}
		} else if (aDrawable != null) {

			// Other drawables are copied through their constant state, keeping the source's
			// bounds.
			ret = aDrawable.getConstantState().newDrawable(aResources);
			ret.setBounds(aDrawable.getBounds());
		} else ret = null;
		
		return ret;
	}

	/**
	 * A DrawableContainer's children are recycled recursively; tiled drawables recycle every tile
	 * bitmap.
	 */
	public static void recycle(Drawable aDrawable) {

		if (aDrawable instanceof BitmapDrawable) {
			
			((BitmapDrawable)aDrawable).getBitmap().recycle();
		} else if (aDrawable instanceof DrawableContainer) {
			
			ConstantState state = aDrawable.getConstantState();
			if (state instanceof DrawableContainer.DrawableContainerState) {
				
				final Drawable[] drawables = ((DrawableContainer.DrawableContainerState) state).getChildren();
				for (int i = 0, n = ((DrawableContainer.DrawableContainerState) state).getChildCount(); i < n;  i++) recycle(drawables[i]);
			}
		} else if (aDrawable instanceof LargeBitmapDrawable) {
			
			for (Bitmap b : ((LargeBitmapDrawable)aDrawable).mBitmaps) b.recycle();
		}
	}
	
	@Override
	public void draw(Canvas aCanvas) {

		aCanvas.getClipBounds(mRect);
		
		// MAX_VALUE means nothing was saved; taking the smaller save count keeps the first, so one
		// restoreToCount undoes both translate and scale.
		int save = Integer.MAX_VALUE;
		if (getBounds().left != 0 || getBounds().top != 0) {
			
			save = Math.min(aCanvas.save(Canvas.MATRIX_SAVE_FLAG), save);
			aCanvas.translate(getBounds().left, getBounds().top);
			// The clip is moved into the same coordinates as the tile bounds.
			mRect.offset(- getBounds().left, - getBounds().top);
		}

		float sx = GraphicUtils.measureScale(getBounds().width(), getIntrinsicWidth());
		float sy = GraphicUtils.measureScale(getBounds().height(), getIntrinsicHeight());
		
		if (sx != 1f || sy != 1f) {
			
			save = Math.min(aCanvas.save(Canvas.MATRIX_SAVE_FLAG), save);
			aCanvas.scale(sx, sy);
			// The clip is divided by the scale, with floor and ceil widening it so edge tiles
			// still count. Example: clip right 1001 with sx 2 becomes 501.
			mRect.set((int) Math.floor(mRect.left / sx), (int) Math.floor(mRect.top / sy), (int) Math.ceil(mRect.right / sx), (int) Math.ceil(mRect.bottom / sy));
		}

		// Tiles outside the adjusted clip are skipped entirely.
		for (int i = 0; i < mDrawables.length; i++) if (Rect.intersects(mRect, mDrawables[i].getBounds())) mDrawables[i].draw(aCanvas);
		
		if (save != Integer.MAX_VALUE) aCanvas.restoreToCount(save);
	}

	@Override
	public int getOpacity() {

		int ret = PixelFormat.OPAQUE;
		// Opaque only if every tile is; otherwise the first non-opaque tile's value is returned.
		for (int i = 0; i < mDrawables.length; i++) if (mDrawables[i].getOpacity() != PixelFormat.OPAQUE) {
			
			ret = mDrawables[i].getOpacity();
			break;
		}
		return ret;
	}

	@Override
	public void setAlpha(int aAlpha) {

		for (Drawable d : mDrawables) d.setAlpha(aAlpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter aColorFilter) {

		for (Drawable d : mDrawables) d.setColorFilter(aColorFilter);
		invalidateSelf();		
	}
	
	public Bitmap[] getBitmaps() {

		return mBitmaps;
	}

	@Override
	public boolean isStateful() {
		
		return false;
	}
	
	@Override
	public int getIntrinsicWidth() {
		
		// The last tile's right and bottom edges give the full image size.
		return mDrawables[mDrawables.length - 1].getBounds().right;
	}

	@Override
	public int getIntrinsicHeight() {
		
		return mDrawables[mDrawables.length - 1].getBounds().bottom;
	}
}
