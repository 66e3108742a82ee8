package de.evlator.klack.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.evlator.util.Log;

import java.util.Iterator;

import evlator.klack.base.R;

/**
 * Web page fragment. After 4 seconds of being visible, it hides itself behind a DetailFragment.
 */
public class ProgramFragment extends Fragment {

	private boolean aStateRestored;

	public ProgramFragment() {
		super();
		// The instance survives configuration changes, but its view is rebuilt, hence the web view
		// state restore in onCreateView.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// track
		Log.d(this, ".onCreateView(..., ..., " + (savedInstanceState != null) + ")");
		// create the view
		View view = inflater.inflate(R.layout.webview, container, false);
		// restore state?
		if (savedInstanceState != null) {
			// - get the webview
			WebView webView = de.evlator.klack.ui.WebView.getWebView(view);
			// - has webview?
			if (webView != null) {
				// - restore the state
				aStateRestored = webView.restoreState(savedInstanceState) != null;
			}
		}
		// return the new view to add it to the manager
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// track
		Log.d(this, ".onStart()");
	}

	@Override
	public void onResume() {
		super.onResume();
		// set url, unless the web view state was just restored
		if (!aStateRestored) {
			de.evlator.klack.ui.WebView.loadUrl(getView(), "http://m.program.example/");
		}
		aStateRestored = false;
		// - initialize after a minimum visibility time
		getView().postDelayed(new Runnable() {

			// Runs 4000 ms after posting. The isResumed check skips the swap if the fragment was
			// left in the meantime.
			@Override
			public void run() {
				// - still resumed?
				if (isResumed()) {
					// - get the fragment manager
					FragmentManager fm = getFragmentManager();
					// - valid manager?
					if (fm != null) {
						// - prefecth the transaction
						FragmentTransaction ft = fm.beginTransaction();
						// - started transaction?
						if (ft != null) {
							// - search the detail fragment
							Iterator<Fragment> iterator = fm.getFragments().iterator();
							// An existing DetailFragment is shown again rather than a second one
							// added. Only the first one found is used.
							while (iterator.hasNext()) {
								Fragment fragment = iterator.next();
								// - detail view found?
								if (fragment instanceof DetailFragment) {
									// - add the custom animations
									ft.setCustomAnimations(R.anim.fragment_move_in, R.anim.fragment_move_out,
									                       R.anim.fragment_move_in, R.anim.fragment_move_out);
									// - show this detail fragment
									ft.show(fragment);
									// -  hide this fragment
									ft.hide(ProgramFragment.this);
									// -  commit
									ft.commit();
									// - done
									return;
								}
							}
							// - add the custom animations
							ft.setCustomAnimations(R.anim.fragment_move_in, R.anim.fragment_move_out);
							// - add a detail
							ft.add(R.id.mainframe, new DetailFragment());
							// -  hide this fragment
							ft.hide(ProgramFragment.this);
							// -  commit
							ft.commit();
						}
					}
				}
			}
		}, 4 * 1000);
	}

	/**
	 * Shown again: the same delayed swap as in onResume.
	 */
	@Override
	public void onHiddenChanged(final boolean hidden) {
		super.onHiddenChanged(hidden);
		// showing?
		if (!hidden) {
			// - initialize after a minimum visibility time
			getView().postDelayed(new Runnable() {

				@Override
				public void run() {
					// - still resumed?
					if (isResumed()) {
						// - get the fragment manager
						FragmentManager fm = getFragmentManager();
						// - valid manager?
						if (fm != null) {
							// - prefecth the transaction
							FragmentTransaction ft = fm.beginTransaction();
							// - started transaction?
							if (ft != null) {
								// - search the detail fragment
								Iterator<Fragment> iterator = fm.getFragments().iterator();
								while (iterator.hasNext()) {
									Fragment fragment = iterator.next();
									// - detail view found?
									if (fragment instanceof DetailFragment) {
										// - add the custom animations
										ft.setCustomAnimations(R.anim.fragment_move_in, R.anim.fragment_move_out,
										                       R.anim.fragment_move_in, R.anim.fragment_move_out);
										// - show this detail fragment
										ft.show(fragment);
										// -  hide this fragment
										ft.hide(ProgramFragment.this);
										// -  commit
										ft.commit();
										// - done
										return;
									}
								}
								// - add the custom animations
								ft.setCustomAnimations(R.anim.fragment_move_in, R.anim.fragment_move_out);
								// - add a detail
								ft.add(R.id.mainframe, new DetailFragment());
								// -  hide this fragment
								ft.hide(ProgramFragment.this);
								// -  commit
								ft.commit();
							}
						}
					}
				}
			}, 4 * 1000);
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// Written into the same bundle that onCreateView restores from. Skipped when the layout
		// holds no web view.
		super.onSaveInstanceState(outState);
		// - get the webview
		WebView webView = de.evlator.klack.ui.WebView.getWebView(getView());
		// - has webview?
		if (webView != null) {
			// - save the state
			webView.saveState(outState);
		}
	}
}
