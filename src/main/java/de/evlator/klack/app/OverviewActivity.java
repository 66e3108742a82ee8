package de.evlator.klack.app;

import android.content.Intent;
import android.net.Uri;

import de.evlator.klack.model.ChannelGroup;
import de.evlator.klack.model.KlackViewEnum;
import de.evlator.klack.model.broadcast.BroadcastDataNG;
import de.evlator.klack.model.broadcast.BroadcastFactoryNG;

import evlator.klack.tablet.R;

/**
 * Overview screen. Keeps the loaded broadcasts until the local day or the ordered channel ids of
 * the current group change.
 */
public class OverviewActivity extends AbstractBroadcastActivty {

	/**
	 * False means the next refresh must scroll the raster to the time once.
	 */
	private boolean aScrolledToTime;

	/**
	 * False means the next refresh must also scroll to the begin once.
	 */
	private boolean aScrolledToBegin;

	@Override
	protected int getMainFrameLayoutId() {
		return R.layout.mainframe_overview;
	}

	@Override
	public KlackViewEnum getCurrentKlackView() {
		return KlackViewEnum.overview;
	}

	@Override
	protected void onShowKlackView(final KlackViewEnum klackView) {
		super.onShowKlackView(klackView);
		// showing?
		if (klackView == getCurrentKlackView()) {
			// let's clean our intent...
			final Intent intent = getIntent();
			// - remove genre/channelgroup
			intent.removeExtra("genre");
			// Dropping these extras makes the next refresh fall back to now, with no filter.
			intent.removeExtra("channelgroup");
			// - remove time
			intent.removeExtra("time");
			intent.removeExtra("timeUsed");
			// - show short message
			setShortMessage(intent, evlator.klack.base.R.string.textShortMessageFilterReset);
			// - scroll to time/begin
			aScrolledToTime = false;
			// Forces one scroll on the refresh that follows.
			aScrolledToBegin = false;
			// - hide the floating view
			hideFloating();
			// - hide the detail view
			hideMoreFrame(null);
			// - refresh views
			doRefresh();
		}
	}

	@Override
	protected void onTrackRasters() {
		// prepare the view track text
		ChannelGroup channelGroup = getCurrentChannelGroup();
		// Without a group, only the bare page name is tracked.
		if (channelGroup != null) {
			if (getSession().isCurrentUserChannelGroups()) {
				if (channelGroup == ChannelGroup.ALL_USER) {
					trackCurrentPageView(Uri.encode("\u00dcbersicht")
							+ "/SenderGruppe/Alle meine Sender");
				} else {
					trackCurrentPageView(Uri.encode("\u00dcbersicht")
							+ "/SenderGruppe/Meine Sender");
				}
			} else {
				// Group names are encoded because they may contain spaces or slashes. The id is
				// used when the group has no name.
				trackCurrentPageView(Uri.encode("\u00dcbersicht")
									 + "/Sendergruppe/" + (channelGroup.getName() != null ?
													         Uri.encode(channelGroup.getName()) :
															 channelGroup.getId()));
			}
		} else {
			trackCurrentPageView(Uri.encode("\u00dcbersicht"));
		}
	}

	@Override
	protected void onRefreshRasters() {
		// scroll handlers
		boolean scrollToTime;
		boolean scrollToBegin;
		// get intent
		final Intent intent = getIntent();
		// - get the time & used time
		int timeUsed = intent.getIntExtra("timeUsed", -1);
		int time = intent.getIntExtra("time", -1);
		// - align time to now (if we have no time, looks like we may need to
		// force time to avoid old times)
		if (time == -1) {
			// Fallback to now in whole seconds, cut to the full minute, e.g. 3725 becomes 3720.
			time = (int) (System.currentTimeMillis() / 1000L);
			// - normalize the time
			time -= time % 60;
		}
		// - check if we have a new time
		if (timeUsed == -1) {
			// - align the day
			timeUsed = BroadcastFactoryNG.alignLocalDay(time);
		}
		// -> align local day to ensure the day-to-date broadcasts are shown
		timeUsed = BroadcastFactoryNG.alignLocalDay(time);
		// we need the current channel group
		ChannelGroup channelGroup = getCurrentChannelGroup();
		// setup highlights
		if (aRasterHighlightView != null) {
			// Highlights reload only when the loaded set is for a different local day than time.
			boolean scrollHighlights = false;
			boolean reloadHighlights = false;
			// - highlights loaded, but for another day
			if ((aDataCurrentHighlights != null) && !aDataCurrentHighlights.isSameLocalDay(time)) {
				scrollHighlights = true;
				reloadHighlights = true;
			}
			// - highlights not loaded?
			if ((aDataCurrentHighlights == null) || reloadHighlights) {
				// - load the current request
				aDataCurrentHighlights = BroadcastDataNG.obtainHighlights(time);
				// - set the current dataset
				aRasterHighlightView.setData(aDataCurrentHighlights);
				// - reset scroll
				if (scrollHighlights) {
					// Scroll back only after a day change; a first load keeps the view's own
					// position.
					aRasterHighlightView.scrollToBegin();
				}
			}
			// apply filter for highlight
			if (channelGroup != null) {
				// ALL_MAIN means every channel, so the filter is cleared instead of being set to
				// its list.
				if (channelGroup == ChannelGroup.ALL_MAIN) {
					aRasterHighlightView.clearFilterChannels();
				} else {
					aRasterHighlightView.setFilterChannels(channelGroup.getChannels());
				}
			} else {
				// - unset the current group
				aRasterHighlightView.clearFilterChannels();
			}
		}
		// current setup
		scrollToTime = !aScrolledToTime;
		// Take the one-shot scroll requests, then mark them done so later refreshes don't jump
		// again until onShowKlackView clears the flags.
		scrollToBegin = !aScrolledToBegin;
		aScrolledToTime = true;
		aScrolledToBegin = true;
		// correct time & ensure time alignment to avoid obsolete broadcasts
		boolean reloadCurrent = false;
		// - already loaded?
		if (aDataCurrentBroadcasts != null) {
			// Day is compared with timeUsed, the aligned local-day value. If the day matches, the
			// data is kept only when the channel count and every id, in order, match the group.
			if (aDataCurrentBroadcasts.day == timeUsed) {
				// compare channel-ids
				short[] channelIds = channelGroup.getChannels();
				// - same channel count?
				if (aDataCurrentBroadcasts.rowCount == channelIds.length) {
					// - compare the channel-ids
					for (int x = 0; x < channelIds.length; x++) {
						// - channel differs?
						if (channelIds[x] != aDataCurrentBroadcasts.rowChannelIds[x]) {
							// -> (re-)load the broadcasts
							reloadCurrent = true;
							// One differing id, at the same position, is enough to reload the
							// whole day.
							break;
						}
					}
				} else {
					// -> (re-)load the broadcasts
					reloadCurrent = true;
				}
			} else {
				// -> scroll to the time
				scrollToTime = true;
				// -> reload the broadcasts
				reloadCurrent = true;
			}
		}
		// broadcast data?
		if ((aDataCurrentBroadcasts == null) || reloadCurrent) {
			// - load the channel view
			aDataCurrentBroadcasts = BroadcastDataNG.obtainProgramByStation(time, channelGroup.getChannels());
			// - set the current time data
			aRasterTimeView.setData(aDataCurrentBroadcasts);
			// - set the channel names
			aRasterChannelView.setData(aDataCurrentBroadcasts);
			// - set the current dataset
			aRasterBroadcastView.setData(aDataCurrentBroadcasts);
			// - scroll to the new time/begin
			scrollToTime = true;
		}
		// - scroll to time?
		if (scrollToTime || (aDataCurrentBroadcasts.date != time)) {
			// - ensure that time is corrected
			aDataCurrentBroadcasts.date = time;
			// - scroll to the time, always
			aRasterBroadcastView.scrollToTime(time, scrollToBegin);
			// - mark as scrolled
			aScrolledToTime = true;
			aScrolledToBegin = true;
		} else if (scrollToBegin) {
			// - scroll to begin?
			aRasterBroadcastView.scrollToBegin();
			// - mark as scrolled
			aScrolledToBegin = true;
		}
	}
}
