package de.evlator.io;

import de.evlator.util.Helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * In-memory buffer filled through the paired output stream and drained through this stream. Unread
 * bytes occupy aBuffer[aOffset, aOffset + aLength).
 */
public class GrowingByteArrayInputStream extends InputStream  {

	static final int DEFAULT_GROWSIZE = 32768;

	private static final String EMPTY_STRING = "";

	private int aGrowSize;

	private byte[] aBuffer = Helper.EMPTY_BYTE_ARRAY;

	private int aOffset, aLength;

	private boolean aClosed;

	GrowingByteArrayOutputStream aOutput;

	@SuppressWarnings("hiding")
	GrowingByteArrayInputStream(final int aGrowSize, final boolean aWithOuput) {
		super();

		// Creates the paired output stream and links it back to this instance.
		if (aWithOuput) {
			aOutput = new GrowingByteArrayOutputStream(aGrowSize, false);
			aOutput.aInput = this;
		}
		this.aGrowSize = aGrowSize;
	}

	public GrowingByteArrayInputStream() {
		this(DEFAULT_GROWSIZE);
	}

	public GrowingByteArrayInputStream(@SuppressWarnings("hiding") final int aGrowSize) {
		this(aGrowSize, true);
	}

	public OutputStream getOutputStream() {
		return aOutput;
	}

	// / GrowingByteArrayInputStream ///////////////////////////////////////////////////////////////////////////////////

	@Override
	public synchronized void close() throws IOException {
		// A second close has no effect.
		if (aClosed)
			return;
		aClosed = true;
		aBuffer = null;
		this.aLength = 0;
	}

	@Override
	public synchronized int available() throws IOException {
		return this.aLength;
	}
	@Override
	public synchronized int read() throws IOException {
		if (aClosed)
			throw new IOException();

		// An empty buffer reads as -1, yet later writes can make bytes available again.
		if (this.aLength == 0) {
			return -1;
		}
		this.aLength--;
		return aBuffer[this.aOffset++] & 0xFF;
	}

	@Override
	public int read(final byte[] aBuffer) throws IOException {
		return read(aBuffer, 0, aBuffer.length);
	}

	@Override
	public synchronized int read(final byte[] aBuffer, final int aOffset, final int aLength) throws IOException {
		if (aClosed) {
			throw new IOException();
		}

		int aReturn;
		// Returns 0 when aLength is 0, and -1 when nothing is buffered.
		if ((aReturn = Math.min(this.aLength, aLength)) > 0) {
			System.arraycopy(this.aBuffer, this.aOffset, aBuffer, aOffset, aReturn);
			this.aLength -= aReturn;
			this.aOffset += aReturn;
		} else {
			aReturn = aLength == 0 ? 0 : -1;
		}

		return aReturn;
	}

	void write(final byte[] aBuffer) throws IOException {
		write(aBuffer, 0, aBuffer.length);
	}

	synchronized void write(final byte[] aBuffer, @SuppressWarnings("hiding") final int aOffset, final int aLength) throws IOException {
		ensure(aLength);

		System.arraycopy(aBuffer, aOffset, this.aBuffer, this.aOffset + this.aLength, aLength);
		this.aLength += aLength;
	}

	synchronized void write(final int aByte) throws IOException {
		ensure(1);
		this.aBuffer[this.aOffset + this.aLength++] = (byte)aByte;
	}

	/**
	 * Makes room for aSize more bytes after the unread content. It either shifts the content to
	 * index 0 or allocates a larger array.
	 */
	private void ensure(final int aSize) {
		// check for space at end of buffer
		if (aBuffer.length - this.aOffset - this.aLength < aSize) {
			// not enough space at end of buffer, but maybe enough without offset
			if (aBuffer.length - this.aLength < aSize) {
				// nope, no space at all
				// get length of current buffer
				final int aDstLength = aBuffer.length;

				// calculate needed grow
				final int aIncrement = aSize / aGrowSize + (aSize % aGrowSize != 0 ? 1 : 0);

				// try to get a big enough byte array
				final byte[] aDst = new byte[Helper.idealByteArraySize(aDstLength + aIncrement * aGrowSize)];

				// copy content from old byte array to new
				System.arraycopy(aBuffer, this.aOffset, aDst, 0, this.aLength);

				// assign new buffer as current and reset offset
				aBuffer = aDst;
				// Example: empty buffer, aGrowSize 32768, aSize 40000. aIncrement is 2, so 65536
				// bytes are requested.
				this.aOffset = 0;
			} else {
				// yep, with removing the offset from the buffer
				// does the offset matter?
				if (this.aOffset < aBuffer.length) {
					// yes, it does!

					// remove the offset by shifting the content within the current byte array
					System.arraycopy(aBuffer, this.aOffset, aBuffer, 0, this.aLength);
				}

				// reset the offset
				this.aOffset = 0;
			}
		}
	}

	public synchronized byte[] getBytes() {
		final byte[] aReturn;
		if (this.aLength > 0) {
			// get a new correctly sized byte array
			aReturn = new byte[this.aLength];

			// copy the part up to the end of the buffer first
			System.arraycopy(aBuffer, this.aOffset, aReturn, 0, Math.min(aBuffer.length - this.aOffset, this.aLength));

			// check if there are more bytes to be copied from the beginning
			// of the byte array
			System.arraycopy(aBuffer, 0,  aReturn, Math.min(aBuffer.length - this.aOffset, this.aLength), this.aLength - Math.min(aBuffer.length - this.aOffset, this.aLength));
		} else {
			// no bytes at all, so just point at empty array
			aReturn = Helper.EMPTY_BYTE_ARRAY;
		}

		return aReturn;
	}

	@Override
	public String toString() {
		return new StringBuilder(getClass().getName()).append("[size=").append(aBuffer != null ? aBuffer.length : 0).append(" growsize=").append(aGrowSize).append(" offset=").append(aOffset).append(" length=").append(aLength).append(" closed=").append(aClosed).append("]").toString();
	}

	/**
	 * Drops the buffer and all unread bytes. Does nothing after close.
	 */
	public synchronized void clear() {
		if (!aClosed) {
			aBuffer = Helper.EMPTY_BYTE_ARRAY;
			aOffset = 0;
			aLength = 0;
		}
	}

	/**
	 * Returns the backing array itself with the content moved to index 0. It can be longer than
	 * the content, so only the first available() bytes count, and later writes change it.
	 */
	public synchronized byte[] getBytesNoCopy() {
		final byte[] aReturn;

		if (this.aLength > 0) {
			align();

			aReturn = aBuffer;
		} else {
			aReturn = Helper.EMPTY_BYTE_ARRAY;
		}

		return aReturn;
	}

	public String getString() {
		return getString(Charset.defaultCharset());
	}

	public synchronized String getString(final Charset charset) {
		final String aReturn;

		if (this.aLength > 0) {
			// make the content contiguous if it runs past the end of the buffer
			if (this.aOffset + this.aLength > aBuffer.length) {
				align();
			}

			// Decodes directly from the backing array without copying.
			aReturn = charset.decode(ByteBuffer.wrap(aBuffer, aOffset, aLength)).toString();
		} else {
			aReturn = EMPTY_STRING;
		}

		return aReturn;
	}

	private void align() {
		// do we have an offset, which is worth a virtual copy?
		if (aOffset != 0) {
			// yep, but is the offset causing fragmentation of the bytes?
			if (this.aOffset + this.aLength > aBuffer.length) {
				// yep, the bytes are not visually used as one chunk
				if (aBuffer.length == aLength) {
					int aPosition = this.aLength - 1;

					// uuuuugly
					if (aBuffer.length /2 > aOffset) {
						while (aOffset-- != 0) {
							final byte aByte = aBuffer[0];
							System.arraycopy(aBuffer, 1, aBuffer, 0, aPosition);
							aBuffer[aPosition] = aByte;
						}
					} else {
						while (aOffset++ != this.aLength) {
							final byte aByte = aBuffer[aPosition];
							System.arraycopy(aBuffer, 0, aBuffer, 1, aPosition);
							aBuffer[0] = aByte;
						}
					}
				} else {
					final int aRight = aBuffer.length - this.aOffset - this.aLength;
					final int aLeft = this.aOffset - aRight;

					System.out.println();
				}
			} else {
				// shift bytes left for this.aOffset positions
				System.arraycopy(aBuffer, aOffset, aBuffer, 0, aLength);
			}

			// reset offset
			aOffset = 0;
		}
	}

	/**
	 * Writes all unread bytes in one call and empties the buffer. Returns the byte count.
	 */
	public synchronized int pump(final OutputStream output) throws IOException {
		final int pump;

		if (this.aLength > 0) {
			output.write(this.aBuffer, this.aOffset, this.aLength);

			pump = this.aLength;

			this.aOffset = 0;
			this.aLength = 0;
		} else {
			pump = 0;
		}

		return pump;
	}
}
