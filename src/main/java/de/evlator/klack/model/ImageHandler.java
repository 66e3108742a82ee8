/*
 * Loads images by URL on a background HandlerThread and hands out Drawables that show a fallback
 * until the image arrives. getDrawable finds or creates one ImageLoadJob per URL, kept in a
 * SparseArray keyed by the URL's hash code, and registers a new ImageDrawable with it through a
 * weak reference. The first draw of a drawable whose job has not passed posts the job to
 * BackgroundHandler, which downloads and decodes it and then posts to ForegroundHandler to
 * invalidate the live holders. The nested classes reach the handler only through aInstance, which
 * getInstance sets; trim and trimHard free jobs no visible drawable needs.
 */
package de.evlator.klack.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;
import android.view.Gravity;

import de.evlator.graphics.LargeBitmapDrawable;
import de.evlator.net.http.HttpClient;
import de.evlator.net.http.HttpClientTask;
import de.evlator.net.http.HttpClientTaskState;
import de.evlator.ui.util.GraphicUtils;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import org.apache.http.impl.client.DefaultHttpClient;

import evlator.klack.tablet.R;

public class ImageHandler {

	/**
	 * Interface for images (like cover) loading callbacks.
	 * 
	 */
	public interface ImageLoadCallback {
		/**
		 * Called on image load failed.
		 * 
		 * @param id the originator's id.
		 */
		void onImageLoadFailed(long id);
		
		/**
		 * Called on image load successful.
		 * 
		 * @param id the originator's id.
		 * @param image the image.
		 */
		void onImageLoadSuccessful(long id, Bitmap image);
	}
	
	/**
	 * One holder's view of a shared job: draws a solid fill, then the loaded image, the empty
	 * cover or the fallback, all clipped to its bounds. Alpha and color filter are stored so they
	 * can be applied to the image when draw creates it later.
	 */
	public static class ImageDrawable extends Drawable {
		
		/**
		 * Null until the first draw after the job passed; from then on it is either derived from
		 * the job's drawable or the empty-cover resource, and it is never reset.
		 */
		private Drawable aDrawable;	
		private Drawable aDrawableFallback;
		/**
		 * Shared with every other ImageDrawable that getDrawable created for the same URL.
		 */
		private ImageLoadJob aJob;
		private int aAlpha = 0xff;
		private ColorFilter aColorFilter;
		/**
		 * Set only by discard; trim keeps a job while an invisible holder is not yet discarded.
		 */
		private boolean aDiscard;
		
		private ImageDrawable(ImageLoadJob job, Drawable drawableFallback) {
			aJob = job;
			aDrawableFallback = drawableFallback;
		}
		
		@Override
		public void draw(Canvas canvas) {			
			if (aDrawable == null) {
				if (aJob.passed) {
					// A passed job without a drawable means the load ended without an image: a
					// non-OK status, a null bitmap or an exception while decoding.
					if (aJob.drawable != null) {
						aDrawable = LargeBitmapDrawable.duplicate(aInstance.aContext.getResources(), aJob.drawable);
						aDrawable.setAlpha(aAlpha);
						aDrawable.setColorFilter(aColorFilter);
						updateBounds(getBounds());
					} else {
						aDrawable = aInstance.aContext.getResources().getDrawable(R.drawable.broadcast_details_empty_cover);
						aDrawable.setAlpha(aAlpha);
						aDrawable.setColorFilter(aColorFilter);
						updateBounds(getBounds());
					}
				} else if (!aInstance.aBackgroundHandler.hasMessages(0, aJob)) {
					// request loading unless this job is already queued or running
					synchronized (aInstance) {
						// This is the lock handleMessage holds while setting and clearing
						// aRunning, so a job that is being loaded is not posted a second time.
						if (!(aInstance.aRunning == aJob)) {
							Message.obtain(aInstance.aBackgroundHandler, 0, aJob).sendToTarget();
						}
					}
				}
			}
			
			// Clipping keeps the image inside the bounds whatever size updateBounds gave it; the
			// solid fill shows in any area the image leaves uncovered.
			canvas.save(Canvas.CLIP_SAVE_FLAG);
			canvas.clipRect(getBounds());
			canvas.drawColor(0xFF1A2F44);
			if (aDrawable != null) {
				aDrawable.draw(canvas);
			} else if (aDrawableFallback != null) {
				aDrawableFallback.draw(canvas);
			}
			canvas.restore();
		}

		/**
		 * Reports the fallback until draw has created the image.
		 */
		@Override
		public Drawable getCurrent() {
			return aDrawable == null ? aDrawableFallback : aDrawable;
		}
		
		@Override
		protected void onBoundsChange(Rect bounds) {
			// With neither drawable present there is nothing to size; draw calls updateBounds
			// itself once it creates the image.
			if (aDrawable != null || aDrawableFallback != null) {
				updateBounds(bounds);
			}
		}
		
		/**
		 * Wide images (width greater than height) are scaled with measureScaleOverscan, all others
		 * with measureScale. The scaled size is rounded up and centred in the bounds, e.g. width
		 * 301 at scale 0.5 gives 150.5 and becomes 151. The fallback is simply stretched to the
		 * full bounds.
		 */
		private void updateBounds(Rect bounds) {
			final Rect rect = new Rect();
			if (aDrawable != null) {
				float scale = aDrawable.getIntrinsicWidth() > aDrawable.getIntrinsicHeight() ?
						GraphicUtils.measureScaleOverscan(bounds.width(), bounds.height(), aDrawable.getIntrinsicWidth(), aDrawable.getIntrinsicHeight()) :
						GraphicUtils.measureScale(bounds.width(), bounds.height(), aDrawable.getIntrinsicWidth(), aDrawable.getIntrinsicHeight());
				Gravity.apply(
						Gravity.CENTER,
						(int)Math.ceil(aDrawable.getIntrinsicWidth() * scale),
						(int)Math.ceil(aDrawable.getIntrinsicHeight() * scale),
						bounds,
						rect);
				aDrawable.setBounds(rect);
			} else if (aDrawableFallback != null) {
				aDrawableFallback.setBounds(bounds);
			}
		}

		@Override
		public void setAlpha(int alpha) {
			// Saved even when no image exists yet, because draw applies aAlpha to the image it
			// creates.
			if (aAlpha != alpha) {
				aAlpha = alpha;
				if (aDrawable != null) {
					aDrawable.setAlpha(alpha);
				}
				
				if (aDrawableFallback != null) {
					aDrawableFallback.setAlpha(alpha);
				}
			}
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			if (aColorFilter != cf) {
				aColorFilter = cf;
				if (aDrawable != null) {
					aDrawable.setColorFilter(cf);
				}
				
				if (aDrawableFallback != null) {
					aDrawableFallback.setColorFilter(aColorFilter);
				}
			}
		}

		@Override
		public int getOpacity() {
			return PixelFormat.OPAQUE;
		}
		
		public boolean isDiscarded() {
			return aDiscard;
		}
		
		/**
		 * Runs only once: it detaches the callback and hides the drawable. trimHard calls it on
		 * invisible holders, and trim treats discarded invisible holders as releasable.
		 */
		public void discard() {
			if (!aDiscard) {
				setCallback(null);
				setVisible(false, false);
				aDiscard = true;
			}
		}
	}
	
	/**
	 * One per distinct URL. passed turns true when loading has finished for good, after which draw
	 * stops queuing the job and builds its image from drawable or the empty cover.
	 */
	static class ImageLoadJob {
		String url;
		Drawable drawable;
		@SuppressWarnings("unchecked")
		Reference<ImageDrawable>[] holders = EMPTY_HOLDERS;
		protected boolean passed;

		private ImageLoadJob() {
		}
	}
	
	static class BackgroundHandler extends Handler {
		public BackgroundHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			// Runs on the background thread. aRunning marks the job as in progress, so draw() does
			// not queue it a second time. A job that already passed is not loaded again.
			if (((ImageLoadJob)msg.obj).passed) {
				return;
			}
			synchronized (aInstance) {
				aInstance.aRunning = (ImageLoadJob)msg.obj;			
			}
			
			final ImageLoadJob job = (ImageLoadJob)msg.obj;
			// passed is set in finally, so a null bitmap or a decoding exception also ends the
			// job; only a decoded image notifies the foreground handler.
			HttpClientTask task = new HttpClientTask() {
				@Override
				public void onProcess(InputStream responseStream) throws IOException {
					try {
						final Bitmap image = BitmapFactory.decodeStream(responseStream);
						if (image != null) {
							job.drawable = LargeBitmapDrawable.newDrawable(aInstance.aContext.getResources(), image);
							Message.obtain(aInstance.aForegroundHandler, 0, job).sendToTarget();
						}
					} catch (Throwable tr) {
						Log.e(this, tr);
					} finally {
						job.passed = true;
					}
				}

				@Override
				public void onFailure(String reason, String detail) {
					// Only a non-OK status ends the job; other failures leave passed false, so a
					// later draw queues the job again.
					if (getState() == HttpClientTaskState.FailureNonOkStatusCodeReceived) {
						job.passed = true;
					}
				}
			};
			
			HttpClient.execute(aInstance.aContext, job.url, null, task, aInstance.aHttpClient, false);
			
			synchronized (aInstance) {
				aInstance.aRunning = null;			
			}
		}
	}
	
	/**
	 * Runs on the main looper: invalidating each live holder makes its next draw build the loaded
	 * image. Holders whose drawable was collected are cleared here.
	 */
	static class ForegroundHandler extends Handler {
		public ForegroundHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			ImageLoadJob job = (ImageLoadJob)msg.obj;
			for (int i = 0; i < job.holders.length; i++) {
				final Reference<ImageDrawable> holder = job.holders[i];
				if (holder != null) {
					final ImageDrawable id = holder.get();
					if (id != null) {
						id.invalidateSelf();
					} else {
						job.holders[i] = null;
					}
				}
			}
		}
	}

	private BackgroundHandler aBackgroundHandler;
	ForegroundHandler aForegroundHandler;
	Context aContext;
	private DefaultHttpClient aHttpClient;
	/**
	 * Key is url.hashCode(); the value holds every job whose URL has that hash. Null slots are
	 * free and getDrawable reuses them before growing the array.
	 */
	private SparseArray<ImageLoadJob[]> aData = new SparseArray<ImageLoadJob[]>();
	private ImageLoadCallback aCallback;
	static ImageHandler aInstance;
	private static final Reference<ImageDrawable>[] EMPTY_HOLDERS = new Reference[0];
	/**
	 * Job the background thread is loading, or null; read and written only while holding the
	 * aInstance lock.
	 */
	private ImageLoadJob aRunning;
	
	public ImageHandler(Context context) {
		// HandlerThread.getLooper waits until the started thread has its looper and returns null
		// only if the thread is no longer alive.
		final HandlerThread thread = new HandlerThread("ImageHandler");
		thread.start();
		final Looper looper = thread.getLooper();
		if (looper == null) {
			throw new RuntimeException("failed to create image handler");
		}
		aBackgroundHandler = new BackgroundHandler(looper);
		aForegroundHandler = new ForegroundHandler(context.getMainLooper());
		aContext = context;
		aHttpClient = new DefaultHttpClient();
	}
	
	/**
	 * Keeps the application context rather than the caller's, and later contexts are ignored once
	 * the instance exists.
	 */
	public static ImageHandler getInstance(Context context) {
		if (aInstance == null) {
			aInstance = new ImageHandler(context.getApplicationContext());
		}
		
		return aInstance;
	}
	
	/**
	 * Returns a new ImageDrawable on every call, even for a URL it already knows. With dontLoad it
	 * returns null only when no job exists for the URL; an existing job still yields a drawable.
	 * Loading starts at that drawable's first draw, not here.
	 */
	public Drawable getDrawable(String url, boolean dontLoad, Drawable drawableFallback) {
		final int hash = url.hashCode();
		ImageLoadJob[] jobs = aData.get(hash);
		
		if (jobs == null) {
			if (dontLoad) {
				return null;
			}
			
			// The single null slot makes the search below pick index 0 as the free slot.
			aData.put(hash, jobs = new ImageLoadJob[1]);
		}
		
		// look for the job of this url, remembering the first free slot
		int free = -1;
		ImageLoadJob job = null;
		int i;
		for (i = 0; i < jobs.length; i++) {
			if (jobs[i] == null) {
				if (free == -1) {
					free = i;
				}
			} else if (jobs[i].url.equals(url)) {
				job = jobs[i];
				break;
			}
		}
		
		// Reaching the end means no job has this URL. Example: the bucket [A] with a different URL
		// of the same hash gives free = -1, so the array grows to [A, new job].
		if (i == jobs.length) {
			if (dontLoad) {
				return null;
			}
			
			if (free == -1) {
				final ImageLoadJob[] cpy = new ImageLoadJob[jobs.length + 1];
				System.arraycopy(jobs, 0, cpy, 0, jobs.length);
				job = cpy[jobs.length] = new ImageLoadJob();
				aData.put(hash, cpy);
				job.url = url;
			} else {
				jobs[free] = job = new ImageLoadJob();
				job.url = url;
			}
		}
		
		// reuse an empty or cleared holder slot, otherwise grow the holders
		ImageDrawable drawable = null;
		for (i = 0; i < job.holders.length; i++) {
			final Reference<ImageDrawable> holder = job.holders[i];
			if (holder == null) {
				job.holders[i] = new WeakReference<ImageDrawable>(drawable = new ImageDrawable(job, drawableFallback));
				break;
			}
			
			if (holder.get() == null) {
				job.holders[i] = new WeakReference<ImageDrawable>(drawable = new ImageDrawable(job, drawableFallback));
				break;
			}
		}
		
		// No empty or cleared slot was found, so the holders grow by one; with EMPTY_HOLDERS this
		// gives a one-element array.
		if (i == job.holders.length) {
			final Reference<ImageDrawable>[] cpy = new Reference[job.holders.length + 1];
			System.arraycopy(job.holders, 0, cpy, 0, job.holders.length);
			cpy[job.holders.length] = new WeakReference<ImageDrawable>(drawable = new ImageDrawable(job, drawableFallback));
			job.holders = cpy;
		}
		
		return drawable;
	}

	/**
	 * Releases jobs that have no visible holder. Holders scanned before the first visible one are
	 * discarded and dropped even when the job is kept. A released job's shared drawable is
	 * recycled and its slot cleared, and a bucket whose slots are all null is deleted.
	 */
	public void trimHard() {
		int size = aData.size();
		for (int i = 0; i < size; i++) {
			final ImageLoadJob[] jobs = aData.valueAt(i);
			int total = 0;
			for (int j = 0; j < jobs.length; j++) {
				if (jobs[j] == null) {
					total++;
					continue;
				}

				ImageLoadJob job = jobs[j];
				
				// discard all invisible drawables; keep the job while any is visible
				int found = 0;
				for (int k = 0; k < job.holders.length; k++) {
					if (job.holders[k] == null) {
						continue;
					}
					
					final ImageDrawable drawable = job.holders[k].get();
					if (drawable == null) {
						job.holders[k] = null;
						continue;
					}
					
					if (drawable.isVisible()) {
						found = 1;
						break;
					}
					
					drawable.discard();
					job.holders[k] = null;
				}
				
				if (found == 0) {
					if (job.drawable != null) {
						LargeBitmapDrawable.recycle(job.drawable);
						job.drawable = null;
					}
					
					jobs[j] = null;
					total++;
				}
			}
			
			if (total == jobs.length) {
				// Entries after the deleted one are then found one index lower, so i and size step
				// back to visit the entry now at i.
				aData.delete(aData.keyAt(i));
				i--;
				size--;
			}
		}
	}
	
	/**
	 * Gentler than trimHard: it discards nothing itself and releases a job only when each
	 * remaining holder is both invisible and already discarded, or has been collected.
	 */
	public void trim() {
		int size = aData.size();
		for (int i = 0; i < size; i++) {
			final ImageLoadJob[] jobs = aData.valueAt(i);
			int total = 0;
			for (int j = 0; j < jobs.length; j++) {
				if (jobs[j] == null) {
					total++;
					continue;
				}

				ImageLoadJob job = jobs[j];
				
				// keep the job while any drawable is visible or not yet discarded
				int found = 0;
				for (int k = 0; k < job.holders.length; k++) {
					if (job.holders[k] == null) {
						continue;
					}
					
					final ImageDrawable drawable = job.holders[k].get();
					if (drawable == null) {
						job.holders[k] = null;
						continue;
					}
					
					if (drawable.isVisible()) {
						found = 1;
						break;
					} else if (!drawable.isDiscarded()) {
						found = 1;
						break;
					}
				}
				
				if (found == 0) {
					if (job.drawable != null) {
						LargeBitmapDrawable.recycle(job.drawable);
						job.drawable = null;
					}
					
					jobs[j] = null;
					total++;
				}
			}
			
			if (total == jobs.length) {
				aData.delete(aData.keyAt(i));
				i--;
				size--;
			}
		}
	}
}
