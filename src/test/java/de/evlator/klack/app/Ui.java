package de.evlator.klack.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import de.evlator.klack.model.AbstractItem;
import de.evlator.klack.model.KlackViewEnum;
import de.evlator.klack.model.broadcast.BroadcastDataNG;
import de.evlator.klack.model.broadcast.BroadcastNG;
import de.evlator.klack.ui.NavigationBar;
import de.evlator.ui.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import evlator.klack.base.R;

/** What a user sees and taps on the app's screens, for the tests of this package. */
final class Ui {

	private Ui() {
	}

	/** Taps the navigation item of the given view, in the bar or in its more bar. */
	static void tapNavigation(final Activity pScreen, final KlackViewEnum pItem) {
		((NavigationBar) pScreen.findViewById(R.id.navigation)).getItem(pItem).performClick();
	}

	/** The list inside the given container. */
	@SuppressWarnings("unchecked")
	static AdapterView<Adapter> list(final Activity pScreen, final int pContainer) {
		return ViewUtil.findViewByClass(pScreen.findViewById(pContainer), AdapterView.class);
	}

	/** The labels of a list's items, as its rows show them. */
	static List<String> labels(final AdapterView<Adapter> pList) {
		final List<String> lLabels = new ArrayList<String>();
		for (int i = 0; i < pList.getCount(); i++) {
			final Object lItem = pList.getItemAtPosition(i);
			lLabels.add(lItem instanceof AbstractItem ? ((AbstractItem<?>) lItem).getName() : String.valueOf(lItem));
		}
		return lLabels;
	}

	/** Taps the item with the given label in the list inside the given container. */
	static void tapItem(final Activity pScreen, final int pContainer, final String pLabel) {
		final AdapterView<Adapter> lList = list(pScreen, pContainer);
		final int lPosition = labels(lList).indexOf(pLabel);
		if (lPosition < 0) {
			throw new AssertionError(pLabel + " not in " + labels(lList));
		}
		lList.performItemClick(lList.getChildAt(lPosition), lPosition, lList.getItemIdAtPosition(lPosition));
	}

	/** Taps the view that shows the given text. */
	static void tap(final Activity pScreen, final String pText) {
		final View lView = find(pScreen.getWindow().getDecorView(), pText);
		if (lView == null) {
			throw new AssertionError("no " + pText + " on " + pScreen);
		}
		lView.performClick();
	}

	/** The view inside the given one that shows the given text, or null. */
	static View find(final View pView, final String pText) {
		if (pView instanceof TextView && pText.contentEquals(((TextView) pView).getText())) {
			return pView;
		}
		if (pView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++) {
				final View lFound = find(((ViewGroup) pView).getChildAt(i), pText);
				if (lFound != null) {
					return lFound;
				}
			}
		}
		return null;
	}

	static String text(final View pRoot, final int pId) {
		return ((TextView) pRoot.findViewById(pId)).getText().toString();
	}

	static String text(final Activity pScreen, final int pId) {
		return ((TextView) pScreen.findViewById(pId)).getText().toString();
	}

	static boolean shown(final Activity pScreen, final int pId) {
		final View lView = pScreen.findViewById(pId);
		return lView != null && lView.getVisibility() == View.VISIBLE;
	}

	/** The broadcast of a row that runs at the given time, or null. */
	static BroadcastNG at(final BroadcastDataNG pData, final int pRow, final int pTime) {
		for (final BroadcastNG lBroadcast : pData.rows[pRow].broadcasts) {
			if (lBroadcast.time <= pTime && pTime < lBroadcast.timeEnd) {
				return lBroadcast;
			}
		}
		return null;
	}

	/** The channel ids of the rows of the data. */
	static short[] rowChannels(final BroadcastDataNG pData) {
		final short[] lChannels = new short[pData.rowCount];
		System.arraycopy(pData.rowChannelIds, 0, lChannels, 0, pData.rowCount);
		return lChannels;
	}
}
