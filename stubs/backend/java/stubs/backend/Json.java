// Part of the stand-in for the app's own backend (not available): a tiny JSON reader and writer,
// because org.json exists only on Android. Objects are LinkedHashMaps, arrays Lists, numbers Long
// or Double, JSON null is Java null.
package stubs.backend;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {

	private final String aText;
	private int aPos;

	private Json(final String pText) {
		aText = pText;
	}

	/** Parses one JSON value; throws IllegalArgumentException for anything malformed. */
	static Object parse(final String pText) {
		final Json lReader = new Json(pText);
		final Object lValue = lReader.value();
		lReader.skipSpace();
		if (lReader.aPos != pText.length()) {
			throw lReader.error();
		}
		return lValue;
	}

	static String write(final Object pValue) {
		final StringBuilder lOut = new StringBuilder();
		write(lOut, pValue);
		return lOut.toString();
	}

	private static void write(final StringBuilder pOut, final Object pValue) {
		if (pValue == null || pValue instanceof Number || pValue instanceof Boolean) {
			pOut.append(pValue);
		} else if (pValue instanceof Map) {
			pOut.append('{');
			for (final Iterator<? extends Map.Entry<?, ?>> i = ((Map<?, ?>) pValue).entrySet().iterator(); i.hasNext();) {
				final Map.Entry<?, ?> lEntry = i.next();
				quote(pOut, String.valueOf(lEntry.getKey()));
				pOut.append(':');
				write(pOut, lEntry.getValue());
				pOut.append(i.hasNext() ? "," : "");
			}
			pOut.append('}');
		} else if (pValue instanceof Iterable) {
			pOut.append('[');
			for (final Iterator<?> i = ((Iterable<?>) pValue).iterator(); i.hasNext();) {
				write(pOut, i.next());
				pOut.append(i.hasNext() ? "," : "");
			}
			pOut.append(']');
		} else {
			quote(pOut, pValue.toString());
		}
	}

	private static void quote(final StringBuilder pOut, final String pText) {
		pOut.append('"');
		for (int i = 0; i < pText.length(); i++) {
			final char c = pText.charAt(i);
			if (c == '"' || c == '\\') {
				pOut.append('\\').append(c);
			} else if (c < 0x20 || c == '\u2028' || c == '\u2029') {
				pOut.append(String.format("\\u%04x", (int) c));
			} else {
				pOut.append(c);
			}
		}
		pOut.append('"');
	}

	private IllegalArgumentException error() {
		return new IllegalArgumentException("JSON syntax error at " + aPos);
	}

	private void skipSpace() {
		while (aPos < aText.length() && Character.isWhitespace(aText.charAt(aPos))) {
			aPos++;
		}
	}

	private boolean take(final char pChar) {
		skipSpace();
		if (aPos < aText.length() && aText.charAt(aPos) == pChar) {
			aPos++;
			return true;
		}
		return false;
	}

	private Object value() {
		skipSpace();
		if (aPos >= aText.length()) {
			throw error();
		}
		final char c = aText.charAt(aPos);
		if (take('{')) {
			final Map<String, Object> lMap = new LinkedHashMap<String, Object>();
			if (!take('}')) {
				do {
					skipSpace();
					if (aPos >= aText.length() || aText.charAt(aPos) != '"') {
						throw error();
					}
					final String lKey = string();
					if (!take(':')) {
						throw error();
					}
					lMap.put(lKey, value());
				} while (take(','));
				if (!take('}')) {
					throw error();
				}
			}
			return lMap;
		} else if (take('[')) {
			final List<Object> lList = new ArrayList<Object>();
			if (!take(']')) {
				do {
					lList.add(value());
				} while (take(','));
				if (!take(']')) {
					throw error();
				}
			}
			return lList;
		} else if (c == '"') {
			return string();
		} else if (aText.startsWith("true", aPos) || aText.startsWith("null", aPos)) {
			aPos += 4;
			return c == 't' ? Boolean.TRUE : null;
		} else if (aText.startsWith("false", aPos)) {
			aPos += 5;
			return Boolean.FALSE;
		}
		final int lStart = aPos;
		while (aPos < aText.length() && "+-0123456789.eE".indexOf(aText.charAt(aPos)) >= 0) {
			aPos++;
		}
		final String lNumber = aText.substring(lStart, aPos);
		try {
			return lNumber.matches("-?\\d{1,18}") ? (Object) Long.valueOf(lNumber) : (Object) Double.valueOf(lNumber);
		} catch (final NumberFormatException e) {
			aPos = lStart;
			throw error();
		}
	}

	private String string() {
		final StringBuilder lOut = new StringBuilder();
		aPos++;
		while (aPos < aText.length()) {
			final char c = aText.charAt(aPos++);
			if (c == '"') {
				return lOut.toString();
			} else if (c != '\\') {
				lOut.append(c);
			} else if (aPos < aText.length()) {
				final char e = aText.charAt(aPos++);
				final int i = "\"\\/bfnrt".indexOf(e);
				if (i >= 0) {
					lOut.append("\"\\/\b\f\n\r\t".charAt(i));
				} else if (e == 'u' && aPos + 4 <= aText.length()) {
					try {
						lOut.append((char) Integer.parseInt(aText.substring(aPos, aPos + 4), 16));
					} catch (final NumberFormatException ex) {
						throw error();
					}
					aPos += 4;
				} else {
					throw error();
				}
			}
		}
		throw error();
	}

	// Typed access for request values; a wrong type is bad input (IllegalArgumentException).

	static long toLong(final Object pValue) {
		if (pValue instanceof Number) {
			return ((Number) pValue).longValue();
		} else if (pValue instanceof String) {
			return Long.parseLong(((String) pValue).trim());
		}
		throw new IllegalArgumentException("number expected");
	}

	static String toStr(final Object pValue) {
		if (pValue instanceof String) {
			return (String) pValue;
		}
		throw new IllegalArgumentException("string expected");
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> toObject(final Object pValue) {
		if (pValue instanceof Map) {
			return (Map<String, Object>) pValue;
		}
		throw new IllegalArgumentException("object expected");
	}

	@SuppressWarnings("unchecked")
	static List<Object> toList(final Object pValue) {
		if (pValue instanceof List) {
			return (List<Object>) pValue;
		}
		throw new IllegalArgumentException("array expected");
	}

	/** Builds an object from alternating keys and values, keeping their order. */
	static Map<String, Object> obj(final Object... pKeysAndValues) {
		final Map<String, Object> lMap = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < pKeysAndValues.length; i += 2) {
			lMap.put((String) pKeysAndValues[i], pKeysAndValues[i + 1]);
		}
		return lMap;
	}
}
