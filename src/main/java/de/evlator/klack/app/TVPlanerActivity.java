/*
 * Tablet screen that shows the remembered broadcasts in the channel and broadcast raster views,
 * rebuilding their data on each raster refresh and hiding the channel group and date labels. A
 * refresh also opens the detail view for a broadcast id passed in the intent, and any change of
 * watch items triggers a full refresh.
 */
package de.evlator.klack.app;

import android.content.Intent;
import android.view.View;

import de.evlator.klack.model.KlackViewEnum;
import de.evlator.klack.model.broadcast.BroadcastDataNG;

import evlator.klack.tablet.R;

/**
 * The TV-Planer activity.
 */
public class TVPlanerActivity extends AbstractBroadcastActivty {

    @Override
    protected void setupLayout() {
        super.setupLayout();

        // INVISIBLE hides the labels but keeps the space they take in the layout.
        findViewById(R.id.textChannelGroupSelected).setVisibility(View.INVISIBLE);
        findViewById(R.id.textDateTimeSelected).setVisibility(View.INVISIBLE);
    }

    @Override
    protected int getMainFrameLayoutId() {
        return R.layout.mainframe_tvplaner;
    }

    @Override
    public KlackViewEnum getCurrentKlackView() {
        return KlackViewEnum.tvplaner;
    }

    @Override
    protected void onTrackRasters() {
        trackCurrentPageView("TV-Planer");
    }

    @Override
    protected String getCurrentTrackHint() {
        return null;
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();

        // let's see if we should jump to a specific broadcast
        final Intent intent = getIntent();

        // -1 means no broadcast was requested; the start time uses -1 as its default in the same
        // way.
        final long broadcastId = intent.getLongExtra(EXTRA_SHOW_DETAIL_ID, -1);

        if (broadcastId != -1) {

            final int storedClockTime = intent.getIntExtra(EXTRA_SHOW_DETAIL_STARTTIME, -1);
            onShowDetails(broadcastId, storedClockTime, null, false);

            // Removing both extras makes the detail view open only once, not again on each later
            // refresh.
            intent.removeExtra(EXTRA_SHOW_DETAIL_ID);
            intent.removeExtra(EXTRA_SHOW_DETAIL_STARTTIME);
         }
    }

    @Override
    protected void onRefreshRasters() {
        // Nothing is loaded without the broadcast raster view; the channel view gets the same data
        // only if it exists.
        if (aRasterBroadcastView != null) {
            aDataCurrentBroadcasts = BroadcastDataNG.obtainRememberBroadcasts();

            if (aRasterChannelView != null) {
                aRasterChannelView.setData(aDataCurrentBroadcasts);
            }
            aRasterBroadcastView.setData(aDataCurrentBroadcasts);

            // A result with no rows shows the empty-list subframe; otherwise that subframe is
            // hidden if it is present.
            if (aDataCurrentBroadcasts.rowCount == 0) {
               View v = findViewByIdInflated(null, R.id.subframe_remember_empty);
               if (null != v) {
                   v.setVisibility(View.VISIBLE);
               }
            } else {
                View v = findViewById(R.id.subframe_remember_empty);
                if (null != v) {
                    v.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onWatchItemsChanged() {
        super.onWatchItemsChanged();

        // refresh the view
        doRefresh();
    }

}
