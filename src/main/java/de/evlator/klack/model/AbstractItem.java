package de.evlator.klack.model;

import de.evlator.util.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link AbstractItem}
 */
public class AbstractItem<T extends AbstractItem<?>> {

	static final String				PROP_ID		= "id";

	private static final String		PROP_NAME	= "name";

	String							mName;

	/**
	 * Create an instance of {@link AbstractItem}.
	 */
	AbstractItem() {
	}


	/**
	 * Create an instance of {@link AbstractItem}.
	 * 
	 * @param aObj
	 *            the {@link JSONObject}
	 * @throws JSONException
	 *             if something goes wrong
	 */
	AbstractItem(final JSONObject aObj) throws JSONException {
		this(aObj, PROP_NAME);
	}

	/**
	 * Create an instance of {@link AbstractItem}.
	 * 
	 * @param aObj
	 *            the {@link JSONObject}
	 * @param aNameKey
	 *            the JSON key for the name field.
	 * @throws JSONException
	 *             if something goes wrong
	 */
	AbstractItem(final JSONObject aObj, final String aNameKey) throws JSONException {
		// The name key is required, since get() throws if it is missing. toJSONObject() always
		// writes under "name", so an item built with another key cannot be read back with the
		// one-argument constructor.
		mName = JSONUtils.toNotNullString(aObj.get(aNameKey));
	}


	/**
	 * @return the item name
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Update the item and returns {@link AbstractItemUpdate#UPDATE} if updated, {@link AbstractItemUpdate#SAME} if not changed.
	 * 
	 * @param aItem
	 *            the actual item
	 * @return {@link AbstractItemUpdate#UPDATE} if updated, {@link AbstractItemUpdate#SAME} if not changed.
	 */
	public AbstractItemUpdate update(final T aItem) {
		AbstractItemUpdate aTmp;
		// Null-safe comparison. This level only returns UPDATE or SAME; FAILED comes from
		// subclasses.
		if (mName != aItem.mName && (mName == null || !mName.equals(aItem.mName))) {
			mName = aItem.mName;
			aTmp = AbstractItemUpdate.UPDATE;
		} else {
			aTmp = AbstractItemUpdate.SAME;
		}
		return aTmp;
	}

	/**
	 * Write internal fields for this and its subclasses to {@link JSONObject}.
	 * 
	 * @param aObj
	 *            the {@link JSONObject}
	 * @throws JSONException
	 *             in case of an error
	 */
	void toJSONObject(final JSONObject aObj) throws JSONException {
		aObj.put(PROP_NAME, mName);
	}

	/**
	 * @return this instance as {@link JSONObject}
	 * @throws JSONException
	 *             in case of an error
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject aObj = new JSONObject();
		// Subclasses override toJSONObject(JSONObject) to add their fields, calling super first.
		toJSONObject(aObj);
		return aObj;
	}

}
