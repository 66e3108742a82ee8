/*
 * Wraps a ChannelGroupChannelAdapter and narrows it to channels whose lowercased name contains
 * every word of a filter text. setFilterText splits, sorts and deduplicates the words, then calls
 * notifyDataSetChanged. That call fills aItems with the wrapped positions of matching channels.
 * While aItemLength is -1 no filter applies and every accessor passes positions through unchanged;
 * otherwise each accessor maps its position through aItems before delegating.
 */
package de.evlator.klack.model.session;

import android.view.View;
import android.view.ViewGroup;

import de.evlator.klack.model.Channel;
import de.evlator.ui.util.WrappedAdapter;
import de.evlator.util.Helper;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class FilteredChannelGroupChannelAdapter extends WrappedAdapter<Channel, ChannelGroupChannelAdapter> {

	private static class StringComparator implements Comparator<String> {
		@Override
		public int compare(final String pLhs, final String pRhs) {
			return pLhs.compareTo(pRhs);
		}
	}

	private static final StringComparator COMPARATOR = new StringComparator();

	private int[] aItems = Helper.EMPTY_INT_ARRAY;
	/**
	 * -1 means no filter is active; any other value is the number of valid entries at the front of
	 * aItems.
	 */
	private int aItemLength = -1;
	private String[] aFilterTexts;

	public FilteredChannelGroupChannelAdapter() {

	}

	public FilteredChannelGroupChannelAdapter(final ChannelGroupChannelAdapter pWrapped) {
		super(pWrapped);
	}

	@Override
	public void notifyDataSetChanged() {
		if (aFilterTexts != null) {
			// The count restarts at zero, but aItems itself is reused, so entries beyond
			// aItemLength are leftovers.
			aItemLength = 0;
			final int lItemCount = super.getCount();
			for (int i = 0; i < lItemCount; i++) {
				String lItemText = super.getItem(i).getName();
				// Channels with a null or empty name are never kept while a filter is set.
				if (lItemText != null && lItemText.length() > 0) {
					lItemText = lItemText.toLowerCase(Locale.GERMAN);
					int j = 0;
					// j advances while each word occurs in the name, and reaching the end means
					// all words matched. For example, the name "ARD HD" with the words ["ard",
					// "hd"] reaches j = 2 and is kept.
					while (j < aFilterTexts.length && lItemText.indexOf(aFilterTexts[j]) != -1) {
						j++;
					}
					if (j == aFilterTexts.length) {
						aItems = Helper.growAligned(aItems, aItemLength + 1);
						aItems[aItemLength++] = i;
					}
				}
			}
		}
		super.notifyDataSetChanged();
	}

	public int getRealPosition(final int pPosition) {
		// Turns a filtered position into the wrapped adapter's position: with aItems [2, 5],
		// position 1 becomes 5.
		return aItemLength != -1 ? aItems[pPosition] : pPosition;
	}

	@Override
	public int getCount() {
		return aItemLength != -1 ? aItemLength : super.getCount();
	}

	@Override
	public Channel getItem(final int pPosition) {
		return aItemLength != -1 ? super.getItem(aItems[pPosition]) : super.getItem(pPosition);
	}

	@Override
	public long getItemId(final int pPosition) {
		return aItemLength != -1 ? super.getItemId(aItems[pPosition]) : super.getItemId(pPosition);
	}

	@Override
	public int getItemViewType(final int pPosition) {
		return aItemLength != -1 ? super.getItemViewType(aItems[pPosition]) : super.getItemViewType(pPosition);
	}

	@Override
	public View getPageView(final int pPosition, final View pView, final ViewGroup pParent) {
		return aItemLength != -1 ? super.getPageView(aItems[pPosition], pView, pParent) : super.getPageView(pPosition, pView, pParent);
	}

	@Override
	public View getView(final int pPosition, final View pView, final ViewGroup pViewParent) {
		return aItemLength != -1 ? super.getView(aItems[pPosition], pView, pViewParent) : super.getView(pPosition, pView, pViewParent);
	}

	@Override
	public View getDropDownView(final int pPosition, final View pView, final ViewGroup pViewParent) {
		return aItemLength != -1 ? super.getDropDownView(aItems[pPosition], pView, pViewParent) : super.getDropDownView(pPosition, pView, pViewParent);
	}

	public void setFilterText(final String pFilterText) {
		if (pFilterText == null) {
			if (aFilterTexts != null) {
				aFilterTexts = null;
				aItemLength = -1;
				notifyDataSetChanged();
			}
		} else {
			// Splits on runs of spaces. A leading space yields an empty first word, which indexOf
			// finds in every name.
			final String[] lFilterTexts = pFilterText.toLowerCase(Locale.GERMAN).split(" +");
			// An all-space text splits into zero words and is handled like null, which switches
			// the filter off.
			if (lFilterTexts == null || lFilterTexts.length == 0) {
				if (aFilterTexts != null) {
					aFilterTexts = null;
					aItemLength = -1;
					notifyDataSetChanged();
				}
			} else {
				// Sorting puts equal words next to each other, so the duplicate pass only compares
				// neighbours, and gives a fixed order for the unchanged check.
				Arrays.sort(lFilterTexts, COMPARATOR);

				// remove duplicates, j counts the removed entries
				int i, j = 0;
				// Tracing ["a", "a", "b"]: at i = 1 the duplicate is found, "b" shifts to index 1,
				// i steps back and j becomes 1. The next pass compares "b" with "a" and stops,
				// leaving 2 live words.
				for (i = 1; i < lFilterTexts.length - j; i++) {
					if (lFilterTexts[i].equals(lFilterTexts[i - 1])) {
						System.arraycopy(lFilterTexts, i + 1, lFilterTexts, i, lFilterTexts.length - i - j - 1);
						i--;
						j++;
					}
				}

				// When the deduplicated words equal the current ones element by element, nothing
				// changed and the recount is skipped.
				if (aFilterTexts != null && aFilterTexts.length == lFilterTexts.length - j) {
					i = 0;
					while (i < aFilterTexts.length && aFilterTexts[i].equals(lFilterTexts[i])) {
						i++;
					}
					if (i == aFilterTexts.length) {
						return;
					}
				}

				// Only the first length - j entries, which hold the deduplicated words, are passed
				// on as the new filter.
				aFilterTexts = Helper.resize(lFilterTexts, lFilterTexts.length - j);
				aItemLength = -1;
				notifyDataSetChanged();
			}
		}
	}

}
