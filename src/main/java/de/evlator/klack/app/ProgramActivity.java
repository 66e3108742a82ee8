package de.evlator.klack.app;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import de.evlator.klack.model.Channel;
import de.evlator.klack.model.ChannelGroup;
import de.evlator.klack.model.Genre;
import de.evlator.klack.model.KlackViewEnum;
import de.evlator.klack.model.Time;
import de.evlator.klack.model.broadcast.BroadcastDataNG;
import de.evlator.klack.model.broadcast.BroadcastFactoryNG;
import de.evlator.klack.model.session.Session;
import de.evlator.klack.ui.CornerView;
import de.evlator.util.Helper;

import evlator.klack.tablet.R;

/**
 * Program screen. Only one filter is applied: genre before channel, channel before channel group.
 * The intent extras choose the data and the time.
 */
public class ProgramActivity extends AbstractBroadcastActivty {

	/**
	 * Set when this view is reselected. Consumed at the end of onRefreshRasters, so it scrolls the
	 * raster only once.
	 */
	private boolean aScrollReset;

	@Override
	protected int getMainFrameLayoutId() {
		return R.layout.mainframe_program;
	}

	@Override
	public KlackViewEnum getCurrentKlackView() {
		return KlackViewEnum.klack;
	}

	@Override
	protected void onActivityResume() {
		super.onActivityResume();
	}

	@Override
	protected void onShowKlackView(final KlackViewEnum klackView) {
		super.onShowKlackView(klackView);
		// activating us?
		if (klackView == KlackViewEnum.klack) {
			// let's clean our intent...
			final Intent intent = getIntent();
			// - remove channel/channelgroup
			intent.removeExtra("channel");
			intent.removeExtra("channelgroup");
			// - remove time
			intent.removeExtra("time");
			intent.removeExtra("timeUsed");
			// - remove genre
			intent.removeExtra("genre");
			// - scroll to time & highlight
			aScrollReset = true;
			// - show short message
			setShortMessage(intent, evlator.klack.base.R.string.textShortMessageFilterReset);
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
		Intent intent = getIntent();
		// The first matching filter is tracked and returns, so each refresh sends exactly one page
		// view.
		if (intent.hasExtra("genre")) {
			// -1 is only the default for a missing extra. An unknown id gives null and falls
			// through to the channel or group.
			Genre genre = getSession().getGenre(intent.getShortExtra("genre", (short) -1));
			if (genre != null) {
				trackCurrentPageView("Programm/Genre/" + (genre.getName() != null ?
				                                          Uri.encode(genre.getName()) :
				                                          genre.getId()));
				return;
			}
		}

		if (intent.hasExtra("channel")) {
			Channel channel = getSession().getChannelById(
					intent.getShortExtra("channel", (short) -1));
			if (channel != null) {
				trackCurrentPageView(
						"Programm/Sender/" + (channel.getName() != null ? Uri.encode(channel.getName()) : channel.getId()));
				return;
			}
		}

		ChannelGroup channelGroup = getCurrentChannelGroup();
		if (channelGroup != null) {
			if (getSession().isCurrentUserChannelGroups()) {
				if (channelGroup == ChannelGroup.ALL_USER) {
					trackCurrentPageView("Programm/SenderGruppe/Alle meine Sender");
				} else {
					trackCurrentPageView("Programm/SenderGruppe/Meine Sender");
				}
			} else {
				trackCurrentPageView(
						"Programm/Sendergruppe/" + (channelGroup.getName() != null ?
						                          Uri.encode(channelGroup.getName()) :
						                          channelGroup.getId()));
			}
		} else {
			trackCurrentPageView("Programm");
		}
	}

	@Override
	protected void onRefreshRasters() {
		// broadcast setup
		boolean reloadCurrent = false;
		boolean reloadHighlights = false;
		boolean scrollToBegin = aScrollReset;
		boolean scrollToTime = false;
		// current filter
		Genre genreCurrent;
		Channel channelCurrent;
		// get intent
		final Intent intent = getIntent();
		// - get session
		final Session session = getSession();
		// - use the used time?
		int currentTime = intent.getIntExtra("timeUsed", -1);
		// - we need a channel group
		ChannelGroup channelGroup = getCurrentChannelGroup();
		// - prepare genre
		genreCurrent = null;
		channelCurrent = null;
		// - the corner view
		CornerView cv;
		// - check current genre
		if (intent.hasExtra("genre")) {
			// - resolve the genre id to mask
			genreCurrent = session.getGenre(intent.getShortExtra("genre", (short) -1));
			// - check if found
			if (genreCurrent != null) {
				// - setup genre top
				cv = (CornerView) findViewById(R.id.klack_corner);
				// The corner view is optional in the layout.
				if (cv != null) {
					cv.setItem(genreCurrent);
					cv.setVisibility(View.VISIBLE);
				}
			}
		} else {
			// - setup klack top
			cv = (CornerView) findViewById(R.id.klack_corner);
			if (cv != null) {
				cv.setItem(null);
				cv.setVisibility(View.INVISIBLE);
			}
		}
		// - check current channel
		if (intent.hasExtra("channel")) {
			// - resolve the channel to id
			channelCurrent = session.getChannelById(intent.getShortExtra("channel", (short) -1));
			// - check if found
			if (channelCurrent != null) {
				// The channel takes the corner only if no genre made it visible above.
				cv = (CornerView) findViewById(R.id.klack_corner);
				// - only if no genre is shown in the corner
				if ((cv != null) && (cv.getVisibility() == View.INVISIBLE)) {
					// - set the channel image
					cv.setItem(channelCurrent);
					cv.setVisibility(View.VISIBLE);
				}
			}
		}
		// - check if we have a new time
		if (currentTime == -1) {
			// - get the current time -> we'll reset the scroll!
			currentTime = intent.getIntExtra("time", -1);
			// No timeUsed means a newly chosen time, so reset the scroll. If "time" is missing as
			// well, now (minute-aligned) is written back as timeUsed, so later refreshes reuse
			// that minute.
			scrollToBegin = true;
		}
		// - still no time? -> use now as fallback
		if (currentTime == -1) {
			// - do we have no time? -> use NOW (realtime) and eventually reset scrolling
			currentTime = (int) (System.currentTimeMillis() / 1000L);
			// - normalize the time
			currentTime -= currentTime % 60;
			// - update the intent
			intent.putExtra("timeUsed", currentTime);
			// - force the scroll update
			scrollToBegin = true;
		}
		// setup highlights
		if (aRasterHighlightView != null) {
			// - no highlight reload by default
			reloadHighlights = false;
			// - highlights loaded, but for another day
			if ((aDataCurrentHighlights != null) && !aDataCurrentHighlights.isSameLocalDay(currentTime)) {
				// -> scroll/reset the current
				scrollToBegin = true;
				// New local day: reload the highlights and scroll them back to the begin.
				reloadHighlights = true;
			}
			// - highlights not loaded?
			if ((aDataCurrentHighlights == null) || reloadHighlights) {
				// - load the current request
				aDataCurrentHighlights = BroadcastDataNG.obtainHighlights(currentTime);
				// - set the current dataset
				aRasterHighlightView.setData(aDataCurrentHighlights);
				// - reset scroll
				if (scrollToBegin) {
					aRasterHighlightView.scrollToBegin();
				}
			}
			// - set the mask
			aRasterHighlightView.setGenreMask(genreCurrent != null ? (1 << (genreCurrent.getId() - 1)) : 0);
		}
		// update current broadcasts?
		scrollToBegin = aScrollReset;
		// The highlight pass may have changed scrollToBegin. The broadcast raster starts again
		// from aScrollReset and adds scrolls only from the reload checks below.
		scrollToTime = aScrollReset;
		// - list broadcasts?
		if (aRasterBroadcastView != null) {
			// - set the time hint if present
			if (aRasterTimeView != null) {
				// - the current time hint & broadcast
				Time timeHint = null;
				// - parse the time-hint as int
				int timeHintOrd = intent.getIntExtra("timeHint", -1);
				// - parse the enum
				if (timeHintOrd != -1) {
					// - parse the hint-enum
					timeHint = Time.values()[timeHintOrd];
				}
				// - set the hint on the time
				aRasterTimeView.setTimeHint(timeHint);
			}
			// - swith by used filter
			if (genreCurrent != null) {
				// - reload required?
				reloadCurrent = false;
				// Genre data (type 6) is reused only for the same genre, the same local day and
				// the same channel ids, in order. Any difference reloads it and scrolls to the
				// time.
				if (aDataCurrentBroadcasts != null) {
					// - swith by type...
					if ((aDataCurrentBroadcasts.type != BroadcastDataNG.TYPE_BROADCAST_GENRE) || (aDataCurrentBroadcasts.genre != genreCurrent.getId())
					    || (aDataCurrentBroadcasts.day != BroadcastFactoryNG.alignLocalDay(currentTime))) {
						// -> reload the broadcasts
						reloadCurrent = true;
						scrollToTime = true;
					} else {
						// - validate channel group
						short[] channelIds = channelGroup != null ? channelGroup.getChannels() : Helper.EMPTY_SHORT_ARRAY;
						// - compare the channel-ids
						if (aDataCurrentBroadcasts.inChannelIds.length == channelIds.length) {
							// - compare the channel-ids
							if (!Helper.equals(channelIds, aDataCurrentBroadcasts.inChannelIds, 0, channelIds.length)) {
								// -> reload the broadcasts
								reloadCurrent = true;
								scrollToTime = true;
							}
						} else {
							// -> reload the broadcasts
							reloadCurrent = true;
							scrollToTime = true;
						}
					}
				}
			} else if (channelCurrent != null) {
				// - reload the broadcasts for the channel
				reloadCurrent = true;
				// - check for right broadcasts already shown
				if (aDataCurrentBroadcasts != null) {
					// - reload required?
					reloadCurrent = true;
					// - swith by type...
					if ((aDataCurrentBroadcasts.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION) && (aDataCurrentBroadcasts.rowChannelIds[0] == channelCurrent.getId())
					    && (aDataCurrentBroadcasts.day == BroadcastFactoryNG.alignLocalDay(currentTime))) {
						// -> no reload required
						reloadCurrent = false;
					}
					// - scroll to time only on reload
					scrollToTime = reloadCurrent;
				}
			} else {
				// - correct time & ensure time alignment
				if (aDataCurrentBroadcasts != null) {
					// - compare the current values (time is corrected already!)
					if (aDataCurrentBroadcasts.date == currentTime) {
						// - validate channel group
						short[] channelIds = channelGroup != null ? channelGroup.getChannels() : Helper.EMPTY_SHORT_ARRAY;
						// - already loaded?
						if (aDataCurrentBroadcasts.rowCount == channelIds.length) {
							// - compare the channel-ids
							if (!Helper.equals(channelIds, aDataCurrentBroadcasts.rowChannelIds, 0, channelIds.length)) {
								// -> (re-)load the broadcasts
								reloadCurrent = true;
								// -> reset first
								scrollToBegin = true;
							}
						} else {
							// -> (re-)load the broadcasts
							reloadCurrent = true;
							// -> reset first
							scrollToBegin = true;
						}
					} else {
						// -> time changed, (re-)load the broadcasts
						reloadCurrent = true;
					}
				}
			}
			// - broadcast data?
			if ((aDataCurrentBroadcasts == null) || reloadCurrent) {
				// Genre loads use the group's channels. The mask applied afterwards is bit id-1,
				// e.g. genre 3 gives 4; 0 means no genre.
				if (genreCurrent != null) {
					// - get the broadcast by Genre
					aDataCurrentBroadcasts = BroadcastDataNG.obtainProgramByGenre(currentTime,
					                                                              genreCurrent.getId(),
					                                                              channelGroup.getChannels());
					// - scroll to time & hightlight event
					scrollToTime = true;
					// - genre selected?
				} else if (channelCurrent != null) {
					// - set the station
					aDataCurrentBroadcasts = BroadcastDataNG.obtainProgramByStation(currentTime, channelCurrent.getId());
					// - scroll to time & hightlight event
					scrollToTime = true;
					// - channel selected?
				} else if (channelGroup != null) {
					// - set the station
					aDataCurrentBroadcasts = BroadcastDataNG.obtainCurrentNext(currentTime, channelGroup.getChannels());
					// - channel group/next +- times selected...
				} else {
					// - just erase the current data
					aDataCurrentBroadcasts = null;
				}
				// - set the current time data
				if (aRasterTimeView != null) {
					// The time and channel views are optional in the layout. Null data clears
					// them.
					aRasterTimeView.setData(aDataCurrentBroadcasts);
				}
				// - set the channel names
				if (aRasterChannelView != null) {
					aRasterChannelView.setData(aDataCurrentBroadcasts);
				}
				// - set the current dataset
				aRasterBroadcastView.setData(aDataCurrentBroadcasts);
			}
			// - set the shown genre
			aRasterBroadcastView.setGenreMask(genreCurrent != null ? (1 << (genreCurrent.getId() - 1)) : 0);
			// - broadcasts loaded?
			if (aDataCurrentBroadcasts != null) {
				// - scroll to time?
				if (scrollToTime || (aDataCurrentBroadcasts.date != currentTime)) {
					// - scroll to the time, always
					aRasterBroadcastView.scrollToTime(currentTime, scrollToBegin);
					// - ensure that time is corrected
					aDataCurrentBroadcasts.date = currentTime;
					// - mark the begin scroll as done
					scrollToBegin = false;
				}
				// - scroll/reset by default!
				if (scrollToBegin) {
					// Reached only when no time scroll happened, because that scroll already
					// consumed scrollToBegin.
					aRasterBroadcastView.scrollToBegin();
				}
			}
		}
		// - reset the scroll
		aScrollReset = false;
	}

	public void onCornerClicked(final View view) {
		// get intent
		final Intent intent = getIntent();
		// - but we have filters to remove?
		if (intent.hasExtra("channel")) {
			// Channel is checked first, so with both filters set the message names the channel.
			setShortMessage(intent, evlator.klack.base.R.string.textShortMessageChannelUnselected);
		} else if (intent.hasExtra("genre")) {
			setShortMessage(intent, evlator.klack.base.R.string.textShortMessageGenreUnselected);
		}
		// - remove channel/genre
		intent.removeExtra("channel");
		// Dropping timeUsed makes the next refresh read "time" or now, and scroll to the begin.
		intent.removeExtra("genre");
		// - remove time
		intent.removeExtra("timeUsed");
		// - refresh views
		doRefresh();
	}
}
