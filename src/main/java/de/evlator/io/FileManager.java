/*
 * Manages a temporary root directory for the process and offers static file helpers.
 * prepareInstance sets up the singleton with a fresh "tmp" folder under the external cache
 * directory when usable, else under the internal one; getInstance otherwise creates an instance
 * without a root, and getRoot then makes one in the default temp location on first use. Temp files
 * and directories are created under that root, which cleanup deletes recursively on destroy, on
 * finalization or from the shutdown hook. The static helpers report failure by returning false or
 * null and logging.
 */
package de.evlator.io;

import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;

import de.evlator.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

public final class FileManager {

	private static FileManager instance;

	private FileManager() {
		// The hook deletes the root when the JVM exits; if cleanup already ran, root is null and
		// the hook does nothing.
		Runtime.getRuntime().addShutdownHook(
				new Thread(new Runnable() {
					@Override
					public void run() {
						cleanup();
					}
				}));
	}

	@Override
	protected void finalize() throws Throwable {
		cleanup();
		super.finalize();
	}

	public static synchronized void prepareInstance(final Context aContext) {
		if (instance == null) {
			boolean aPrepared = false;
			try {
				// External cache is tried when storage is mounted or not removable, and only if
				// the context returns a directory; any error or false result falls back to the
				// internal cache.
				if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) && (aContext.getExternalCacheDir() != null)) {
					aPrepared = prepareInstance(aContext.getExternalCacheDir());
				}
			} catch (Throwable e) {
				Log.e(FileManager.class, e);
			}

			if (!aPrepared) {
				try {
					aPrepared = prepareInstance(aContext.getCacheDir());
				} catch (Throwable e) {
					Log.e(FileManager.class, e);
				}
			}

			if (!aPrepared) {
				new RuntimeException("failed to prepare root tmp directory");
			}
		}
	}

	/**
	 * A leftover "tmp" folder is deleted first so the root starts empty; the singleton is
	 * installed only when both delete and creation succeed, and false lets the caller try another
	 * location.
	 */
	private static synchronized boolean prepareInstance(final File aRoot) {
		if (instance == null) {
			// check path for existing root tmp directory
			final File aTmp = new File(aRoot, "tmp");
			if (aTmp.exists()) {
				// found something, so delete it recursive
				if (!deleteRecursive(aTmp)) {
					Log.w(FileManager.class, "failed to prepare root tmp directory");
					return false;
				}
			}

			// try to create a clear tmp directory
			if (!mkdir(aTmp)) {
				Log.w(FileManager.class, "failed to prepare root tmp directory");
				return false;
			}

			instance = new FileManager();
			instance.root = aTmp;
		}
		return true;
	}

	public static synchronized FileManager getInstance() {
		if (instance == null) {
			instance = new FileManager();
		}

		return instance;
	}

	public static synchronized void destroy() {
		if (instance != null) {
			instance.cleanup();
			instance = null;
		}
	}

	// / INSTANCE PART /////////////////////////////////////////////////////////////////////////////////////////////////

	private File root;

	public synchronized void cleanup() {
		if (root != null) {
			deleteRecursive(root);
			this.root = null;
		}
	}

	@SuppressWarnings("static-method")
	public synchronized File getRoot() {
		// A unique name is reserved in the default temp directory and that file is replaced by a
		// directory of the same name; on failure the error is logged, null is returned and the
		// next call tries again.
		if (root == null) {
			try {
				File aTmp = File.createTempFile("tmp_", "_" + SystemClock.elapsedRealtime());
				if (aTmp.delete() && aTmp.mkdir()) {
					root = aTmp;
				} else {
					throw new IOException("failed to prepare root tmp directory");
				}
			} catch (IOException e) {
				Log.e(this, e);
			}
		}

		return root;
	}

	public File createTempFile() {
		return createTempFile("tmp_", "");
	}

	public File createTempFile(final String aPrefix) {
		return createTempFile(aPrefix, "");
	}

	public synchronized File createTempFile(final String aPrefix, final String aSuffix) {
		final File aRoot = getRoot();
		// mkdir recreates the root if it has vanished since it was set up.
		if (aRoot != null && mkdir(aRoot)) {
			try {
				return File.createTempFile(aPrefix, aSuffix, aRoot);
			} catch (IOException e) {
				Log.e(this, e);
			}
		}
		return null;
	}

	public File createTempDirectory() {
		return createTempDirectory("tmp_", "");
	}

	public File createTempDirectory(final String aPrefix) {
		return createTempDirectory(aPrefix, "");
	}

	public synchronized File createTempDirectory(final String aPrefix, final String aSuffix) {
		final File aRoot = getRoot();
		if (aRoot != null) {
			try {
				final File aDir = File.createTempFile(aPrefix, aSuffix, aRoot);
				if (aDir.delete() && aDir.mkdir()) {
					return aDir;
				} else {
					throw new IOException("failed to prepare root tmp directory");
				}
			} catch (IOException e) {
				Log.e(FileManager.class, e);
			}
		}
		return null;
	}

	// / STATIC PART ///////////////////////////////////////////////////////////////////////////////////////////////////

	public static boolean deleteRecursive(final File aFile) {
		// Returns false for null, true when the path is already absent, and false as soon as any
		// child cannot be deleted, leaving the rest in place; a directory is removed only after
		// all its children.
		boolean aSuccess = false;

		if (aFile != null) {
			if (aFile.exists() == false) {
				aSuccess = true;
			} else {
				if (aFile.isDirectory()) {
					final File[] aFiles = aFile.listFiles();

					if (aFiles != null) {
						for (final File aChild : aFile.listFiles()) {
							if (deleteRecursive(aChild) == false) {
								return aSuccess;
							}
						}
					}
				}
				aSuccess = aFile.delete();
			}
		}
		return aSuccess;
	}

	public static boolean mkdir(final File aFile) {
		final boolean aReturn;
		if (aFile.exists() == false) {
			// Finds the highest missing path in the chain so a failed mkdirs can remove what it
			// partly created; for a/b/c where only a exists, the loop ends at a/b, which is
			// deleted on failure.
			File aDeepestNonExisting = null;
			File aCurrent = aFile;
			while ((aCurrent != null) && (aCurrent.exists() == false)) {
				aDeepestNonExisting = aCurrent;
				aCurrent = aCurrent.getParentFile();
			}
			if (aFile.mkdirs() == false) {
				// remove whatever was partially created
				if (aDeepestNonExisting != null) {
					deleteRecursive(aDeepestNonExisting);
				}
				aReturn = false;
			} else {
				aReturn = true;
			}
		} else {
			aReturn = true;
		}

		return aReturn;
	}

	/**
	 * Creates a dir with a random name
	 *
	 * @return The new dir or null if it couldn't be created
	 */
	public static File createRandomDirectory(final String aPrefix, final String aSuffix, final File aFolder) {
		File aBasicFile = null;
		if (FileManager.mkdir(aFolder)) {
			try {
				aBasicFile = File.createTempFile(aPrefix, aSuffix, aFolder);
			} catch (IOException e) {
				aBasicFile = null;
			}

			// The temp file only reserves a unique name; it is deleted and a directory is made at
			// the same path.
			if (null != aBasicFile) {
				final File aDir = new File(aBasicFile.getPath());
				aBasicFile.delete();
				if (aDir.mkdir()) {
					return aDir;
				}
			}
		}

		return null;
	}

	/**
	 * Creates an empty file with a random name
	 *
	 * @return The new file or null if it couldn't be created
	 */
	public static File createRandomFile(final String aPrefix, final String aSuffix, final File aFolder) {
		File aBasicFile = null;
		if (FileManager.mkdir(aFolder)) {
			try {
				aBasicFile = File.createTempFile(aPrefix, aSuffix, aFolder);
			} catch (IOException e) {
				aBasicFile = null;
			}

			if (null != aBasicFile) {
				final File aFile = new File(aBasicFile.getPath());
				aBasicFile.delete();

				try {
					if (aFile.createNewFile()) {
						return aFile;
					}
				} catch (IOException e) {
					// falls through to return null
				}
			}
		}

		return null;
	}

	// / I/O HELPER ////////////////////////////////////////////////////////////////////////////////////////////////////

	public static CharSequence getContent(final File aFile) throws IOException {
		return getContent(aFile, Charset.defaultCharset());
	}

	public static CharSequence getContent(final File aFile, final Charset aCharset) throws IOException {
		final FileInputStream aInputStream = new FileInputStream(aFile);
		try {
			final FileChannel aFileChannel = aInputStream.getChannel();
			try {
				final long aFileSize = aFileChannel.size();

				// A size above Integer.MAX_VALUE changes when cast to int, which the comparison
				// catches and rejects.
				int aReadSize = (int) aFileSize;
				if (aFileSize != aReadSize) {
					throw new IOException("file is too large");
				}

				ByteBuffer aBuffer = ByteBuffer.allocateDirect(aReadSize);
				// A channel read may return fewer bytes than asked, so reading repeats until the
				// size is filled or end of file; flip then limits the buffer to what was read
				// before decoding.
				while (aReadSize > 0) {
					final int aRead = aFileChannel.read(aBuffer);
					if (aRead < 0) {
						break;
					}
					aReadSize -= aRead;
				}

				aBuffer.flip();

				return aCharset.decode(aBuffer);
			} finally {
				aFileChannel.close();
			}
		} finally {
			aInputStream.close();
		}
	}

	public static boolean putContent(final File aFile, final String aContent) {
		boolean aReturn = false;
		if (mkdir(aFile.getParentFile())) {
			try {
				final FileOutputStream aOutput = new FileOutputStream(aFile);
				try {
					// getBytes uses the platform default charset.
					aOutput.write(aContent.getBytes());
				} finally {
					aOutput.close();
				}
				aReturn = true;
			} catch (IOException e) {
				Log.e(FileManager.class, e);
			}
		}
		return aReturn;
	}

	public static boolean putContent(final File aFile, final InputStream aInput) {
		boolean success = false;
		if (mkdir(aFile.getParentFile())) {
			try {
				FileOutputStream aOutput = new FileOutputStream(aFile);

				// If pump throws, pumpOk stays false, the stream is still closed and the partial
				// file deleted, and the exception reaches the outer catch so false is returned; if
				// close fails, the file is deleted and that error propagates instead.
				boolean pumpOk = false;
				try {
					StreamUtil.pump(aInput, aOutput);
					pumpOk = true;
				} finally {
					try {
						aOutput.close();
					} catch (IOException e) {
						// even closing fails, try deleting the file
						aFile.delete();
						throw e;
					}

					if (!pumpOk) {
						// pump failed but closing worked - delete the file
						aFile.delete();
					}

				}
				success = true;
			} catch (IOException e) {
				Log.e(FileManager.class, e);
			}
		}

		return success;
	}

	public static boolean copy(final File aSrc, final File aDst) {
		boolean aSuccess = false;
		if (aSrc.exists()) {
			// The parent directory is created only when the target does not already exist.
			if (aDst.exists() || mkdir(aDst.getParentFile())) {
				try {
					final FileInputStream aInput = new FileInputStream(aSrc);
					try {
						final FileChannel aInputChannel = aInput.getChannel();
						FileOutputStream aOutput = new FileOutputStream(aDst);
						final FileChannel aOutputChannel = aOutput.getChannel();
						boolean aTransferred = false;
						try {
							final long aSize = aInputChannel.size();
							long aPosition = 0;
							// transferTo may move fewer bytes than asked, so the position advances
							// until the whole size is copied; a count of zero or less is treated
							// as failure so the loop cannot spin forever.
							while (aPosition < aSize) {
								final long aCount = aInputChannel.transferTo(aPosition, aSize - aPosition, aOutputChannel);
								if (aCount <= 0) {
									throw new IOException("failed to copy file");
								}
								aPosition += aCount;
							}
							aTransferred = true;
						} catch (IOException e) {
							Log.e(FileManager.class, e);
							// The output is closed here and set to null so the finally block does
							// not close it twice, and the partial target is removed.
							aOutput.close();
							aOutput = null;
							aDst.delete();
						} finally {
							if (aOutput != null) {
								aOutput.close();
							}
						}
						aSuccess = aTransferred;
					} catch (IOException e) {
						Log.e(FileManager.class, e);
					} finally {
						aInput.close();
					}
				} catch (IOException e) {
					Log.e(FileManager.class, e);
				}
			}
		}

		return aSuccess;
	}

	public static boolean move(final File aSrc, final File aDst, final boolean aOverride) {
		boolean aSuccess = false;
		if (!aSrc.exists()) {
			Log.d(FileManager.class.getSimpleName(), ".move(" + aSrc + ", " + aDst + ") - source does not exist");
		} else if (aDst.exists()) {
			// With aOverride an existing target is deleted first; without it an existing target
			// makes the move fail.
			if (aOverride) {
				if (!aDst.delete()) {
					Log.d(FileManager.class.getSimpleName(), ".move(" + aSrc + ", " + aDst + ") - couldn't remove old target");
				} else {
					aSuccess = true;
				}
			} else {
				Log.d(FileManager.class.getSimpleName(), ".move(" + aSrc + ", " + aDst + ") - target already exists");
			}
		} else {
			aSuccess = true;
		}

		if (aSuccess) {
			if (!mkdir(aDst.getParentFile())) {
				Log.d(FileManager.class.getSimpleName(), ".move(" + aSrc + ", " + aDst + ") - failed to create target parent directory");
				aSuccess = false;
			} else {
				// A rename is tried first; if it fails the file is copied and the source deleted,
				// with the result depending on the copy alone.
				if (!aSrc.renameTo(aDst)) {
					if (copy(aSrc, aDst)) {
						deleteRecursive(aSrc);
					} else {
						Log.d(FileManager.class.getSimpleName(), ".move(" + aSrc + ", " + aDst + ") - move to copy fallback failed");
						aSuccess = false;
					}
				}
			}
		}
		return aSuccess;
	}

}
