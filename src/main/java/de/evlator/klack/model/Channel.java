package de.evlator.klack.model;

import android.content.Context;

import de.evlator.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import evlator.klack.base.R;

/**
 * Channel value object.
 */
public class Channel extends AbstractImageItem<Channel> {

	private static final String PREFIX = "channels";

	public final static Channel[] EMPTY = new Channel[0];

	/**
	 * The maximum image width.
	 */
	private static int MAX_WIDTH = -1;

	/**
	 * The maximum image height.
	 */
	private static int MAX_HEIGHT = -1;

	protected Channel(final JSONObject json) throws JSONException {
		super(json);
	}

	/**
	 * @param json
	 *            the {@link JSONObject}
	 * @return the {@link Channel} or <code>null</code>
	 * @throws JSONException
	 *             if something goes wrong
	 */
	public static Channel fromObject(final JSONObject json) throws JSONException {
		// fromObjectNoThrow() logs JSON errors and returns null instead of throwing.
		return new Channel(json);
	}

	/**
	 * @see #fromObject(JSONObject)
	 * @param json
	 *            the {@link JSONObject}
	 * @return the {@link Channel} or <code>null</code>
	 */
	public static Channel fromObjectNoThrow(final JSONObject json) {
		Channel aRet;
		try {
			aRet = fromObject(json);
		} catch (JSONException e) {
			Log.e(Channel.class, e);
			aRet = null;
		}
		return aRet;
	}

	/** {@inheritDoc} */
	@Override
	String getFilenamePrefix() {
		return PREFIX;
	}

	/** {@inheritDoc} */
	@Override
	protected int getMaxWidth(final Context context) {
		// -1 means not read yet. The value is read once for all channels, from the first context
		// passed in. A non-positive dimension means no limit (Integer.MAX_VALUE).
		if (MAX_WIDTH == -1) {
			MAX_WIDTH = context.getResources().getDimensionPixelSize(R.dimen.iconChannelMaxWidth);
			if (MAX_WIDTH <= 0) {
				MAX_WIDTH = Integer.MAX_VALUE;
			}
		}
		return MAX_WIDTH;
	}

	/** {@inheritDoc} */
	@Override
	protected int getMaxHeight(final Context context) {
		// Same lazy, shared rule as the width.
		if (MAX_HEIGHT == -1) {
			MAX_HEIGHT = context.getResources().getDimensionPixelSize(R.dimen.iconChannelMaxHeight);
			if (MAX_HEIGHT <= 0) {
				MAX_HEIGHT = Integer.MAX_VALUE;
			}
		}
		return MAX_HEIGHT;
	}

}
