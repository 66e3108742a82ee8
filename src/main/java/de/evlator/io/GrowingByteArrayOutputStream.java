package de.evlator.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Writing side of an in-memory buffer. The bytes written here go into the paired
 * GrowingByteArrayInputStream, which holds the buffer and from which they are read.
 */
public class GrowingByteArrayOutputStream extends OutputStream {

	GrowingByteArrayInputStream aInput;

	/**
	 * @param aGrowSize step by which the buffer grows
	 * @param aWithInput true creates the paired input stream and links it back to this instance
	 */
	@SuppressWarnings("hiding")
	GrowingByteArrayOutputStream(final int aGrowSize, final boolean aWithInput) {
		super();

		if (aWithInput) {
			aInput = new GrowingByteArrayInputStream(aGrowSize, false);
			aInput.aOutput = this;
		}
	}

	public GrowingByteArrayOutputStream() {
		this(GrowingByteArrayInputStream.DEFAULT_GROWSIZE, true);
	}

	public GrowingByteArrayInputStream getInputStream() {
		return aInput;
	}

	/**
	 * Decodes the unread bytes without consuming them.
	 */
	public String getString(final Charset aCharset) {
		return aInput.getString(aCharset);
	}

	@Override
	public void write(final int aByte) throws IOException {
		aInput.write(aByte);
	}

	@Override
	public void write(final byte[] aBuffer, final int aOffset, final int aLength) throws IOException {
		aInput.write(aBuffer, aOffset, aLength);
	}

	/**
	 * Leaves the input stream open, so the written bytes can still be read after this close.
	 */
	@Override
	public void close() throws IOException {
	}
}
