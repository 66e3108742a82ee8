/*
 * Keeps a size-bounded cache of files in one temporary directory, keyed by int. Entries form a
 * singly linked list; add puts new or refreshed entries at the tail, and trim deletes files from
 * the head until the total fits. newPath must run first because it creates the directory and reads
 * the block size, and add accepts only files inside that directory.
 */
package de.evlator.klack.model;

import android.os.StatFs;

import de.evlator.io.FileManager;
import de.evlator.util.Log;

import java.io.File;

public class FileCache {

	static class FileCacheEntry {
		int key;
		java.io.File file;
		int size;
		FileCacheEntry next;
	}

	/**
	 * Starts at 50 MiB but is always replaced by the constructor argument.
	 */
	private int aMaxSize = 50 << 20;

	private java.io.File aDir;

	private int aSize;
	private FileCacheEntry aHead;
	private FileCacheEntry aTail;

	private int aBlockSize;

	/**
	 * Counter for file names: "0", "1", and so on.
	 */
	private int aI;

	FileCache(int maxSize) {
		aMaxSize = maxSize;
	}

	/**
	 * Lookup does not change the order, so only add affects which entry is evicted.
	 */
	public File get(int key) {
		FileCacheEntry ce = aHead;
		while (ce != null) {
			if (ce.key == key) {
				return ce.file;
			} else {
				ce = ce.next;
			}
		}
		return null;
	}

	public boolean add(final File file, int key) {
		if (aDir != null && file != null && aDir.equals(file.getParentFile())) {
			long sz = file.length();
			if (sz > Integer.MAX_VALUE) {
				Log.w(this, "file size too large");
				return false;
			} else if (sz > 0) {
				// Sizes count whole blocks: with 4096-byte blocks a 5000-byte file counts as 8192.
				if (sz % aBlockSize > 0) {
					sz += aBlockSize - (sz % aBlockSize);
				}

				FileCacheEntry ce = aHead;
				FileCacheEntry pr = null;

				while (ce != null) {
					if (ce.key == key) {
						aSize -= ce.size;
						ce.size = (int) sz;
						aSize += ce.size;
						// A different file under the same key replaces the old one, which is
						// deleted.
						if (!ce.file.equals(file)) {
							ce.file.delete();
							ce.file = file;
						}
						if (ce.next != null) {
							// move to tail
							if (pr != null) {
								pr.next = ce.next;
							} else {
								aHead = ce.next;
							}
							aTail.next = ce;
							aTail = ce;
							ce.next = null;
						}

						trim();

						return true;
					} else {
						pr = ce;
						ce = ce.next;
					}
				}

				ce = new FileCacheEntry();
				if (aTail != null) {
					aTail.next = ce;
				}
				aTail = ce;
				if (aHead == null) {
					aHead = ce;
				}

				ce.key = key;
				ce.file = file;
				ce.size = (int) sz;

				aSize += ce.size;

				trim();

				return true;
			} else {
				// An empty file drops the key's entry instead of being cached.
				remove(key);
			}
		}
		return false;
	}

	public void remove(int key) {
		FileCacheEntry ce = aHead;
		FileCacheEntry pr = null;
		while (ce != null) {
			if (ce.key == key) {
				ce.file.delete();
				aSize -= ce.size;
				if (pr == null) {
					aHead = ce.next;
				} else {
					pr.next = ce.next;
				}
				if (ce.next == null) {
					aTail = pr;
				}
				break;
			} else {
				pr = ce;
				ce = ce.next;
			}
		}
	}

	public java.io.File newPath() {
		if (aDir == null) {
			aDir = FileManager.getInstance().createTempDirectory();
			if (aDir == null) return null;
			final StatFs s = new StatFs(aDir.getPath());
			aBlockSize = s.getBlockSize();
		}

		return new File(aDir, String.valueOf(aI++));
	}

	private void trim() {
		// If the directory has vanished, all entries are forgotten and the size is reset.
		if (aDir != null && !aDir.isDirectory()) {
			aDir = null;
			aHead = null;
			aSize = 0;
		}

		while (aSize > aMaxSize && aHead != null) {
			aHead.file.delete();
			aSize -= aHead.size;
			aHead = aHead.next;
		}

		if (aHead == null) {
			aTail = null;
		}
	}
}
