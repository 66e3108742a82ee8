/*
 * Shows two rasters of broadcasts, a list and a highlight strip, with their loading progress, on
 * top of AbstractTabletKlackActivity. onCreate finds the raster, time, channel and progress views
 * in the main frame, whose layout id a subclass supplies. onRefresh lets the subclass swap in new
 * BroadcastDataNG sets through onRefreshRasters. It then moves the two shared
 * IBroadcastDataNGListener objects from the old sets to the new ones, releases the old sets and
 * enqueues the current ones with BroadcastFactoryNG. The listeners drive progress-bar levels and
 * visibility while a set loads, and scroll listeners show or hide the progress views. The
 * lifecycle methods pair strengthen/weaken, register/unregister and pause/resume, and onDestroy
 * recycles the current sets.
 */
package de.evlator.klack.app;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import de.evlator.klack.model.broadcast.BroadcastDataNG;
import de.evlator.klack.model.broadcast.BroadcastFactoryNG;
import de.evlator.klack.model.broadcast.BroadcastNG;
import de.evlator.klack.model.broadcast.IBroadcastDataNGListener;
import de.evlator.klack.ui.AbstractBroadcastView;
import de.evlator.klack.ui.AbstractChannelView;
import de.evlator.klack.ui.AbstractHighlightBroadcastView;
import de.evlator.klack.ui.AbstractTimeView;

import evlator.klack.tablet.R;

/**
 * Abstrakte Activity, welche sich um die Anzeige von Broadcasts und
 * Highlights kuemmert.
 * 
 * @see AbstractTabletKlackActivity
 */
public abstract class AbstractBroadcastActivty extends AbstractTabletKlackActivity {

	/**
	 * Offset added to every progress-bar image level, so the level runs from 500 at the start of a
	 * load up to 10500 (PROGRESS_MAX + PROGRESS_START) when it is complete.
	 */
	private final static int   PROGRESS_START         = 500;
	private final static int   PROGRESS_MAX           = 10000;
						       
	/* liste */				           
	protected BroadcastDataNG  aDataCurrentBroadcasts;

	/**
	 * List raster; it stays null when the main frame has no such view or the view has another
	 * type, so every use checks it first.
	 */
	protected AbstractBroadcastView
	                           aRasterBroadcastView;

	protected AbstractTimeView aRasterTimeView;

	protected AbstractChannelView
	                           aRasterChannelView;

	/**
	 * Progress view shown while elements in the visible part of the list are still loading; the
	 * scroll listener switches it on and off.
	 */
	private View               aRasterBroadcastProgressView;

	/**
	 * Progress bar whose drawable level follows the share of rows loaded since the current load
	 * started.
	 */
	private ImageView          aRasterBroadcastProgressBarView;

	/* highlights */
	protected BroadcastDataNG  aDataCurrentHighlights;

	protected AbstractHighlightBroadcastView
	                           aRasterHighlightView;

	private View               aRasterHighlightProgressView;

	private ImageView          aRasterHighlightProgressBarView;

	/**
	 * Redraws the rasters when the session's watch items change; it exists only if at least one
	 * raster view was found.
	 */
	private DataSetObserver    aUserWatchItemsObserver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Each typed lookup keeps its field null unless the found view has the expected class; the
		// two plain progress views at the end are taken as found and may be null.
		View lMainFrame = getMainFrame();
		if (lMainFrame != null) {
			View lView = lMainFrame.findViewById(R.id.rasterBroadcastView);
			if (lView instanceof AbstractBroadcastView) {
	             aRasterBroadcastView = (AbstractBroadcastView) lView;
			}

			lView = lMainFrame.findViewById(R.id.rasterHighlightView);
			if (lView instanceof AbstractHighlightBroadcastView) {
		          aRasterHighlightView = (AbstractHighlightBroadcastView) lView;
			}

			lView = lMainFrame.findViewById(R.id.rasterTimeView);
			if (lView instanceof AbstractTimeView) {
				          aRasterTimeView    = (AbstractTimeView) lView;
			}

			lView = lMainFrame.findViewById(R.id.rasterChannelView);
			if (lView instanceof AbstractChannelView) {
				          aRasterChannelView = (AbstractChannelView) lView;
			}

			              aRasterHighlightProgressView    = lMainFrame.findViewById(R.id.rasterHighlightViewProgress   );
			              aRasterBroadcastProgressView    = lMainFrame.findViewById(R.id.rasterBroadcastViewProgress   );

			lView = lMainFrame.findViewById(R.id.rasterBroadcastViewProgressBar);
			if (lView instanceof ImageView) {
					  aRasterBroadcastProgressBarView = (ImageView) lView;
			}

			lView = lMainFrame.findViewById(R.id.rasterHighlightViewProgressBar);
			if (lView instanceof ImageView) {
					  aRasterHighlightProgressBarView = (ImageView) lView;
			}
		}

		// Without a raster there is nothing to redraw, so the observer is not created and
		// onStart/onStop skip registration.
		if (aRasterBroadcastView != null || aRasterHighlightView != null) {
			     aUserWatchItemsObserver = new DataSetObserver() {
				@Override
				public void onChanged() {
					// invalidate redraws each raster so it shows the changed watch state; the
					// subclass hook runs after both redraws.
					if (aRasterBroadcastView!=null) aRasterBroadcastView.invalidate();
					if (aRasterHighlightView!=null) aRasterHighlightView.invalidate();
					onWatchItemsChanged();
				}
			};
		}
	}

	@Override
	protected void setupLayout() {
		// The main frame has to be set from the subclass layout id, because onCreate reads
		// getMainFrame to find the raster views.
		super.setupLayout();

		// zu blendendes Fenster setzen
		setMainFrame(getMainFrameLayoutId());
	}

	@Override
	protected void onRefresh() {
	    // Refresh aufrufen...
	    super.onRefresh();
	    // The old references are kept before onRefreshRasters can replace the fields, so the code
	    // below can tell whether a set was swapped.
	    BroadcastDataNG lDataOld1 = aDataCurrentBroadcasts;
        BroadcastDataNG lDataOld2 = aDataCurrentHighlights;

        // Parameter setzen...
        onRefreshRasters();

	    // Start tracken ...
	    onTrackRasters();

	    // neue Listener einsetzen...
	    if (lDataOld2 != aDataCurrentHighlights) {
		    // The listener is detached first so the old set cannot reach it again. Then the set
		    // leaves the factory queue, a direct Done call hides its progress and unhooks the
		    // scroll listener, and finally the set is recycled.
		    if (lDataOld2 != null) {
		    	lDataOld2.removeListener        (aDataHighlightsListener);
		    	BroadcastFactoryNG
		        .getInstance(this).remove       (lDataOld2);
		        	 aDataHighlightsListener
		    	.onBroadcastDataDone            (lDataOld2);
		    	lDataOld2.recycle();
		    }
	    	// The listener is added only when the reference changed, so a set kept across
	    	// refreshes is not registered twice.
	    	if (aDataCurrentHighlights != null) {
	    		aDataCurrentHighlights.addListener (aDataHighlightsListener);
	    	}
	    }
	    if (lDataOld1 != aDataCurrentBroadcasts) {
		    // Same steps as for the highlights: detach, dequeue, reset the progress UI through
		    // Done, then recycle.
		    if (lDataOld1 != null) {
		    	lDataOld1.removeListener        (aDataBroadcastsListener);
		    	BroadcastFactoryNG
		        .getInstance(this).remove       (lDataOld1);
		        	 aDataBroadcastsListener
		    	.onBroadcastDataDone            (lDataOld1);
		    	lDataOld1.recycle();
		    }
	    	if (aDataCurrentBroadcasts != null) {
	    		aDataCurrentBroadcasts.addListener (aDataBroadcastsListener);
	    	}
	    }

	    // Daten neu laden..
	    if (aDataCurrentHighlights != null) {
	    	// Both current sets are enqueued on every refresh, highlights before the list, even if
	    	// they were not swapped, so their data reloads.
	    	BroadcastFactoryNG
	        .getInstance(this).enqueue         (aDataCurrentHighlights);
	    }
	    if (aDataCurrentBroadcasts != null) {
	    	BroadcastFactoryNG
	        .getInstance(this).enqueue         (aDataCurrentBroadcasts);
	    }
	}

	/**
	 * Hook run after the rasters are invalidated on a watch-item change; the default does nothing.
	 */
	protected void onWatchItemsChanged() {
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registration here is undone in onStop, so the observer is active only while the activity
		// is started.
		if (aUserWatchItemsObserver != null) {
			getSession().aUserWatchItemsObservable.registerObserver(aUserWatchItemsObserver);
		}
		if (aDataCurrentBroadcasts != null) {
			// strengthen here pairs with weaken in onStop for each current set.
			aDataCurrentBroadcasts.strengthen();
		}
		if (aDataCurrentHighlights != null) {
			aDataCurrentHighlights.strengthen();
		}
	}

	@Override
	protected void onStop() {
		// When stopped, each set is taken off the factory queue and weakened before super.onStop;
		// onRefresh enqueues it again.
		if (aDataCurrentBroadcasts != null) {
			BroadcastFactoryNG.getInstance(this).remove(aDataCurrentBroadcasts);
			aDataCurrentBroadcasts.weaken();
		}
		if (aDataCurrentHighlights != null) {
			BroadcastFactoryNG.getInstance(this).remove(aDataCurrentHighlights);
			aDataCurrentHighlights.weaken();
		}
		if (aUserWatchItemsObserver != null) {
			getSession().aUserWatchItemsObservable.unregisterObserver(aUserWatchItemsObserver);
		}
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Raster views are paused after the superclass and resumed before it.
		if (aRasterBroadcastView != null)
			 aRasterBroadcastView.   pause();
		if (aRasterHighlightView != null)
			 aRasterHighlightView.   pause();
    }

	@Override
	protected void onResume() {
		if (aRasterBroadcastView != null)
			 aRasterBroadcastView.  resume();
		if (aRasterHighlightView != null)
			 aRasterHighlightView.  resume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Each set is dequeued, recycled and set to null, so nothing later in the lifecycle
		// touches a recycled set.
		if (aDataCurrentBroadcasts != null) {
			BroadcastFactoryNG.getInstance(this).remove(aDataCurrentBroadcasts);
			aDataCurrentBroadcasts.recycle();
			aDataCurrentBroadcasts = null;
		}
		if (aDataCurrentHighlights != null) {
			BroadcastFactoryNG.getInstance(this).remove(aDataCurrentHighlights);
			aDataCurrentHighlights.recycle();
			aDataCurrentHighlights = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onMoreFrameContentHidden(View pContent) {
		super.onMoreFrameContentHidden(pContent);

		// Fokus reset
		if (pContent.getId() == R.id.broadcast_details) {
			if (aRasterBroadcastView != null)
				aRasterBroadcastView.clearFocused();
			if (aRasterHighlightView != null)
				aRasterHighlightView.clearFocused();
		}
	}

	/**
     * Wird gerufen, wenn ein Broadcast angetippt wurde.
     * Wenn die Detailanzeige gezeigt wird, wird der
     * angetippte Broadcast in seiner Rasteransicht
     * fokussiert.
     * 
     * pMarker = null: Die Anzeige wurde an eine
     * 					Stelle angeklickt, an der
     * 					kein Broadcast war; der
     * 					Fokus wird zurueckgesetzt.
     * 
     * @param pBroadcast angetippter Broadcast
     * @param pMarker    Marker-Objekt des Broadcasts
     */
    public void onBroadcastClicked(BroadcastNG pBroadcast, AbstractBroadcastView.BroadcastMarker pMarker) {
		// Nothing changes unless onShowDetails returns true. A null marker clears focus in both
		// rasters. Otherwise the marker's source raster takes the focus and the other raster is
		// cleared, so at most one raster shows a focused broadcast. A marker from neither raster
		// is ignored.
		if (onShowDetails(pBroadcast, pMarker)) {
	        if (pMarker == null) {
	    		if (aRasterBroadcastView != null)
	    			aRasterBroadcastView.clearFocused();
	    		if (aRasterHighlightView != null)
	    			aRasterHighlightView.clearFocused();

	        } else if (pMarker.source == aRasterBroadcastView) {

        		if (aRasterHighlightView != null)
       				aRasterHighlightView.clearFocused();

				aRasterBroadcastView.setFocused(pMarker);

				// Scrolling is posted to the view's queue, so it runs after the current touch
				// handling, once setFocused has taken effect.
				aRasterBroadcastView.post(new Runnable() {
					@Override
					public void run() {
						aRasterBroadcastView.scrollToFocused();
					}
				});

	        } else if (pMarker.source == aRasterHighlightView) {

	    		if (aRasterBroadcastView != null)
	    			aRasterBroadcastView.clearFocused();

				aRasterHighlightView.setFocused(pMarker);

				aRasterHighlightView.post(new Runnable() {
					@Override
					public void run() {
						aRasterHighlightView.scrollToFocused();
					}
				});

			}
		}
    }

	@Override
	protected String getCurrentTrackHint() {
		// With both sets the hint is "LIST:\n<list>\nHIGHLIGHTS:\n<highlights>"; with one set only
		// its section; with neither, null.
		return aDataCurrentBroadcasts != null
		    && aDataCurrentHighlights != null
				? "LIST:\n"             + aDataCurrentBroadcasts.toString()
		        + "\nHIGHLIGHTS:\n"    + aDataCurrentHighlights.toString()

		: aDataCurrentBroadcasts != null
		    ? "LIST:\n"                 + aDataCurrentBroadcasts.toString()
            : aDataCurrentHighlights != null
                ? "HIGHLIGHTS:\n"       + aDataCurrentHighlights.toString()
                : null;
	}

	/**
	 * Liefert die Layout-Id des Hauptfensters.
	 * 
	 * @see #setupLayout
	 * @return Id of layout
	 */
	protected abstract int getMainFrameLayoutId();

	/**
	 * Wird von onRefresh gerufen.
	 * 
	 * @see #onRefresh
	 */
	protected abstract void onRefreshRasters();
	
	/**
	 * Wenn der Tracker interne Werte verfolgen soll, muss hier das Tracking
	 * eingesetzt werden.
	 * 
	 * @see #onRefresh
	 */
	protected abstract void onTrackRasters();

	/**
	 * Zeigt die Progress-Anzeige der Liste, solange sichtbare Elemente
	 * noch geladen werden.
	 */
	private ViewTreeObserver.OnScrollChangedListener aDataBroadcastsScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
		@Override
		public void onScrollChanged() {
	        // Progress view stays visible while the list reports elements still loading in its
	        // visible area, and is hidden otherwise.
	        if (aRasterBroadcastView.hasSurfaceLoadingElements()) {
	        	// Blende Progressbar ein
	        	aRasterBroadcastProgressView.setVisibility(View.VISIBLE);
	        } else {
	        	aRasterBroadcastProgressView.setVisibility(View.GONE   );
	        }
		}
	};

	/**
	 * Listener auf den Ladezustand der Liste, registriert per
	 * {@link BroadcastDataNG#addListener}.
	 * 
	 * @see #onRefresh
	 * @see BroadcastDataNG
	 */
	private IBroadcastDataNGListener	aDataBroadcastsListener = new IBroadcastDataNGListener() {

		// Value of done when the current load started, so the bar measures only this load and
		// starts at level 500.
		private int aDoneStart;
		
        @Override
		public void onBroadcastDataStart(BroadcastDataNG pThis) {

			// Example: done=20, rowCount=100 at start gives aDoneStart=20 and level
			// 0*10000/80+500=500; later done=60 gives 40*10000/80+500=5500.
			if (aRasterBroadcastProgressBarView != null) {
				// Startwert merken...
			    aDoneStart = pThis.done;
			    
				// Setze initialen Wert
				aRasterBroadcastProgressBarView.setImageLevel((pThis.done - aDoneStart) * PROGRESS_MAX / (pThis.rowCount - aDoneStart) + PROGRESS_START);
	        	// Blende Progressbar ein
				aRasterBroadcastProgressBarView.setVisibility(View.VISIBLE);
			}

			// The scroll listener is added here and removed in Done or Failed, so the progress
			// view follows scrolling only during a load.
			if (aRasterBroadcastProgressView != null) {
	        	// Blende Progressbar ein
				aRasterBroadcastProgressView.setVisibility(View.VISIBLE);
		        // Installiere ScrollChangedListener
				aRasterBroadcastView.getViewTreeObserver().addOnScrollChangedListener(aDataBroadcastsScrollListener);
			}

		}

        @Override
		public void onBroadcastDataUpdate(BroadcastDataNG pThis) {

			// The same formula as at start, using aDoneStart from that call.
			if (aRasterBroadcastProgressBarView != null) {
				// Update Wert
				aRasterBroadcastProgressBarView.setImageLevel((pThis.done - aDoneStart) * PROGRESS_MAX / (pThis.rowCount - aDoneStart) + PROGRESS_START);
			}

			// Calling the scroll listener directly checks again which visible elements are still
			// loading after this update.
			if (aRasterBroadcastProgressView != null) {
		        // Wert-Update
				aDataBroadcastsScrollListener.onScrollChanged();
			}

		}

        // The bar is set to its full level 10500 before hiding it; onRefresh also calls this
        // directly to reset the UI of a set being dropped.
        @Override
		public void onBroadcastDataDone(BroadcastDataNG pThis) {

        	// Beende Progressbar
			if (aRasterBroadcastProgressBarView != null) {
				// Update Wert
				aRasterBroadcastProgressBarView.setImageLevel(PROGRESS_MAX+PROGRESS_START);
	        	// Blende Progressbar aus
				aRasterBroadcastProgressBarView.setVisibility(View.GONE);
			}

            if (aRasterBroadcastProgressView != null) {
                // Blende Progressbar aus
                aRasterBroadcastProgressView.setVisibility(View.GONE);
                // Entferne Scroll-Handler...
                aRasterBroadcastView.getViewTreeObserver().removeOnScrollChangedListener(aDataBroadcastsScrollListener);
            }
		}

        // Same cleanup as Done, and then the failure message is shown to the user.
        @Override
		public void onBroadcastDataFailed(BroadcastDataNG pThis, String pMessage) {

        	// Quittiere Progressbar
			if (aRasterBroadcastProgressBarView != null) {
				// Update Wert
				aRasterBroadcastProgressBarView.setImageLevel(PROGRESS_MAX+PROGRESS_START);
	        	// Blende Progressbar aus
				aRasterBroadcastProgressBarView.setVisibility(View.GONE);
			}

            if (aRasterBroadcastProgressView != null) {
                // Blende Progressbar aus
                aRasterBroadcastProgressView.setVisibility(View.GONE);
                // Entferne Scroll-Handler...
                aRasterBroadcastView.getViewTreeObserver().removeOnScrollChangedListener(aDataBroadcastsScrollListener);
            }

			// Generate Fault
	        setShortMessage(pMessage);
		}

    };

	/**
	 * Zeigt die Progress-Anzeige der Highlights, solange sichtbare Elemente
	 * noch geladen werden.
	 */
	private ViewTreeObserver.OnScrollChangedListener aDataHighlightsScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
		@Override
		public void onScrollChanged() {
	        // Mirrors the list scroll listener for the highlight raster and its progress view.
	        if (aRasterHighlightView.hasSurfaceLoadingElements()) {
	        	// Blende Progressbar ein
	        	aRasterHighlightProgressView.setVisibility(View.VISIBLE);
	        } else {
	        	aRasterHighlightProgressView.setVisibility(View.GONE);
	        }
		}
	};

	/**
	 * Listener auf den Ladezustand der Highlights, registriert per
	 * {@link BroadcastDataNG#addListener}.
	 * 
	 * @see #onRefresh
	 * @see BroadcastDataNG
	 */
	private IBroadcastDataNGListener aDataHighlightsListener= new IBroadcastDataNGListener() {

	    // Kept apart from the list listener's start value because both sets can load at the same
	    // time.
	    private int aDoneStart;

        @Override
        public void onBroadcastDataStart(BroadcastDataNG pThis) {

			// Example: done=0, rowCount=40 gives aDoneStart=0 and level 500; later done=10 gives
			// 10*10000/40+500=3000.
			if (aRasterHighlightProgressBarView != null) {
				// Startwert merken...
			    aDoneStart = pThis.done;
			    
	        	// Setze initialen Wert
	        	aRasterHighlightProgressBarView.setImageLevel((pThis.done - aDoneStart) * PROGRESS_MAX / (pThis.rowCount - aDoneStart) + PROGRESS_START);
	        	// Blende Progressbar ein
				aRasterHighlightProgressBarView.setVisibility(View.VISIBLE);
			}

            // The scroll listener is added to the highlight raster only while a load runs; Done or
            // Failed removes it.
            if(aRasterHighlightProgressView != null) {
            	// Blende Progressbar ein
	            aRasterHighlightProgressView.setVisibility(View.VISIBLE);

				// Installiere ScrollChangedListener
				aRasterHighlightView.getViewTreeObserver().addOnScrollChangedListener(aDataHighlightsScrollListener);
            }
		}

		@Override
        public void onBroadcastDataUpdate(BroadcastDataNG pThis) {
		
			// The same formula as at start, using aDoneStart from that call.
			if (aRasterHighlightProgressBarView != null) {
				// Update Wert
				aRasterHighlightProgressBarView.setImageLevel((pThis.done - aDoneStart) * PROGRESS_MAX / (pThis.rowCount - aDoneStart) + PROGRESS_START);
			}

            // A direct scroll-listener call updates the progress view's visibility to match the
            // newly loaded elements.
            if(aRasterHighlightProgressView != null) {
    			// Wert-Update
    			aDataHighlightsScrollListener.onScrollChanged();
            }
		}

		// Also called directly from onRefresh when the highlight set is replaced, which resets the
		// bar to its full level and hides it.
		@Override
        public void onBroadcastDataDone(BroadcastDataNG pThis) {
		
			// Beende Progressbar
			if (aRasterHighlightProgressBarView != null) {
				// Update Wert
				aRasterHighlightProgressBarView.setImageLevel(PROGRESS_MAX+PROGRESS_START);
	        	// Blende Progressbar aus
				aRasterHighlightProgressBarView.setVisibility(View.GONE);
			}

            if(aRasterHighlightProgressView != null) {
            	// Blende Progressbar aus und entferne Scroll-Handler...
	            aRasterHighlightProgressView.setVisibility(View.GONE);
                aRasterHighlightView.getViewTreeObserver().removeOnScrollChangedListener(aDataHighlightsScrollListener);
            }
		}

		// After hiding the highlight progress, the failure message is shown, as for the list.
		@Override
        public void onBroadcastDataFailed(BroadcastDataNG pThis, String pMessage) {

			// Quittiere Progressbar
			if (aRasterHighlightProgressBarView != null) {
				// Update Wert
				aRasterHighlightProgressBarView.setImageLevel(PROGRESS_MAX+PROGRESS_START);
	        	// Blende Progressbar aus
				aRasterHighlightProgressBarView.setVisibility(View.GONE);
			}

            if(aRasterHighlightProgressView != null) {
            	// Blende Progressbar aus
	            aRasterHighlightProgressView.setVisibility(View.GONE);
                aRasterHighlightView.getViewTreeObserver().removeOnScrollChangedListener(aDataHighlightsScrollListener);
            }

			// Generate Fault
	        setShortMessage(pMessage);
		}

    };

}
