package de.evlator.ui.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Empty {@link TextWatcher}; subclasses override only the events they need.
 */
public abstract class TextWatcherAdapter implements TextWatcher {

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// override to be notified!
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// override to be notified!
	}

	@Override
	public void afterTextChanged(Editable s) {
		// override to be notified!
	}
}
