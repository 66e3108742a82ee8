package de.evlator.klack.model;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;

import de.evlator.graphics.BitmapCache;
import de.evlator.io.FileManager;
import de.evlator.klack.app.AbstractApplication;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Item with image file
 */
public abstract class AbstractImageItem<T extends AbstractImageItem<T>> extends AbstractItem<T> {

	/**
	 * JSON keys of this class. "id" comes from AbstractItem.PROP_ID, and the superclass reads and
	 * writes "name".
	 */
	private static final String	PROP_IMG		= "img";
	private static final String	PROP_MODIFIED	= "modified";

	/**
	 * Items are matched by this id in update() and in the static array helpers. unmapItems() and
	 * mapItems() use -1 to mark an empty slot, so an item with id -1 does not survive a round
	 * trip.
	 */
	public final short			mId;
	private String				mImage;

	/**
	 * Defaults to 0 when absent from JSON. A value of -1 makes getLocalImageFilename() return
	 * null, which turns off every cache and asset lookup.
	 */
	private long				modified;

	/**
	 * Create an instance of {@link AbstractImageItem}.
	 * 
	 * @param nId
	 *            the item id
	 */
	AbstractImageItem(final short nId) {
		mId = nId;
	}

	/**
	 * Create an instance of {@link AbstractImageItem}.
	 * 
	 * @param aObj
	 *            the JSONObject
	 * @throws JSONException
	 *             if something goes wrong
	 */
	AbstractImageItem(final JSONObject aObj) throws JSONException {
		super(aObj);
		// "id" is required because get() throws if it is missing. "img" and "modified" are
		// optional.
		mId = JSONUtils.toShort(aObj.get(PROP_ID));
		mImage = JSONUtils.optString(aObj, PROP_IMG);
		modified = JSONUtils.getLong(aObj, PROP_MODIFIED, 0L);
	}

	/**
	 * @return the item id
	 */
	public short getId() {
		return mId;
	}

	/**
	 * @return the modified
	 */
	public long getModified() {
		return modified;
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	public AbstractItemUpdate update(final T aItem) {
		AbstractItemUpdate aTmp;
		// Merges only from an item of this class or a subclass with the same id. Otherwise nothing
		// is touched and FAILED is returned.
		if (getClass().isAssignableFrom(aItem.getClass()) && mId == aItem.mId) {
			aTmp = super.update(aItem);
			if (aTmp != AbstractItemUpdate.FAILED) {
				// The reference check covers the case where both are null. After that, the null
				// check keeps equals() from running on a null field.
				if (mImage != ((AbstractImageItem<T>) aItem).mImage && (mImage == null || !mImage.equals(((AbstractImageItem<T>) aItem).mImage))) {
					mImage = ((AbstractImageItem<T>) aItem).mImage;
					aTmp = AbstractItemUpdate.UPDATE;
				}
				if (modified != ((AbstractImageItem<T>) aItem).modified) {
					modified = ((AbstractImageItem<T>) aItem).modified;
					aTmp = AbstractItemUpdate.UPDATE;
				}
			}
		} else {
			aTmp = AbstractItemUpdate.FAILED;
		}
		return aTmp;
	}

	/**
	 * Returns the image file name as path
	 * 
	 * @return the image file name
	 */
	public String getImageFileName() {
		return mImage;
	}

	/**
	 * Set the image file
	 * 
	 * @param image
	 *            the image file
	 */
	public void setImageFile(final String image) {
		mImage = image;
	}

	/**
	 * @param context
	 *            the {@link Context}
	 * @return the cache file of the item's image
	 */
	public File getImageCacheFile(final Context context) {
		final String aCache = getLocalImageFilename();
		return aCache != null ? new File(new File(context.getCacheDir(), "icons"), aCache) : null;
	}

	private String getLocalImageFilename() {
		// Example: prefix "channels", modified 1234 and image "a/b/logo.png" give
		// "channels_1234_logo.png". A name without '/' is used whole. Because the name includes
		// modified, a changed image gets a new file name.
		return mImage != null && modified != -1 ? getFilenamePrefix() + "_" + modified + "_" + mImage.substring(mImage.lastIndexOf('/') + 1) : null;
	}

	/**
	 * @param context
	 *            the {@link Context}
	 * @return <code>true</code> if an image cache file exists
	 */
	public boolean hasImageCache(final Context context) {
		// Looks in three places, in this order: the "icons" cache directory, the app's files
		// directory, then the assets. An asset is opened only to test that it exists, and the
		// stream is closed at once.
		boolean aRet;
		File aFile = getImageCacheFile(context);
		if (aFile != null && aFile.isFile()) {
			aRet = true;
		} else {
			final String aCache = getLocalImageFilename();
			aRet = false;
			if (aCache != null) {
				aFile = context.getFileStreamPath(aCache);
				if (aFile.isFile()) {
					aRet = true;
				} else {
					try {
						InputStream aStream = context.getAssets().open(aCache);
						if (aStream != null) {
							aStream.close();
							aRet = true;
						}
					} catch (IOException e) {
						// ignore
					}
				}
			}
		}
		return aRet;
	}

	/**
	 * @param context
	 *            the {@link Context}
	 * @return the image drawable
	 */
	public Drawable getDrawable(final Context context) {
		return getDrawable(context, null, BitmapCache.FLAG_FIT_ASPECT | BitmapCache.FLAG_ON_DRAW_QUEUED);
	}

	/**
	 * @param context
	 *            the {@link Context}
	 * @return the image drawable
	 */
	public Drawable getCroppedDrawable(final Context context) {
		return getDrawable(context, null, BitmapCache.FLAG_FIT_ASPECT | BitmapCache.FLAG_CROP | BitmapCache.FLAG_ON_DRAW_QUEUED);
	}

	/**
	 * @param context
	 *            the {@link Context}
	 * @param oldDrawable
	 *            for recycle
	 * @return the image drawable
	 */
	public Drawable getDrawable(final Context context, final Drawable oldDrawable) {
		return getDrawable(context, oldDrawable, BitmapCache.FLAG_FIT_ASPECT | BitmapCache.FLAG_ON_DRAW_QUEUED);
	}

	/**
	 * @param context
	 *            the {@link Context}
	 * @param oldDrawable
	 *            for recycle
	 * @return the image drawable
	 */
	public Drawable getCroppedDrawable(final Context context, final Drawable oldDrawable) {
		return getDrawable(context, oldDrawable, BitmapCache.FLAG_FIT_ASPECT | BitmapCache.FLAG_CROP | BitmapCache.FLAG_ON_DRAW_QUEUED);
	}

	/**
	 * @param context
	 *            the {@link Context}
	 * @return the image drawable
	 */
	public Drawable getLoadedDrawable(final Context context) {
		return getDrawable(context, null, BitmapCache.FLAG_FIT_ASPECT);
	}

	/**
	 * @param context
	 *            the {@link Context}
	 * @return the image drawable
	 */
	public Drawable getLoadedCroppedDrawable(final Context context) {
		return getDrawable(context, null, BitmapCache.FLAG_FIT_ASPECT | BitmapCache.FLAG_CROP);
	}

	/**
	 * @param context
	 *            the {@link Context}
	 * @param oldDrawable
	 *            for recycle
	 * @param flags
	 *            the display flags
	 * @return the image drawable or <code>null</code>
	 */
	private synchronized Drawable getDrawable(final Context context, final Drawable oldDrawable, final int flags) {
		// Synchronized so that the move and the clearing of mImage do not interleave between
		// threads on the same item.
		final String aCache = getLocalImageFilename();
		if (aCache != null) {
			final File aFile = new File(new File(context.getCacheDir(), "icons"), aCache);
			// A copy in the files directory is moved into the icons cache directory first, so the
			// lookup below finds it there.
			File aOld = context.getFileStreamPath(aCache);
			if (aOld != null && aOld.exists()) {
				FileManager.move(aOld, aFile, true);
			}
			Drawable aRet;
			if (aFile.exists()) {
				aRet = AbstractApplication.getBitmapCache(context).acquire(oldDrawable, aFile, getMaxWidth(context), getMaxHeight(context), flags);
				if (aRet != null) {
					return aRet;
				}
			}
			// If the cache file is missing or yields no drawable, a second acquire is tried. It
			// uses the bare file name as a relative path and passes the extra true argument.
			aOld = new File(getLocalImageFilename());
			aRet = AbstractApplication.getBitmapCache(context).acquire(oldDrawable, aOld, getMaxWidth(context), getMaxHeight(context), flags, true);
			if (aRet != null) {
				return aRet;
			}
			// Clearing the image name makes later calls return null without touching the disk. It
			// also drops "img" from toJSONObject().
			mImage = null;
		}
		return null;
	}

	/** {@inheritDoc} */
	@Override
	void toJSONObject(final JSONObject aObj) throws JSONException {
		super.toJSONObject(aObj);
		aObj.put(PROP_ID, mId);
		// JSONObject.put() with a null value removes the key, so an item without an image is
		// written without "img".
		aObj.put(PROP_IMG, mImage);
		aObj.put(PROP_MODIFIED, modified);
	}

	/**
	 * @param aItems
	 *            the items
	 * @return the item ids
	 */
	public static final <V extends AbstractImageItem<V>> short[] unmapItems(final V[] aItems) {
		final short[] aRet = new short[aItems.length];
		for (int i = 0; i < aRet.length; i++) {
			// A null item becomes -1, which mapItems() turns back into null.
			if (aItems[i] == null) {
				aRet[i] = -1;
			} else {
				aRet[i] = aItems[i].mId;
			}
		}
		return aRet;
	}

	/**
	 * @param aIds
	 *            the mapped item ids
	 * @param aItems
	 *            the actual items
	 * @return the actual items array
	 */
	@SuppressWarnings("unchecked")
	public static final <V extends AbstractImageItem<V>> V[] mapItems(final short[] aIds, final V[] aItems) {
		// The result array takes the runtime component type of aItems so that the cast to V[]
		// holds. Entries of aItems are dereferenced without a null check, so they must all be
		// non-null. Ids that are not found stay null, and for duplicate ids the first match wins.
		final V[] aRet = (V[]) Array.newInstance(aItems.getClass().getComponentType(), aIds.length);
		for (int i = 0; i < aIds.length; i++) {
			if (aIds[i] != -1) {
				for (int j = 0; j < aItems.length; j++) {
					if (aItems[j].mId == aIds[i]) {
						aRet[i] = aItems[j];
						break;
					}
				}
			} else {
				aRet[i] = null;
			}
		}
		return aRet;
	}

	/**
	 * @param aId
	 *            the item id
	 * @param aItems
	 *            the items array
	 * @return the items array index or -1
	 */
	public static final <V extends AbstractImageItem<V>> int findItemPosition(final short aId, final V[] aItems) {
		if (aItems != null) {
			for (int i = 0; i < aItems.length; i++) {
				final V aItem = aItems[i];
				// Null entries and a null array are skipped. The first matching index is returned.
				if (aItem != null && aItem.mId == aId) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * @param aItem
	 *            the actual item to find
	 * @param aItems
	 *            the items array
	 * @return the items array index or -1
	 */
	public static final <V extends AbstractImageItem<V>> int findItemPosition(final V aItem, final V[] aItems) {
		return aItem != null ? findItemPosition(aItem.mId, aItems) : -1;
	}

	/**
	 * @param aId
	 *            the item id
	 * @param aItems
	 *            the items array
	 * @return the items array value or <code>null</code>
	 */
	public static final <V extends AbstractImageItem<V>> V findItem(final short aId, final V[] aItems) {
		final int aPos = findItemPosition(aId, aItems);
		return aPos != -1 ? aItems[aPos] : null;
	}

	/**
	 * @param context
	 *            the application {@link Context}
	 * @return the cache file's {@link InputStream} or <code>null</code>
	 */
	public InputStream getInputStream(final Context context) {
		String aCache = mImage;
		if (aCache != null) {
			aCache = getLocalImageFilename();
		}
		if (aCache != null) {
			final File aFile = new File(new File(context.getCacheDir(), "icons"), aCache);
			// Same move into the icons cache directory as in getDrawable().
			File aOld = context.getFileStreamPath(aCache);
			if (aOld != null && aOld.exists()) {
				FileManager.move(aOld, aFile, true);
			}
			if (aFile.exists()) {
				try {
					return new FileInputStream(aFile);
				} catch (IOException e) {
					// A cache file that cannot be opened is deleted, and the assets are tried
					// next.
					Log.e(this, e);
					aFile.delete();
				}
			}
			AssetManager am = context.getAssets();
			if (am != null) {
				try {
					// The caller must close the returned stream.
					return am.open(aCache);
				} catch (IOException e) {
					Log.e(this, e);
				}
			}
			// If neither the cache file nor an asset opens, the image name is cleared so later
			// calls return null at once.
			mImage = null;
		}
		return null;
	}

	/**
	 * @return the cache filename prefix
	 */
	abstract String getFilenamePrefix();

	/**
	 * @param context
	 *            the {@link Context}
	 * @return the maximal image height
	 */
	protected abstract int getMaxHeight(final Context context);

	/**
	 * @param context
	 *            the {@link Context}
	 * @return the maximal image width
	 */
	protected abstract int getMaxWidth(final Context context);

}
