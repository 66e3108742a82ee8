package de.evlator.io;

/**
 * Shared state of a running pump: another thread may set abort, and the pump adds every chunk it
 * writes to progressed.
 */
public class StreamProgress {

	/**
	 * When set, pumping stops before the next write.
	 */
	public volatile boolean abort;

	/**
	 * Number of bytes written so far.
	 */
	public volatile long progressed;
}
