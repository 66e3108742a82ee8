/*
 * Caches decoded bitmaps under each file's hashCode and hands out EntryDrawable holders that share
 * one Entry per key. An acquire call finds or creates the Entry in getEntry; then, depending on
 * the flags and on the hold counter, it either decodes on the calling thread or records the holder
 * and lets enqueue post the load to a background HandlerThread. load decodes the image whole, or
 * in TILE_SIZE tiles when it is large, then marks the entry LOADED and pulses its holders, through
 * the main-looper PulseHandler when the entry was LOADING. Holders are weak references, and purge
 * recycles LOADED entries that have no live holder; load also calls purge and retries once after
 * an OutOfMemoryError. Methods that take both locks take aEntries first, then the Entry, whose
 * lock guards its state and holders.
 */
package de.evlator.graphics;

import android.annotation.TargetApi;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.SparseArray;
import android.widget.ImageView;

import de.evlator.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

public class BitmapCache {
	/**
	 * Public request bits, combined with OR. With neither FLAG_ON_DRAW nor FLAG_QUEUED set, which
	 * is FLAG_IMMEDIATE, and no hold active, getEntry and acquire decode synchronously on the
	 * caller's thread.
	 */
	public static final int FLAG_IMMEDIATE = 0x00000000;
	/**
	 * With this bit set, acquire only registers the holder and does not enqueue it, even when
	 * FLAG_QUEUED is also set.
	 */
	public static final int FLAG_ON_DRAW = 0x00000001;
	/**
	 * Makes acquire hand a new, not yet loaded entry to enqueue so it is decoded on the background
	 * thread; this happens only without FLAG_ON_DRAW and without an active hold.
	 */
	public static final int FLAG_QUEUED = 0x00000002;
	public static final int FLAG_ON_DRAW_QUEUED = FLAG_ON_DRAW | FLAG_QUEUED;
	/**
	 * For deferred requests, makes getEntry read the image bounds before any decode, so sampleSize
	 * and size are known up front. getEntry adds this bit itself whenever maxWidth and maxHeight
	 * are both positive.
	 */
	public static final int FLAG_PREFETCH_SIZE = 0x00000004;
	public static final int FLAG_QUEUED_PREFRETCH_SIZE = FLAG_QUEUED | FLAG_PREFETCH_SIZE;
	public static final int FLAG_ON_DRAW_QUEUED_PREFRETCH_SIZE = FLAG_ON_DRAW_QUEUED | FLAG_PREFETCH_SIZE;
	/**
	 * Requests the bounds of the non-transparent pixels; it becomes ENTRY_FLAG_CROP_REQUEST on a
	 * new entry and triggers Entry.crop on an already loaded one.
	 */
	public static final int FLAG_CROP = 0x00000008;
	public static final int FLAG_FIT_ASPECT = 0x00000010;
	
	private static final boolean DEFAULT_DITHER = false;
	private static final Config DEFAULT_PREFERRED_CONFIG = Config.ARGB_8888;
	/**
	 * Shared zero-length start value for Entry.holders. addHolder never writes into it: with
	 * length 0 it finds no slot and swaps in a new array of 4.
	 */
	private static final WeakReference<EntryDrawable>[] EMPTY_HOLDERS = new WeakReference[0];
	private static final boolean BITMAP_REUSE_ENABLED = false;
	
	/**
	 * MESSAGE_LOAD and MESSAGE_CROP carry the entry key in arg1, and the handler looks the entry
	 * up again in aEntries when the message runs.
	 */
	private static final int MESSAGE_LOAD = 0x00000001;
	private static final int MESSAGE_PURGE = 0x00000002;
	private static final int MESSAGE_CROP = 0x00000003;
	
	/**
	 * Runs on the background HandlerThread and keeps its own 32 KiB decode buffer, separate from
	 * the aTempStorage used by loads on caller threads.
	 */
	private static class BitmapCacheQueueHandler extends Handler {
		private byte[] aTempStorage;
		private BitmapCache aBitmapCache;

		private BitmapCacheQueueHandler(Looper loooper, BitmapCache bitmapCache) {
			super(loooper);
			aTempStorage = new byte[32 * 1024];
			aBitmapCache = bitmapCache;
		}

		@Override
		public void handleMessage(Message msg) {
			Entry entry;
			switch (msg.what) {
				case MESSAGE_LOAD:
					synchronized (aBitmapCache.aEntries) {
						entry = aBitmapCache.aEntries.get(msg.arg1);
					}
					// A key whose value was set to null, for example after a BROKEN entry was
					// dropped in acquire, leads to no work.
					if (entry == null) {
						break;
					}
					// State is checked again under the entry lock because it may have changed
					// since the message was posted. If no live holder remains, the load is skipped
					// and the entry goes back to EMPTY, so a later enqueue posts a new message.
					synchronized (entry) {
						if (entry.state != EntryState.LOADING) {
							break;
						} else if (!hasHolders(entry)) {
							entry.state = EntryState.EMPTY;
							break;
						}
					}
					// load runs without the entry lock. On failure that did not mark the entry
					// BROKEN, such as an out-of-memory retry that failed, the entry returns to
					// EMPTY so a later request can try again.
					if (!aBitmapCache.load(entry, aTempStorage)) {
						synchronized (entry) {
							if (entry.state == EntryState.LOADING) {
								entry.state = EntryState.EMPTY;
							}
						}
					}
					break;
				case MESSAGE_PURGE:
					aBitmapCache.purge(false);
					break;
				case MESSAGE_CROP:
					synchronized (aBitmapCache.aEntries) {
						entry = aBitmapCache.aEntries.get(msg.arg1);
					}
					if (entry == null) {
						break;
					}
					// Crops only entries that are loaded and still held; Entry.crop takes the
					// entry lock itself.
					synchronized (entry) {
						if (entry.state != EntryState.LOADED) {
							break;
						} else if (!hasHolders(entry)) {
							break;
						}
					}
					entry.crop(aBitmapCache);
					break;
				default:
					super.handleMessage(msg);
			}
		}
	}
	
	/**
	 * Runs on the looper given to the constructor; msg.obj is the Entry whose live holders get
	 * pulse().
	 */
	private static class PulseHandler extends Handler {
		public PulseHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			pulseHolders((Entry) msg.obj);
		}
	}
	
	/**
	 * Singleton returned by getInstance and cleared by destroy when it is this cache.
	 */
	private static BitmapCache aInstance;
	
	/**
	 * Maps File.hashCode to its entry. A null value is stored for a file whose bounds could not be
	 * read or whose load marked it BROKEN, and later lookups of that key return null.
	 */
	private SparseArray<Entry> aEntries;
	private Object aReuseableBitmapMutex;
	private Bitmap[] aReuseableBitmaps;
	private int aReuseableBitmapSize;
	private SoftReference<Finalizer> aReuseableBitmapsFinalizer;
	private Point aSize;
	Resources aResources;
	private BitmapCacheQueueHandler aBackgroundHandler;
	private PulseHandler aPulseHandler;
	/**
	 * Count of nested holdLoading calls. While it is non-zero, requests that would decode
	 * immediately are only registered, and pushLoading handles them later.
	 */
	private int aHoldImmediate;
	
	final boolean aUseDP;
	/**
	 * Decode scratch buffer for loads started on caller threads by getEntry, acquire and
	 * pushLoading.
	 */
	byte[] aTempStorage = new byte[32 * 1024];

	public BitmapCache(Resources resources, Looper mainLooper) {
		aEntries = new SparseArray<BitmapCache.Entry>();
		aReuseableBitmapMutex = new Object();
		aReuseableBitmaps = new Bitmap[0];
		aSize = new Point();
		aResources = resources;

		aUseDP = false;
		
		// getLooper blocks until the started thread has prepared its looper and returns null if
		// the thread is no longer alive, hence the check below.
		HandlerThread backgroundThread = new HandlerThread("BitmapCacheQueue", Process.THREAD_PRIORITY_BACKGROUND);
		backgroundThread.start();
		Looper backgroundLooper = backgroundThread.getLooper();
		if (backgroundLooper != null) {
			aBackgroundHandler = new BitmapCacheQueueHandler(backgroundLooper, this);
		} else {
			throw new RuntimeException("failed to create bitmap cache queue");
		}
		
		// Notifications for loads that finished on the background thread are posted here, so
		// holders are pulsed on this looper.
		aPulseHandler = new PulseHandler(mainLooper);
	}
	
	/**
	 * Only the first call builds the cache; the arguments of later calls are ignored.
	 */
	public static synchronized BitmapCache getInstance(Resources resources, Looper mainLooper) {
		if (aInstance == null) {
			aInstance = new BitmapCache(resources, mainLooper);
		}
		return aInstance;
	}
	
	class Finalizer {
		@Override
		protected void finalize() throws Throwable {
			Log.d(this, ".finalize()");
			recycleBitmaps();
			super.finalize();
		}
	}
	
	private Bitmap requestBitmap(int width, int height) {
		return null;
	}
	
	/**
	 * Recycles and clears slots 0 to length-1. load uses it after a failed tile to release the
	 * tiles already made.
	 */
	private void offerBitmaps(Bitmap[] bitmaps, int length) {
		for (int i = 0; i < length; i++) {
			bitmaps[i].recycle();
			bitmaps[i] = null;
		}
	}
	
	private boolean recycleBitmaps() {
		return false;
	}

	/**
	 * Internal bits kept in Entry.flags, separate from the public FLAG_ values. Alpha testing is
	 * recorded once per entry. The crop request is cleared by crop, and CROP_PASSED marks crop
	 * bounds as current until setSize changes the dimensions.
	 */
	static final int ENTRY_FLAG_ALPHA_TESTED = 0x00000001;
	static final int ENTRY_FLAG_HAS_ALPHA = 0x00000002;
	static final int ENTRY_FLAG_CROP_REQUEST = 0x00000004;
	static final int ENTRY_FLAG_CROP_PASSED = 0x00000008;
	
	/**
	 * EMPTY has no bitmaps; LOADING means a load message is posted; LOADED holds bitmaps; BROKEN
	 * means decoding failed and the file reference was dropped.
	 */
	static enum EntryState {
		EMPTY, LOADING, LOADED, BROKEN
	}
	
	/**
	 * realWidth and realHeight are the decoded pixel size, and width and height are those sizes
	 * divided by the density. bitmaps holds tiles row by row, with columns tiles per row, or a
	 * single bitmap with columns set to 1.
	 */
	static class Entry {
		int key;
		File file;
		boolean asset;
		int flags;
		private WeakReference<EntryDrawable>[] holders;
		EntryState state;
		int sampleSize;
		int realWidth, realHeight;
		int width, height;
		int columns;
		Bitmap[] bitmaps;
		private boolean loadIsActive;
		int cropX, cropY;
		int cropWidth, cropHeight;
		int realCropWidth, realCropHeight;

		{
			holders = EMPTY_HOLDERS;
			state = EntryState.EMPTY;
			sampleSize = -1;
			realWidth = realHeight = -1;
			width = height = -1;
			cropWidth = cropHeight = -1;
			realCropWidth = realCropHeight = -1;
		}
		
		private void setSize(BitmapCache bitmapCache, int width, int height) {
			if (width != realWidth || height != realHeight) {
				int density = (file != null &&
						file.getName().contains("@2x"))
						? 2
						: 1;

				this.realWidth = width;
				this.width = width / density;
				this.realHeight = height;
				this.height = height / density;
				
				flags &= ~ENTRY_FLAG_CROP_PASSED;
				
				this.cropWidth = -1;
				this.cropHeight = -1;
			}
		}
		
		/**
		 * Computes, under the entry lock, the bounding box of pixels whose alpha byte is non-zero.
		 * Entries that are not loaded or are tiled get their full size as crop size. Once
		 * CROP_PASSED is set, later calls only clear the request bit.
		 */
		synchronized void crop(BitmapCache bitmapCache) {
			if ((flags & ENTRY_FLAG_CROP_PASSED) != ENTRY_FLAG_CROP_PASSED) {
				if (bitmaps == null || bitmaps.length != 1) {
					this.cropX = 0;
					this.cropWidth = width;
					this.cropHeight = height;
					this.realCropWidth = realWidth;
					this.realCropHeight = realHeight;
				} else {
					Bitmap bitmap = bitmaps[0];
					boolean found = false;
					int loop;
					// Top edge: the first row that contains any visible pixel. If no row does, the
					// image is fully transparent and every crop size becomes 0.
					loop: for (loop = 0; loop < realHeight; loop++) {
						for (int x = 0; x < realWidth; x++) {
							if ((bitmap.getPixel(x, loop) & 0xff000000) != 0) {
								found = true;
								break loop;
							}
						}
					}
					cropY = loop;
					if (!found) {
						this.cropX = 0;
						this.cropWidth = 0;
						this.cropHeight = 0;
						this.realCropWidth = 0;
						this.realCropHeight = 0;
						flags &= ~ENTRY_FLAG_CROP_REQUEST;
						flags |= ENTRY_FLAG_CROP_PASSED;
						return;
					}
					found = false;
					// Bottom edge, scanning up from the last row; a visible pixel found at this
					// point exists, because the top scan found one. If rows 3 to 7 are visible,
					// cropY is 3 and realCropHeight is 7 - 3 + 1 = 5.
					loop: for (loop = realHeight - 1; loop >= 0; loop--) {
						for (int x = 0; x < realWidth; x++) {
							if ((bitmap.getPixel(x, loop) & 0xff000000) != 0) {
								this.realCropHeight = loop - cropY + 1;
								found = true;
								break loop;
							}
						}
					}
					found = false;
					// The left and right scans only look at rows inside the vertical bounds found
					// above.
					loop: for (loop = 0; loop < realWidth; loop++) {
						for (int y = cropY; y < cropY + realCropHeight; y++) {
							if ((bitmap.getPixel(loop, y) & 0xff000000) != 0) {
								found = true;
								break loop;
							}
						}
					}
					cropX = loop;
					found = false;
					loop: for (loop = realWidth - 1; loop >= 0; loop--) {
						for (int y = cropY; y < cropY + realCropHeight; y++) {
							if ((bitmap.getPixel(loop, y) & 0xff000000) != 0) {
								this.realCropWidth = loop - cropX + 1;
								found = true;
								break loop;
							}
						}
					}
					// The same density as in setSize; integer division means a 41-pixel crop in an
					// "@2x" file gives cropWidth 20.
					int density = (file != null &&
							file.getName().contains("@2x"))
							? 2
							: 1;
					this.cropWidth = realCropWidth / density;
					this.cropHeight = realCropHeight / density;
				}
				flags |= ENTRY_FLAG_CROP_PASSED;
			}
			// Cleared on every call, whether or not bounds were computed this time.
			flags &= ~ENTRY_FLAG_CROP_REQUEST;
		}
	}

	/**
	 * Returns true when the entry ends up LOADED and false otherwise. Failures on out-of-memory
	 * leave the state unchanged so the load can be retried; decode failures mark the entry BROKEN
	 * and null its file. After an OutOfMemoryError, each decode calls purge(false) and retries
	 * once, but only if purge freed something.
	 */
	@TargetApi(12)
	boolean load(Entry entry, byte[] tempStorage) {
		if (entry.state == EntryState.BROKEN) {
			return false;
		} else if (entry.state == EntryState.LOADED){
			return true;
		}
		
		// Flags overlapping loads of the same entry; an overlap is only logged, and the flag is
		// reset in the finally block on every exit path.
		if (entry.loadIsActive) {
			Log.e(this, "EY, DA LÄUFT NOCH EINER!!!!");
		}
		entry.loadIsActive = true;
		try {
			Options options;
			Bitmap bitmap;
			
			boolean regionDecoderUsed = false;
			boolean isOOM = false;
			// check if we should use the region decoder
			if (!entry.asset // assets do not support region decoder
					&& (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
					// even if we do not known how big the picture is yet we guess that it is to big
					&& ((entry.realWidth < 0 && entry.realHeight < 0)
						// if any of the edges is exceeding a limit we use the region decoder
						|| entry.realWidth > EntryDrawable.TILE_MINIMUM || entry.realHeight > EntryDrawable.TILE_MINIMUM)){
				
				// Region decoding is tried for non-asset files on API 10 and up when the size is
				// unknown or larger than TILE_MINIMUM.
				BitmapRegionDecoder regionDecoder = null;
				try {
					regionDecoderUsed = true;
					try {
						regionDecoder = BitmapRegionDecoder.newInstance(entry.file.toString(), false);
					} catch (OutOfMemoryError e) {
						if (purge(false)) {
							try {
								regionDecoder = BitmapRegionDecoder.newInstance(entry.file.toString(), false);
							} catch (OutOfMemoryError e2) {
								Log.e(this, e2);
								return false;
							}
						} else {
							Log.e(this, e);
							return false;
						}
					}
				} catch (IOException e) {
					Log.e(this, e);
					// An IOException while opening the region decoder falls back to the plain
					// decode path below instead of failing.
					regionDecoderUsed = false;
				}
				
				if (regionDecoderUsed) {
					if (regionDecoder == null) {
						synchronized (entry) {
							entry.state = EntryState.BROKEN;
							entry.file = null;
						}
						return false;
					} else {
						try {
							// The region path always decodes at inSampleSize 1 and takes its size
							// from the decoder's full image dimensions, not from entry.sampleSize.
							entry.setSize(this, regionDecoder.getWidth(), regionDecoder.getHeight());
							
							options = new Options();
							options.inPreferredConfig = DEFAULT_PREFERRED_CONFIG;
							options.inDither = DEFAULT_DITHER;
							options.inPreferQualityOverSpeed = true;
							options.inSampleSize = 1;
							options.inTempStorage = tempStorage;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								options.inMutable = true;
							}
							
							// An image that fits within TILE_MINIMUM on both edges is decoded as
							// one region covering the whole image.
							if (entry.realWidth <= EntryDrawable.TILE_MINIMUM && entry.realHeight <= EntryDrawable.TILE_MINIMUM) {
								Rect rect = new Rect(0, 0, entry.realWidth, entry.realHeight);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									options.inBitmap = requestBitmap(rect.width(), rect.height());
								}
								try {
									bitmap = regionDecoder.decodeRegion(rect, options);
								} catch (OutOfMemoryError e) {
									if (purge(false)) {
										try {
											bitmap = regionDecoder.decodeRegion(rect, options);
										} catch (OutOfMemoryError e2) {
											Log.e(this, e2);
											return false;
										}
									} else {
										Log.e(this, e);
										return false;
									}
								}
								// A requested inBitmap that the decode did not return, because the
								// result is null or a different bitmap, is recycled so it is not
								// left unused.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && options.inBitmap != null) {
									if (bitmap == null) {
										options.inBitmap.recycle();
										Log.d(this, ".load(...) recycled requested bitmap");
									} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 && !bitmap.sameAs(options.inBitmap)) {
										options.inBitmap.recycle();
										Log.d(this, ".load(...) recycled requested bitmap");
									}
								}
								if (bitmap == null) {
									entry.state = EntryState.BROKEN;
									entry.file = null;
									return false;
								} else {
									entry.columns = 1;
									entry.bitmaps = new Bitmap[1];
									entry.bitmaps[0] = bitmap;
								}
							} else {
								// columns is the width divided by TILE_SIZE, rounded up, and the
								// tile count is columns times the rows rounded up the same way. An
								// image 2.5 tile sizes wide and 1.2 high gives 3 columns and 2
								// rows, 6 tiles.
								Rect rect = new Rect(0, 0, EntryDrawable.TILE_SIZE, Math.min(EntryDrawable.TILE_SIZE, entry.realHeight));
								entry.columns = entry.realWidth / EntryDrawable.TILE_SIZE + ((entry.realWidth % EntryDrawable.TILE_SIZE != 0) ? 1 : 0);
								Bitmap[] bitmaps = new Bitmap[(entry.realHeight / EntryDrawable.TILE_SIZE + ((entry.realHeight % EntryDrawable.TILE_SIZE != 0) ? 1 : 0)) * entry.columns];
								// i advances only in the inner loop. Each row restarts at the left
								// edge, moves right by TILE_SIZE and clamps right to realWidth, so
								// the last column can be narrower; after a row, the rect moves
								// down and bottom is clamped to realHeight.
								for (int i = 0; i < bitmaps.length;) {
									rect.left = 0;
									rect.right = Math.min(EntryDrawable.TILE_SIZE, entry.realWidth);
									while (rect.left < entry.realWidth) {
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
											options.inBitmap = requestBitmap(rect.width(), rect.height());
										}
										try {
											bitmaps[i] = regionDecoder.decodeRegion(rect, options);
										} catch (OutOfMemoryError e) {
											if (purge(false)) {
												try {
													bitmaps[i] = regionDecoder.decodeRegion(rect, options);
												} catch (OutOfMemoryError e2) {
													Log.e(this, e2);
													isOOM = true;
												}
											} else {
												Log.e(this, e);
												isOOM = true;
											}
										}
										
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && options.inBitmap != null) {
											if (bitmaps[i] == null) {
												options.inBitmap.recycle();
												Log.d(this, ".load(...) recycled requested bitmap");
											} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 && !bitmaps[i].sameAs(options.inBitmap)) {
												options.inBitmap.recycle();
												Log.d(this, ".load(...) recycled requested bitmap");
											}
										}

										// A missing tile releases tiles 0 to i-1 and clears the
										// entry's bitmaps. The entry becomes BROKEN only if the
										// cause was not out-of-memory.
										if (bitmaps[i] == null) {
											offerBitmaps(bitmaps, i);
											entry.columns = 0;
											entry.bitmaps = null;
											if (!isOOM) {
												entry.state = EntryState.BROKEN;
												entry.file = null;
											}
											return false;
										}
										i++;
										rect.offset(EntryDrawable.TILE_SIZE, 0);
										rect.right = Math.min(rect.right, entry.realWidth);
									}
									rect.offset(0, EntryDrawable.TILE_SIZE);
									rect.bottom = Math.min(rect.bottom, entry.realHeight);
								}
								entry.bitmaps = bitmaps;
							}
						} finally {
							// The region decoder is released on every exit from the block that
							// used it, early returns included.
							regionDecoder.recycle();
						}
					}
				}
			}
	
			// The plain path uses entry.sampleSize, which getEntry sets to 1 or to the value from
			// calculateSampleSize.
			if (!regionDecoderUsed) {
				options = new Options();
				options.inTempStorage = tempStorage;
				options.inPreferredConfig = DEFAULT_PREFERRED_CONFIG;
				options.inDither = DEFAULT_DITHER;
				options.inSampleSize = entry.sampleSize;
				bitmap = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
					options.inPreferQualityOverSpeed = true;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						options.inMutable = true;
					}
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					options.inBitmap = requestBitmap(entry.realWidth, entry.realHeight);
				}
				if (entry.asset) {
					AssetManager assets = aResources.getAssets();
					if (assets != null) {
						try {
							InputStream inputStream = assets.open(entry.file.toString());
							try {
								try {
									bitmap = BitmapFactory.decodeStream(inputStream, null, options);
								} catch (OutOfMemoryError e) {
									// The first stream has already been partly read by the failed
									// decode, so it is closed and the asset is opened again before
									// the retry.
									if (purge(false)) {
										inputStream.close();
										inputStream = assets.open(entry.file.toString());
										try {
											bitmap = BitmapFactory.decodeStream(inputStream, null, options);
										} catch (OutOfMemoryError e2) {
											Log.e(this, e2);
											return false;
										}
									} else {
										Log.e(this, e);
										return false;
									}
								}
							} finally {
								inputStream.close();
							}
						} catch (IOException e) {
							// An I/O failure only logs. bitmap stays null, so the check below
							// marks the entry BROKEN.
							Log.e(this, e);
						}
					}
				} else {
					try {
						bitmap = BitmapFactory.decodeFile(entry.file.toString(), options);
					} catch (OutOfMemoryError e) {
						if (purge(false)) {
							try {
								bitmap = BitmapFactory.decodeFile(entry.file.toString(), options);
							} catch (OutOfMemoryError e2) {
								Log.e(this, e2);
								return false;
							}
						} else {
							Log.e(this, e);
							return false;
						}
					}
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && options.inBitmap != null) {
					if (bitmap == null) {
						options.inBitmap.recycle();
						Log.d(this, ".load(...) recycled requested bitmap");
					} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 && !bitmap.sameAs(options.inBitmap)) {
						options.inBitmap.recycle();
						Log.d(this, ".load(...) recycled requested bitmap");
					}
				}
				if (bitmap == null) {
					synchronized (entry) {
						entry.state = EntryState.BROKEN;
						entry.file = null;
					}
					return false;
				}
				
				// Takes the size from the decoded, already subsampled bitmap.
				entry.setSize(this, bitmap.getWidth(), bitmap.getHeight());
				
				// A large decoded bitmap is copied into tiles with createBitmap. Edge tiles are
				// cut to what remains, min(TILE_SIZE, realWidth - x) wide, and the same rule
				// applies to height.
				if (entry.realWidth > EntryDrawable.TILE_MINIMUM || entry.realHeight > EntryDrawable.TILE_MINIMUM) {
					Config config = bitmap.getConfig();
					if (config == null) {
						config = Config.RGB_565;
					}
					entry.columns = entry.realWidth / EntryDrawable.TILE_SIZE + ((entry.realWidth % EntryDrawable.TILE_SIZE != 0) ? 1 : 0);
					entry.bitmaps = new Bitmap[(entry.realHeight / EntryDrawable.TILE_SIZE + ((entry.realHeight % EntryDrawable.TILE_SIZE != 0) ? 1 : 0)) * entry.columns];
					int tile, y;
					// Tiles are stored row by row, index = row * columns + column, the same order
					// as the region path, so readers of bitmaps see one layout.
					for (tile = 0, y = 0; tile < entry.bitmaps.length;) {
						for (int x = 0; x < entry.realWidth; x += EntryDrawable.TILE_SIZE) {
							try {
								entry.bitmaps[tile] = Bitmap.createBitmap(bitmap, x, y, (x + EntryDrawable.TILE_SIZE > entry.realWidth) ? entry.realWidth - x : EntryDrawable.TILE_SIZE, (y + EntryDrawable.TILE_SIZE > entry.realHeight) ? entry.realHeight - y : EntryDrawable.TILE_SIZE);
							} catch (OutOfMemoryError e) {
								if (purge(false)) {
									try {
										entry.bitmaps[tile] = Bitmap.createBitmap(bitmap, x, y, (x + EntryDrawable.TILE_SIZE > entry.realWidth) ? entry.realWidth - x : EntryDrawable.TILE_SIZE, (y + EntryDrawable.TILE_SIZE > entry.realHeight) ? entry.realHeight - y : EntryDrawable.TILE_SIZE);
									} catch (OutOfMemoryError e2) {
										Log.e(this, e2);
										isOOM = true;
									}
								} else {
									Log.e(this, e);
									isOOM = true;
								}
							}

							// On failure, the source and the tiles made so far (those before index tile) are
							// recycled, leaving the entry with no bitmaps.
							if (entry.bitmaps[tile] == null) {
								bitmap.recycle();
								offerBitmaps(entry.bitmaps, tile);
								entry.columns = 0;
								entry.bitmaps = null;
								if (!isOOM) {
									entry.state = EntryState.BROKEN;
									entry.file = null;
								}
								return false;
							}
							tile++;
						}
						y += EntryDrawable.TILE_SIZE;
					}
					// The full source bitmap is recycled once every tile has been copied out of
					// it.
					bitmap.recycle();
				} else {
					entry.columns = 1;
					entry.bitmaps = new Bitmap[1];
					entry.bitmaps[0] = bitmap;
				}
			}
			
			// The alpha check runs once per entry; HAS_ALPHA is set if any tile reports alpha.
			if ((entry.flags & ENTRY_FLAG_ALPHA_TESTED) != ENTRY_FLAG_ALPHA_TESTED) {
				for (int i = 0; i < entry.bitmaps.length; i++) {
					if (entry.bitmaps[i].hasAlpha()) {
						entry.flags |= ENTRY_FLAG_HAS_ALPHA;
						break;
					}
				}
				entry.flags |= ENTRY_FLAG_ALPHA_TESTED;
			}
			
			if ((entry.flags & ENTRY_FLAG_CROP_REQUEST) == ENTRY_FLAG_CROP_REQUEST) {
				entry.crop(this);
			}
			
			// LOADING means the load came through enqueue on the background thread, so holders are
			// notified by a message to the main looper. A direct load pulses them on the current
			// thread.
			synchronized (entry) {
				if (entry.state == EntryState.LOADING) {
					entry.state = EntryState.LOADED;
					Message.obtain(aPulseHandler, 0, entry).sendToTarget();
				} else {
					entry.state = EntryState.LOADED;
					pulseHolders(entry);
				}
			}
		} finally {
			entry.loadIsActive = false;
		}
		return true;
	}
	
	/**
	 * The drawable is built from the entry state. An EMPTY entry is only registered when a hold is
	 * active or ON_DRAW or QUEUED is set, and it is enqueued only for QUEUED without ON_DRAW and
	 * with no hold. Otherwise it is loaded now, and a failed load returns null. A LOADING entry
	 * gets the holder and an enqueue, which posts no second message. A BROKEN entry returns null
	 * and has its map value set to null.
	 */
	private EntryDrawable acquire(Entry entry, int flags) {
		EntryDrawable drawable;
		boolean broken = false;
		synchronized (entry) {
			switch (entry.state) {
				case EMPTY:
					if ((aHoldImmediate != 0) || (flags & FLAG_ON_DRAW_QUEUED) != 0) {
						drawable = new EntryDrawable(this, entry, flags);
						addHolder(entry, drawable);
						if ((aHoldImmediate == 0)
								&& (flags & FLAG_ON_DRAW) == 0
								&& (flags & FLAG_QUEUED) != 0) {
							enqueue(entry, drawable);
						}
					} else if (!load(entry, aTempStorage)) {
						return null;
					} else {
						drawable = new EntryDrawable(this, entry, flags);
						addHolder(entry, drawable);
					}
					break;
				case LOADING:
					drawable = new EntryDrawable(this, entry, flags);
					addHolder(entry, drawable);
					enqueue(entry, drawable);
					break;
				case LOADED:
					if ((flags & FLAG_CROP) == FLAG_CROP) {
						entry.crop(this);
					}
					drawable = new EntryDrawable(this, entry, flags);
					addHolder(entry, drawable);
					break;
				case BROKEN:
					drawable = null;
					broken = true;
					break;
				default:
					return null;
			}
		}
		// The aEntries lock is taken only after the entry lock is released, because the other
		// methods that take both locks take aEntries first.
		if (broken) {
			synchronized (aEntries) {
				aEntries.put(entry.key, null);
			}
		}
		return drawable;
	}
	
	/**
	 * Only looks up an existing entry by key and never creates one, so unknown keys return null.
	 */
	public EntryDrawable acquire(int fileHashCode, int flags) {
		Entry entry;
		synchronized (aEntries) {
			entry = aEntries.get(fileHashCode);
		}
		return (entry == null) ? null : acquire(entry, flags); 
	}
	
	public EntryDrawable acquire(File file, int flags) {
		return acquire(file, -1, -1, flags, false);
	}
	
	public EntryDrawable acquire(File file, int flags, boolean asset) {
		return acquire(file, -1, -1, flags, asset);
	}
	
	/**
	 * maxWidth and maxHeight of -1 mean no size limit, which gives sampleSize 1.
	 */
	public EntryDrawable acquire(File file, int maxWidth, int maxHeight, int flags, boolean asset) {
		if (file == null) {
			return null;
		}
		Entry entry = getEntry(file, maxWidth, maxHeight, flags, aTempStorage, asset);
		return (entry == null) ? null : acquire(entry, flags);
	}

	/**
	 * Keeps the current drawable when it already shows the same file key. Otherwise it installs
	 * the new drawable, which may be null, and releases the old one. Returns whether a drawable is
	 * now shown.
	 */
	public boolean acquire(ImageView imageView, File file, int flags) {
		if (imageView == null ||
				file == null) {
			return false;
		}

		Drawable drawable = imageView.getDrawable();
		Drawable newDrawable = acquire(drawable, file, flags);
		if (newDrawable != drawable) {
			imageView.setImageDrawable(newDrawable);
			release(drawable);
		}
		return newDrawable != null;
	}

	public void release(ImageView imageView) {
		Drawable drawable = imageView.getDrawable();
		if (drawable != null) {
			imageView.setImageDrawable(null);
			release(drawable);
		}
	}

	public Drawable acquire(Drawable drawable, File file, int flags) {
		return acquire(drawable, file, -1, -1, flags);
	}
	
	public Drawable acquire(Drawable drawable, File file, int maxWidth, int maxHeight, int flags) {
		return acquire(drawable, file, maxWidth, maxHeight, flags, false);
	}
	
	public Drawable acquire(Drawable drawable, File file, int flags, boolean asset) {
		return acquire(drawable, file, -1, -1, flags, asset);
	}
	
	public Drawable acquire(Drawable drawable, File file, int maxWidth, int maxHeight, int flags, boolean asset) {
		if (file == null) {
			return null;
		}
		if (drawable instanceof EntryDrawable) {
			Entry entry = ((EntryDrawable) drawable).aEntry;
			// A match on the key returns the existing drawable unchanged, even if the flags or
			// size limits differ from its first request.
			if (entry.key == file.hashCode()) {
				return drawable;
			}
		}
		return acquire(file, maxWidth, maxHeight, flags, asset);
	}

	/**
	 * Only removes the holder, and for ScaleLevelDrawable each sub-drawable. The bitmaps stay in
	 * the cache until a purge finds the entry without live holders.
	 */
	public void release(Drawable drawable) {
		if (drawable == null) {
			return;
		}
		if (drawable instanceof EntryDrawable) {
			removeHolder(((EntryDrawable) drawable).aEntry, (EntryDrawable) drawable);
		} else if (drawable instanceof ScaleLevelDrawable) {
			for (Drawable subDrawable : ((ScaleLevelDrawable) drawable).getDrawables()) {
				release(subDrawable);
			}
		}
	}
	
	/**
	 * An existing key is returned as it is, possibly null. A new immediate request is created,
	 * probed for size when limits are given, and loaded at once unless a hold is active. A
	 * prefetch request only reads bounds, and any other request creates an unsized entry. The
	 * result is stored even when it is null.
	 */
	private Entry getEntry(File file, int maxWidth, int maxHeight, int flags, byte[] tempStorage, boolean asset) {
		synchronized (aEntries) {
			int fileHashCode = file.hashCode();
			int index = aEntries.indexOfKey(fileHashCode);
			Entry entry;
			if (index < 0) {
				// With both limits positive, a deferred request always takes the prefetch branch
				// below, so its size and sample size are known before loading.
				if (maxWidth > 0 && maxHeight > 0) {
					flags |= FLAG_PREFETCH_SIZE;
				}
				if ((flags & (FLAG_ON_DRAW | FLAG_QUEUED)) == 0) {
					entry = new Entry();
					entry.key = fileHashCode;
					entry.file = file;
					entry.asset = asset;
					entry.flags = (flags & FLAG_CROP) == FLAG_CROP ? ENTRY_FLAG_CROP_REQUEST : 0;
					if (maxWidth > 0 && maxHeight > 0) {
						if (sizeOf(file, aSize, asset)) {
							entry.sampleSize = calculateSampleSize(maxWidth, maxHeight, aSize.x, aSize.y);
							entry.setSize(this, aSize.x / entry.sampleSize, aSize.y / entry.sampleSize);
						} else {
							entry = null;
						}
					} else {
						entry.sampleSize = 1;
					}
					// An entry is dropped only when its load fails and marks it BROKEN. An
					// out-of-memory failure keeps the EMPTY entry so it can be loaded later.
					if (entry != null && aHoldImmediate == 0 && !load(entry, tempStorage) && entry.state == EntryState.BROKEN) {
						entry = null;
					}
				} else if ((flags & FLAG_PREFETCH_SIZE) == FLAG_PREFETCH_SIZE) {
					if (sizeOf(file, aSize, asset)) {
						entry = new Entry();
						entry.key = fileHashCode;
						entry.file = file;
						entry.asset = asset;
						entry.flags = (flags & FLAG_CROP) == FLAG_CROP ? ENTRY_FLAG_CROP_REQUEST : 0;
						entry.sampleSize = calculateSampleSize(maxWidth, maxHeight, aSize.x, aSize.y);
						entry.setSize(this, aSize.x / entry.sampleSize, aSize.y / entry.sampleSize);
					} else {
						entry = null;
					}
				} else {
					entry = new Entry();
					entry.key = fileHashCode;
					entry.file = file;
					entry.asset = asset;
					entry.flags = (flags & FLAG_CROP) == FLAG_CROP ? ENTRY_FLAG_CROP_REQUEST : 0;
					entry.sampleSize = 1;
				}
				aEntries.put(fileHashCode, entry);
			} else {
				entry = aEntries.valueAt(index);
			}
			
			return entry;
		}
	}

	// reads only the image bounds, without decoding the pixels
	private boolean sizeOf(File file, Point size, boolean asset) {
		boolean result;
		Options options = new Options();
		options.inJustDecodeBounds = true;
		if (asset) {
			AssetManager assets = aResources.getAssets();
			if (assets != null) {
				try {
					InputStream inputStream = assets.open(file.toString());
					try {
						BitmapFactory.decodeStream(inputStream, null, options);
					} finally {
						inputStream.close();
					}
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
					Log.e(this, e);
				}
			}
		} else {
			BitmapFactory.decodeFile(file.toString(), options);
		}
		// Bounds that are not positive mean the decode failed or the file is missing; size is left
		// untouched and false is returned.
		if (options.outWidth > 0 && options.outHeight > 0) {
			size.x = options.outWidth;
			size.y = options.outHeight;
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Returns the largest power of two not above the larger of the two shrink ratios. A 4000x3000
	 * image into 1000x1000 gives max(4, 3) = 4, and 3000x1000 gives 3, which rounds down to 2.
	 */
	private static int calculateSampleSize(int maxWidth, int maxHeight, int width, int height) {
		if (maxWidth <= 0 || maxHeight <= 0 || width <= 0 || height <= 0) {
			return 1;
		}

		int sampleSize = Math.max(width / maxWidth, height / maxHeight);
		if (sampleSize <= 1) {
			return 1;
		}

		// highest set bit of sampleSize, i.e. the largest power of two not above it
		int inSampleSize;
		// The arithmetic right shift copies the sign bit, so the mask covers bits 31 down to the
		// current bit. The loop stops at the highest bit set in sampleSize, which is positive and
		// above 1 here, and the mask on return keeps only that bit, so 6 gives 4.
		for (inSampleSize = Integer.MIN_VALUE; (inSampleSize & sampleSize) == 0; inSampleSize >>= 1) {
		}
		return inSampleSize & sampleSize;
	}

	/**
	 * Returns false only for BROKEN entries. A load message is posted only on the change from
	 * EMPTY to LOADING, so repeated calls add holders without posting duplicate loads.
	 */
	boolean enqueue(Entry entry, EntryDrawable drawable) {
		synchronized (entry) {
			if (entry.state == EntryState.LOADED) {
				addHolder(entry, drawable);
			} else if (entry.state == EntryState.BROKEN) {
				return false;
			} else {
				addHolder(entry, drawable);
				if (entry.state == EntryState.EMPTY) {
					entry.state = EntryState.LOADING;
					Message.obtain(aBackgroundHandler, MESSAGE_LOAD, entry.key, 0).sendToTarget();
				}
			}
		}
		return true;
	}

	public boolean purge() {
		return purge(true);
	}
	
	/**
	 * In async mode it returns true if a purge is already pending; otherwise it posts one when any
	 * LOADED entry lacks holders and returns false when none does. In sync mode it cancels any
	 * pending purge, recycles every unheld LOADED entry and resets it to EMPTY so a later acquire
	 * reloads it, and returns whether anything was freed.
	 */
	public boolean purge(boolean async) {
		synchronized (aEntries) {
			if (async) {
				if (aBackgroundHandler.hasMessages(MESSAGE_PURGE)) {
					return true;
				}
			} else {
				aBackgroundHandler.removeMessages(MESSAGE_PURGE);
			}
			boolean purged = false;
			for (int i = 0, size = aEntries.size(); i < size; i++) {
				Entry entry = aEntries.valueAt(i);
				if (entry == null) {
					continue;
				}
				synchronized (entry) {
					if (entry.state == EntryState.LOADED && !hasHolders(entry)) {
						if (async) {
							return aBackgroundHandler.sendEmptyMessage(MESSAGE_PURGE);
						}
						for (int j = 0; j < entry.bitmaps.length; j++) {
							entry.bitmaps[j].recycle();
							entry.bitmaps[j] = null;
						}
						entry.bitmaps = null;
						entry.state = EntryState.EMPTY;
						purged = true;
					}
				}
			}
			return async ? false : purged;
		}
	}
	
	/**
	 * Reuses the first free slot or the first slot with a cleared reference, clearing dead
	 * references it passes. A holder that is already registered is not added again. A full array
	 * grows by 4, so a full array of 4 becomes 8 with the new holder at index 4.
	 */
	static void addHolder(Entry entry, EntryDrawable holder) {
		synchronized (entry) {
			int index = -1;
			for (int i = 0; i < entry.holders.length; i++) {
				WeakReference<EntryDrawable> holderReference = entry.holders[i];
				if (holderReference != null) {
					EntryDrawable existingHolder = holderReference.get();
					if (existingHolder == null) {
						if (index == -1) {
							index = i;
						}
						entry.holders[i] = null;
					} else if (existingHolder == holder) {
						return;
					}
				} else if (index == -1) {
					index = i;
				}
			}
			if (index == -1) {
				index = entry.holders.length;
				@SuppressWarnings("unchecked")
				WeakReference<EntryDrawable>[] holders2 = new WeakReference[index + 4];
				System.arraycopy(entry.holders, 0, holders2, 0, index);
				entry.holders = holders2;
			}
			entry.holders[index] = new WeakReference<EntryDrawable>(holder);
		}
	}
	/**
	 * Clears the holder's slot. Dead references met before it are cleared on the way, and those
	 * after it are not checked.
	 */
	private static void removeHolder(Entry entry, EntryDrawable holder) {
		synchronized (entry) {
			for (int i = 0; i < entry.holders.length; i++) {
				WeakReference<EntryDrawable> holderReference = entry.holders[i];
				if (holderReference != null) {
					EntryDrawable existingHolder = holderReference.get();
					if (existingHolder == null) {
						entry.holders[i] = null;
					} else if (existingHolder == holder) {
						entry.holders[i] = null;
						return;
					}
				}
			}
		}
	}

	/**
	 * Clears dead references while searching and returns true at the first live holder.
	 */
	private static boolean hasHolders(Entry entry) {
		synchronized (entry) {
			for (int i = 0; i < entry.holders.length; i++) {
				WeakReference<EntryDrawable> holderReference = entry.holders[i];
				if (holderReference != null) {
					EntryDrawable holder = holderReference.get();
					if (holder == null) {
						entry.holders[i] = null;
					} else {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Called with the entry lock held, either inside load or from PulseHandler, and calls pulse()
	 * on every live holder.
	 */
	private static void pulseHolders(Entry entry) {
		synchronized (entry) {
			for (int i = 0; i < entry.holders.length; i++) {
				WeakReference<EntryDrawable> holderReference = entry.holders[i];
				if (holderReference != null) {
					EntryDrawable holder = holderReference.get();
					if (holder == null) {
						entry.holders[i] = null;
					} else {
						holder.pulse();
					}
				}
			}
		}
	}

	/**
	 * Stops the background looper, which drops pending messages. Each LOADED entry loses its
	 * holders and bitmaps and is set to BROKEN, so later acquires of it return null. Entries in
	 * other states are left as they are.
	 */
	public void destroy() {
		synchronized (BitmapCache.class) {
			if (BitmapCache.this == aInstance) {
				aInstance = null;
			}
		}
		aBackgroundHandler.getLooper().quit();
		recycleBitmaps();
		synchronized (aEntries) {
			for (int i = 0, size = aEntries.size(); i < size; i++) {
				Entry entry = aEntries.valueAt(i);
				if (entry == null) {
					continue;
				}
				synchronized (entry) {
					if (entry.state == EntryState.LOADED) {
						entry.holders = EMPTY_HOLDERS;
						for (int j = 0; j < entry.bitmaps.length; j++) {
							entry.bitmaps[j].recycle();
							entry.bitmaps[j] = null;
						}
						entry.bitmaps = null;
						entry.state = EntryState.BROKEN;
					}
				}
			}
		}
	}

	/**
	 * Calls nest; each one needs a matching pushLoading before deferred requests are processed.
	 */
	public void holdLoading() {
		aHoldImmediate++;
	}
	
	/**
	 * Only the outermost call, with the counter at 1, processes deferred entries. The first pass
	 * loads EMPTY entries that have a live holder without ON_DRAW or QUEUED; a successful load
	 * makes later load calls for the same entry return at once. The second pass enqueues QUEUED
	 * holders without ON_DRAW on entries that are still EMPTY. The counter is decremented only
	 * after both passes.
	 */
	public void pushLoading() {
		if (aHoldImmediate == 0) {
			return;
		} else if (aHoldImmediate == 1) {
			synchronized (aEntries) {
				for (int i = 0, size = aEntries.size(); i < size; i++) {
					Entry entry = aEntries.valueAt(i);
					if (entry == null) {
						continue;
					}
					synchronized (entry) {
						if (entry.state != EntryState.EMPTY) {
							continue;
						}
						for (int j = 0; j < entry.holders.length; j++) {
							WeakReference<EntryDrawable> holderReference = entry.holders[j];
							if (holderReference != null) {
								EntryDrawable holder = holderReference.get();
								if (holder == null) {
									entry.holders[j] = null;
								} else if ((holder.aFlags & FLAG_ON_DRAW_QUEUED) == 0) {
									load(entry, aTempStorage);
								}
							}
						}
					}
				}
				for (int i = 0, size = aEntries.size(); i < size; i++) {
					Entry entry = aEntries.valueAt(i);
					if (entry == null) {
						continue;
					}
					synchronized (entry) {
						if (entry.state != EntryState.EMPTY) {
							continue;
						}
						for (int j = 0; j < entry.holders.length; j++) {
							WeakReference<EntryDrawable> holderReference = entry.holders[j];
							if (holderReference != null) {
								EntryDrawable holder = holderReference.get();
								if (holder == null) {
									entry.holders[j] = null;
								} else if ((holder.aFlags & FLAG_ON_DRAW) == 0 &&
										(holder.aFlags & FLAG_QUEUED) != 0) {
									enqueue(entry, holder);
								}
							}
						}
					}
				}
			}
		}
		aHoldImmediate--;
	};
	
}
