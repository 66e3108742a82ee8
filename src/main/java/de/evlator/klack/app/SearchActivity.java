/*
 * Search screen that lists broadcasts matching title, description and actor terms within a channel
 * group, using the broadcast raster views of its base activity. The search form lives in the
 * "more" frame. onSearch copies the form fields into the activity's own intent, validates them and
 * triggers a refresh. onRefreshRasters reads those extras back and keeps the loaded listing when
 * day, terms and channels are unchanged; otherwise it requests a new one. aSearchDataListener
 * turns the loading state of that listing into loading, empty and error messages. The intent is
 * the state shared by the form, the listing and a reset.
 */
package de.evlator.klack.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import de.evlator.klack.model.ChannelGroup;
import de.evlator.klack.model.KlackViewEnum;
import de.evlator.klack.model.broadcast.BroadcastChannelNG;
import de.evlator.klack.model.broadcast.BroadcastDataNG;
import de.evlator.klack.model.broadcast.BroadcastDataNGAdapter;
import de.evlator.klack.model.broadcast.IBroadcastDataNGListener;
import de.evlator.klack.model.session.AbstractItemAdapter;
import de.evlator.ui.util.SoftInputUtil;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;

import java.util.Arrays;

import evlator.klack.tablet.R;

public class SearchActivity extends AbstractBroadcastActivty {

	/**
	 * Minimum count of characters other than '*' and space that each filled search field must
	 * contain.
	 */
	private static final int MIN_TEXT_LENGTH = 2;

	/**
	 * These extras hold the raw form text, not the mangled search string, so doUpdateFields can
	 * put it back into the fields.
	 */
	static final String EXTRA_SEARCH_TITLE = "searchTitle";
	static final String EXTRA_SEARCH_DESCRIPTION = "searchDescription";
	static final String EXTRA_SEARCH_ACTOR = "searchActor";
	static final String EXTRA_SEARCH_CHANNELGROUP = "searchChannelGroup";
	static final String EXTRA_SEARCH_USER = "searchUser";

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);

		findViewById(R.id.textChannelGroupSelected).setVisibility(View.INVISIBLE);
		findViewById(R.id.textDateTimeSelected).setVisibility(View.INVISIBLE);
		findViewById(R.id.buttonSearchReset).setVisibility(View.VISIBLE);
		showMoreFrameContent(inflateMoreFrameContent(R.id.subframe_search, R.layout.subframe_search));
	}

	@Override
	protected int getMainFrameLayoutId() {
		return R.layout.mainframe_search;
	}

	@Override
	protected void onRefreshRasters() {
		Intent intent = getIntent();
		intent.getIntExtra("timeUsed", -1);

		int time = intent.getIntExtra("time", -1);

		// use current time if no selection
		if (time == -1) {
			// Seconds since the epoch, rounded down to the whole minute, e.g. 1000000 becomes
			// 1000000 - 40 = 999960.
			time = (int) (System.currentTimeMillis() / 1000);
			time -= time % 60;
		}

		// get values to show
		String title = null;
		String description = null;
		String actor = null;
		// -1 means no group was chosen; it is replaced by the current channel group before use.
		short channelGroupId = getIntent().getShortExtra(EXTRA_SEARCH_CHANNELGROUP, (short) -1);

		if (intent.hasExtra(EXTRA_SEARCH_TITLE)) {
			// Normalised the same way as the values passed to obtainProgramBySearch, so the
			// comparison against the loaded data below matches like with like.
			title = Helper.selectNotEmpty(Helper.mangleSearchString(intent.getStringExtra(EXTRA_SEARCH_TITLE), false));
		}

		if (intent.hasExtra(EXTRA_SEARCH_DESCRIPTION)) {
			description = Helper.selectNotEmpty(Helper.mangleSearchString(intent.getStringExtra(EXTRA_SEARCH_DESCRIPTION), false));
		}

		if (intent.hasExtra(EXTRA_SEARCH_ACTOR)) {
			actor = Helper.selectNotEmpty(Helper.mangleSearchString(intent.getStringExtra(EXTRA_SEARCH_ACTOR), false));
		}

		if (aDataCurrentBroadcasts != null) {
			if (channelGroupId == -1) {
				channelGroupId = getCurrentChannelGroup().getId();
			}

			// data already loaded, drop it if the search changed
			if (!aDataCurrentBroadcasts.isSameLocalDay(time)//
					|| !Helper.equals(aDataCurrentBroadcasts.searchTitle, title)//
					|| !Helper.equals(aDataCurrentBroadcasts.searchText, description)//
					|| !Helper.equals(aDataCurrentBroadcasts.searchPerson, actor)//
					|| !Arrays.equals(getSession().getCurrentChannelGroup(channelGroupId).getChannels(), aDataCurrentBroadcasts.inChannelIds)) {
				// remove old data
				aDataCurrentBroadcasts.removeListener(aSearchDataListener);
				aDataCurrentBroadcasts = null;
			}
		}

		// generate listing
		if (aDataCurrentBroadcasts == null) {
			if (channelGroupId == -1) {
				channelGroupId = getCurrentChannelGroup().getId();
			}

			// The result may be null, so attaching the listener and feeding the views is guarded.
			aDataCurrentBroadcasts = BroadcastDataNG.obtainProgramBySearch(//
					time,//
					title,//
					description,//
					actor,//
					getSession().getCurrentChannelGroup(channelGroupId).getChannels());
			if (aDataCurrentBroadcasts != null) {
				aDataCurrentBroadcasts.addListener(aSearchDataListener);
			}

			// The raster views may not exist yet; when they are created they can only pick up the
			// data held in aDataCurrentBroadcasts.
			if (aRasterBroadcastView != null) {
				aRasterBroadcastView.setData(aDataCurrentBroadcasts);
			}

			if (aRasterChannelView != null) {
				aRasterChannelView.setData(aDataCurrentBroadcasts);
			}
		}
	}

	@Override
	protected void onTrackRasters() {
	}

	private IBroadcastDataNGListener aSearchDataListener = new BroadcastDataNGAdapter() {
		@Override
		public void onBroadcastDataFailed(BroadcastDataNG pData, String pMessage) {
			// Uses the loader's message when it is not empty, otherwise a generic search error.
			updateMessage(Helper.selectNotEmpty(pMessage, "Es ist ein Fehler beim Laden der Sucheergebnisse aufgetreten."));
		}

		@Override
		public void onBroadcastDataDone(BroadcastDataNG pData) {
			// A finished load with no rows shows the no-results message; any rows hide the message
			// frame.
			if (pData.rows.length == 0) {
				updateMessage("Es wurden keine Suchergebnisse gefunden.");
			} else {
				updateMessage(null);
			}
		}

		@Override
		public void onBroadcastDataStart(BroadcastDataNG pData) {
			updateMessage(null);
		}
	};

	@Override
	public KlackViewEnum getCurrentKlackView() {
		return KlackViewEnum.search;
	}

	@SuppressWarnings("unchecked")
	public void onSearch(View pView) {
		View content = getMoreFrameContent();
		Intent intent = getIntent();

		String title = ((TextView) content.findViewById(R.id.searchTitle)).getText().toString();
		String description = ((TextView) content.findViewById(R.id.searchDescription)).getText().toString();
		String actor = ((TextView) content.findViewById(R.id.searchActor)).getText().toString();

		// store search text
		if (title.length() > 0) {
			intent.putExtra(EXTRA_SEARCH_TITLE, title);
		} else {
			intent.removeExtra(EXTRA_SEARCH_TITLE);
		}

		if (description.length() > 0) {
			intent.putExtra(EXTRA_SEARCH_DESCRIPTION, description);
		} else {
			intent.removeExtra(EXTRA_SEARCH_DESCRIPTION);
		}

		if (actor.length() > 0) {
			intent.putExtra(EXTRA_SEARCH_ACTOR, actor);
		} else {
			intent.removeExtra(EXTRA_SEARCH_ACTOR);
		}

		if (getSession().isCurrentUserChannelGroups()) {
			intent.putExtra(EXTRA_SEARCH_USER, true);
		} else {
			intent.removeExtra(EXTRA_SEARCH_USER);
		}

		// store channel group
		intent.putExtra(EXTRA_SEARCH_CHANNELGROUP, (short) ((AdapterView<AbstractItemAdapter<ChannelGroup>>) content
				.findViewById(R.id.searchChhannelGroup)).getSelectedItemId());

		title = Helper.mangleSearchString(title, false);
		description = Helper.mangleSearchString(description, false);
		actor = Helper.mangleSearchString(actor, false);

		// Validation runs on the mangled text. A filled field needs MIN_TEXT_LENGTH characters
		// besides stars and spaces, e.g. "*a *" has length 4, minus 2 stars and 1 space, leaving
		// 1, and is rejected.
		if (title.length() == 0 && description.length() == 0 && actor.length() == 0) {
			setShortMessage("Mindestens ein Suchfeld muss ausgefüllt sein.");

		} else if (title.length() > 0 && title.length() - Helper.countCharIn(title, '*') - Helper.countCharIn(title, ' ') < MIN_TEXT_LENGTH) {
			setShortMessage("Titel muss mindestens zwei Zeichen beinhalten.");

		} else if (description.length() > 0 && description.length() - Helper.countCharIn(description, '*') - Helper.countCharIn(description, ' ') < MIN_TEXT_LENGTH) {
			setShortMessage("Beschreibung muss mindestens zwei Zeichen beinhalten.");

		} else if (actor.length() > 0 && actor.length() - Helper.countCharIn(actor, '*') - Helper.countCharIn(actor, ' ') < MIN_TEXT_LENGTH) {
			setShortMessage("Schauspieler muss mindestens zwei Zeichen beinhalten.");

		} else {
			SoftInputUtil.hideSoftKeyboardRecursive(content);
			doRefresh();

			// On large-only layouts the more frame is closed so the results become visible.
			if (isLargeOnly()) {
				hideMoreFrame(null);
			}
		}
	}

	@Override
	protected void onShowKlackView(KlackViewEnum pNewView) {
		super.onShowKlackView(pNewView);

		if (pNewView == KlackViewEnum.search) {
			showMoreFrameContent(inflateMoreFrameContent(R.id.subframe_search, R.layout.subframe_search));
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onChannelGroupModeChangeClicked(View pView) {
		View content = getMoreFrameContent();

		if (content != null && content.getId() == R.id.subframe_search) {
			((AdapterView<AbstractItemAdapter<ChannelGroup>>) content.findViewById(R.id.searchChhannelGroup)).setSelection(0);
		}

		super.onChannelGroupModeChangeClicked(pView);
	}

	public void onSearchChannelGroupSelected(AdapterView<?> pView, View pItem, int pPosition, long pId) {
		pView.setSelection(pPosition);
	}

	/**
	 * Clears every search extra, then writes the emptied values back into the fields and shows the
	 * form again.
	 */
	public void onSearchReset(View pView) {
		Intent intent = getIntent();

		intent.removeExtra(EXTRA_SEARCH_TITLE);
		intent.removeExtra(EXTRA_SEARCH_DESCRIPTION);
		intent.removeExtra(EXTRA_SEARCH_ACTOR);
		intent.removeExtra(EXTRA_SEARCH_CHANNELGROUP);
		intent.removeExtra(EXTRA_SEARCH_USER);

		doUpdateFields();

		View inflatedContent = inflateMoreFrameContent(R.id.subframe_search, R.layout.subframe_search);
		if (inflatedContent != null) {
			showMoreFrameContent(inflatedContent);
		}
	}

	@SuppressWarnings("unchecked")
	private void doUpdateFields() {
		Intent intent = getIntent();
		TextView textView;
		String text;

		textView = (TextView) findViewById(R.id.searchTitle);
		text = Helper.selectNotNull(intent.getStringExtra(EXTRA_SEARCH_TITLE), "");
		if (!text.equals(Helper.selectNotNull(textView.getText(), "").toString())) {
			textView.setText(text);
		}

		textView = (TextView) findViewById(R.id.searchDescription);
		text = Helper.selectNotNull(intent.getStringExtra(EXTRA_SEARCH_DESCRIPTION), "");
		if (!text.equals(Helper.selectNotNull(textView.getText(), "").toString())) {
			textView.setText(text);
		}

		textView = (TextView) findViewById(R.id.searchActor);
		text = Helper.selectNotNull(intent.getStringExtra(EXTRA_SEARCH_ACTOR), "");
		if (!text.equals(Helper.selectNotNull(textView.getText(), "").toString())) {
			textView.setText(text);
		}

		AdapterView<AbstractItemAdapter<ChannelGroup>> listView = (AdapterView<AbstractItemAdapter<ChannelGroup>>) findViewById(R.id.searchChhannelGroup);
		// Without a stored group the key 0 is looked up, and the adapter maps that key to a
		// spinner position.
		listView.setSelection(listView.getAdapter().getItemPosition(intent.getShortExtra(EXTRA_SEARCH_CHANNELGROUP, (short) 0)));
	}

	@Override
	public void hideMoreFrame(View pView) {
		// Closes the whole activity when nothing is loaded, or when on a large-only layout the
		// load has finished with the shared EMPTY row set. Otherwise only the frame is hidden.
		if (aDataCurrentBroadcasts == null || (aDataCurrentBroadcasts.done == aDataCurrentBroadcasts.rowCount && aDataCurrentBroadcasts.rows == BroadcastChannelNG.EMPTY && isLargeOnly())) {
			finish();
		} else {
			super.hideMoreFrame(pView);
		}
	}

	/**
	 * A null or empty message hides the message frame; any other text goes into the first TextView
	 * found inside it.
	 */
	private void updateMessage(String pMessage) {
		// get frame or exit if none exists
		View view = findViewById(R.id.subframe_search_message);
		if (view != null) {
			// hide frame if no text to show
			if (Helper.selectNotEmpty(pMessage) == null) {
				view.setVisibility(View.GONE);

			} else {
				// find textview
				TextView tv = ViewUtil.findViewByClass(view, TextView.class);

				if (tv != null) {
					tv.setText(pMessage);
				}

				view.setVisibility(View.VISIBLE);
			}
		}
	}

}
