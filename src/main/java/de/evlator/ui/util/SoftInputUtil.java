/*
 * Hides or shows the on-screen keyboard and clears focus for text fields, walking view hierarchies
 * depth first so that every EditText inside the given views is reached.
 */
package de.evlator.ui.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class SoftInputUtil {

    public static void hideSoftKeyboardRecursive(View... aViews) {
	if (aViews != null) {

	    // Null entries fail both instanceof tests and are skipped. Groups are searched
	    // recursively, and each EditText found gets its own hide request using its window token.
	    for (View aView : aViews) {
		if (aView instanceof EditText) {
		    hideSoftKeyboard(aView);
		} else if (aView instanceof ViewGroup) {
		    for (int i = 0, j = ((ViewGroup) aView).getChildCount(); i < j; ++i) {
			hideSoftKeyboardRecursive(((ViewGroup) aView).getChildAt(i));
		    }
		}
	    }
	}
    }

    public static void hideSoftKeyboard(View aView) {
	InputMethodManager imm = (InputMethodManager) aView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	imm.hideSoftInputFromWindow(aView.getWindowToken(), 0);
    }

    @TargetApi(14)
    public static void showSoftKeyboard(View aView) {
	InputMethodManager imm = (InputMethodManager) aView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	// The toggle runs only when the view actually took focus.
	if (aView.requestFocus()) {
	    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
    }

    public static void clearFocus(View... aViews) {
	if (aViews != null) {

	    for (View aView : aViews) {
		// Only EditText views lose focus; other leaf views are left alone.
		if (aView instanceof EditText) {
		    aView.clearFocus();
		} else if (aView instanceof ViewGroup) {
		    for (int i = 0, j = ((ViewGroup) aView).getChildCount(); i < j; ++i) {
			clearFocus(((ViewGroup) aView).getChildAt(i));
		    }
		}
	    }
	}
    }

}
