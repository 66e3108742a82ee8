// Stand-in for the old Google ads SDK's AdRequest (the library is not served by any registry).
// It only carries the network extras that the app attaches; no ad server is asked.
package com.google.ads;

import com.google.ads.doubleclick.DfpExtras;

/**
 * One request for an ad, with optional network extras.
 */
public class AdRequest {

	/** Why no ad was received. */
	public enum ErrorCode {
		INVALID_REQUEST
	}

	private DfpExtras aNetworkExtras;

	public void setNetworkExtras(final DfpExtras pExtras) {
		aNetworkExtras = pExtras;
	}

	@Override
	public String toString() {
		return "AdRequest" + (aNetworkExtras != null ? aNetworkExtras.toString() : "{}");
	}
}
