// Stand-in for the old Google ads SDK's DfpExtras (the library is not served by any registry).
package com.google.ads.doubleclick;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Key/value extras sent with an ad request, in the order they were added.
 */
public class DfpExtras {

	private final Map<String, Object> aExtras = new LinkedHashMap<String, Object>();

	public void addExtra(final String pKey, final Object pValue) {
		aExtras.put(pKey, pValue);
	}

	@Override
	public String toString() {
		return aExtras.toString();
	}
}
