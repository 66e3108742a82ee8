/*
 * Holds global static switches for debug output, which setDebug sets as a group.
 */
package de.evlator.util;

public class DebugFlags {

	public static boolean DEBUG;
	public static boolean BROADCAST_DATA;
	public static boolean WEBVIEW_RELOAD;
	public static boolean WEBVIEW_LOAD_URL;
	public static boolean WEBVIEW_COOKIES;
	public static boolean WEBVIEW_CLIENT_PROGRESS;
	public static boolean WEBVIEW_CLIENT_URL;
	public static boolean HTTPCLIENT_URL;
	public static boolean HTTPCLIENT_POST_DATA;
	public static boolean HTTPCLIENT_COOKIES;
	public static boolean ANALYTICS_TRACKING;
	public static boolean ANALYTICS_REGISTRATION;

	/**
	 * Only DEBUG, WEBVIEW_LOAD_URL, HTTPCLIENT_URL and HTTPCLIENT_POST_DATA follow the argument;
	 * every other flag is forced to false on each call.
	 */
	public static void setDebug(boolean on) {
		DebugFlags.DEBUG = on;

		DebugFlags.WEBVIEW_LOAD_URL = on;
		DebugFlags.WEBVIEW_RELOAD = false;
		DebugFlags.WEBVIEW_COOKIES = false;
		DebugFlags.WEBVIEW_CLIENT_PROGRESS = false;
		DebugFlags.WEBVIEW_CLIENT_URL = false;

		DebugFlags.HTTPCLIENT_URL = on;
		DebugFlags.HTTPCLIENT_COOKIES = false;
		DebugFlags.HTTPCLIENT_POST_DATA = on;

		DebugFlags.ANALYTICS_REGISTRATION = false;
		DebugFlags.ANALYTICS_TRACKING = false;

		DebugFlags.BROADCAST_DATA = false;
	}
}
