/*
 * Fragment-based host activity that loads the core layout and, on first creation only, adds a
 * ProgramFragment to the mainframe container. Back-stack changes and fragment attachments are
 * logged. Navigation items tagged with a KlackViewEnum are routed to onShowKlackView, which here
 * only logs.
 */
package de.evlator.klack.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import de.evlator.klack.model.KlackViewEnum;
import de.evlator.util.Log;

import evlator.klack.base.R;

public class CoreActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A static switch that turns on debug logging in the support FragmentManager.
		FragmentManager.enableDebugLogging(true);
		setContentView(R.layout.core);

		final FragmentManager fm = getSupportFragmentManager();
		fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				Log.d(CoreActivity.this, ".onBackStackChanged()");
			}
		});

		// A new fragment is added only on the first onCreate; later ones reuse the restored fragment.
		if (savedInstanceState == null) {
			final Fragment fragment = new ProgramFragment();
			final FragmentTransaction transaction = fm.beginTransaction();
			transaction.add(R.id.mainframe, fragment);
			transaction.commit();
		}
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		Log.d(this, ".onAttachFragment(...)");
	}

	/**
	 * Same tag contract as in AbstractKlackActivity: only items tagged with a KlackViewEnum reach
	 * onShowKlackView.
	 */
	public void onNavigationItemClick(final View pView) {
		final Object lTag = pView.getTag(R.id.klackViewTag);
		if (lTag instanceof KlackViewEnum) {
			onShowKlackView((KlackViewEnum)lTag);
		}
		pView.refreshDrawableState();
	}
	protected void onShowKlackView(final KlackViewEnum pKlackView) {
		Log.d(this, ".onShowKlackView(" + pKlackView + ")");
	}
}
