/*
 * Native highlights screen for one day. It wires the session's date adapter into the time selector
 * and loads highlight broadcasts for the day given by the "time" intent extra, defaulting to now.
 * The fetched data is cached in aDataCurrentBroadcasts and handed to the raster view only when it
 * is fetched anew, which happens only when the requested local day differs from the cached one.
 */
package de.evlator.klack.app;

import android.os.Bundle;
import android.widget.Adapter;
import android.widget.AdapterView;

import de.evlator.klack.model.KlackViewEnum;
import de.evlator.klack.model.Time;
import de.evlator.klack.model.broadcast.BroadcastDataNG;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.CalendarUtil;

import evlator.klack.tablet.R;

public class HighlightsActivity extends AbstractBroadcastActivty {

    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);

        final AdapterView<Adapter> vAdapterView = ViewUtil.findViewByClass(findViewById(R.id.klack_time), AdapterView.class);
        if (vAdapterView != null) {
            vAdapterView.setAdapter(getSession().getDateAdapter());
        }
    }

    @Override
    protected int getMainFrameLayoutId() {
        return R.layout.mainframe_highlights;
    }

    @Override
    public KlackViewEnum getCurrentKlackView() {
        return KlackViewEnum.highlights;
    }

    @Override
    protected void onRefreshRasters() {

        // The extra is in seconds since the epoch, matching the division of currentTimeMillis by
        // 1000.
        final int vTime = getIntent().getIntExtra("time", (int)(System.currentTimeMillis() / 1000L));
        // Cached data for a different local day is dropped so the block below fetches again; for
        // the same day the existing data and view are kept untouched.
        if ((aDataCurrentBroadcasts != null) && !aDataCurrentBroadcasts.isSameLocalDay(vTime)) {
            aDataCurrentBroadcasts = null;
        }

        if (aDataCurrentBroadcasts == null) {
            aDataCurrentBroadcasts = BroadcastDataNG.obtainHighlights(vTime);
            aRasterBroadcastView.setData(aDataCurrentBroadcasts);
        }
        
    }

    @Override
    protected void onTrackRasters() {
        trackCurrentPageView("Tipps");
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
    }

    @Override
    protected CharSequence formatDateTimeSelection(int pTime, Time pNow) {
        // Formats the selection as a day only, since this screen picks whole days.
        return CalendarUtil.formatDaySelection(this, pTime, pNow);
    }
}
