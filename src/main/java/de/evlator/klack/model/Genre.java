/*
 * Models a genre that has an image, parsed from JSON, with a shared ALL instance using id 0. Icon
 * size limits are read once from resources and kept in static fields.
 */
package de.evlator.klack.model;

import android.content.Context;

import de.evlator.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import evlator.klack.base.R;

public class Genre extends AbstractImageItem<Genre> {

	public static final Genre[] EMPTY = new Genre[0];

	private static final String PREFIX = "genres";
	private static int MAX_WIDTH = -1;
	private static int MAX_HEIGHT = -1;

	public static Genre ALL = new Genre((short) 0, "Alle Genres");

	private Genre(short id, String name) {
		super(id);
		// While ALL is being built it is still null, so only that call may use id 0; the JSON
		// constructor does not check this.
		if (id == 0 && ALL != null) {
			throw new IllegalArgumentException();
		}
		mName = name;
	}

	protected Genre(JSONObject o) throws JSONException {
		super(o);
	}

	public static Genre fromObject(JSONObject o) throws JSONException {
		return new Genre(o);
	}

	public static Genre fromObjectNoThrow(final JSONObject o) {
		try {
			return fromObject(o);
		} catch (JSONException ex) {
			Log.e(Genre.class, ex);
		}
		return null;
	}

	@Override
	String getFilenamePrefix() {
		return PREFIX;
	}

	@Override
	protected int getMaxWidth(final Context context) {
		// -1 means not read yet; a dimension of zero or less becomes Integer.MAX_VALUE, meaning no
		// limit.
		if (MAX_WIDTH == -1) {
			MAX_WIDTH = context.getResources().getDimensionPixelSize(R.dimen.iconGenreMaxWidth);
			if (MAX_WIDTH <= 0) {
				MAX_WIDTH = Integer.MAX_VALUE;
			}
		}
		return MAX_WIDTH;
	}

	@Override
	protected int getMaxHeight(final Context context) {
		if (MAX_HEIGHT == -1) {
			MAX_HEIGHT = context.getResources().getDimensionPixelSize(R.dimen.iconGenreMaxHeight);
			if (MAX_HEIGHT <= 0) {
				MAX_HEIGHT = Integer.MAX_VALUE;
			}
		}
		return MAX_HEIGHT;
	}
}
