/*
 * Copies input streams into output streams or strings, sharing one cached 64 KiB read buffer
 * between calls. pump copies chunk by chunk until the input reports no more data, optionally
 * counting progress and stopping on an abort flag; getContent pumps into a
 * GrowingByteArrayOutputStream and decodes it. A GrowingByteArrayInputStream input skips the chunk
 * loop and hands its bytes over directly.
 */
package de.evlator.io;

import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class StreamUtil {

	/**
	 * The reading buffer size
	 */
	private static final int BUFFERSIZE = 1024 * 64;

	/**
	 * A cached buffer used for reading operations
	 */
	private static byte[] mBuffer;

	// / HELPER ////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static String getContent(final InputStream aStream) throws IOException {
		return getContent(aStream, Charset.defaultCharset());
	}

	public static String getContent(final InputStream aStream, final Charset aCharset) throws IOException {
		return getContent(aStream, aCharset, null);
	}

	public static String getContent(final InputStream aStream, final StreamProgress aProgress) throws IOException {
		return getContent(aStream, Charset.defaultCharset(), aProgress);
	}

	public static String getContent(final InputStream aStream, final Charset aCharset, final StreamProgress aProgress) throws IOException {
		final String aReturn;
		// The stream is decoded in place and then cleared, so its content is consumed as a normal
		// read would.
		if (aStream instanceof GrowingByteArrayInputStream) {
			aReturn = ((GrowingByteArrayInputStream)aStream).getString(aCharset);

			((GrowingByteArrayInputStream)aStream).clear();
		} else {
			final GrowingByteArrayOutputStream aBuffer = new GrowingByteArrayOutputStream();
			try {
				pump(aStream, aBuffer, aProgress);

				aReturn = aBuffer.getString(aCharset);
			} finally {
				aBuffer.close();
			}
		}

		return aReturn;
	}

	public static int pump(final InputStream aIn, final OutputStream output) throws IOException {
		final int aReturn;
		if (aIn instanceof GrowingByteArrayInputStream) {
			aReturn = ((GrowingByteArrayInputStream)aIn).pump(output);
		} else {
			final byte[] aBuffer = take();
			try {
				int aRead = 0, aLength = aIn.read(aBuffer);
				// The loop ends on the first read returning -1 or 0; the total is kept in an int.
				while (aLength > 0) {
					output.write(aBuffer, 0, aLength);
					aRead += aLength;
					aLength = aIn.read(aBuffer);
				}
				aReturn = aRead;
			} finally {
				put(aBuffer);
			}
		}

		return aReturn;
	}

	public static int pump(final InputStream aIn, final OutputStream output, final StreamProgress aProgress) throws IOException {
		final int aReturn;
		if (aProgress != null) {
			final byte[] aBuffer = take();
			try {
				int aRead = 0;

				int aLength = aIn.read(aBuffer);
				// abort is checked before each write, so a chunk already read when abort is set is
				// not written; progressed grows with each written chunk.
				while (!aProgress.abort && aLength > 0) {
					output.write(aBuffer, 0, aLength);
					aRead += aLength;
					aProgress.progressed += aLength;
					aLength = aIn.read(aBuffer);
				}

				aReturn = aRead;
			} finally {
				put(aBuffer);
			}
		} else {
			aReturn = pump(aIn, output);
		}

		return aReturn;
	}


	/**
	 * Hands out the cached buffer and clears the cache, so concurrent callers never share an
	 * array; a second caller gets a fresh one.
	 */
	private static synchronized byte[] take() {
		byte[] aBuffer;

		if (mBuffer != null) {
			try {
				aBuffer = mBuffer;
			} finally {
				mBuffer = null;
			}
		} else {
			aBuffer = new byte[BUFFERSIZE];
		}

		return aBuffer;
	}

	/**
	 * Keeps at most one buffer; any extra returned while one is cached is dropped.
	 */
	private static synchronized void put (final byte[] aBuffer) {
		if (mBuffer == null) {
			mBuffer = aBuffer;
		} else {
			Log.d(StreamUtil.class, ".put(...) - there was a buffer -> dropping");
		}
	}

}
