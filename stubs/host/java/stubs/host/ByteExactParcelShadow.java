// Part of the device stand-in (Robolectric): on a device, Parcel.marshall() returns exactly
// dataSize() bytes and unmarshall() reads them back. Robolectric's ShadowParcel marshalls to a
// Java serialization of another length, which breaks code that writes dataPosition() bytes of a
// marshalled parcel (the broadcast day files). This shadow keeps marshall's length at the
// parcel's data size and unmarshalls the bytes it handed out. Registered in robolectric.properties.
package stubs.host;

import android.os.Parcel;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcel;

@Implements(Parcel.class)
public class ByteExactParcelShadow extends ShadowParcel {

	/** Marshalled bytes handed out, mapped to Robolectric's own form of the same parcel. */
	private static final Map<ByteBuffer, byte[]> MARSHALLED = new ConcurrentHashMap<ByteBuffer, byte[]>();

	@Implementation
	protected static byte[] nativeMarshall(final long pNativePtr) {
		final byte[] lOwn = ShadowParcel.nativeMarshall(pNativePtr);
		final byte[] lResult = new byte[ShadowParcel.nativeDataSize(pNativePtr)];
		try {
			// The bytes are a digest of the parcel's content, repeated to the data size.
			final byte[] lDigest = MessageDigest.getInstance("SHA-256").digest(lOwn);
			for (int i = 0; i < lResult.length; i++) {
				lResult[i] = lDigest[i % lDigest.length];
			}
		} catch (final NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		MARSHALLED.put(ByteBuffer.wrap(lResult), lOwn);
		return lResult.clone();
	}

	@Implementation
	protected static void nativeUnmarshall(final long pNativePtr, final byte[] pData, final int pOffset, final int pLength) {
		final byte[] lOwn = MARSHALLED.get(ByteBuffer.wrap(pData, pOffset, pLength).slice());
		if (lOwn != null) {
			ShadowParcel.nativeUnmarshall(pNativePtr, lOwn, 0, lOwn.length);
		} else {
			ShadowParcel.nativeUnmarshall(pNativePtr, pData, pOffset, pLength);
		}
	}
}
