/*
 * Drives the tablet screen behaviour shared by the program activities: the navigation bar, the
 * floating pickers for channel groups, time and genres, and a "more" frame whose content can be
 * the channel list, login, the legal-notice web page or a broadcast detail page. Most state lives
 * in the activity's own Intent extras ("time", "timeUsed", "timeHint", "genre", "channel",
 * "channelgroup"). Selection handlers write these extras and then call doRefresh, and onRefresh
 * reads them back into the views. Detail data that is missing or partial is fetched through a
 * single BroadcastDataNG held in aDetailData, whose listener redraws the details as data arrives.
 * Login, logout, registration and remembering run in separate progress activities whose results
 * come back through onActivityResult.
 */
package de.evlator.klack.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import de.evlator.klack.model.BroadcastImageAdapter;
import de.evlator.klack.model.BroadcastImageHandler;
import de.evlator.klack.model.Channel;
import de.evlator.klack.model.ChannelGroup;
import de.evlator.klack.model.Genre;
import de.evlator.klack.model.KlackViewEnum;
import de.evlator.klack.model.ModificationResult;
import de.evlator.klack.model.RememberType;
import de.evlator.klack.model.Time;
import de.evlator.klack.model.WatchItemNG;
import de.evlator.klack.model.broadcast.BroadcastDataNG;
import de.evlator.klack.model.broadcast.BroadcastFactoryNG;
import de.evlator.klack.model.broadcast.BroadcastNG;
import de.evlator.klack.model.broadcast.IBroadcastDataNGListener;
import de.evlator.klack.model.session.ChannelGroupChannelAdapter;
import de.evlator.klack.model.session.FilteredChannelGroupChannelAdapter;
import de.evlator.klack.model.session.Session;
import de.evlator.klack.model.session.WatchItemManager;
import de.evlator.klack.model.youtube.YoutubeAdapter;
import de.evlator.klack.ui.AbstractBroadcastView;
import de.evlator.klack.ui.NavigationBar;
import de.evlator.klack.ui.WebView;
import de.evlator.ui.DateTimePickerView;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.ui.ViewPager;
import de.evlator.ui.animation.AlphaAnimationUtils;
import de.evlator.ui.animation.AnimationAdapter;
import de.evlator.ui.animation.TranslateAnimationUtils;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.SoftInputUtil;
import de.evlator.ui.util.TextLayoutHelper;
import de.evlator.ui.util.TextWatcherAdapter;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import evlator.klack.tablet.R;

/**
 * Base for the tablet activities; subclasses supply the per-screen layout through setupLayout and
 * inherit the frame, picker and result handling below.
 */
public abstract class AbstractTabletKlackActivity extends AbstractKlackActivity
{
	/**
	 * Extra keys that carry a broadcast's start time and id for opening its detail page.
	 */
	static final String EXTRA_SHOW_DETAIL_STARTTIME = "alarmBroadcastTime";
	static final String EXTRA_SHOW_DETAIL_ID = "alarmBroadcastId";

	/**
	 * Extra keys read back from the login and register progress activities; EXTRA_USERNAME is also
	 * put on the register intent so the name returns with the result.
	 */
	static final String EXTRA_USERNAME = "loginUsername";
	static final String EXTRA_LOGIN_MESSAGE = "loginMessage";

	/**
	 * Request codes run 1 to 4 above REQUEST_CODE_FIRST (0), so REQUEST_CODE_LAST equals
	 * REQUEST_CODE_REMEMBER; onActivityResult switches on these values.
	 */
	static final int REQUEST_CODE_LAST = 4;
	private static final int REQUEST_CODE_FIRST = 0;
	static final int REQUEST_CODE_LOGIN = REQUEST_CODE_FIRST + 1;
	static final int REQUEST_CODE_LOGOUT = REQUEST_CODE_FIRST + 2;
	static final int REQUEST_CODE_REGISTER = REQUEST_CODE_FIRST + 3;
	static final int REQUEST_CODE_REMEMBER = REQUEST_CODE_FIRST + 4;

	/**
	 * Lookup from a KlackViewEnum ordinal to the activity that shows that view; only the seven
	 * entries set in the static block are non-null, so every other enum value maps to null and
	 * onShowKlackView starts no activity for it.
	 */
	private static final Class<?>[] mActivityClasses = new Class[KlackViewEnum.values().length];
	static
	{
		mActivityClasses[KlackViewEnum.klack.ordinal()]		= ProgramActivity.class;
		mActivityClasses[KlackViewEnum.overview.ordinal()]	= OverviewActivity.class;
		mActivityClasses[KlackViewEnum.magazine.ordinal()]	= MagazineActivity.class;
		mActivityClasses[KlackViewEnum.highlights.ordinal()]= HighlightsActivity.class;
		mActivityClasses[KlackViewEnum.tvplaner.ordinal()]	= TVPlanerActivity.class;
		mActivityClasses[KlackViewEnum.myklack.ordinal()]	= SettingsActivity.class;
		mActivityClasses[KlackViewEnum.search.ordinal()]	= SearchActivity.class;
	}

	/**
	 * Inflates the main layout, marks this activity's navigation item, lets the subclass build its
	 * layout, then places the orientation-dependent containers before the keyboard watcher is
	 * attached.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate( savedInstanceState );

		setContentView(R.layout.main);

		// The current view's item is marked before setupLayout runs, so subclass layout code
		// already sees the navigation state.
		setNavigationItemSelected( getCurrentKlackView(), true, true );

		setupLayout();

		rearrange(getResources().getConfiguration());

		// =============================================================================================================

		final View contentView = (View) findViewById( R.id.mainframe ).getParent(); 
		// Detects the soft keyboard from the gap between the decor view and the content view after
		// each layout pass, and hides or restores the navigation bar to match.
		contentView.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener()
		{
		    @Override
		    public void onGlobalLayout()
		    {
		        //get the window here and its height and the viewheight
		    	final Window window = getWindow();
		    	if ( window != null )
		    	{
		    		final View decorView = window.getDecorView();
		    		if ( decorView != null )
		    		{
		    		    final int dVH = decorView.getHeight();
		    		    final int cVH = contentView.getHeight();
	
		    		    // Both heights are 0 before the first layout, and comparing them then
		    		    // would misread the keyboard state, so that pass is skipped.
		    		    if ( dVH != 0 && cVH != 0 )
		    		    {
		    		    	final View navigationBar = findViewById( R.id.navigation );
		    		    	final NavigationBar navigation = ViewUtil.findViewByClass( navigationBar, NavigationBar.class );

		    		    	// A non-null tag on the navigation bar turns this keyboard handling
		    		    	// off. A gap of more than 100 pixels counts as an open keyboard; for
		    		    	// example 1280 minus 700 gives 580, so the bar hides, while a gap of
		    		    	// 50 from status or system bars does not.
		    		    	if ( navigationBar.getTag() == null )
		    		    	{
		    		    		// handle soft keyboard
		    		    		if ( 100 < dVH - cVH )
		    		    		{
		    		    			if ( navigationBar.getVisibility() != View.GONE )
		    		    			{
		    		    				// Genres and the navigation "more" view are closed without
		    		    				// animation before the bar disappears, so no panel is left
		    		    				// anchored to a bar that is gone.
		    		    				onHideGenres( false );
		    		    				navigation.hideMoreView( false );

		    		    				navigation.getMoreView().setVisibility( View.GONE );
		    		    				navigationBar.setVisibility( View.GONE );
		    		    				navigationBar.requestLayout();
		    		    				View shortMessage = findViewById( R.id.shortmessage );
		    		    		    	if ( shortMessage != null )
		    		    		    	{
		    		    		    		shortMessage.requestLayout();
		    		    		    	}
		    		    			}
		    		    		}

		    		    		// soft keyboard hidden
		    		    		else
		    		    		{
		    		    			// The visibility checks in both branches keep repeated layout
		    		    			// callbacks from requesting layout again and again once the
		    		    			// state has already switched.
		    		    			if ( navigationBar.getVisibility() != View.VISIBLE )
		    		    			{
		    		    				navigationBar.setVisibility( View.VISIBLE );
		    		    				// Focus is cleared when the keyboard closes, so the field
		    		    				// that had it does not reopen the keyboard.
		    		    				SoftInputUtil.clearFocus( findViewById( R.id.mainframe ) );
		    		    				navigationBar.requestLayout();
		    		    				View shortMessage = findViewById( R.id.shortmessage );
		    		    		    	if ( shortMessage != null )
		    		    		    	{
		    		    		    		shortMessage.requestLayout();
		    		    		    	}
		    		    			}
		    		    		}
		    		    	}
		    		    }
		    		}
		    	}
		    }
		});
	}

	/**
	 * Copies the Intent extras and session state into whatever views the current layout has (genre
	 * list, channel groups, channel list, time label, login and logout buttons, alarm icon), then
	 * calls the base refresh. Each block is skipped when its view is absent.
	 */
	@Override
	protected void onRefresh()
	{
		final Intent intent = getIntent();
		final Session session = getSession();
		// The current channel group is looked up at most once; notChecked records whether that
		// lookup has already happened for the blocks that need it.
		ChannelGroup currentChannelGroup = null; boolean notChecked = true;

		// =============================================================================================================
		// genres

		View genresView = findViewById( R.id.container_genres );
		if ( genresView != null )
		{
			AdapterView<Adapter> genres = (AdapterView<Adapter>) ViewUtil.findViewByClass( genresView, AdapterView.class );
			if ( genres != null )
			{
				// A genre of -1 (no extra) clears the list selection; otherwise the genre id is
				// turned into an adapter position.
				short genreId = intent.getShortExtra( "genre", (short) -1 );
				if ( genreId == -1 )
				{
					genres.setSelection( -1 );
				}
				else
				{
					genres.setSelection( session.getGenreAdapter().getItemPosition( genreId ) );
				}
			}
		}
    
		// =============================================================================================================
		// channel groups

		AdapterView<Adapter> channelGroups = (AdapterView<Adapter>) ViewUtil.findViewByClass( findViewById( R.id.klack_channelgroups ), AdapterView.class );
		if ( channelGroups != null )
		{
			if ( notChecked )
			{
				currentChannelGroup = getCurrentChannelGroup();
				notChecked = false;
			}

			if ( currentChannelGroup != null )
			{
				channelGroups.setSelection( session.getCurrentAllChannelGroupAdapter().getItemPosition( currentChannelGroup ) );
			}
			else
			{
				channelGroups.setSelection( -1 );
			}
		}

		// The channel list is bound to the adapter of the current group, or to the default group's
		// adapter when none is set. It is wrapped in a filter adapter only when the layout has a
		// filter field.
		View channelsView = findViewById( R.id.listing_channels );
		if ( channelsView != null )
		{
			EditText channelsFilter = ViewUtil.findViewByClass( channelsView, EditText.class );
			AdapterView<Adapter> channels = (AdapterView<Adapter>) ViewUtil.findViewByClass( channelsView, AdapterView.class );
			if ( channels != null )
			{
				if ( notChecked )
				{
					currentChannelGroup = getCurrentChannelGroup();
					notChecked = false;
				}

				final ChannelGroupChannelAdapter adapter;
				if ( currentChannelGroup != null )
				{
					adapter = session.getCurrentChannelGroupChannelAdapter( currentChannelGroup.getId() );
				}
				else
				{
					adapter = session.getCurrentDefaultChannelGroupChannelAdapter();
				}
				if ( channelsFilter != null )
				{
					// An existing filter adapter is kept and only retargeted, so the filter text
					// typed so far survives the refresh.
					if ( channels.getAdapter() instanceof FilteredChannelGroupChannelAdapter )
					{
						( (FilteredChannelGroupChannelAdapter) channels.getAdapter() ).setAdapter( adapter );
					}
					else
					{
						channels.setAdapter( new FilteredChannelGroupChannelAdapter( adapter ) );
					}
				}
				else
				{
					channels.setAdapter( adapter );
				}
			}
		}

		TextView currentChannelGroupTextView = ViewUtil.findViewByClass( findViewById( R.id.textChannelGroupSelected ), TextView.class );
		if ( currentChannelGroupTextView != null )
		{
			if ( notChecked )
			{
				currentChannelGroup = getCurrentChannelGroup();
				notChecked = false;
			}

			if ( currentChannelGroup != null )
			{
				currentChannelGroupTextView.setText( Helper.selectNotNull( currentChannelGroup.getName(), "" ) );
			}
			else
			{
				currentChannelGroupTextView.setText( "" );
			}
		}

		TextView time = ViewUtil.findViewByClass( findViewById( R.id.textDateTimeSelected ), TextView.class );
		if ( time != null )
		{
			// The displayed time prefers "timeUsed", then "time", and otherwise falls back to now.
			int timeUsed = intent.getIntExtra( "timeUsed", -1 );
			if ( timeUsed == -1 )
			{
				timeUsed = intent.getIntExtra( "time", -1 );
			}
			if ( timeUsed == -1 )
			{
				timeUsed = (int) ( System.currentTimeMillis() / 1000 );
				// Rounds down to whole minutes: for example 1000000075 seconds minus 75 % 60 = 15
				// gives 1000000060. The value is stored as "timeUsed" with the Now hint, so later
				// refreshes show the same minute.
				timeUsed -= timeUsed % 60;
				intent.putExtra( "timeUsed", timeUsed );
				intent.putExtra( "timeHint", Time.Now.ordinal() );
			}

			Time timeType = null;
			// "timeHint" holds a Time ordinal and is only present when a handler has set it;
			// without it the formatter gets null.
			int timeTypeIndex = intent.getIntExtra( "timeHint", -1 );
			if ( timeTypeIndex != -1 )
			{
				timeType = Time.values()[ timeTypeIndex ];
			}
			time.setText( formatDateTimeSelection( timeUsed, timeType ) );
		}

		// =============================================================================================================

		final boolean hasSession = getSession().hasSession();

		View navigation_button_login = findViewById( R.id.navigation_button_login );
		if ( navigation_button_login != null )
		{
			if ( hasSession )
			{
				navigation_button_login.setVisibility( View.GONE );
			}
			else
			{
				navigation_button_login.setVisibility( View.VISIBLE );
				navigation_button_login.bringToFront();

				View content = getMoreFrameContent();
				// The login button is highlighted only while the login subframe is the visible
				// more-frame content.
				navigation_button_login.setSelected( content != null && content.getId() == R.id.subframe_login );
			}
		}

		View navigation_button_logout = findViewById( R.id.navigation_button_logout );
		if ( navigation_button_logout != null )
		{
			if ( hasSession )
			{
				navigation_button_logout.setVisibility( View.VISIBLE );
				navigation_button_logout.bringToFront();
			}
			else
			{
				navigation_button_logout.setVisibility( View.GONE );
			}
		}

		View navigation_button_channelgroup_mode = findViewById( R.id.navigation_button_channelgroup_mode );
		if ( navigation_button_channelgroup_mode != null )
		{
			navigation_button_channelgroup_mode.setSelected( session.isCurrentUserChannelGroups() );
		}

		// =============================================================================================================

		final NavigationBar navigation = ViewUtil.findViewByClass( findViewById( R.id.navigation ), NavigationBar.class );
		if ( navigation != null )
		{
			final View navigation_button_alarm = navigation.getItem( KlackViewEnum.alarm );
			if ( navigation_button_alarm != null )
			{
				final Drawable icon;
				if ( WatchItemManager.isAlarmEnabled( this ) )
				{
					icon = getResources().getDrawable( R.drawable.navigation_button_alarm );
				}
				else
				{
					icon = getResources().getDrawable( R.drawable.navigation_button_alarm_disabled );
				}
				// setCompoundDrawables uses the drawable's bounds as they are, so the bounds are
				// set to the intrinsic size first or the icon would not be drawn at its size.
				icon.setBounds( 0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight() );
				((TextView)navigation_button_alarm).setCompoundDrawables( null, icon, null, null );
				navigation.requestLayout();
				navigation_button_alarm.requestLayout();
			}
		}

		// =============================================================================================================

		channelsView = findViewById( R.id.listing_channels );
		// Binds the channel list adapter once more after the navigation updates, using the group
		// already resolved above.
		if ( channelsView != null )
		{
			EditText channelsFilter = ViewUtil.findViewByClass( channelsView, EditText.class );
			AdapterView<Adapter> channels = (AdapterView<Adapter>) ViewUtil.findViewByClass( channelsView, AdapterView.class );
			if ( channels != null )
			{
				if ( notChecked )
				{
					currentChannelGroup = getCurrentChannelGroup();
					notChecked = false;
				}

				final ChannelGroupChannelAdapter adapter;
				if ( currentChannelGroup != null )
				{
					adapter = session.getCurrentChannelGroupChannelAdapter( currentChannelGroup.getId() );
				}
				else
				{
					adapter = session.getCurrentDefaultChannelGroupChannelAdapter();
				}

				if ( channelsFilter != null )
				{
					if ( channels.getAdapter() instanceof FilteredChannelGroupChannelAdapter )
					{
						( (FilteredChannelGroupChannelAdapter) channels.getAdapter() ).setAdapter( adapter );
					}
					else
					{
						channels.setAdapter( new FilteredChannelGroupChannelAdapter( adapter ) );
					}
				}
				else
				{
					channels.setAdapter( adapter );
				}
			}
		}

		// =============================================================================================================

		rearrange(getResources().getConfiguration());

		// Placement runs again because content may have been inflated since onCreate, and the base
		// refresh runs last.
		super.onRefresh();
	}

	// =================================================================================================================

	protected void setupLayout()
	{
	}

	/**
	 * Returns null when the main frame is missing or is not a ViewGroup, so callers must check
	 * before adding children.
	 */
	protected ViewGroup getMainFrame()
	{
		View mainFrame = findViewById( R.id.mainframe );
		mainFrame = mainFrame instanceof ViewGroup ? mainFrame : null;
		return (ViewGroup) mainFrame;
	}

	/**
	 * Replaces all children of the main frame with the given layout and returns the frame, or null
	 * if there is none, in which case nothing is inflated.
	 */
	protected ViewGroup setMainFrame(int res)
	{
		final ViewGroup mainFrame = getMainFrame();
		if(mainFrame != null)
		{
			mainFrame.removeAllViews();
			View.inflate(this, res, mainFrame);
		}
		return mainFrame;
	}

	/**
	 * Handles a navigation item press. Some views toggle panels inside this activity (genres,
	 * alarm, legal notice, contact, channel list), and the rest switch to the activity registered
	 * for that view.
	 */
	@Override
	protected void onShowKlackView(final KlackViewEnum nextKlackView)
	{
		// The navigation "more" bar is closed on every press, including a press on the view
		// already shown.
		hideNavigationMoreBar();
		final KlackViewEnum prevKlackView = getCurrentKlackView();

		// Pressing the current view's own item changes nothing beyond closing that bar.
		if ( prevKlackView == nextKlackView )
		{
			return;
		}

		if ( nextKlackView == KlackViewEnum.exit )
		{
			startActivity( ExitActivity.createIntent( this ) );
			return;
		}
		// Klickt man "Genre", so werden die Genres vom unteren Rand hochgefahren (auch wenn bereits das FrameMore offen ist)
		else if ( nextKlackView == KlackViewEnum.genres )
		{
			// The genres item acts as a toggle: a second press slides the panel back down.
			if ( isNavigationItemSelected( nextKlackView ) )
			{
				onHideGenres( true );
			}
			else
			{
				onShowGenres();
			}
		}
		else if ( nextKlackView == KlackViewEnum.alarm )
		{
			// Flips the global alarm setting, tells the user watch-item observers about it and
			// refreshes, so the navigation icon switches between its enabled and disabled
			// drawables.
			boolean isAlarmEnabled = !WatchItemManager.isAlarmEnabled( this );
			WatchItemManager.setAlarmEnabled( this, isAlarmEnabled );
			getSession().aUserWatchItemsObservable.notifyChanged();

			setShortMessage( getIntent(), isAlarmEnabled ? evlator.klack.base.R.string.textShortMessageAlarmEnabled : evlator.klack.base.R.string.textShortMessageAlarmDisabled );

			doRefresh();

			return;
		}
		else if ( nextKlackView == KlackViewEnum.impressum )
		{
			// ... falls schon aktiv, so wird das FrameMore geschlossen
			View content = getMoreFrameContent();
			// The legal-notice web view toggles: if it is already the visible content, the frame
			// closes.
			if ( content != null && content.getId() == R.id.webview_impressum )
			{
				hideMoreFrame( null );
			}
			else if ( getMoreFrame() != null )
			{
				// The web view is inflated into the more frame on first use and reused after that;
				// tracking is recorded only when it is shown.
				content = inflateMoreFrameContent( R.id.webview_impressum, R.layout.webview );
				if ( content != null )
				{
					WebView.loadUrl( content, getString(R.string.user_agent_url_format, getString(evlator.klack.base.R.string.user_agent_uri_impressum)) );
					setNavigationItemSelected( KlackViewEnum.impressum, true, false );
					showMoreFrameContent( content );

					// analytics
					trackPageView( "Impressum" );
				}
			}

			return;
		}
		else if ( nextKlackView == KlackViewEnum.contact )
		{
			// The app version goes into the mail subject; the message is handed to whatever app
			// handles the mailto URI.
			Intent sendMail = new Intent( Intent.ACTION_VIEW, Uri.parse( "mailto:contact@mail.example?subject=Klack%20Android%20Tablet%20App%20(" + AbstractApplication.getAppVersion( this ) + ")" ) );

			try
			{
				startActivity( sendMail );

				// analytics
				trackPageView( "Kontakt" );
			}
			catch (ActivityNotFoundException e)
			{
				// Without a mail app, the failure is only logged and the method goes on to the
				// activity lookup below.
				Log.e( this, e );
			}
		}
		else if ( nextKlackView == KlackViewEnum.sender )
		{
			// ... falls schon aktiv, so wird das FrameMore geschlossen
			View content = getMoreFrameContent();
			// The channel list toggles in the same way as the legal notice; opening it first
			// slides the genre panel down.
			if ( content != null && content.getId() == R.id.listing_channels )
			{
				hideMoreFrame( null );
				return;
			}
			// ... sonst wird diese eingeblendet

			onHideGenres( true );
			// Returns only after the list has been shown; if the frame or content is missing,
			// control falls through to the activity lookup.
			if ( getMoreFrame() != null )
			{
				content = inflateMoreFrameContent( R.id.listing_channels, R.layout.subframe_channels );
				if ( content != null )
				{
					AdapterView<Adapter> channels = (AdapterView<Adapter>) ViewUtil.findViewByClass( content, AdapterView.class );
					EditText channelsFilter = ViewUtil.findViewByClass( content, EditText.class );
					if ( channels != null )
					{
						final ChannelGroup currentChannelGroup = getCurrentChannelGroup();
						final ChannelGroupChannelAdapter adapter;
						if ( currentChannelGroup != null )
						{
							adapter = getSession().getCurrentChannelGroupChannelAdapter( currentChannelGroup.getId() );
						}
						else
						{
							adapter = getSession().getCurrentDefaultChannelGroupChannelAdapter();
						}

						if ( channelsFilter != null )
						{
							if ( channels.getAdapter() instanceof FilteredChannelGroupChannelAdapter )
							{
								( (FilteredChannelGroupChannelAdapter) channels.getAdapter() ).setAdapter( adapter );
							}
							else
							{
								channels.setAdapter( new FilteredChannelGroupChannelAdapter( adapter ) );
							}
						}
						else
						{
							channels.setAdapter( adapter );
						}
					}

					setNavigationItemSelected( KlackViewEnum.sender, true, false );
					showMoreFrameContent( content );

					// analytics
					trackPageView( "Sender" );

					return;
				}
			}
		}

		// views backed by an own activity
		Class<?> cls = mActivityClasses[nextKlackView.ordinal()];
		// Starts the registered activity only when one exists and it is not the running class, so
		// the current screen never restarts itself.
		if ( cls != null && getClass() != cls && Activity.class.isAssignableFrom( cls ) )
		{
			NavigationBar navigation = ViewUtil.findViewByClass( findViewById( R.id.navigation ), NavigationBar.class );
			// Panels are closed before leaving, so they are not still open when the user comes
			// back to this activity.
			navigation.hideMoreView( false );

			hideFloating();

			// switch to new activity
			startActivity( createIntent( this, cls.asSubclass( Activity.class ) ) );
		}
	}

	/**
	 * Builds an explicit intent for another screen in this package and copies over the time,
	 * channel and channel group extras plus the current view's ordinal, so the next screen starts
	 * from the same selection. A genre extra is not copied.
	 */
	static Intent createIntent( final Context context, final Class<? extends Activity> activityClass )
	{
		final Intent intent = new Intent( context, activityClass );
		intent.setPackage( context.getPackageName() );

		if ( context instanceof Activity )
		{
			final Intent currentIntent = ((Activity) context).getIntent();
			if ( currentIntent != null )
			{
				// Each extra is copied only when present; a type default of -1 is never written
				// for an extra that was absent.
				if ( currentIntent.hasExtra( "time" ) )
				{
					intent.putExtra( "time", currentIntent.getIntExtra( "time", -1 ) );
				}
				if ( currentIntent.hasExtra( "channel" ) )
				{
					intent.putExtra( "channel", currentIntent.getShortExtra( "channel", (short) -1 ) );
				}
				if ( currentIntent.hasExtra( "channelgroup" ) )
				{
					intent.putExtra( "channelgroup", currentIntent.getShortExtra( "channelgroup", (short) -1 ) );
				}
			}
		}
		if ( context instanceof AbstractKlackActivity )
		{
			final KlackViewEnum currentKlackView = ((AbstractKlackActivity) context).getCurrentKlackView();
			if ( currentKlackView != null )
			{
				intent.putExtra( "klackview", currentKlackView.ordinal() );
			}
		}
		return intent;
	}

	// =================================================================================================================

	void rearrange(final Configuration configuration)
	{
		// Moves children between paired portrait and landscape containers. In each branch the
		// containers of the other orientation are passed first and those of the current one
		// second.
		super.rearrange(configuration);

		switch ( configuration.orientation )
		{
			case Configuration.ORIENTATION_PORTRAIT:
				moveChildren( R.id.frame_more_landscape, R.id.frame_more_portrait );
				moveChildren( R.id.broadcast_details_header_landscape, R.id.broadcast_details_header_portrait );
				moveChildren( R.id.broadcast_details_tabs_landscape, R.id.broadcast_details_tabs_portrait );
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				moveChildren( R.id.frame_more_portrait, R.id.frame_more_landscape );
				moveChildren( R.id.broadcast_details_header_portrait, R.id.broadcast_details_header_landscape );
				moveChildren( R.id.broadcast_details_tabs_portrait, R.id.broadcast_details_tabs_landscape );
				break;
		}
	}

	View getMoreFrame()
	{
		// A layout with a single frame_more uses it in both orientations; otherwise the container
		// for the current orientation is chosen.
		View frame = findViewById( R.id.frame_more );
		if ( frame == null )
		{
			if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
			{
				frame = findViewById( R.id.frame_more_landscape );
			}
			else
			{
				frame = findViewById( R.id.frame_more_portrait );
			}
		}
		return frame;
	}

	/**
	 * Returns the first child of the frame's content holder that is not a ViewStub and is VISIBLE,
	 * or null. Callers compare its id to find out which panel is open.
	 */
	View getMoreFrameContent()
	{
		View result = null;

		View frame = getMoreFrame();
		if ( frame != null )
		{
			frame = frame.findViewById( R.id.frame_more_content );
			if ( frame != null )
			{
				final int j = ((ViewGroup) frame).getChildCount();
				for ( int i = 0; i < j; i++ )
				{
					View c = ((ViewGroup) frame).getChildAt( i );
					if ( !(c instanceof ViewStub) && c.getVisibility() == View.VISIBLE )
					{
						result = c;
						break;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Lookup only: with a layout id of -1 nothing is inflated, so the result is null until the
	 * content exists.
	 */
	View inflateMoreFrameContent(int id)
	{
		return inflateMoreFrameContent(id, -1);
	}

	/**
	 * Looks up id inside the content holder and, when it is not found and a layout is given,
	 * inflates that layout into the holder.
	 */
	View inflateMoreFrameContent(int id, int layoutResId)
	{
		View add = null;

		final View frame = getMoreFrame();
		if(frame != null)
		{
			final View frameExtra = frame.findViewById(R.id.frame_more_content);
			if(frameExtra != null)
			{
				add = findViewByIdInflated(frameExtra, id);
				// The inflated layout is appended to the holder, so its root is the last child; it
				// gets the requested id so later lookups and the id checks in the callbacks find
				// it.
				if(add == null && layoutResId != -1)
				{
					View.inflate(frameExtra.getContext(), layoutResId, (ViewGroup)frameExtra);
					add = ((ViewGroup)frameExtra).getChildAt(((ViewGroup)frameExtra).getChildCount() - 1);
					add.setId(id);

					// Placement runs again so the new content goes into the container for the
					// current orientation, and onMoreFrameContentInflated then wires its listeners
					// once.
					rearrange(getResources().getConfiguration());

					onMoreFrameContentInflated(add);
				}
			}
		}

		return add;
	}

	/**
	 * Runs once for each newly inflated panel: the login panel is prefilled from the session, and
	 * the channel list's filter field is connected to onChannelFilterChanged.
	 */
	void onMoreFrameContentInflated(View view)
	{
		if(view.getId() == R.id.subframe_login)
		{
			((TextView)view.findViewById(R.id.myklackLoginUsername)).setText(Helper.selectNotNull(getSession().getUsername(), ""));

			// When a password is stored, the field shows fixed text instead of the real value, and
			// aHasOldPassword makes onLoginSubmit use the stored password.
			if(Helper.selectNotNull(getSession().getPassword(), "").length() > 0)
			{
				final TextView text = (TextView) view.findViewById(R.id.myklackLoginPassword);
				text.setText("0123456789");
				text.setOnFocusChangeListener(new View.OnFocusChangeListener()
				{
					private TextWatcher aTextWatcher;

					@Override
					public void onFocusChange(View view, boolean b)
					{
						// Losing focus without typing removes the watcher and puts the fixed text
						// back while the stored password is still in use.
						if (!b)
						{
							if (aTextWatcher != null)
							{
								((TextView) view).removeTextChangedListener(aTextWatcher);
							}

							if (aHasOldPassword)
							{
								((TextView) view).setText("0123456789");
							}
						}
						else
						{
							// Gaining focus clears the field first and only then adds the watcher,
							// so the clearing itself does not count as typing.
							if (aHasOldPassword)
							{
								((TextView) view).setText("");

								if (aTextWatcher == null)
								{
									aTextWatcher = new TextWatcherAdapter()
									{
										@Override
										public void beforeTextChanged( CharSequence s, int start, int count, int after )
										{
											// The first real edit removes this watcher and the
											// focus listener and marks the stored password as no
											// longer in use, so the typed text is sent from then
											// on.
											text.removeTextChangedListener( this );
											text.setOnFocusChangeListener( null );

											aHasOldPassword = false;
										}
									};
								}

								((TextView) view).addTextChangedListener( aTextWatcher );
							}
						}
					}
				});

				aHasOldPassword = true;
			}
		}
		else if(view.getId() == R.id.listing_channels)
		{
			// The filter field of the channel list hands every change to onChannelFilterChanged.
			ViewUtil.findViewByClass(view, EditText.class).addTextChangedListener(new TextWatcherAdapter()
			{
				@Override
				public void onTextChanged( CharSequence s, int start, int before, int count )
				{
					onChannelFilterChanged( s );
				}
			});
		}
	}

	/**
	 * True while the login password field stands for the session's stored password rather than for
	 * user input; register success and the first edit reset it.
	 */
	private boolean aHasOldPassword;

	/**
	 * Makes content the only visible panel in the more frame, adding it to the holder if it is not
	 * already a child, then shows the extra strip and the frame. Returns false when the frame or
	 * holder is missing.
	 */
	boolean showMoreFrameContent(final View content)
	{
		boolean result = false;

		final View frame = getMoreFrame();
		if ( frame != null )
		{
			final View frameExtra = frame.findViewById( R.id.frame_more_content );
			if ( frameExtra != null )
			{
				int j = ((ViewGroup) frameExtra).getChildCount();
				for ( int i = 0; i < j; i++ )
				{
					View c = ((ViewGroup) frameExtra).getChildAt( i );
					// Every other panel still shown is reported hidden before it is set to GONE,
					// so its navigation item is deselected and its keyboard closed.
					if ( c != content && !(c instanceof ViewStub) && c.getVisibility() != View.GONE )
					{
						onMoreFrameContentHidden( c );
						c.setVisibility( View.GONE );
					}
				}
				if ( ((ViewGroup) frameExtra).indexOfChild( content ) == -1 )
				{
					((ViewGroup) frameExtra).addView( content );
				}
				// The shown callback fires only on an actual change from not visible to visible.
				if ( content.getVisibility() != View.VISIBLE )
				{
					content.setVisibility( View.VISIBLE );
					onMoreFrameContentShown( content );
				}

				View extra = findViewById( R.id.frame_more_extra ); 
				if ( extra != null )
				{
					extra.setVisibility( View.VISIBLE );
				}

				frame.setVisibility( View.VISIBLE );

				result = true;
			}
		}

		return result;
	}

	protected void onMoreFrameContentShown(View view)
	{
	}

	/**
	 * Deselects the navigation item that matches the hidden panel and closes any soft keyboard
	 * inside it.
	 */
	protected void onMoreFrameContentHidden(View view)
	{
		if ( view.getId() == R.id.webview_impressum )
		{
			setNavigationItemSelected( KlackViewEnum.impressum, false, false );
		}
		else if ( view.getId() == R.id.webview_contact )
		{
			setNavigationItemSelected( KlackViewEnum.contact, false, false );
		}
		else if(view.getId() == R.id.listing_channels)
		{
			setNavigationItemSelected(KlackViewEnum.sender, false, false);
		}

		SoftInputUtil.hideSoftKeyboardRecursive( view );
	}

	/**
	 * Acts only while the frame is showing; it hides the frame, the current content (calling the
	 * hidden callback for it) and the extra strip. The view argument is not read.
	 */
	public void hideMoreFrame(final View view)
	{
		View frame = getMoreFrame();
		if ( frame != null && frame.getVisibility() != View.GONE )
		{
			frame.setVisibility( View.GONE );

			frame = getMoreFrameContent();
			if ( frame != null && frame.getVisibility() != View.GONE )
			{
				onMoreFrameContentHidden( frame );
				frame.setVisibility( View.GONE );
			}

			frame = findViewById( R.id.frame_more_extra ); 
			if ( frame != null )
			{
				frame.setVisibility( View.GONE );
			}
		}
	}

	public void onMoreFrameContentTabClicked(View view)
	{
		// A null view or a tab that is already selected leaves everything as it is.
		if ( view == null || view.isSelected() )
		{
			return;
		}

		// Tabs and tab contents are matched by position: selecting the tab at index i shows child
		// i of the frame's tabcontent and hides the rest, so both must be in the same order.
		ViewGroup container = (ViewGroup) view.getParent();
		int childIndex = container.indexOfChild( view ); 
		for ( int i = 0, j = container.getChildCount(); i < j; i++ )
		{
			container.getChildAt( i ).setSelected( i == childIndex );
		}

		final View frame = getMoreFrame();
		if ( frame != null )
		{
			container = (ViewGroup) frame.findViewById( android.R.id.tabcontent );
			for ( int i = 0, j = container != null ? container.getChildCount() : 0; i < j; i++ )
			{
				container.getChildAt( i ).setVisibility( childIndex == i ? View.VISIBLE : View.GONE );
			}
		}
	}

	/**
	 * Loads a detail tab lazily when it becomes visible, using the broadcast that onShowDetails
	 * stored as the content's tag; nothing happens for a content without that tag.
	 */
	public void onMoreFrameContentTabContentVisibilityChanged(final View view, final int visibility)
	{
		if ( visibility == View.VISIBLE )
		{
			final View content = getMoreFrameContent();
			if ( content.getTag() instanceof BroadcastNG )
			{
				final BroadcastNG broadcast = (BroadcastNG) content.getTag();
				final ViewGroup tabContents = (ViewGroup) content.findViewById( android.R.id.tabcontent );

				// Index 0 is the detail text and needs no loading, 1 is the video list and 2 is
				// the rebroadcast web page.
				switch ( tabContents.indexOfChild( view ) )
				{
					// details
					case 0:
						break;
					// youtube
					case 1:
						final AdapterView<YoutubeAdapter> adapterView = ViewUtil.findViewByClass( view, AdapterView.class );
						YoutubeAdapter adapter2 = (YoutubeAdapter) adapterView.getAdapter();
						// The video adapter is created once per view and reused; each time the tab
						// opens it searches for the lowercased title followed by " trailer", at
						// half the smallest screen size.
						if (adapter2 == null)
						{
							adapter2 = new YoutubeAdapter(this);
							adapterView.setAdapter( adapter2 );
						}
						if ( broadcast.title != null )
						{
							adapter2.update(this, broadcast.title.toLowerCase( Locale.GERMAN ) + " trailer", MetricUtil.measureSmallestScreenSize( this ) / 2);
						}
						break;
					// webview
					case 2:
						// The broadcast id is formatted into the repetition URI, which is then
						// wrapped in the user-agent URL format before loading.
						WebView.loadUrl( view, getString(R.string.user_agent_url_format, getString(evlator.klack.base.R.string.user_agent_uri_repetition, broadcast.id)) );
						break;
				}
			}
		}
	}

	/**
	 * Detail entry for a broadcast picked in a list; the marker is not used and the call counts as
	 * a user action.
	 */
	public boolean onShowDetails(final BroadcastNG broadcast, final AbstractBroadcastView.BroadcastMarker marker)
	{
		return onShowDetails( broadcast.id, broadcast.time, broadcast, false );
	}

	/**
	 * Fills the detail panel for a broadcast and shows it; returns false only when the panel
	 * cannot be inflated. nonUser is true for redraws from the data listener or after a remember
	 * result: these always rebuild the panel but do not start a fetch, reset the tab or scroll.
	 */
	protected boolean onShowDetails(long broadcastId, int broadcastTime, BroadcastNG broadcast, final boolean nonUser)
	{
		boolean result = false;
		int position = 0;

		final View frame = inflateMoreFrameContent( R.id.broadcast_details, R.layout.subframe_details );
		if ( frame != null )
		{
			trackPageView( "Details/" + broadcastId );

			// A user call for the broadcast already shown (same id in the panel's tag) only shows
			// the panel again without rebuilding it.
			if ( nonUser || frame.getTag() == null || ((BroadcastNG) frame.getTag()).id != broadcastId )
			{
				// no details available?
				boolean loading = false;
				// Details are fetched when no broadcast is given or only a partial one is held.
				if ( !nonUser && ( broadcast == null || ( broadcast.flags & BroadcastNG.FLAG_IS_PARTIAL ) != 0 ) )
				{
					// cleanup
					if ( aDetailData != null )
					{
						// The single pending request is dropped when it is for a different
						// broadcast or is not a detail request, so at most one detail load is
						// active.
						if ( ( aDetailData.type != BroadcastDataNG.TYPE_BROADCAST_DETAIL || aDetailData.broadcastId != broadcastId ) )
						{
							BroadcastFactoryNG.getInstance( this ).remove( aDetailData );
							aDetailData = null;
						}
					}

					if ( aDetailData != null )
					{
						broadcast = aDetailData.broadcast;
						// The request is enqueued again so its listener receives the rest of the
						// data, and loading stays true only while done is still 0 afterwards.
						if ( aDetailData.done == 0 )
						{
							// become listener?
							BroadcastFactoryNG.getInstance( this ).enqueue( aDetailData );

							// still running?
							if ( aDetailData.done == 0 )
							{
								loading = true;
							}
							else
							{
								loading = false;
							}
						}
					}
					else
					{
						if ( broadcast != null )
						{
							aDetailData = BroadcastDataNG.obtainDetails( broadcast );
						}
						else
						{
							aDetailData = BroadcastDataNG.obtainDetails( broadcastId, broadcastTime );
						}
						// The listener is added before enqueueing, so no update from the factory
						// is missed.
						aDetailData.addListener( aDetailDataListener );
						BroadcastFactoryNG.getInstance( this ).enqueue( aDetailData );

						if ( aDetailData.done == 0 )
						{
							loading = true;
						}
						else
						{
							broadcast = aDetailData.broadcast;
						}
					}
				}

				// update layout
				frame.setTag( broadcast );

				// webview?
				android.webkit.WebView webview = WebView.getWebView( frame );
				if ( webview != null )
				{
					webview.loadUrl( "about:blank" );
					webview.requestLayout();
				}
				
				// first tab!
				final ViewGroup tabs = (ViewGroup) findViewById( android.R.id.tabs );
				if ( !nonUser )
				{
					// select the first tab
					if ( tabs != null )
					{
						// position is 0, so a user call always opens the first tab and scrolls
						// every ScrollView back to the top.
						onMoreFrameContentTabClicked( tabs.getChildAt( position ) );
					}
					
					// scroll views
					for ( ScrollView i : ViewUtil.findViewsByClass( frame, ScrollView.class ) )
					{
						i.scrollTo( 0, 0 );
					}
				}
				if ( tabs != null )
				{
					// The third tab (index 2, rebroadcasts) is enabled only when the broadcast
					// carries FLAG_HAS_REBROADCAST.
					tabs.getChildAt( 2 ).setEnabled( broadcast != null && ( broadcast.flags & BroadcastNG.FLAG_HAS_REBROADCAST ) != 0 );
				}

				// title
				TextView title = (TextView) frame.findViewById( R.id.broadcast_details_title );
				if ( title != null )
				{
					title.setText( Helper.selectNotNull( broadcast != null ? broadcast.title : "", "" ) );
				}

				// time
				TextView timeStartEnd = (TextView) frame.findViewById( R.id.broadcast_details_time_start_end );
				if ( timeStartEnd != null )
				{
					if ( broadcast != null )
					{
						// An end time is shown only when it lies after the start; otherwise only
						// the start time is shown.
						if ( broadcast.time < broadcast.timeEnd )
						{
							timeStartEnd.setText( broadcast.getNormalizedTimeString() + "-" + broadcast.getNormalizedTimeEndString() );
						}
						else
						{
							timeStartEnd.setText( broadcast.getNormalizedTimeString() );
						}
					}
					else
					{
						timeStartEnd.setText( "" );
					}
				}

				// claim
				TextView claim = (TextView) frame.findViewById( R.id.broadcast_details_claim );
				if ( claim != null )
				{
					if ( broadcast != null && broadcast.hasExtra() )
					{
						claim.setText( broadcast.getExtra() );
					}
					else
					{
						claim.setText( "" );
					}
				}

				// channel logo
				ScaleFitImageView channelLogo = (ScaleFitImageView) frame.findViewById( R.id.broadcast_details_channel_image );
				if ( channelLogo != null )
				{
					Drawable drawable = null;
					if ( broadcast != null )
					{
						Channel channel = getSession().getChannelById( broadcast.channelId );
						if ( channel != null )
						{
							// The old drawable is handed in, presumably so it can be reused; the
							// logo is cleared when the channel is unknown.
							drawable = channel.getCroppedDrawable( this, channelLogo.getDrawable() );
						}
					}

					channelLogo.setImageDrawable( drawable );
				}

				// channel name
				TextView channelName = (TextView) frame.findViewById( R.id.broadcast_details_channel_text );
				if ( channelName != null )
				{
					Channel channel = null;
					if ( broadcast != null )
					{
						channel = getSession().getChannelById( broadcast.channelId );
					}
					if ( channel != null )
					{
						channelName.setText( Helper.selectNotEmpty(channel.getName(), "") );
					}
					else
					{
						channelName.setText( "" );
					}
				}

				// date
				TextView date = (TextView) frame.findViewById( R.id.broadcast_details_time_date );
				if ( date != null )
				{
					if ( broadcast != null )
					{
						date.setText( broadcast.getNormalizedDateString() );
					}
					else
					{
						date.setText( "" );
					}
				}

				// screenshots
				View details_image = frame.findViewById( R.id.broadcast_details_gallery );
				final View details_image_page = frame.findViewById( R.id.broadcast_details_gallery_page );
				if ( details_image != null )
				{
					final AdapterView<BroadcastImageAdapter> adapterView = ViewUtil.findViewByClass( details_image, AdapterView.class );
					if ( adapterView != null )
					{
						BroadcastImageAdapter adapter = adapterView.getAdapter();
						// The gallery adapter and its listeners are set up only the first time;
						// later calls just hand the new broadcast to the existing adapter.
						if ( adapter == null )
						{
							adapter = new BroadcastImageAdapter();

							if ( details_image_page != null )
							{
								final TextView details_image_page_text = ViewUtil.findViewByClass( details_image_page, TextView.class );
								final BroadcastImageAdapter galleryAdapter = adapter;
								adapter.registerDataSetObserver( new DataSetObserver()
								{
									@Override
									public void onChanged()
									{
										int count = galleryAdapter.getCount();
										int position = adapterView.getSelectedItemPosition();
										// The page label shows only with more than one image and a
										// selection; for example position 1 of 3 reads "2 von 3".
										if ( galleryAdapter.getCount() > 1 && position >= 0 )
										{
											details_image_page_text.setText( ( position + 1 ) + " von " + count );

											details_image_page.setVisibility( View.VISIBLE );
										}
										else
										{
											details_image_page.setVisibility( View.GONE );
										}
									}
								});

								adapterView.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
								{
									@Override
									public void onItemSelected( AdapterView<?> parent, View view, int position, long id )
									{
										if ( parent.getCount() > 1 )
										{
											details_image_page_text.setText( ( position + 1 ) + " von " + parent.getCount() );

											details_image_page.setVisibility( View.VISIBLE );
										}
										else
										{
											details_image_page.setVisibility( View.GONE );
										}
									}

									@Override
									public void onNothingSelected( AdapterView<?> parent )
									{
										details_image_page.setVisibility( View.GONE );
									}
								});
							}

							// The broadcast is set before the adapter is attached, so the first
							// layout already has its images.
							adapter.setBroadcast( this, broadcast, loading );

							if ( adapterView instanceof ViewPager )
							{
								// The first two ImageViews in the page view become the previous
								// and next buttons, so that view needs at least two ImageViews.
								Iterator<ImageView> it = ViewUtil.findViewsByClass( details_image_page, ImageView.class ).iterator();
								it.next().setOnClickListener( new View.OnClickListener()
								{
									@Override
									public void onClick( View view )
									{
										( (ViewPager) adapterView ).doPagingPrevious();
									}
								});
								it.next().setOnClickListener( new View.OnClickListener()
								{
									@Override
									public void onClick( View view )
									{
										( (ViewPager) adapterView ).doPagingNext();
									}
								});

								adapterView.setOnItemClickListener( new AdapterView.OnItemClickListener()
								{
									@Override
									public void onItemClick( AdapterView<?> parent, View view, int position, long id )
									{
										( (ViewPager) parent ).doPagingNext();
									}
								});

								// An empty click handler makes the page strip clickable, so taps
								// on it do not reach the views beneath.
								details_image_page.setOnClickListener( new View.OnClickListener()
								{
									@Override
									public void onClick( View v )
									{
									}
								});
							}
							adapterView.setAdapter( adapter );
						}
						else
						{
							adapter.setBroadcast( this, broadcast, loading );
						}
					}
				}
				else if ( details_image_page != null )
				{
					details_image_page.setVisibility( View.GONE );
				}

				// image progress
				View details_image_progress = frame.findViewById( R.id.broadcast_details_image_progress );
				details_image = frame.findViewById( R.id.broadcast_details_image );
				if ( details_image != null )
				{
					Object tag = null;
					if ( broadcast != null )
					{
						if ( !loading )
						{
							// The image tag is whichever of imageDetail, image or genres
							// Helper.selectNotNull picks, and stays null while loading.
							tag = Helper.selectNotNull( broadcast.imageDetail, broadcast.image, broadcast.genres );
						}
					}
					// Compared by reference, so the drawable is only reloaded when the source
					// object changes.
					if ( details_image.getTag() != tag )
					{
						final Drawable drawable;
						if ( tag == null )
						{
							drawable = null;
						}
						else if ( broadcast == null )
						{
							drawable = getResources().getDrawable( R.drawable.broadcast_details_empty_cover );
						}
						else
						{
							drawable = BroadcastImageHandler.getInstance( frame ).getDrawable( broadcast, false, true );
						}

						if ( details_image instanceof ScaleFitImageView )
						{
							((ScaleFitImageView) details_image).setImageDrawable( drawable );
						}
						else if ( details_image instanceof ImageView )
						{
							((ImageView) details_image).setImageDrawable( drawable );
						}
						// The spinner shows only while loading with no broadcast object at all.
						details_image_progress.setVisibility( loading && broadcast == null ? View.VISIBLE : View.GONE );

						details_image.setTag( tag );
					}
				}
				else if ( details_image_progress != null )
				{
					details_image_progress.setVisibility( View.GONE );
				}

				// description
				View progress_description = frame.findViewById( R.id.broadcast_details_description_progress );
				TextView description = (TextView) frame.findViewById( R.id.broadcast_details_description );
				if ( description != null )
				{
					// A description shows as soon as it is present; without one, placeholder text
					// appears once loading has ended, and the progress view shows while loading.
					if ( broadcast != null && broadcast.description != null )
					{
						description.setText( broadcast.description );
						description.setVisibility( View.VISIBLE );
						if ( progress_description != null )
						{
							progress_description.setVisibility( View.GONE );
						}
					}
					else if ( !loading )
					{
						description.setText( "Keine Beschreibung vorhanden" );
						description.setVisibility( View.VISIBLE );
						if ( progress_description != null )
						{
							progress_description.setVisibility( View.GONE );
						}
					}
					else
					{
						description.setVisibility( View.GONE );
						if ( progress_description != null )
						{
							progress_description.setVisibility( View.VISIBLE );
						}
					}
				}
				else if ( progress_description != null )
				{
					progress_description.setVisibility( View.GONE );
				}

				// facts
				TextView facts = (TextView) frame.findViewById( R.id.broadcast_details_facts_text );
				if ( facts != null )
				{
					if ( broadcast != null && broadcast.facts != null )
					{
						facts.setText( broadcast.facts );
						facts.setVisibility( View.VISIBLE );
					}
					else
					{
						facts.setText( "" );
						facts.setVisibility( View.GONE );
					}
				}

				// has_facts becomes true if the facts text or any feature icon after it is
				// visible; the rating icon is left out, so a rating alone does not show the facts
				// container.
				boolean has_facts = false;
				has_facts = ( has_facts || ( facts != null && facts.getVisibility() != View.GONE ) );

				// rating; does not count as a fact
				View rating = frame.findViewById( R.id.broadcast_details_facts_rating );
				if ( rating != null )
				{
					// The masked rating bits are both the test and the image level; for example a
					// masked value of 3 selects level 3 of a level-list drawable.
					if ( broadcast != null && ( broadcast.flags & BroadcastNG.MASK_RATING ) > 0 )
					{
						if ( rating instanceof ImageView )
						{
							((ImageView) rating).setImageLevel( broadcast.flags & BroadcastNG.MASK_RATING );
						}
						rating.setVisibility( View.VISIBLE );
					}
					else
					{
						rating.setVisibility( View.GONE );
					}
				}

				// 16:9 ...
				rating = frame.findViewById( R.id.broadcast_details_facts_is_16_9 );
				if ( rating != null )
				{
					if ( broadcast != null && ( broadcast.flags & BroadcastNG.FLAG_IS_WIDESCREEN ) != 0 )
					{
						rating.setVisibility( View.VISIBLE );
					}
					else
					{
						rating.setVisibility( View.GONE );
					}
				}
				has_facts = ( has_facts || ( rating != null && rating.getVisibility() != View.GONE ) );

				// is black and white ...
				rating = frame.findViewById( R.id.broadcast_details_facts_is_black_and_white );
				if ( rating != null )
				{
					if ( broadcast != null && ( broadcast.flags & BroadcastNG.FLAG_IS_BLACK_WHITE ) != 0 )
					{
						rating.setVisibility( View.VISIBLE );
					}
					else
					{
						rating.setVisibility( View.GONE );
					}
				}
				has_facts = ( has_facts || ( rating != null && rating.getVisibility() != View.GONE ) );

				// is dolby ...
				rating = frame.findViewById( R.id.broadcast_details_facts_is_dolby );
				if ( rating != null )
				{
					if ( broadcast != null && ( broadcast.flags & BroadcastNG.FLAG_IS_DOLBY ) != 0 )
					{
						rating.setVisibility( View.VISIBLE );
					}
					else
					{
						rating.setVisibility( View.GONE );
					}
				}
				has_facts = ( has_facts || ( rating != null && rating.getVisibility() != View.GONE ) );

				// is dual channel ...
				rating = frame.findViewById( R.id.broadcast_details_facts_is_dual_channel );
				if ( rating != null )
				{
					if ( broadcast != null && ( broadcast.flags & BroadcastNG.FLAG_IS_DUAL_CHANNEL ) != 0 )
					{
						rating.setVisibility( View.VISIBLE );
					}
					else
					{
						rating.setVisibility( View.GONE );
					}
				}
				has_facts = ( has_facts || ( rating != null && rating.getVisibility() != View.GONE ) );

				// is hd ...
				rating = frame.findViewById( R.id.broadcast_details_facts_is_hd );
				if ( rating != null )
				{
					if ( broadcast != null && ( broadcast.flags & BroadcastNG.FLAG_IS_HDTV ) != 0 )
					{
						rating.setVisibility( View.VISIBLE );
					}
					else
					{
						rating.setVisibility( View.GONE );
					}
				}
				has_facts = ( has_facts || ( rating != null && rating.getVisibility() != View.GONE ) );

				// is live ...
				rating = frame.findViewById( R.id.broadcast_details_facts_is_live );
				if ( rating != null )
				{
					if ( broadcast != null && ( broadcast.flags & BroadcastNG.FLAG_IS_LIVE ) != 0 )
					{
						rating.setVisibility( View.VISIBLE );
					}
					else
					{
						rating.setVisibility( View.GONE );
					}
				}
				has_facts = ( has_facts || ( rating != null && rating.getVisibility() != View.GONE ) );

				// is stereo ...
				rating = frame.findViewById( R.id.broadcast_details_facts_is_stereo );
				if ( rating != null )
				{
					if ( broadcast != null && ( broadcast.flags & BroadcastNG.FLAG_IS_STEREO ) != 0 )
					{
						rating.setVisibility( View.VISIBLE );
					}
					else
					{
						rating.setVisibility( View.GONE );
					}
				}
				has_facts = ( has_facts || ( rating != null && rating.getVisibility() != View.GONE ) );

				// is subtitle ...
				rating = frame.findViewById( R.id.broadcast_details_facts_is_subtitle );
				if ( rating != null )
				{
					if ( broadcast != null && ( broadcast.flags & BroadcastNG.FLAG_IS_SUBTITLE ) != 0 )
					{
						rating.setVisibility( View.VISIBLE );
					}
					else
					{
						rating.setVisibility( View.GONE );
					}
				}
				has_facts = ( has_facts || ( rating != null && rating.getVisibility() != View.GONE ) );

				// is audio-comment...
				rating = frame.findViewById( R.id.broadcast_details_facts_is_audio_comment );
				if ( rating != null )
				{
					if ( broadcast != null && ( broadcast.flags & BroadcastNG.FLAG_IS_AUDIO_COMMENT ) != 0 )
					{
						rating.setVisibility( View.VISIBLE );
					}
					else
					{
						rating.setVisibility( View.GONE );
					}
				}
				has_facts = ( has_facts || ( rating != null && rating.getVisibility() != View.GONE ) );

				// node: show/hide facts container
				rating = frame.findViewById( R.id.broadcast_details_facts_container );
				if ( rating != null )
				{
					rating.setVisibility( has_facts ? View.VISIBLE : View.GONE );
				}

				// actors
				if ( broadcast != null && broadcast.actors != null )
				{
					View actorView = frame.findViewById( R.id.broadcast_details_actors_container );
					if ( actorView != null )
					{
						actorView.setVisibility( View.VISIBLE );
					}
					TextView actorTextView = (TextView) frame.findViewById( R.id.broadcast_details_actors_text );
					if ( actorTextView != null )
					{
						actorTextView.setText( "Schauspieler: " + broadcast.actors );
					}
				}
				else
				{
					View actorView = frame.findViewById( R.id.broadcast_details_actors_container );
					if ( actorView != null )
					{
						actorView.setVisibility( View.GONE );
					}
					TextView actorView2 = (TextView) frame.findViewById( R.id.broadcast_details_actors_text );
					if ( actorView2 != null )
					{
						actorView2.setText( "" );
					}
				}

				// director
				if ( broadcast != null && broadcast.director != null )
				{
					View directorView = frame.findViewById( R.id.broadcast_details_director_container );
					if ( directorView != null )
					{
						directorView.setVisibility( View.VISIBLE );
					}
					TextView directorTextView = (TextView) frame.findViewById( R.id.broadcast_details_director_text );
					if ( directorTextView != null )
					{
						directorTextView.setText( "Regie: " + broadcast.director );
					}
				}
				else
				{
					View directorView = frame.findViewById( R.id.broadcast_details_director_container );
					if ( directorView != null )
					{
						directorView.setVisibility( View.GONE );
					}
					TextView directorView2 = (TextView) frame.findViewById( R.id.broadcast_details_director_text );
					if ( directorView2 != null )
					{
						directorView2.setText( "" );
					}
				}

				// remembers
				View remember = frame.findViewById( R.id.broadcast_details_toggle_remember );
				if ( remember != null )
				{
					// The remember button shows only for broadcasts that start later than now,
					// with now converted to remote time, so past broadcasts cannot be remembered.
					if (
						broadcastTime >= 0
							&&
						broadcastTime > BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote( (int)( System.currentTimeMillis() / 1000 ) )
						)
					{
						WatchItemNG watchItem = null;
						if ( broadcast != null )
						{
							// Whether the broadcast is already remembered is looked up by
							// broadcastId in the user's watch items.
							watchItem = getSession().getUserWatchItemById( broadcastId );
						}
						if ( watchItem != null )
						{
							((TextView) remember).setText( "Gemerkt" );
							remember.setSelected( true );
						}
						else
						{
							((TextView) remember).setText( "Merken" );
							remember.setSelected( false );
						}

						remember.setVisibility( View.VISIBLE );
						// The button carries the broadcast so onBroadcastRemember(View) can read
						// it back from the tag.
						remember.setTag( broadcast );
					}
					else
					{
						remember.setVisibility( View.GONE );
						remember.setTag( null );
					}
				}

				// remember container
				remember = findViewById( R.id.broadcast_details_remember );
				// The remember and share pickers start closed whenever the details are rebuilt.
				if ( remember != null )
				{
					remember.setVisibility( View.GONE );
				}

				// share
				remember = frame.findViewById( R.id.broadcast_details_toggle_share );
				if ( remember != null )
				{
					remember.setSelected( false );
					remember.setTag( broadcast );
				}

				// share container
				remember = frame.findViewById( R.id.broadcast_details_share );
				if ( remember != null )
				{
					remember.setVisibility( View.GONE );
				}

				// ok, we still have data to show
				result = true;
				// The panel is shown before being scrolled to the top.
				showMoreFrameContent( frame );

				// scroll to top
				final View view = ViewUtil.findViewByClass( frame, ScrollView.class );
				if ( frame != null )
				{
					frame.scrollTo( 0, 0 );
				}
			}

			else
			{
				showMoreFrameContent( frame );
				result = true;
			}
		}

		return result;
	}

	// =================================================================================================================
	// details loading

	private BroadcastDataNG aDetailData;

	/**
	 * Every update, failure or finish of the detail request redraws the panel from aDetailData
	 * with nonUser true, so partial data appears as it comes in.
	 */
	private IBroadcastDataNGListener aDetailDataListener = new IBroadcastDataNGListener()
	{
		@Override
		public void onBroadcastDataUpdate( BroadcastDataNG data )
		{
			onShowDetails( aDetailData.broadcastId, aDetailData.date, aDetailData.broadcast, true );
		}

		@Override
		public void onBroadcastDataStart(BroadcastDataNG data)
		{
		}

		@Override
		public void onBroadcastDataFailed( BroadcastDataNG data, String message )
		{
			onShowDetails( aDetailData.broadcastId, aDetailData.date, aDetailData.broadcast, true );
		}

		@Override
		public void onBroadcastDataDone( BroadcastDataNG data )
		{
			onShowDetails( aDetailData.broadcastId, aDetailData.date, aDetailData.broadcast, true );
		}
	};

	// =================================================================================================================
	// channel groups selection

	public void onHideChannelGroups(View view)
	{
		// Fades the channel group list out and resets its scroll position once the fade ends, so
		// it opens at the top next time.
		final View container = findViewById( R.id.klack_channelgroups ); 
		if ( container != null && container.getVisibility() == View.VISIBLE )
		{
			AnimationAdapter animationListener = new AnimationAdapter()
			{
				@Override
				public void onAnimationEnd(Animation animation)
				{
					container.scrollTo( 0, 0 );
		        	container.setVisibility( View.GONE );
				}
			};

			AlphaAnimationUtils.fadeOut( container, animationListener );
		}
	}

	/**
	 * Shows the channel group list and closes the date picker, time list, genre panel and
	 * navigation "more" bar, so only one floating panel is open.
	 */
	public void onShowChannelGroups(View view)
	{
		final View container = findViewById( R.id.klack_channelgroups ); 
		if ( container != null && container.getVisibility() != View.VISIBLE )
		{
			container.scrollTo( 0, 0 );
			container.invalidate();
			container.setVisibility( View.VISIBLE );
			// When a layout is still pending, the list is measured at once within the parent's
			// inner size (AT_MOST), so the fade-in starts with real dimensions.
			if ( container.isLayoutRequested() )
			{
				ViewGroup parent = (ViewGroup) container.getParent();
				container.measure(
					View.MeasureSpec.makeMeasureSpec( parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight(), View.MeasureSpec.AT_MOST ),
					View.MeasureSpec.makeMeasureSpec( parent.getHeight() - parent.getPaddingTop() - parent.getPaddingBottom(), View.MeasureSpec.AT_MOST )
				);
				parent.requestLayout();
			}

			AlphaAnimationUtils.fadeIn( container, null );
		}

		// hide others
		onHideDateTimePicker();
		onHideTime( true );
		onHideGenres( true );

		// hide navigation frame
		hideNavigationMoreBar();
	}

	/**
	 * Chooses hide or show from the list's current visibility.
	 */
	public void onToggleChannelGroups(View view)
	{
		final View container = findViewById( R.id.klack_channelgroups ); 
		if ( container != null )
		{
			if ( container.getVisibility() == View.VISIBLE )
			{
				onHideChannelGroups( view );
			}
			else
			{
				onShowChannelGroups( view );
			}
		}
	}

	// =================================================================================================================
	// date/time selection

	private void onHideDateTimePicker()
	{
		// Fades the date/time picker out and sets it GONE only when the fade ends.
		final View view = findViewById( R.id.subframe_datetime_picker );
		if ( view != null && view.getVisibility() != View.GONE )
		{
			AnimationAdapter animationListener = new AnimationAdapter()
			{
				@Override
				public void onAnimationEnd(Animation animation)
				{
					view.setVisibility(View.GONE);
				}
			};

			// fade out
			AlphaAnimationUtils.fadeOut(view, animationListener);
		}
	}

	/**
	 * Fades out the time preset list and resets its scroll at the end; the flag argument is not
	 * read.
	 */
	private void onHideTime(final boolean forceTimeAsDefault)
	{
		final View container = findViewById( R.id.klack_time ); 
		if ( container != null && container.getVisibility() == View.VISIBLE )
		{
			AnimationAdapter animationListener = new AnimationAdapter()
			{
				@Override
				public void onAnimationEnd(Animation animation)
				{
					container.scrollTo( 0, 0 );
		        	container.setVisibility( View.GONE );
				}
			};

			AlphaAnimationUtils.fadeOut( container, animationListener );
		}
	}

	/**
	 * Shows the time preset list in the same way as the channel group list and closes the other
	 * floating panels.
	 */
	private void onShowTime()
	{
		final View container = findViewById( R.id.klack_time ); 
		if ( container != null && container.getVisibility() != View.VISIBLE )
		{
			container.scrollTo( 0, 0 );
			container.invalidate();
			container.setVisibility( View.VISIBLE );
			if ( container.isLayoutRequested() )
			{
				ViewGroup parent = (ViewGroup) container.getParent();
				container.measure(
					View.MeasureSpec.makeMeasureSpec( parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight(), View.MeasureSpec.AT_MOST ),
					View.MeasureSpec.makeMeasureSpec( parent.getHeight() - parent.getPaddingTop() - parent.getPaddingBottom(), View.MeasureSpec.AT_MOST )
				);
				parent.requestLayout();
			}

			AlphaAnimationUtils.fadeIn( container, null );
		}

		onHideDateTimePicker();
		onHideChannelGroups( null );
		onHideGenres( true );

		hideNavigationMoreBar();
	}

	public void onToggleTime(View view)
	{
		final View container = findViewById( R.id.klack_time ); 
		if ( container != null )
		{
			if ( container.getVisibility() == View.VISIBLE )
			{
				onHideTime(true);
			}
			else
			{
				onShowTime();
			}
		}
	}

	/**
	 * Turns a preset into Intent extras ("time", cleared "timeUsed", "timeHint"), shows a message,
	 * closes the detail panel and time list, and refreshes. Date returns without changes, and the
	 * two picker presets only toggle the picker.
	 */
	public void onTimeSelected(Time aDate)
	{
		Calendar calendar;
		Intent intent = getIntent();

		switch (aDate)
		{
			// Now removes both times, so onRefresh takes the current minute.
			case Now:
				intent.removeExtra("time");
				intent.removeExtra("timeUsed");
				intent.putExtra("timeHint", aDate.ordinal());
				setShortMessage(evlator.klack.base.R.string.textShortMessageTimeSelected, aDate.toString());
				break;
			case Soon:
			case After:
				// Soon and After give the same result: now plus 3600 seconds, rounded down to the
				// minute; for example 1000000000 becomes 1000003600, minus 0 for the remainder.
				int time = (int) (System.currentTimeMillis() / 1000);
				time += 3600; // now plus 1 hour
				time -= time % 60;
				intent.putExtra("time", time);
				intent.removeExtra("timeUsed");
				intent.putExtra("timeHint", aDate.ordinal());
				setShortMessage(evlator.klack.base.R.string.textShortMessageTimeSelected, aDate.toString());
				break;
			case PrimeTime:
				// Today at 20:15:00 local time; the leftover milliseconds are dropped by the
				// integer division by 1000.
				calendar = Calendar.getInstance();
				calendar.set(Calendar.HOUR_OF_DAY, 20);
				calendar.set(Calendar.MINUTE, 15);
				calendar.set(Calendar.SECOND, 0);
				intent.putExtra("time", (int) (calendar.getTimeInMillis() / 1000));
				intent.removeExtra("timeUsed");
				intent.putExtra("timeHint", aDate.ordinal());
				setShortMessage(evlator.klack.base.R.string.textShortMessageTimeSelected, aDate.toString());
				break;
			case NightTime:
				calendar = Calendar.getInstance();
				calendar.set(Calendar.HOUR_OF_DAY, 22);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				intent.putExtra("time", (int) (calendar.getTimeInMillis() / 1000));
				intent.removeExtra("timeUsed");
				intent.putExtra("timeHint", aDate.ordinal());
				setShortMessage(evlator.klack.base.R.string.textShortMessageTimeSelected, aDate.toString());
				break;
			case Date:
				return;
			case DayAfterTomorrow:
				// Moves the current moment two days forward and clears the seconds field, keeping
				// the hour and minute of now.
				calendar = Calendar.getInstance();
				calendar.add(Calendar.DAY_OF_YEAR, 2);
				calendar.clear(Calendar.SECOND);
				intent.putExtra("time", (int) (calendar.getTimeInMillis() / 1000));
				intent.removeExtra("timeUsed");
				intent.putExtra("timeHint", aDate.ordinal());
				setShortMessage(evlator.klack.base.R.string.textShortMessageTimeSelected, aDate.toString());
				break;
			case Tomorrow:
				calendar = Calendar.getInstance();
				calendar.add(Calendar.DAY_OF_YEAR, 1);
				calendar.clear(Calendar.SECOND);
				intent.putExtra("time", (int) (calendar.getTimeInMillis() / 1000));
				intent.removeExtra("timeUsed");
				intent.putExtra("timeHint", aDate.ordinal());
				setShortMessage(evlator.klack.base.R.string.textShortMessageTimeSelected, aDate.toString());
				break;
			case Yesterday:
				calendar = Calendar.getInstance();
				calendar.add(Calendar.DAY_OF_YEAR, -1);
				calendar.clear(Calendar.SECOND);
				intent.putExtra("time", (int) (calendar.getTimeInMillis() / 1000));
				intent.removeExtra("timeUsed");
				intent.putExtra("timeHint", aDate.ordinal());
				setShortMessage(evlator.klack.base.R.string.textShortMessageTimeSelected, aDate.toString());
				break;
			// The picker shows only the date for OtherDate and the date plus time for
			// OtherDateTime, preset to the current "time" extra or now.
			case OtherDate:
			case OtherDateTime:
			{
				final View view = findViewById( R.id.subframe_datetime_picker );
				if ( view != null )
				{
					if ( view.getVisibility() == View.GONE )
					{
						DateTimePickerView dateTimePicker = ViewUtil.findViewByClass( view, DateTimePickerView.class );
						if ( aDate == Time.OtherDate )
						{
							dateTimePicker.setTimeVisibility( View.GONE );
						}
						else
						{
							dateTimePicker.setTimeVisibility( View.VISIBLE );
						}
						if ( dateTimePicker != null )
						{
							// The extra is in seconds and the picker expects milliseconds, hence
							// the multiplication by 1000 as a long.
							dateTimePicker.setSelectedTimeInMillis( intent.getIntExtra( "time", (int) ( System.currentTimeMillis() / 1000 ) ) * 1000l );
							dateTimePicker.setOnDateTimePickedListener(new DateTimePickerView.OnDateTimePickedListener()
							{
								@Override
								public void onDateTimePicked(DateTimePickerView dateTimePickerView, long date)
								{
									// The picked value goes to the millisecond overload below,
									// which also closes the picker.
									AbstractTabletKlackActivity.this.onTimeSelected(date);
								}
							});
						}

						// fade in
						view.setVisibility( View.VISIBLE );
						AlphaAnimationUtils.fadeIn( view, null );
					}
					else
					{
						// A second selection while the picker is open fades it out instead.
						AnimationAdapter animationListener = new AnimationAdapter()
						{
							@Override
							public void onAnimationEnd(Animation animation)
							{
								view.setVisibility(View.GONE);
							}
						};

						// fade out
						AlphaAnimationUtils.fadeOut(view, animationListener);
					}

					onHideTime(true);
				}
				return;
			}
		}

		hideMoreFrameDetails();

		onHideTime( true );

		doRefresh();
	}

	/**
	 * Lets the base class apply the picked moment, then closes the picker, the time list and the
	 * detail panel.
	 */
	@Override
	public void onTimeSelected(long aDateInMillis)
	{
		super.onTimeSelected(aDateInMillis);

		// all done, so hide the datetime picker
		onHideDateTimePicker();

		onHideTime(true);

		hideMoreFrameDetails();
	}

	// =================================================================================================================

	public void onLoginClicked(View view)
	{
		// Toggles the login subframe: if it is showing it is closed, otherwise it is inflated and
		// shown. Both paths refresh so the login button's highlight follows.
		View frameExtra = getMoreFrameContent();
		if(frameExtra != null && frameExtra.getId() == R.id.subframe_login)
		{
			hideMoreFrame(null);
			doRefresh();
		}
		else
		{
			frameExtra = inflateMoreFrameContent(R.id.subframe_login, R.layout.subframe_login);
			if(frameExtra != null)
			{
				showMoreFrameContent(frameExtra);

				// analytics
				trackPageView("Login");

				// toggle button
				doRefresh();
			}
		}
	}

	/**
	 * Closes the floating panels and runs logout in a progress activity; the outcome comes back
	 * under REQUEST_CODE_LOGOUT.
	 */
	public void onLogoutClicked(View view)
	{
		hideFloating();

		// analytics
		trackPageView("Logout");

		startActivityForResult(LogoutProgressActivity.createIntent(this),
			REQUEST_CODE_LOGOUT);
	}

	// =================================================================================================================

	public void onLoginSubmit(View view)
	{
		// Expects the login subframe to have been inflated before this runs.
		final View frameExtra = findViewById(R.id.subframe_login);

		final String username = ((TextView)frameExtra.findViewById(R.id.myklackLoginUsername)).getText().toString().trim();
		// While the fixed text stands in the field, the stored session password is sent; otherwise
		// the typed value. The username is trimmed and the password is not.
		final String password = aHasOldPassword ?
			Helper.selectNotNull(getSession().getPassword(), "").toString()
				:
			((TextView)frameExtra.findViewById(R.id.myklackLoginPassword)).getText().toString();

		if(username.length() > 0 && password.length() > 0)
		{
			clearShortMessage();
			startActivityForResult(LoginProgressActivity.createIntent(this, username, password),
				REQUEST_CODE_LOGIN);
		}
		else
		{
			setShortMessage( "Benutzername und Passwort m\u00fcssen angegeben werden." );
		}
	}

	public void onRegisterSubmit(View view)
	{
		// Checks run in order: empty fields, mismatched repeat, unchecked terms box; only the
		// first failing check shows its message.
		final View frameExtra = findViewById(R.id.subframe_login);

		final String username = ((TextView)frameExtra.findViewById(R.id.myklackRegisterUsername)).getText().toString().trim();
		final String password = ((TextView)frameExtra.findViewById(R.id.myklackRegisterPassword)).getText().toString();
		final String passwordRepeat = ((TextView)frameExtra.findViewById(R.id.myklackRegisterPasswordRepeat)).getText().toString();
		final String email = ((TextView)frameExtra.findViewById(R.id.myklackRegisterEmail)).getText().toString().trim();

		if(username.length() == 0 || password.length() == 0 || passwordRepeat.length() == 0 || email.length() == 0)
		{
			setShortMessage( "F\u00fcllen Sie bitte alle Felder aus" );
		}
		else if(password.equals(passwordRepeat) == false)
		{
			setShortMessage( "Die Passwortwiederholung ist falsch" );
		}
		else if(((CompoundButton)frameExtra.findViewById(R.id.myklackRegisterAgb)).isChecked() == false)
		{
			setShortMessage( "Sie m\u00fcssen die AGB akzeptieren" );
		}
		else
		{
			clearShortMessage();
			// The repeat field is passed, which equals the password at this point; a null intent
			// shows the failure message instead of starting anything.
			final Intent intent = RegisterProgressActivity.createIntent(this, username, passwordRepeat, email);
			if ( intent != null )
			{
				intent.putExtra( EXTRA_USERNAME, username );
				startActivityForResult( intent, REQUEST_CODE_REGISTER );
			}
			else
			{
				setShortMessage( getIntent(), SHORTTEXT_LONG, evlator.klack.base.R.string.textShortMessageRegisterFailed );
			}
		}

		hideFloating();
	}

	/**
	 * Opens the legal-notice panel through the same path as its navigation item.
	 */
	public void onShowDisclaimer(View view)
	{
		onShowKlackView(KlackViewEnum.impressum);
	}

	/**
	 * Passes the filter text on only when the channel list is wrapped in a filter adapter.
	 */
	public void onChannelFilterChanged( CharSequence text )
	{
		final View container = findViewById( R.id.listing_channels );
		if ( container != null )
		{
			final AdapterView<FilteredChannelGroupChannelAdapter> channels = (AdapterView<FilteredChannelGroupChannelAdapter>) ViewUtil.findViewByClass( container, AdapterView.class );
			if ( channels != null && channels.getAdapter() instanceof FilteredChannelGroupChannelAdapter )
			{
				( (FilteredChannelGroupChannelAdapter) channels.getAdapter() ).setFilterText( text.toString() );
			}
		}
	}

	// =================================================================================================================
	// remember

	public void onBroadcastRemember(View view)
	{
		// The tag of the pressed view must hold a BroadcastNG; any other tag is ignored.
		final Object object = view.getTag();
		if ( object instanceof BroadcastNG )
		{
			onBroadcastRemember( (BroadcastNG) object );
		}
	}

	/**
	 * Opens or closes the remember-type picker inside the detail panel. The picker and the share
	 * panel exclude each other, and the toggle button's state follows what is open.
	 */
	@TargetApi( Build.VERSION_CODES.HONEYCOMB )
	protected void onBroadcastRemember(BroadcastNG broadcast)
	{
		View frameExtra = getMoreFrameContent();
		if ( frameExtra != null )
		{
			frameExtra = frameExtra.findViewById( R.id.broadcast_details_remember );
			if ( frameExtra != null )
			{
				View toggleButton = findViewById( R.id.broadcast_details_toggle_remember );

				if(frameExtra.getVisibility() == View.GONE)
				{
					final WatchItemNG watchItem = getSession().getUserWatchItemById(broadcast.id);
					// The option whose tag equals the ordinal text of the current remember type
					// (DontRemember when not remembered) is marked selected; tags must be those
					// decimal strings.
					String tag = Integer.toString(RememberType.DontRemember.ordinal());
					if ( watchItem != null )
					{
						tag = Integer.toString( watchItem.getRememberType( this ).ordinal() );
					}
					for ( TextView current : ViewUtil.findViewsByClass( frameExtra, TextView.class ) )
					{
						current.setSelected( tag.equals( current.getTag() ) );
					}
					frameExtra.setTag( broadcast );

					frameExtra.setVisibility( View.VISIBLE );

					// After the next layout the picker asks once to be scrolled into view; the
					// listener removes itself so later layouts do not scroll again.
					if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
					{
						frameExtra.addOnLayoutChangeListener( new View.OnLayoutChangeListener()
						{
							@Override
							public void onLayoutChange( View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom )
							{
								v.removeOnLayoutChangeListener( this );
								v.requestRectangleOnScreen( new Rect( left, top, right, bottom ) );
							}
						});
					}
					toggleButton.setSelected( true );

					// share
					frameExtra = findViewById( R.id.broadcast_details_share );
					// Calling onBroadcastShare while the share panel is visible closes it, keeping
					// only one panel open.
					if ( frameExtra != null && frameExtra.getVisibility() == View.VISIBLE )
					{
						onBroadcastShare( broadcast );
					}
				}
				else
				{
					// On close, the toggle's selection shows whether a watch item exists, not
					// whether the picker was open.
					frameExtra.setTag( null );
					frameExtra.setVisibility( View.GONE );
					final WatchItemNG watchItem = getSession().getUserWatchItemById( broadcast.id );
					toggleButton.setSelected( watchItem != null );
				}
			}
		}
	}

	public void onBroadcastRememberSelected( View view )
	{
		// The option's tag is the ordinal text of a RememberType, and the enclosing picker's tag
		// holds the broadcast set when it opened.
		final RememberType type = RememberType.values()[ Integer.valueOf( view.getTag().toString() ) ];
		View root = ViewUtil.findParentViewById( view, R.id.broadcast_details_remember );
		final BroadcastNG broadcast = (BroadcastNG) root.getTag();

		// ==============================================================================================================

		if ( !getSession().hasSession() )
		{
			// Without a server session the watch item is changed locally and the result goes
			// through the same handler a progress activity would use.
			final ModificationResult result = WatchItemManager.setWatchItem(
				getSession(),
				broadcast.id,
				broadcast.channelId,
				broadcast.time,
				broadcast.getDuration(),
				broadcast.title,
				type
			);
			final Intent intent = new Intent();
			intent.putExtra( "broadcastId", broadcast.id );
			// The result is encoded the way onHandleRememberResult decodes it: ordinal plus
			// RESULT_FIRST_USER.
			onHandleRememberResult( result.ordinal() + Activity.RESULT_FIRST_USER, intent );

			root.setVisibility( View.GONE );

			View toggleButton = findViewById( R.id.broadcast_details_toggle_remember );
			if ( toggleButton != null )
			{
				final WatchItemNG watchItem = getSession().getUserWatchItemById( broadcast.id );
				if ( watchItem != null )
				{
					((TextView) toggleButton).setText( "Gemerkt" );
					toggleButton.setSelected( true );
				}
				else
				{
					((TextView) toggleButton).setText( "Merken" );
					toggleButton.setSelected( false );
				}
			}

			doRefresh();
		}

		else
		{
			// With a session, the change runs in a progress activity and is handled when it
			// returns REQUEST_CODE_REMEMBER.
			final Intent intent = RememberProgressActivity.createIntent( this, broadcast, type );
			intent.putExtra( "broadcastId", broadcast.id );
			startActivityForResult( intent, REQUEST_CODE_REMEMBER );
		}
	}

	// =================================================================================================================
	// share

	public void onBroadcastShare(View view)
	{
		final Object object = view.getTag();
		if ( object instanceof BroadcastNG )
		{
			onBroadcastShare( (BroadcastNG) object );
		}
	}

	/**
	 * With a share panel in the details this toggles the panel, and opening it closes the remember
	 * picker. Without that panel it builds share text and starts the share activity.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onBroadcastShare(BroadcastNG broadcast)
	{
		View frameExtra = getMoreFrameContent();
		if ( frameExtra != null )
		{
			frameExtra = frameExtra.findViewById( R.id.broadcast_details_share );
			if(frameExtra != null)
			{
				final View toggleButton = findViewById( R.id.broadcast_details_toggle_share );
				if ( frameExtra.getVisibility() == View.GONE )
				{
					frameExtra.setTag( broadcast );
					frameExtra.setVisibility( View.VISIBLE );
					toggleButton.setSelected( true );

					if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
					{
						frameExtra.addOnLayoutChangeListener( new View.OnLayoutChangeListener()
						{
							@Override
							public void onLayoutChange( View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom )
							{
								v.removeOnLayoutChangeListener( this );
								v.requestRectangleOnScreen( new Rect( left, top, right, bottom ) );
							}
						});
					}

					// remember
					frameExtra = findViewById( R.id.broadcast_details_remember );
					if ( frameExtra != null && frameExtra.getVisibility() == View.VISIBLE )
					{
						onBroadcastRemember( broadcast );
					}
				}
				else
				{
					frameExtra.setTag( null );
					frameExtra.setVisibility( View.GONE );
					toggleButton.setSelected( false );
				}
			}
			else
			{
				final Session session = getSession();
				final Channel channel = session.getChannelById( broadcast.channelId );
				final StringBuilder text = new StringBuilder();
				final StringBuilder shortText = new StringBuilder();
				text.append( "Meine TV-Empfehlung aus der Klack-App:\n" );
				shortText.append( "Meine TV-Empfehlung aus der Klack-App:\n" );
				// The long text has the end time and genre; the short text leaves them out and is
				// kept to 140 characters below.
				int shortTextHeaderLength = shortText.length();
				if ( broadcast.title != null )
				{
					text.append( broadcast.title ).append( '\n' );
					shortText.append( broadcast.title ).append( '\n' );
				}
				text.append( broadcast.getNormalizedDateYearString() ).append( '\n' ).append( broadcast.getNormalizedTimeString() ).append( " - " ).append( broadcast.getNormalizedTimeEndString() ).append( " Uhr\n" );
				shortText.append( broadcast.getNormalizedDateYearString() ).append( '\n' ).append( broadcast.getNormalizedTimeString() ).append( " Uhr\n" );
				if ( channel != null && channel.getName() != null )
				{
					text.append( channel.getName() ).append( '\n' );
					shortText.append( channel.getName() ).append( '\n' );
				}
				if ( broadcast.genre != null )
				{
					text.append( broadcast.genre ).append( '\n' );
				}
				text.append( "www.tvtipp.example/bc" ).append( broadcast.id );
				shortText.append( "www.tvtipp.example/bc" ).append( broadcast.id );
				// manage bounds
				int shortTextLength = shortText.length();
				// The first step drops the first 6 characters of the header and moves the header
				// length back by 6.
				if ( shortTextLength > 140 )
				{
					shortTextLength = shortText.delete( 0, 6 ).length();
					shortTextHeaderLength -= 6;
				}
				if ( shortTextLength > 140 )
				{
					// The second step replaces the end of the title with the ellipsis. For example
					// a header of 34, a title of 60 and a length of 150 give in = 34 + 60 + 140 -
					// 150 - 1 = 83 and out = 94, so the last 11 title characters are replaced.
					int in = shortTextHeaderLength + broadcast.title.length() + 140 - shortTextLength - 1;
					int out = shortTextHeaderLength + broadcast.title.length();
					shortText.replace( in, out, TextLayoutHelper.ELLIPSIS_SEQ );
				}

				Intent intent = ShareActivity.createIntent( this, "Meine TV-Empfehlung aus der Klack-App", text.toString(), shortText.toString(), broadcast.image );
				if ( intent != null )
				{
					startActivity( intent );
				}
			}
		}
	}

	// =================================================================================================================
	// common

	protected boolean firstEnableAlarm( final long watchItemId )
	{
		// Turns the global alarm on only when it is off and the watch item's remember type alerts;
		// returns true only when it did.
		boolean result = false;

		if ( !WatchItemManager.isAlarmEnabled( this ) )
		{
			final Session session = getSession();
			final WatchItemNG watchItem = session.getUserWatchItemById( watchItemId );
			result = watchItem != null && watchItem.getRememberType( this ).alert();
			if ( result )
			{
				// enable alarm!
				WatchItemManager.setAlarmEnabled( this, true );

				session.aUserWatchItemsObservable.notifyChanged();
			}
		}

		return result;
	}

	// =================================================================================================================

	@Override
	public void hideFloating()
	{
		// Besides the base panels, this closes genres, the date picker, the time list and the
		// channel group list.
		super.hideFloating();

		onHideGenres( true );
		onHideDateTimePicker();
		onHideTime( true );
		onHideChannelGroups( null );
	}

	/**
	 * Closes the navigation bar's "more" view with animation.
	 */
	protected void hideNavigationMoreBar()
	{
		NavigationBar navigation = ViewUtil.findViewByClass( findViewById( R.id.navigation ), NavigationBar.class );
		if ( navigation != null )
		{
			navigation.hideMoreView( true );
		}
	}

	/**
	 * A touch on the glass pane outside the panels closes every floating panel and the "more" bar.
	 */
	public void onGlasPaneTouch(View view)
	{
		hideFloating();

		hideNavigationMoreBar();
	}

	/**
	 * Slides the genre panel up from the bottom with the current genre selected and marks the
	 * genre item. It first closes the channel list if that is the open more-frame content.
	 */
	public void onShowGenres()
	{
		if ( !isNavigationItemSelected( KlackViewEnum.genres ) )
		{
			View frameExtra = getMoreFrameContent();
			if ( frameExtra != null && frameExtra.getId() == R.id.listing_channels )
			{
				hideMoreFrame( null );
			}

			// findViewByIdInflated is given no parent here and returns the genre container, which
			// may still need to be inflated.
			final View view = findViewByIdInflated( null, R.id.container_genres ); 
			if ( view != null )
			{
				AdapterView<Adapter> genres = (AdapterView<Adapter>) ViewUtil.findViewByClass( view, AdapterView.class );
				if ( genres != null )
				{
					final Intent intent = getIntent();
					final short index = intent.getShortExtra( "genre", (short) -1 );
					if ( index == -1 )
					{
						genres.setSelection( -1 );
					}
					else
					{
						genres.setSelection( getSession().getGenreAdapter().getItemPosition( index ) );
					}
				}

				view.setVisibility( View.VISIBLE );
				// When a layout is still pending, the slide waits for the first layout pass, since
				// the slide needs the panel's real size.
				if ( view.isLayoutRequested() )
				{
					view.addOnLayoutChangeListener( new View.OnLayoutChangeListener()
					{
						@Override
						public void onLayoutChange( View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom )
						{
							v.removeOnLayoutChangeListener( this );
							TranslateAnimationUtils.moveInFromSouth( view, 0, null );
						}
					});
				}
				else
				{
					TranslateAnimationUtils.moveInFromSouth( view, 0, null );
				}
			}

			setNavigationItemSelected( KlackViewEnum.genres, true, false );
		}
	}

	/**
	 * Slides the genre panel down only while the genre item is marked, and unmarks it when done;
	 * with animation that happens at the end of the slide.
	 */
	public void onHideGenres( boolean animated )
	{
		if ( isNavigationItemSelected( KlackViewEnum.genres ) )
		{
			final View view = findViewById( R.id.container_genres ); 
			// A container that is still a ViewStub has never been shown, so there is nothing to
			// hide.
			if ( !( view instanceof ViewStub ) )
			{
				if ( animated )
				{
					TranslateAnimationUtils.moveOutToSouth(
						view,
						0,
						new AnimationAdapter()
						{
							@Override
							public void onAnimationEnd( Animation animation )
							{
								view.setVisibility( View.GONE );

								setNavigationItemSelected( KlackViewEnum.genres, false, false );
							}
						});
				}
				else
				{
					view.setVisibility( View.GONE );

					setNavigationItemSelected( KlackViewEnum.genres, false, false );
				}
			}
		}
	}

	// =================================================================================================================
	// results

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Result codes outside 1 to 4 go only to the base class, which always runs after the local
		// handlers.
		switch(requestCode)
		{
			case REQUEST_CODE_LOGIN:
				onHandleLoginResult(resultCode, data);
				break;
			case REQUEST_CODE_LOGOUT:
				onHandleLogoutResult(resultCode, data);
				break;
			case REQUEST_CODE_REGISTER:
				onHandleRegisterResult(resultCode, data);
				break;
			case REQUEST_CODE_REMEMBER:
				onHandleRememberResult(resultCode, data);
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Clears both password fields on every result; on success it clears the form and moves focus
	 * to the login password with the new username filled in.
	 */
	private void onHandleRegisterResult(int resultCode, Intent data)
	{
		final View frameExtra = findViewById(R.id.subframe_login);

		// always clear password
		((TextView)frameExtra.findViewById(R.id.myklackRegisterPassword)).setText("");
		((TextView)frameExtra.findViewById(R.id.myklackRegisterPasswordRepeat)).setText("");

		if(resultCode == Activity.RESULT_OK)
		{
			// registration is okay, so clear all fields
			((TextView)frameExtra.findViewById(R.id.myklackRegisterUsername)).setText("");
			((TextView)frameExtra.findViewById(R.id.myklackRegisterEmail)).setText("");
			((CompoundButton)frameExtra.findViewById(R.id.myklackRegisterAgb)).setChecked(false);

			// switch to the login screen by setting the username of the registration as default value
			((TextView)frameExtra.findViewById(R.id.myklackLoginUsername)).setText(data.getStringExtra(EXTRA_USERNAME));
			((TextView)frameExtra.findViewById(R.id.myklackLoginPassword)).setOnFocusChangeListener(null);
			((TextView)frameExtra.findViewById(R.id.myklackLoginPassword)).setText("");
			((TextView)frameExtra.findViewById(R.id.myklackLoginPassword)).requestFocus();

			// show an appropriate message
			if ( data != null && data.hasExtra( RegisterProgressActivity.EXTRA_REGISTER_MESSAGE ) )
			{
				setShortMessage( getIntent(), data.getStringExtra( RegisterProgressActivity.EXTRA_REGISTER_MESSAGE ), SHORTTEXT_EXTRA_LONG );
			}
			else
			{
				setShortMessage( getIntent(), SHORTTEXT_EXTRA_LONG, evlator.klack.base.R.string.textShortMessageRegisterSuccess );
			}
		}
		else
		{
			if ( data != null && data.hasExtra( RegisterProgressActivity.EXTRA_REGISTER_MESSAGE ) )
			{
				setShortMessage( getIntent(), data.getStringExtra( RegisterProgressActivity.EXTRA_REGISTER_MESSAGE ), SHORTTEXT_LONG );
			}
			else
			{
				setShortMessage( getIntent(), SHORTTEXT_LONG, evlator.klack.base.R.string.textShortMessageRegisterFailed );
			}
		}
	}

	/**
	 * Shows a welcome message and closes the login panel on success, and a failure message on
	 * cancel; any other result code shows nothing.
	 */
	private void onHandleLoginResult(int resultCode, Intent data)
	{
		if(resultCode == Activity.RESULT_OK)
		{
			if ( data != null && data.hasExtra( EXTRA_LOGIN_MESSAGE ) )
			{
				setShortMessage( getIntent(), data.getStringExtra( EXTRA_LOGIN_MESSAGE ) );
			}
			else
			{
				setShortMessage( getIntent(), evlator.klack.base.R.string.textShortMessageLoginSuccessName, getSession().getUsername().toString() );
			}

			View frameExtra = getMoreFrameContent();
			if(frameExtra != null && frameExtra.getId() == R.id.subframe_login)
			{
				hideMoreFrame(null);
			}
		}
		else if ( resultCode == Activity.RESULT_CANCELED )
		{
			if ( data != null && data.hasExtra( EXTRA_LOGIN_MESSAGE ) )
			{
				setShortMessage( getIntent(), data.getStringExtra( EXTRA_LOGIN_MESSAGE ), SHORTTEXT_LONG );
			}
			else
			{
				setShortMessage( getIntent(), evlator.klack.base.R.string.textShortMessageLoginFailed );
			}
		}
	}

	private void onHandleLogoutResult(int resultCode, Intent data)
	{
		if(resultCode == Activity.RESULT_OK)
		{
			setShortMessage( getIntent(), evlator.klack.base.R.string.textShortMessageLogoutSuccess );
		}
		else
		{
			setShortMessage( getIntent(), evlator.klack.base.R.string.textShortMessageLogoutFailure );
		}
	}

	/**
	 * Result codes from RESULT_FIRST_USER upward carry a ModificationResult ordinal; lower codes,
	 * such as a plain cancel, are ignored.
	 */
	private void onHandleRememberResult(int resultCode, Intent data)
	{
		if ( resultCode >= Activity.RESULT_FIRST_USER )
		{
			final long id = data.getLongExtra( "broadcastId", -1 );

			final ModificationResult result = ModificationResult.values()[ resultCode - Activity.RESULT_FIRST_USER ];
			switch ( result )
			{
				// Failure and Nothing return at once, so the details are not redrawn for them.
				case Failure:
					setShortMessage( getIntent(), "Ein Fehler ist im TV-Planer aufgetreten.", SHORTTEXT_LONG );
					return;
				case Nothing:
					if( firstEnableAlarm( id ) )
					{
						setShortMessage( getIntent(), "Alarm wurde aktiviert." );
					}
					return;
				case Changed:
					if ( firstEnableAlarm( id ) )
					{
						setShortMessage( getIntent(), "Sendung wurde im TV-Planer ver\u00e4ndert und Alarm aktiviert." );
					}
					else
					{
						setShortMessage( getIntent(), "Sendung wurde im TV-Planer ver\u00e4ndert." );
					}
					break;
				case Removed:
					setShortMessage( getIntent(), "Sendung wurde vom TV-Planer entfernt." );
					break;
				case Added:
					if ( firstEnableAlarm( id ) )
					{
						setShortMessage( getIntent(), "Sendung wurde zum TV-Planer hinzugef\u00fcgt und Alarm aktiviert." );
					}
					else
					{
						setShortMessage( getIntent(), "Sendung wurde zum TV-Planer hinzugef\u00fcgt." );
					}
					break;
			}

			// update details
			if ( aDetailData != null && aDetailData.broadcastId == id )
			{
				// The open detail panel is redrawn only when it shows the changed broadcast and
				// has a loaded object, so the remember button shows the new state.
				if ( aDetailData.broadcast != null )
				{
					onShowDetails( aDetailData.broadcast.id, aDetailData.broadcast.time, aDetailData.broadcast, true );
				}
			}
		}
	}

	// =================================================================================================================

	@Override
	protected Session getSession()
	{
		return (Session) super.getSession();
	}

	// =================================================================================================================

	public void onChannelGroupModeChangeClicked( View view )
	{
		// Switches between the main and the user channel groups. With no user groups it only shows
		// a hint and refreshes.
		final Intent intent = getIntent();
		final Session session = getSession();

		if ( session.isCurrentUserChannelGroups() )
		{
			session.switchCurrentToMain();
			setShortMessage( intent, evlator.klack.base.R.string.textShortMessageMainChannelGroupSelected );
		}

		else
		{
			if ( session.isUserChannelGroupsEmpty() )
			{
				setShortMessage( intent, "Es sind noch keine Sender ausgew\u00e4hlt.<br/>Sehen Sie daf\u00fcr unter Einstellungen nach." );

				doRefresh();
				return;
			}

			session.switchCurrentToUser();
			setShortMessage( intent, evlator.klack.base.R.string.textShortMessageUserChannelGroupSelected );
		}

		// The old group id is removed, so the screen falls back to the current group of the newly
		// selected mode.
		intent.removeExtra( "channelgroup" );

		hideMoreFrameDetails();
		
		doRefresh();
	}

	public void onChannelGroupSelected( ChannelGroup channelGroup )
	{
		Intent intent = getIntent();

		intent.removeExtra( "channel" );
		// When the time was Now, both time extras are removed, so the new group's listing starts
		// at the current minute again.
		int timeHintOrdinal = intent.getIntExtra( "timeHint", -1 );
		if ( timeHintOrdinal == Time.Now.ordinal() )
		{
			intent.removeExtra( "time" );
			intent.removeExtra( "timeUsed" );
		}

		intent.putExtra( "channelgroup", channelGroup.getId() );

		setShortMessage( intent, evlator.klack.base.R.string.textShortMessageChannelGroupSelected, channelGroup.getName() );

		onHideChannelGroups( null );

		hideMoreFrameDetails();
		
		doRefresh();
	}

	/**
	 * Selecting the active genre again clears it. Off the program screen, a fresh intent from
	 * createIntent is filled and started; on it, the current intent is changed and refreshed.
	 */
	public void onGenreSelected( Genre genre )
	{
		Intent intent = getIntent();

		// change to ProgramActivity?
		if ( !( this instanceof ProgramActivity ) )
		{
			intent = createIntent( this, ProgramActivity.class );
		}
		
		// On a new intent the genre extra is absent (-1), so any genre other than -1 counts as a
		// new selection there.
		final short genreId = intent.getShortExtra( "genre", (short) -1 );
		if ( genreId != genre.getId() )
		{
			// The ALL genre is stored as no genre extra at all.
			if ( genre == Genre.ALL )
			{
				intent.removeExtra( "genre" );
			}
			else
			{
				intent.putExtra( "genre", genre.getId() );
			}
			intent.removeExtra( "channel" );

			setShortMessage( intent, evlator.klack.base.R.string.textShortMessageGenreSelected, genre.getName() );
		}
		else
		{
			intent.removeExtra( "genre" );
			setShortMessage( intent, evlator.klack.base.R.string.textShortMessageGenreUnselected );
		}

		hideFloating();

		// Only the program screen refreshes in place, after dropping "timeUsed" so the time is
		// resolved again.
		if ( intent == getIntent() )
		{
			intent.removeExtra( "timeUsed" );

			hideMoreFrameDetails();

			doRefresh();
		}
		else
		{
			startActivity( intent );
		}
	}

	/**
	 * Sets the channel and clears the genre and "timeUsed"; in place it closes the more frame and
	 * keyboard, otherwise it opens the program screen.
	 */
	public void onChannelSelected(Channel channel)
	{
		Intent intent = getIntent();

		// change to ProgramActivity?
		if ( !( this instanceof ProgramActivity ) )
		{
			intent = createIntent( this, ProgramActivity.class );
		}

		// remove genre selection
		intent.removeExtra("genre");
		intent.removeExtra("timeUsed");

		intent.putExtra( "channel", channel.getId() );

		setShortMessage( intent, evlator.klack.base.R.string.textShortMessageChannelSelected, channel.getName() );

		if ( intent == getIntent() )
		{
			// all done, so hide more dialog
			hideMoreFrame( null );

			SoftInputUtil.hideSoftKeyboard( getMoreFrame() );

			doRefresh();
		}
		else
		{
			startActivity( intent );
		}
	}

	public void onLogoClicked( View view )
	{
		onShowKlackView( KlackViewEnum.klack );
	}

	// =================================================================================================================

	public boolean onShowDetails( long id, int time )
	{
		// Entry by id and time alone, used for example by alarms; the details are fetched because
		// no broadcast object is given.
		return onShowDetails( id, time, null, false );
	}

	/**
	 * Closes the more frame only when the detail panel is its visible content.
	 */
	void hideMoreFrameDetails()
	{
		View view = getMoreFrameContent();
		if ( view != null && view.getId() == R.id.broadcast_details )
		{
			hideMoreFrame( null );
		}
	}

	public void onHideSoftInput(View view)
	{
		SoftInputUtil.hideSoftKeyboard( view );
	}

	@Override
	public void onBackPressed()
	{
		// On screens smaller than xlarge, Back first closes any open more-frame content before the
		// usual handling.
		if ( isLargeOnly() && getMoreFrameContent() != null )
		{
			hideMoreFrame( null );
			return;
		}

		super.onBackPressed();
	}

	protected boolean isLargeOnly()
	{
		// The screen size bits are compared against XLARGE, so both large and smaller size classes
		// count here.
		return ( getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK ) < Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

}
