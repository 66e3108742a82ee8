// Replaces support-v4 r7's FragmentManager (com.google.android:support-v4:r7 stays the library):
// the same public API, plus getFragments(), which r7 lacks and the app calls.
package android.support.v4.app;

import android.os.Bundle;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * r7's FragmentManager API; r7's FragmentManagerImpl (from the jar) extends this class.
 */
public abstract class FragmentManager {
	public static final int POP_BACK_STACK_INCLUSIVE = 1;

	public interface BackStackEntry {
		int getId();
		String getName();
		int getBreadCrumbTitleRes();
		int getBreadCrumbShortTitleRes();
		CharSequence getBreadCrumbTitle();
		CharSequence getBreadCrumbShortTitle();
	}

	public interface OnBackStackChangedListener {
		void onBackStackChanged();
	}

	public abstract FragmentTransaction beginTransaction();

	@Deprecated
	public FragmentTransaction openTransaction() {
		return beginTransaction();
	}

	public abstract boolean executePendingTransactions();
	public abstract Fragment findFragmentById(int id);
	public abstract Fragment findFragmentByTag(String tag);
	public abstract void popBackStack();
	public abstract boolean popBackStackImmediate();
	public abstract void popBackStack(String name, int flags);
	public abstract boolean popBackStackImmediate(String name, int flags);
	public abstract void popBackStack(int id, int flags);
	public abstract boolean popBackStackImmediate(int id, int flags);
	public abstract int getBackStackEntryCount();
	public abstract BackStackEntry getBackStackEntryAt(int index);
	public abstract void addOnBackStackChangedListener(OnBackStackChangedListener l);
	public abstract void removeOnBackStackChangedListener(OnBackStackChangedListener l);
	public abstract void putFragment(Bundle bundle, String key, Fragment fragment);
	public abstract Fragment getFragment(Bundle bundle, String key);
	public abstract Fragment.SavedState saveFragmentInstanceState(Fragment f);
	public abstract void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args);

	/**
	 * Snapshot of FragmentManagerImpl.mActive (may contain null slots, like the later library's getFragments()).
	 */
	public List<Fragment> getFragments() {
		// Only r7's FragmentManagerImpl passes this cast, so any other subclass throws
		// ClassCastException here. The list is a fresh copy: later changes to mActive don't show
		// in it, and a null mActive gives an empty list.
		final ArrayList<Fragment> active = ((FragmentManagerImpl) this).mActive;
		return active != null ? new ArrayList<Fragment>(active) : new ArrayList<Fragment>();
	}

	public static void enableDebugLogging(boolean enabled) {
		FragmentManagerImpl.DEBUG = enabled;
	}
}
