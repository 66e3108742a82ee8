/*
 * Works as an editable copy of a UserProfile. The setters replace null with an empty string and
 * trim the value. It adds the password fields to the JSON only when both entries are non-empty and
 * equal. isDirty checks the profile fields, not the passwords, and commit passes the copy to the
 * source's update().
 */
package de.evlator.klack.model;

import de.evlator.util.Helper;

import org.json.JSONException;
import org.json.JSONObject;

public class EditUserProfile extends UserProfile {
	static final String PROP_PASSWORD = "password";
	static final String PROP_PASSWORD_REPEAT = "passwordRepeat";

	final UserProfile aSource;
	String mPassword;
	String mPasswordRepeat;

	EditUserProfile(UserProfile source) {
		super(source);
		aSource = source;
	}

	@Override
	public EditUserProfile edit() {
		// Already a copy, so it returns itself instead of copying again.
		return this;
	}

	public void setFirstName(final String firstName) {
		mFirstName = Helper.selectNotNull(firstName, "").trim();
	}

	public void setLastName(final String lastName) {
		mLastName = Helper.selectNotNull(lastName, "").trim();
	}

	public void setIsMale(final String isMale) {
		mIsMale = Helper.selectNotNull(isMale, "").trim();
	}

	public void setBirthday(final String birthday) {
		mBirthday = Helper.selectNotNull(birthday, "").trim();
	}

	public void setAddress(final String address) {
		mAddress = Helper.selectNotNull(address, "").trim();
	}

	public void setZip(final String zip) {
		mZip = Helper.selectNotNull(zip, "").trim();
	}

	public void setCity(final String city) {
		mCity = Helper.selectNotNull(city, "").trim();
	}

	public void setPhone(final String phone) {
		mPhone = Helper.selectNotNull(phone, "").trim();
	}

	@Override
	public JSONObject toJSONObject() throws JSONException {
		JSONObject ret = super.toJSONObject();
		// A mismatched or empty pair is silently left out, and the profile JSON is still returned.
		if (mPassword != null && mPassword.length() > 0 && mPasswordRepeat != null && mPasswordRepeat.length() > 0) {
			if (mPassword.equals(mPasswordRepeat)) {
				ret.put(PROP_PASSWORD, mPassword);
				ret.put(PROP_PASSWORD_REPEAT, mPasswordRepeat);
			}
		}
		return ret;
	}

	public boolean isDirty() {
		return !Helper.equals(aSource.mAddress, mAddress) || !Helper.equals(aSource.mBirthday, mBirthday) || !Helper.equals(aSource.mCity, mCity) || !Helper.equals(aSource.mFirstName, mFirstName) || !Helper.equals(aSource.mIsMale, mIsMale) || !Helper.equals(aSource.mLastName, mLastName) || !Helper.equals(aSource.mPhone, mPhone);
	}

	public void commit() {
		aSource.update(this);
	}
}
