/*
 * Resolves the current channel group from intent extras, keeps the navigation bar's selection
 * state, and shows transient short messages in the TextView with id shortmessage. Short messages
 * travel two ways: static overloads write them into an Intent as extras (text, optional duration,
 * or a clear flag), and onRefresh reads those extras once and passes them to the private instance
 * setShortMessage(long, String). That method animates the view in and schedules an automatic clear
 * on a Handler. Nearly every public overload only forwards to one of these two private methods,
 * resolving a string resource first where needed. Subclasses also get lazy ViewStub inflation,
 * minute-rounded time selection and moving children between containers.
 */
package de.evlator.klack.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.widget.TextView;

import de.evlator.klack.model.ChannelGroup;
import de.evlator.klack.model.KlackViewEnum;
import de.evlator.klack.model.Time;
import de.evlator.klack.model.session.AbstractSession;
import de.evlator.klack.ui.NavigationBar;
import de.evlator.ui.animation.AnimationAdapter;
import de.evlator.ui.animation.TranslateAnimationUtils;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.CalendarUtil;

import evlator.klack.base.R;

public abstract class AbstractKlackActivity extends AbstractActivity {

	/**
	 * Intent extra keys for a pending short message: a clear flag, the message text, and a
	 * duration in milliseconds that is left out whenever the default SHORTTEXT_SHORT applies.
	 */
	public static final String EXTRA_SHORTTEXT_CLEAR = "_smc";
	public static final String EXTRA_SHORTTEXT_MESSAGE = "_smt";
	public static final String EXTRA_SHORTTEXT_DURATION = "_smd";

	/**
	 * Durations in milliseconds; SHORTTEXT_SHORT is the default and is never written as an extra.
	 */
	public static final long SHORTTEXT_SHORT = 2000L; //  2s
	public static final long SHORTTEXT_LONG = 5000L; //  5s
	public static final long SHORTTEXT_EXTRA_LONG = 10000L; // 10s

	static final String EXTRA_KLACKVIEW = "klackview";
	static final String EXTRA_CHANNELGROUP = "channelgroup";
	static final String EXTRA_CHANNEL = "channel";
	static final String EXTRA_GENRE = "genre";

	/**
	 * Time extras in seconds; onTimeSelected writes a minute-aligned value and removes the used
	 * and hint extras.
	 */
	static final String EXTRA_TIME_IN_SECONDS = "time";
	static final String EXTRA_TIME_IN_SECONDS_USED = "timeUsed";

	static final String EXTRA_TIME_HINT = "timeHint";
	static final String EXTRA_HIGHLIGHTS_TIME_IN_SECONDS = "highlightsTime";

	static final int LAYOUT_NONE = -1;
	static final int LAYOUT_KEEP = 0;

	private static final int REQUEST_CODE_FIRST = 0;
	/**
	 * REQUEST_CODE_LAST equals REQUEST_CODE_FIRST, so the range declared here holds the single
	 * code 0.
	 */
	static final int REQUEST_CODE_LAST = REQUEST_CODE_FIRST;

	/**
	 * A missing extra reads as 0, and any id other than -1 is looked up in the session. If that
	 * gives null, the session's default group is used. If that is still null and the id is nonzero
	 * (including -1), it falls back to ALL_USER or ALL_MAIN, depending on whether the session uses
	 * user channel groups. So an id of 0 with no default group returns null.
	 */
	ChannelGroup getCurrentChannelGroup() {
		final short lChannelGroupId = getIntent().getShortExtra(EXTRA_CHANNELGROUP, (short) 0);
		ChannelGroup lChannelGroup = null;

		// extra holds either -1 (no channel group restriction) or the current channel group
		final AbstractSession lSession = getSession();
		if (lChannelGroupId != -1) {
			lChannelGroup = lSession.getCurrentChannelGroup(lChannelGroupId);
		}

		if (lChannelGroup == null) {
			lChannelGroup = lSession.getCurrentDefaultChannelGroup();
		}

		if ((lChannelGroup == null) && (lChannelGroupId != 0)) {
			if (lSession.isCurrentUserChannelGroups()) {
				lChannelGroup = ChannelGroup.ALL_USER;
			} else {
				lChannelGroup = ChannelGroup.ALL_MAIN;
			}
		}

		return lChannelGroup;
	}

	/**
	 * Reads pending short-message extras once: a message takes precedence over a clear flag, and
	 * both are removed so a later refresh does not show the message again. The navigation bar is
	 * then invalidated so it redraws.
	 */
	@Override
	protected void onRefresh() {
		super.onRefresh();

		final Intent lIntent = getIntent();
		if (lIntent.hasExtra(EXTRA_SHORTTEXT_MESSAGE)) {
			// A missing duration falls back to SHORTTEXT_SHORT, because the intent encoder leaves
			// it out for that value.
			setShortMessage(lIntent.getLongExtra(EXTRA_SHORTTEXT_DURATION, SHORTTEXT_SHORT), lIntent.getStringExtra(EXTRA_SHORTTEXT_MESSAGE));
			//- remove these once they have been applied
			lIntent.removeExtra(EXTRA_SHORTTEXT_DURATION);
			lIntent.removeExtra(EXTRA_SHORTTEXT_MESSAGE);
		} else if (lIntent.getBooleanExtra(EXTRA_SHORTTEXT_CLEAR, false)) {
			lIntent.removeExtra(EXTRA_SHORTTEXT_CLEAR);
			clearShortMessage();
		}

		final NavigationBar lNavigationBar =
			ViewUtil.findViewByClass(findViewById(R.id.navigation), NavigationBar.class);

		if (lNavigationBar != null) lNavigationBar.invalidate();
	}

	public abstract KlackViewEnum getCurrentKlackView();

	protected abstract void onShowKlackView(KlackViewEnum pKlackView);

	/**
	 * Navigation items carry their KlackViewEnum as a tag under R.id.klackViewTag; items without
	 * such a tag only get their drawable state refreshed.
	 */
	public void onNavigationItemClick(View pView) {

		final Object lTag = pView.getTag(R.id.klackViewTag);
		if (lTag instanceof KlackViewEnum) {
			onShowKlackView((KlackViewEnum)lTag);
		}
		pView.refreshDrawableState();
	}

	/**
	 * Searches the bar first and then its more-bar container; returns false for a null view, a
	 * missing bar or a missing item.
	 */
	protected boolean isNavigationItemSelected(final KlackViewEnum pKlackView) {
		boolean lSelected = false;
		if (pKlackView != null) {
			final NavigationBar lNavigationBar =
				ViewUtil.findViewByClass(findViewById(R.id.navigation), NavigationBar.class);

			if (lNavigationBar == null) return false;
			View lNavigationItem;
			lNavigationItem = ViewUtil.findViewByTag(lNavigationBar, R.id.klackViewTag, pKlackView);
			if (lNavigationItem == null) {
				lNavigationItem = ViewUtil.findViewByTag(lNavigationBar.getMoreBarContainer(), R.id.klackViewTag, pKlackView);
			}

			if ((lNavigationItem != null) && (lNavigationItem.isSelected())) lSelected = true;
		}

		return lSelected;
	}

	/**
	 * With pClearAll, every selection is cleared first, and nothing more is done when pSelected is
	 * false. Otherwise only the matching item (bar first, then the more-bar container) gets
	 * pSelected. Without a navigation bar this does nothing.
	 */
	protected void setNavigationItemSelected(final KlackViewEnum pKlackView, final boolean pSelected, final boolean pClearAll) {
		final NavigationBar lNavigationBar =
			ViewUtil.findViewByClass(findViewById(R.id.navigation), NavigationBar.class);

		if (lNavigationBar != null) {
			if (pClearAll) {
				lNavigationBar.clearSelection();
				if (!pSelected) {
					return;
				}
			}
			if (pKlackView != null) {
				View lNavigationItem;
				lNavigationItem = ViewUtil.findViewByTag(lNavigationBar, R.id.klackViewTag, pKlackView);
				if (lNavigationItem == null) {
					lNavigationItem = ViewUtil.findViewByTag(lNavigationBar.getMoreBarContainer(), R.id.klackViewTag, pKlackView);
				}
				if (lNavigationItem != null) {
					lNavigationItem.setSelected(pSelected);
				}
			}
		}
	}

	/**
	 * Turns the intent into a clear request that onRefresh later acts on.
	 */
	public static Intent clearShortMessage(final Intent pIntent) {
		pIntent.removeExtra(EXTRA_SHORTTEXT_MESSAGE);
		pIntent.removeExtra(EXTRA_SHORTTEXT_DURATION);
		pIntent.putExtra(EXTRA_SHORTTEXT_CLEAR, true);
		return pIntent;
	}
	/**
	 * The Context overloads act only when pContext is an AbstractKlackActivity; any other context
	 * is ignored.
	 */
	public void clearShortMessage(final Context pContext) {
		if (pContext instanceof AbstractKlackActivity) {
			((AbstractKlackActivity)pContext).clearShortMessage();
		}
	}
	/**
	 * A negative duration with a null message makes the private setter hide the view.
	 */
	public void clearShortMessage() {
		setShortMessage(-1L, null);
	}
	public Intent setShortMessage(final Intent pIntent, final int pResId, final Object... pFormatParams) {
		return setShortMessage(this, pIntent, pResId, pFormatParams);
	}
	public void setShortMessage(final Context pContext, final int pResId, final Object... pFormatParams) {
		if (pContext instanceof AbstractKlackActivity) {
			((AbstractKlackActivity)pContext).setShortMessage(pResId, pFormatParams);
		}
	}
	public static Intent setShortMessage(final Context pContext, final Intent pIntent, final int pResId, final Object... pFormatParams) {
		return setShortMessage(pContext, pIntent, SHORTTEXT_SHORT, pResId, pFormatParams);
	}
	public void setShortMessage(final int pResId, final Object... pFormatParams) {
		setShortMessage(SHORTTEXT_SHORT, pResId, pFormatParams);
	}
	public static Intent setShortMessage(final Intent pIntent, final String pMessage) {
		return setShortMessage(pIntent, SHORTTEXT_SHORT, pMessage);
	}
	public static void setShortMessage(final Context pContext, final String pMessage) {
		if (pContext instanceof AbstractKlackActivity) {
			((AbstractKlackActivity)pContext).setShortMessage(pMessage);
		}
	}
	public void setShortMessage(final String pMessage) {
		setShortMessage(SHORTTEXT_SHORT, pMessage);
	}

	public Intent setShortMessage(final Intent pIntent, final long pDuration, final int pResId, final Object... pFormatParams) {
		return setShortMessage(this, pIntent, pDuration, pResId, pFormatParams);
	}
	/**
	 * With a null context, the resource cannot be resolved, so pIntent is returned unchanged, even
	 * if it is null.
	 */
	public static Intent setShortMessage(final Context pContext, final Intent pIntent, final long pDuration, final int pResId, final Object... pFormatParams) {
		Intent lIntent;
		if (pContext != null) {
			lIntent = setShortMessage(pIntent, pDuration, pContext.getString(pResId, pFormatParams));
		} else {
			lIntent = pIntent;
		}
		return lIntent;
	}
	public static void setShortMessage(final Context pContext, final long pDuration, final int pResId, final Object... pFormatParams) {
		if (pContext instanceof AbstractKlackActivity) {
			((AbstractKlackActivity)pContext).setShortMessage(pDuration, pResId, pFormatParams);
		}
	}
	public void setShortMessage(final long pDuration, final int pResId, final Object... pFormatParams) {
		setShortMessage(pDuration, getString(pResId, pFormatParams));
	}
	/**
	 * Same as the duration-first form; only the argument order differs.
	 */
	public static Intent setShortMessage(final Intent pIntent, final String pMessage, final long pDuration) {
		return setShortMessage(pIntent, pDuration, pMessage);
	}
	public static void setShortMessage(final Context pContext, final String pMessage, final long pDuration) {
		if (pContext instanceof AbstractKlackActivity) {
			((AbstractKlackActivity)pContext).setShortMessage(pDuration, pMessage);
		}
	}
	public void setShortMessage(final String pMessage, final long pDuration) {
		setShortMessage(pDuration, pMessage);
	}

	/**
	 * A null intent is replaced by a new one. A non-positive duration or a blank message turns it
	 * into a clear request. Otherwise the trimmed text is stored, and the duration is stored only
	 * when it differs from SHORTTEXT_SHORT. For example, 5000 stores a duration extra, while 2000
	 * removes any stale one.
	 */
	private static Intent setShortMessage(final Intent pIntent, final long pDuration, final String pMessage) {
		Intent lIntent = pIntent;
		if (lIntent == null) {
			lIntent = new Intent();
		}
		if ((pDuration <= 0L) || (pMessage == null) || (pMessage.trim().length() == 0)) {
			lIntent = clearShortMessage(lIntent);
		} else {
			lIntent.putExtra(EXTRA_SHORTTEXT_MESSAGE, pMessage.trim());
			if (pDuration != SHORTTEXT_SHORT) {
				lIntent.putExtra(EXTRA_SHORTTEXT_DURATION, pDuration);
			} else {
				lIntent.removeExtra(EXTRA_SHORTTEXT_DURATION);
			}
		}
		return lIntent;
	}

	/**
	 * Created lazily on the first shown message and then reused, so removeCallbacks can cancel the
	 * previous timeout.
	 */
	private Handler mShortMessageHandler;
	private Runnable mShortMessageCallback;
	/**
	 * Called off the main thread, it reposts itself through runOnUiThread and returns. A blank or
	 * null message slides a visible view out; otherwise the text is rendered as HTML, slid in if
	 * hidden, and auto-cleared after pDuration.
	 */
	private synchronized void setShortMessage(final long pDuration, final String pMessage) {

		//- ensure we're on the UI thread
		if (this.getMainLooper().getThread() != Thread.currentThread()) {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setShortMessage(pDuration, pMessage);
				}
			});
		} else {
			//- remove any currently active timers
			if ((mShortMessageHandler != null) && (mShortMessageCallback != null)) {
				mShortMessageHandler.removeCallbacks(mShortMessageCallback);
			}

			// Layouts without this view silently show nothing.
			final TextView lView = (TextView)findViewById(R.id.shortmessage);

			if (lView != null) {
				if ((pMessage == null) || (pMessage.trim().length() == 0)) {
					if (lView.getVisibility() == View.VISIBLE) {
						TranslateAnimationUtils.moveOutToSouth(lView, 0, new AnimationAdapter() {
							@Override
							public void onAnimationEnd(final Animation pAnimation) {
								lView.setVisibility(View.GONE);

								//- free the space
								lView.setText("");
							}
						});
					}
				} else {
					if (mShortMessageHandler == null) {
						//- create a new handler for all subsequent short messages
						mShortMessageHandler = new Handler(getMainLooper());
					}
					if (mShortMessageCallback == null) {
						//- create a callback function that will be added to the
						//  handler for all timeouts of short messages
						mShortMessageCallback = new Runnable() {
							@Override
							public void run() {
								clearShortMessage();
							}
						};
					}

					//- we need to clear any running animation first, as the
					//  visibility state hasn't changed but would block further
					//  animations!
					lView.clearAnimation();
					lView.setText(Html.fromHtml(pMessage.trim()));

					//- is it still invisible (hidden by default)?
					if (lView.getVisibility() == View.GONE) {
						//- make visible
						lView.setVisibility(View.VISIBLE);

						//- layouting required before animation gets started :/
						//  (at most the parent's width, natural height)
						lView.measure(
							View.MeasureSpec.makeMeasureSpec(
								((View)lView.getParent()).getWidth(),
								View.MeasureSpec.AT_MOST
							),
							0
						);

						//- now that we know the final height, animate upwards
						TranslateAnimationUtils.moveInFromSouth(lView, lView.getMeasuredHeight(), 0, null);
					}

					//- relayout, which might have occured from message changes
					lView.requestLayout();

					// Long.MAX_VALUE keeps the message until it is replaced or cleared explicitly.
					if (pDuration != Long.MAX_VALUE) {
						//- schedule/reschedule the clear function
						mShortMessageHandler.postDelayed(mShortMessageCallback, pDuration);
					}
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration pConfig) {
		super.onConfigurationChanged(pConfig);
		rearrange(pConfig);
	}

	/**
	 * Hook for subclasses to rearrange views for a configuration; it is empty here. It runs after
	 * configuration changes and after a stub is inflated.
	 */
	void rearrange(final Configuration pConfig) {
	}

	/**
	 * Searches pParent if it is given, otherwise the whole activity. A ViewStub found this way is
	 * inflated in place, and rearrange then runs with the current configuration so the new view is
	 * positioned.
	 */
	View findViewByIdInflated(final View pParent, final int pResId) {
		View lView;

		//- determine if the view shall be searched in a particular parent
		if (pParent != null) {
			lView = pParent.findViewById(pResId);
		} else {
			lView = findViewById(pResId);
		}

		//- determine if the view is a ViewStub
		if (lView instanceof ViewStub) {
			//- inflate it to ensure that it exists as its eventual type
			final ViewGroup.LayoutParams lLayoutParams = lView.getLayoutParams();
			lView = ((ViewStub)lView).inflate();
			// Copies the stub's layout params onto the inflated view.
			lView.setLayoutParams(lLayoutParams);

			rearrange(getResources().getConfiguration());
		}

		//- return the found or inflated view
		return lView;
	}

	public boolean isBrowserActivity() {
		return false;
	}

	public void hideFloating() {
	}

	/**
	 * Converts milliseconds to whole seconds, then drops the seconds past the minute. It stores
	 * the result, queues a confirmation short message in the intent, and refreshes.
	 */
	public void onTimeSelected(final long pTime) {
		//- round down to current minute (remove seconds and millis)
		int lTimeInSeconds = (int)(pTime / 1000L);
		// Worked example: 90061500 ms gives 90061 s; 90061 % 60 = 1, so the result is 90060 s.
		lTimeInSeconds -= lTimeInSeconds % 60;

		getIntent().putExtra(EXTRA_TIME_IN_SECONDS, lTimeInSeconds);
		getIntent().removeExtra(EXTRA_TIME_IN_SECONDS_USED);
		getIntent().removeExtra(EXTRA_TIME_HINT);
		setShortMessage(getIntent(), R.string.textShortMessageDateSelected, formatDateTimeSelection(lTimeInSeconds, null));
		doRefresh();
	}

	protected CharSequence formatDateTimeSelection(final int pTimeInSeconds, final Time pTimeHint) {
		return CalendarUtil.formatDayTimeSelection(this, pTimeInSeconds, pTimeHint);
	}

	/**
	 * Moves every child from one ViewGroup to another, keeping order and layout params. The
	 * destination takes the source's visibility, and the source is hidden. Nothing happens if
	 * either id is NO_ID, the source is missing or empty, or the destination is missing.
	 */
	final void moveChildren(final int pResIdFrom, final int pResIdTo) {
		if (pResIdFrom != View.NO_ID && pResIdTo != View.NO_ID) {
			final ViewGroup lFrom = (ViewGroup) findViewById(pResIdFrom);
			if (lFrom != null && lFrom.getChildCount() > 0) {
				final ViewGroup lTo = (ViewGroup) findViewById(pResIdTo);
				if (lTo != null) {
					final int lCount = lFrom.getChildCount();
					for (int i = 0; i < lCount; i++) {
						// Always takes index 0, because each removal shifts the remaining children
						// down.
						final View lChild = lFrom.getChildAt(0);
						lFrom.removeViewsInLayout(0, 1);
						lTo.addView(lChild, lChild.getLayoutParams());
					}
					lTo.setVisibility(lFrom.getVisibility());
					lFrom.setVisibility(View.GONE);
					lFrom.requestLayout();
				}
			}
		}
	}
}
