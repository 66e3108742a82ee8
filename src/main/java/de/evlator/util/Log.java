package de.evlator.util;

/**
 * Mini wrapper around android Log to simplify the usage.
 */
public class Log {
	
	/**
	 * Priority constant for the println method; use Log.d.
	 */
	public static final int DEBUG = android.util.Log.DEBUG;
	
	/**
	 * Priority constant for the println method; use Log.a.
	 */
	public static final int ASSERT = android.util.Log.ASSERT;
	
	/**
	 * Priority constant for the println method; use Log.i.
	 */
	public static final int INFO = android.util.Log.INFO;
	
	/**
	 * Priority constant for the println method; use Log.w.
	 */
	public static final int WARN = android.util.Log.WARN;
	
	/**
	 * Priority constant for the println method; use Log.e.
	 */
	public static final int ERROR = android.util.Log.ERROR;
	
	/**
	 * Priority constant for the println method; use Log.v.
	 */
	public static final int VERBOSE = android.util.Log.VERBOSE;
	
	/**
	 * Messages with a lower priority than this are dropped and report 0. It is public and not
	 * final, so callers can change it at run time. The wtf methods do not check it.
	 */
	public static int LOGLEVEL_MINIMUM = VERBOSE;
	
	/**
	 * Normalises the message: null becomes empty and surrounding whitespace is trimmed. A stack
	 * trace is appended, preceded by a newline only when text comes before it.
	 */
	private static int println(final int priority, Object tag, String msg, final Throwable tr) {
		if (priority >= LOGLEVEL_MINIMUM) {
			if (msg == null) {
				msg = "";
			}
			msg = msg.trim();
			if (tr != null) {
				msg += (msg.length() > 0 ? '\n' : "") + android.util.Log.getStackTraceString(tr);
			}
			// A String tag is used as is, a Class gives its simple name, any other object gives
			// its class's simple name, and null gives an empty tag.
			if (tag instanceof String) {
				// Each line of the message becomes a separate log entry.
				return println(priority, (String) tag, msg.split("\n"));
			}
			if (tag != null) {
				if (tag instanceof Class) {
					return println(priority, ((Class<?>) tag).getSimpleName(), msg.split("\n"));
				} else {
					return println(priority, tag.getClass().getSimpleName(), msg.split("\n"));
				}
			}
			return println(priority, "", msg.split("\n"));
		}
		return 0;
	}
	
	/**
	 * Synchronized so that the lines of one message, including its marker lines, are not
	 * interleaved with lines another thread writes through this class. Every line carries the
	 * calling thread's id. Messages of more than one line are framed by the vvv and ^^^ marker
	 * lines. Returns the sum of the byte counts android.util.Log reports for all entries.
	 */
	private static synchronized int println(final int priority, final String tag, final String[] msgLines) {
		final String prefix = "{threadId=" + Thread.currentThread().getId() + "} ";
		int retVal = 0;
		if (msgLines.length > 1) {
			retVal += android.util.Log.println(priority, tag, "vvvvvvvvvvvvvvvvvvvv");
		}
		for (String s: msgLines) {
			retVal += android.util.Log.println(priority, tag, prefix + s);
		}
		if (msgLines.length > 1) {
			retVal += android.util.Log.println(priority, tag, "^^^^^^^^^^^^^^^^^^^^");
		}
		return retVal;
	}
	
	/**
	 * Send a {@link #DEBUG} log message.
	 * 
	 * @param msg The message you would like logged.
	 */
	public static int d(final Object tag, final String msg) {
		return println(DEBUG, tag, msg, null);
	}
	
	/**
	 * Send a {@link #DEBUG} log message.
	 * 
	 * @param tr An exception to log
	 */
	public static int d(final Object tag, final Throwable tr) {
		return println(DEBUG, tag, null, tr);
	}
	
	/**
	 * Send a {@link #DEBUG} log message.
	 * 
	 * @param msg The message you would like logged.
	 */
	public static int d(final Object tag, final String msg, final Throwable tr) {
		return println(DEBUG, tag, msg, tr);
	}
	
	/**
	 * Send an {@link #ERROR} log message.
	 * 
	 * @param msg The message you would like logged.
	 */
	public static int e(final Object tag, final String msg) {
		return println(ERROR, tag, msg, null);
	}
	
	/**
	 * Send an {@link #ERROR} log message.
	 * 
	 * @param tr An exception to log
	 */
	public static int e(final Object tag, final Throwable tr) {
		return println(ERROR, tag, null, tr);
	}
	
	/**
	 * Send an {@link #ERROR} log message.
	 * 
	 * @param msg The message you would like logged.
	 */
	public static int e(final Object tag, final String msg, final Throwable tr) {
		return println(ERROR, tag, msg, tr);
	}
	
	/**
	 * Send an {@link #INFO} log message.
	 * 
	 * @param msg The message you would like logged.
	 */
	public static int i(final Object tag, final String msg) {
		return println(INFO, tag, msg, null);
	}
	
	/**
	 * Send an {@link #INFO} log message.
	 * 
	 * @param tr An exception to log
	 */
	public static int i(final Object tag, final Throwable tr) {
		return println(INFO, tag, null, tr);
	}
	
	/**
	 * Send an {@link #INFO} log message.
	 * 
	 * @param msg The message you would like logged.
	 */
	public static int i(final Object tag, final String msg, final Throwable tr) {
		return println(INFO, tag, msg, tr);
	}
	
	/**
	 * Send a {@link #WARN} log message.
	 * 
	 * @param msg The message you would like logged.
	 */
	public static int w(final Object tag, final String msg) {
		return println(WARN, tag, msg, null);
	}
	
	/**
	 * Send a {@link #WARN} log message.
	 * 
	 * @param tr An exception to log
	 */
	public static int w(final Object tag, final Throwable tr) {
		return println(WARN, tag, null, tr);
	}
	
	/**
	 * Send a {@link #WARN} log message.
	 * 
	 * @param msg The message you would like logged.
	 */
	public static int w(final Object tag, final String msg, final Throwable tr) {
		return println(WARN, tag, msg, tr);
	}
	
	/**
	 * Send a {@link #VERBOSE} log message.
	 * 
	 * @param msg The message you would like logged.
	 */
	public static int v(final Object tag, final String msg) {
		return println(VERBOSE, tag, msg, null);
	}
	
	/**
	 * Send a {@link #VERBOSE} log message.
	 * 
	 * @param tr An exception to log
	 */
	public static int v(final Object tag, final Throwable tr) {
		return println(VERBOSE, tag, null, tr);
	}
	
	/**
	 * Send a {@link #VERBOSE} log message.
	 * 
	 * @param msg The message you would like logged.
	 */
	public static int v(final Object tag, final String msg, final Throwable tr) {
		return println(VERBOSE, tag, msg, tr);
	}
	
	/**
	 * Send a {@link #ASSERT} log message.
	 * 
	 * @param msg The message you would like logged.
	 */
	public static int a(final Object tag, final String msg) {
		return println(ASSERT, tag, msg, null);
	}
	
	/**
	 * Send a {@link #ASSERT} log message.
	 * 
	 * @param tr An exception to log
	 */
	public static int a(final Object tag, final Throwable tr) {
		return println(ASSERT, tag, null, tr);
	}
	
	/**
	 * Send a {@link #ASSERT} log message.
	 * 
	 * @param msg The message you would like logged.
	 */
	public static int a(final Object tag, final String msg, final Throwable tr) {
		return println(ASSERT, tag, msg, tr);
	}
	
	/**
	 * Send {@link #wtf(Object, String, Throwable)} without an exception.
	 * 
	 * @param msg The message you would like logged.
	 */
	public static int wtf(final Object tag, final String msg) {
		return wtf(tag, msg, null);
	}
	
	/**
	 * Send {@link #wtf(Object, String, Throwable)} without a message.
	 * 
	 * @param tr An exception to log
	 */
	public static int wtf(final Object tag, final Throwable tr) {
		return wtf(tag, null, tr);
	}
	
	/**
	 * Send a {@link #ASSERT} log message and log the exception.
	 * 
	 * @param msg The message you would like logged.
	 * @param tr An exception to log
	 */
	public static int wtf(final Object tag, String msg, final Throwable tr) {
		// The exception's message stands in when no text is given. Unlike println, the result is
		// not filtered by LOGLEVEL_MINIMUM, not split into lines and not prefixed with the thread
		// id.
		if (msg == null && tr != null) {
			msg = tr.getMessage();
		}
		if (msg == null) {
			msg = "";
		}
		msg = msg.trim();
		// Tags resolve the same way as in println.
		if (tag instanceof String) {
			return android.util.Log.wtf((String) tag, msg, tr);
		}
		if (tag != null) {
			if (tag instanceof Class) {
				return android.util.Log.wtf(((Class<?>) tag).getSimpleName(), msg, tr);
			} else {
				return android.util.Log.wtf(tag.getClass().getSimpleName(), msg, tr);
			}
		}
		return android.util.Log.wtf("", msg, tr);
	}

}
