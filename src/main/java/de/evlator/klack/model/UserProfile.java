package de.evlator.klack.model;

import de.evlator.util.Helper;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User account information.
 */
public class UserProfile {

	/**
	 * Name of property holding user's name.
	 */
	static final String PROP_USERNAME = "username";
	
	/**
	 * Name of the property holding user's e-mail address.
	 */
	static final String PROP_EMAIL = "email";
	
	/**
	 * Name of the property holding user's first name.
	 */
	static final String PROP_FIRST_NAME = "firstName";
	
	/**
	 * Name of the property holding user's last name.
	 */
	static final String PROP_LAST_NAME = "lastName";
	
	/**
	 * Name of the property holding user's gender information.
	 */
	static final String PROP_IS_MALE = "isMale";
	
	/**
	 * Name of the property holding user's birthday.
	 */
	static final String PROP_BIRTHDAY = "birthday";
	
	/**
	 * Name of the property holding user's address.
	 */
	static final String PROP_ADDRESS = "address";

	/**
	 * Name of the property holding user's zip code.
	 */
	static final String PROP_ZIP = "zip";

	/**
	 * Name of the property holding user's city.
	 */
	static final String PROP_CITY = "city";

	/**
	 * Name of the property holding user's phone number.
	 */
	static final String PROP_PHONE = "phone";

	/**
	 * Represents an empty string.
	 */
	final static String EMPTY = "";
	
	/**
	 * User's name, maybe empty. Never null.
	 */
	String mUsername;
	
	/**
	 * User's e-mail address, maybe empty. Never null.
	 */
	String mEmail;

	/**
	 * User's first name, maybe empty. Never null.
	 */
	String mFirstName;

	/**
	 * User's last name, maybe empty. Never null.
	 */
	String mLastName;

	/**
	 * User's gender information, maybe empty. Never null.
	 */
	String mIsMale;

	/**
	 * User's birthday, maybe empty. Never null.
	 */
	String mBirthday;

	/**
	 * User's address, maybe empty. Never null.
	 */
	String mAddress;

	/**
	 * User's postal code, maybe empty. Never null.
	 */
	String mZip;

	/**
	 * User's city, maybe empty. Never null.
	 */
	String mCity;

	/**
	 * User's phone number, maybe empty. Never null.
	 */
	String mPhone;

	/**
	 * Creates a copy of the given source profile.
	 * 
	 * @param source source profile.
	 */
	UserProfile(UserProfile source) {
		// Strings are immutable, so sharing them makes a complete copy.
		update(source);
	}
	
	/**
	 * Creates a new user profile by evaluation of the given JSON object.
	 * 
	 * @param object JSON object.
	 * @throws JSONException if something is missing or has the wrong type.
	 */
	UserProfile(JSONObject object) throws JSONException {
		// Each property is trimmed, and a missing or null property becomes EMPTY, so fields are
		// never null. For example, " Anna " is stored as "Anna".
		mUsername = Helper.selectNotNull(new String[]{JSONUtils.getStringOrNull(object, PROP_USERNAME), EMPTY}).trim();
		mEmail = Helper.selectNotNull(new String[]{JSONUtils.getStringOrNull(object, PROP_EMAIL), EMPTY}).trim();
		mFirstName = Helper.selectNotNull(new String[]{JSONUtils.getStringOrNull(object, PROP_FIRST_NAME), EMPTY}).trim();
		mLastName = Helper.selectNotNull(new String[]{JSONUtils.getStringOrNull(object, PROP_LAST_NAME), EMPTY}).trim();
		mIsMale = Helper.selectNotNull(new String[]{JSONUtils.getStringOrNull(object, PROP_IS_MALE), EMPTY}).trim();
		mBirthday = Helper.selectNotNull(new String[]{JSONUtils.getStringOrNull(object, PROP_BIRTHDAY), EMPTY}).trim();
		mAddress = Helper.selectNotNull(new String[]{JSONUtils.getStringOrNull(object, PROP_ADDRESS), EMPTY}).trim();
		mZip = Helper.selectNotNull(new String[]{JSONUtils.getStringOrNull(object, PROP_ZIP), EMPTY}).trim();
		mCity = Helper.selectNotNull(new String[]{JSONUtils.getStringOrNull(object, PROP_CITY), EMPTY}).trim();
		mPhone = Helper.selectNotNull(new String[]{JSONUtils.getStringOrNull(object, PROP_PHONE), EMPTY}).trim();
	}
	
	/**
	 * Returns user's name, maybe empty. Never null.
	 * 
	 * @return user's name.
	 */
	public String getUsername() {
		return mUsername;
	}

	/**
	 * Returns user's e-mail address, maybe empty. Never null.
	 * 
	 * @return e-mail address.
	 */
	public String getEmail() {
		return mEmail;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public String getIsMale() {
		return mIsMale;
	}

	public String getBirthday() {
		return mBirthday;
	}

	public String getAddress() {
		return mAddress;
	}

	public String getZip() {
		return mZip;
	}

	public String getCity() {
		return mCity;
	}

	public String getPhone() {
		return mPhone;
	}

	/**
	 * Returns JSON object representation of this instance.
	 * 
	 * @return JSON object.
	 * @throws JSONException if something went wrong.
	 */
	public JSONObject toJSONObject() throws JSONException {
		// Empty fields are left out. Parsing the result again yields EMPTY for those fields, so a
		// round trip keeps the same values.
		JSONObject result = new JSONObject();
		
		if (mUsername.length() > 0) {
			result.put(PROP_USERNAME, mUsername);
		}
		
		if (mEmail.length() > 0) {
			result.put(PROP_EMAIL, mEmail);
		}
		
		if (mFirstName.length() > 0) {
			result.put(PROP_FIRST_NAME, mFirstName);
		}
		
		if (mLastName.length() > 0) { 
			result.put(PROP_LAST_NAME, mLastName);
		}
		
		// isMale is written only as exactly "0" or "1". Any other value, such as "true", is
		// dropped.
		if (mIsMale.length() > 0 && (mIsMale.equals("0") || mIsMale.equals("1"))) {
			result.put(PROP_IS_MALE, mIsMale);
		}
		
		if (mBirthday.length() > 0) { 
			result.put(PROP_BIRTHDAY, mBirthday);
		}
		
		if (mAddress.length() > 0) {
			result.put(PROP_ADDRESS, mAddress);
		}
		
		if (mZip.length() > 0) {
			result.put(PROP_ZIP, mZip);
		}
		
		if (mCity.length() > 0) {
			result.put(PROP_CITY, mCity);
		}
		
		if (mPhone.length() > 0) {
			result.put(PROP_PHONE, mPhone);
		}
		
		return result;
	}
	
	/**
	 * Creates a new editable copy of this instance.
	 * 
	 * @return editable copy.
	 */
	public EditUserProfile edit() {
		return new EditUserProfile(this);
	}

	/**
	 * Updates this instance with the content of the given source.
	 * 
	 * @param source source instance to copy from.
	 */
	public void update(UserProfile source) {
		// source must not be null. Every field is replaced, including with empty values.
		mUsername = source.mUsername;
		mEmail = source.mEmail;
		mFirstName = source.mFirstName;
		mLastName = source.mLastName;
		mIsMale = source.mIsMale;
		mBirthday = source.mBirthday;
		mAddress = source.mAddress;
		mZip = source.mZip;
		mCity = source.mCity;
		mPhone = source.mPhone;
	}
	
	/**
	 * Creates a new user profile by extracting the data from the given 
	 * JSON object.
	 * 
	 * @param object JSON object holding user profile data.
	 * @return new user profile instance.
	 * @throws JSONException if something is missing or has the wrong type.
	 */
	public static UserProfile fromObject(JSONObject object) throws JSONException {
		return new UserProfile(object);
	}
	
	/**
	 * Creates a new user profile by extracting the data from the given 
	 * JSON object.
	 * 
	 * @param object JSON object holding user profile data.
	 * @return new user profile instance or null if the operation failed.
	 */
	public static UserProfile fromObjectNoThrow(JSONObject object) {
		// Logs the exception and returns null instead of throwing.
		UserProfile result = null;
		
		try {
			result = fromObject(object);
		} catch (JSONException jex) {
			Log.e(UserProfile.class, jex);
		}
		
		return result;
	}
	
	/**
	 * Creates a new user profile by extracting the data from the content of the given string.
	 * 
	 * @param string string holding a JSON object which itself holds user profile data.
	 * @return new user profile instance. 
	 * @throws JSONException if the string does not contain a valid JSON object or 
	 * if some user profile data are missing or of wrong type.
	 */
	public static UserProfile fromString(String string) throws JSONException {
		return fromObject(new JSONObject(string));
	}
	
	/**
	 * Creates a new user profile by extracting the data from the content of the given string.
	 * 
	 * @param string string holding a JSON object which itself holds user profile data.
	 * @return new user profile instance or null if the operation failed.
	 */
	public static UserProfile fromStringNoThrow(String string) {
		UserProfile result = null;
		
		try {
			// A string that is not a JSON object is caught here. Field errors are caught inside
			// fromObjectNoThrow. Both yield null.
			result = fromObjectNoThrow(new JSONObject(string));
		} catch (JSONException jex) {
			Log.e(UserProfile.class, jex);
		}
		
		return result;
	}
}
