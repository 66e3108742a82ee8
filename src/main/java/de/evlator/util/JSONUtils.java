/*
 * Converts loosely typed JSON values into Java numbers, booleans and strings in two styles: strict
 * methods throw JSONException, and lenient ones return a caller-supplied default. Other helpers
 * read typed values from an android.util.JsonReader stream and store string arrays in
 * SharedPreferences as JSON array text.
 */
package de.evlator.util;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

	private JSONUtils() {
	}
	
	/**
	 * A missing key or an unconvertible value returns defVal unchanged.
	 */
	public static long getLong(JSONObject o, String name, long defVal) {
		if (o.has(name)) {
			try {
				defVal = toLong(o.get(name), defVal);
			}
			catch (JSONException ex) {
			}
		}
		return defVal;
	}
	
	/**
	 * Strings are parsed, and an unparsable string keeps defVal; other Numbers are truncated
	 * toward zero, so 3.9 becomes 3.
	 */
	public static long toLong(Object value, long defVal) {
		if (value == null || value == JSONObject.NULL) return defVal;
		
		else if (value instanceof String) {
			try {
				defVal = Long.parseLong((String)value);
			}
			catch (NumberFormatException ex) {
			}
		}
		else if (long.class.isAssignableFrom(value.getClass())) {
			defVal = long.class.cast(value);
		}
		else if (Long.class.isAssignableFrom(value.getClass())) {
			defVal = Long.class.cast(value);
		}
		else if (value instanceof Number) {
			defVal = ((Number)value).longValue();
		}
		
		return defVal;
	}
	
	public static long toLong(JSONObject o, String name) throws JSONException {
		return toLong(o.get(name));
	}
	
	/**
	 * Unlike the lenient overload, JSONObject.NULL is not treated as missing and ends in "value is
	 * not convertable".
	 */
	public static long toLong(Object value) throws JSONException {
		if (value == null) {
			throw new JSONException("value is null");
		}
		else if (value instanceof String) {
			try {
				return Long.parseLong((String)value);
			}
			catch (NumberFormatException ex) {
				throw new JSONException(ex.getMessage());
			}
		}
		else if (long.class.isAssignableFrom(value.getClass())) {
			return long.class.cast(value);
		}
		else if (Long.class.isAssignableFrom(value.getClass())) {
			return Long.class.cast(value);
		}
		else if (value instanceof Number) {
			// Truncates fractional values, so a Double 2.7 returns 2.
			return ((Number)value).longValue();
		}
		
		throw new JSONException("value is not convertable");
	}
	
	public static int toInt(JSONObject o, String name) throws JSONException {
		return toInt(o.get(name));
	}
	
	/**
	 * A missing key or an unconvertible value returns defVal.
	 */
	public static int getInt(JSONObject o, String name, int defVal) {
		if (o.has(name)) {
			try {
				defVal = toInt(o.get(name), defVal);
			}
			catch (JSONException ex) {
			}
		}
		return defVal;
	}
	
	public static int toInt(Object value, int defVal) {
		if (value == null || value == JSONObject.NULL) return defVal;
		
		else if (value instanceof String) {
			try {
				defVal = Integer.parseInt((String)value);
			}
			catch (NumberFormatException ex) {
			}
		}
		else if (int.class.isAssignableFrom(value.getClass())) {
			defVal = int.class.cast(value);
		}
		else if (Integer.class.isAssignableFrom(value.getClass())) {
			defVal = Integer.class.cast(value);
		}
		else if (value instanceof Number) {
			// Narrowing keeps the low 32 bits, so a Long 4294967297 becomes 1.
			defVal = ((Number)value).intValue();
		}
		
		return defVal;
	}
	
	public static int toInt(Object value) throws JSONException {
		if (value == null) {
			throw new JSONException("value is null");
		}
		else if (value instanceof String) {
			try {
				return Integer.parseInt((String)value);
			}
			catch (NumberFormatException ex) {
				throw new JSONException(ex.getMessage());
			}
		}
		else if (int.class.isAssignableFrom(value.getClass())) {
			return int.class.cast(value);
		}
		else if (Integer.class.isAssignableFrom(value.getClass())) {
			return Integer.class.cast(value);
		}
		else if (value instanceof Number) {
			// Same narrowing as the lenient variant: fractions are truncated and out-of-range
			// longs wrap.
			return ((Number)value).intValue();
		}
		
		throw new JSONException("value is not convertable");
	}
	
	public static short toShort(Object value) throws JSONException {
		if (value == null) {
			throw new JSONException("value is null");
		}
		else if (value instanceof String) {
			try {
				return Short.parseShort((String)value);
			}
			catch (NumberFormatException ex) {
				throw new JSONException(ex.getMessage());
			}
		}
		else if (short.class.isAssignableFrom(value.getClass())) {
			return short.class.cast(value);
		}
		else if (Short.class.isAssignableFrom(value.getClass())) {
			return Short.class.cast(value);
		}
		else if (value instanceof Number) {
			// Keeps the low 16 bits, so 70000 becomes 4464.
			return ((Number)value).shortValue();
		}
		
		throw new JSONException("value is not convertable");
	}
	
	public static short toShort(Object value, short defVal) {
		if (value == null || value == JSONObject.NULL) return defVal;
		
		else if (value instanceof String) {
			try {
				defVal = Short.parseShort((String)value);
			}
			catch (NumberFormatException ex) {
			}
		}
		else if (short.class.isAssignableFrom(value.getClass())) {
			defVal = short.class.cast(value);
		}
		else if (Short.class.isAssignableFrom(value.getClass())) {
			defVal = Short.class.cast(value);
		}
		else if (value instanceof Number) {
			// Same 16-bit narrowing as the strict variant.
			defVal = ((Number)value).shortValue();
		}
		
		return defVal;
	}
	
	public static String toNotNullString(Object value) throws JSONException {
		if (value == null) {
			throw new JSONException("value is null");
		}
		// Non-string values are rendered with toString, so the number 5 becomes "5".
		return (value instanceof String) ? (String) value : value.toString();
	}

	/**
	 * An absent key yields null.
	 */
	public static Object getValueOrNull(JSONObject json, String name) {
		return json.has(name) ? Helper.selectNot(JSONObject.NULL, json.opt(name)) : null;
	}
	
	@TargetApi(11)
	public static String getStringOrNull(JsonReader reader) throws IOException {
		// Booleans become "true" or "false", numbers come back as their literal text, empty
		// strings become null, and a JSON null is consumed; arrays and objects throw without
		// consuming.
		switch (reader.peek()) {
			case BOOLEAN: return String.valueOf(reader.nextBoolean());
			case NUMBER:
			case STRING: {
				String s = reader.nextString();
				return (s == null || s.length() == 0) ? null : s;
			}
			case NULL: reader.skipValue();
				return null;
			default: throw new IllegalStateException();
		}
	}
	
	/**
	 * Only values that are already strings are returned; numbers and booleans give null rather
	 * than text.
	 */
	public static String optString(JSONObject json, String name) { return _getStringOrNull(getValueOrNull(json, name)); }
	
	public static String getStringOrNull(JSONObject json, String name) { return _getStringOrNull(getValueOrNull(json, name)); }
	
	private static String _getStringOrNull(Object o) {
		return (o instanceof String) ? (String) o : null;
	}
	
	/**
	 * False when the key is missing or the value cannot be read as a boolean.
	 */
	public static boolean optBoolean(JSONObject json, String name) {
		Object o = getValueOrNull(json, name);
		if (o != null) {
			try {
				return toBoolean(o);
			}
			catch (JSONException ex) {
			}
		}
		return false;
	}

	public static boolean toBoolean(Object o) throws JSONException {
		if (o instanceof Boolean) {
			return (Boolean) o;
		}
		else if (boolean.class.isInstance(o)) {
			return boolean.class.cast(o);
		}
		else if (o instanceof String) {
			// "true" and "false" match in any letter case; other strings must parse as integers,
			// nonzero meaning true, so "yes" ends in the exception.
			if (((String)o).equalsIgnoreCase(Boolean.FALSE.toString())) return false;
			else if (((String)o).equalsIgnoreCase(Boolean.TRUE.toString())) return true;
			else {
				try {
					return Integer.parseInt((String)o) != 0;
				}
				catch (NumberFormatException ex) {
				}
			}
		}
		else if (o instanceof Number) {
			// Uses the truncated int value, so 0.5 counts as false.
			return ((Number) o).intValue() != 0;
		}
		
		throw new JSONException("value is not convertable");
	}

	/**
	 * Reads text written by setStringArray; a missing key or unparsable text returns null, and
	 * parse failures are logged.
	 */
	public static String[] getStringArray(SharedPreferences p, String key) {
		if (p.contains(key)) {
			try {
				JSONArray json = new JSONArray(p.getString(key, null));
				String[] a = new String[json.length()];
				for (int i = 0, j = json.length(); i < j; i++) {
					a[i] = json.getString(i);
				}
				return a;
			}
			catch (JSONException ex) {
				Log.e(JSONUtils.class, "error parsing preference", ex);
			}
			catch (ClassCastException ex) {
				Log.e(JSONUtils.class, "error parsing preference", ex);
			}
			catch (NullPointerException ex) {
				Log.e(JSONUtils.class, "error parsing preference", ex);
			}
		}
		return null;
	}

	/**
	 * Only puts the value on the editor; the caller must still commit or apply it.
	 */
	public static SharedPreferences.Editor setStringArray(SharedPreferences.Editor p, String key, String... values) {
		return p.putString(key, new JSONArray(Arrays.asList(values)).toString());
	}

	@TargetApi(11)
	public static long nextLong(JsonReader reader) throws JSONException, IOException { try { return reader.nextLong(); } catch (IllegalStateException ex) { throw new JSONException(ex.getMessage()); } catch (NumberFormatException ex) { throw new JSONException(ex.getMessage()); }}

	@TargetApi(11)
	public static short getShort(JsonReader reader, short defVal) throws IOException { try { return (short) reader.nextLong(); } catch (IllegalStateException ex) { return defVal; } catch (NumberFormatException ex) { return defVal; }}

	@TargetApi(11)
	public static int getInt(JsonReader reader, int defVal) throws IOException { try { return reader.nextInt(); } catch (IllegalStateException ex) { return defVal; } catch (NumberFormatException ex) { return defVal; }}

	@TargetApi(11)
	public static boolean getBoolean(JsonReader reader, boolean defVal) throws IOException {
		switch (reader.peek()) {
			case BOOLEAN: return reader.nextBoolean();
			// Numbers are truncated before the test, so 0.7 reads as false.
			case NUMBER: return (int) reader.nextDouble() != 0;
			case STRING: {
				try {
					// A string that is not an integer is consumed and logged, then control falls
					// through to defVal.
					return Integer.valueOf(reader.nextString()) != 0;
				}
				catch (NumberFormatException ex) {
					Log.e(JSONUtils.class, ex);
				}
			}
		}
		// Reached for tokens such as null, arrays or objects, which are left unconsumed.
		return defVal;
	}
}
