/*
 * Fragment base class that returns its host activity cast to CoreActivity; the cast throws
 * ClassCastException under any other host.
 */
package de.evlator.klack.app;

import android.support.v4.app.Fragment;

public class CoreFragment extends Fragment {
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getCoreActivity();
	}
	protected final CoreActivity getCoreActivity() {
		return (CoreActivity)getActivity();
	}
}
