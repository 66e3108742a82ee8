/*
 * Highlights screen that renders a web page instead of native rasters. setupLayout installs the
 * highlights main frame and the session's date adapter. Each onRefresh loads the highlights URI
 * with a date query parameter into the content container and records a page view.
 * getCurrentTrackHint builds the same URL string, so the two expressions must be kept in step.
 */
package de.evlator.klack.app;

import android.widget.AdapterView;

import de.evlator.klack.model.KlackViewEnum;
import de.evlator.klack.model.Time;
import de.evlator.klack.model.broadcast.BroadcastFactoryNG;
import de.evlator.klack.ui.WebView;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.CalendarUtil;

import evlator.klack.tablet.R;

public class HighlightsActivityBAK extends AbstractTabletKlackActivity {

    @Override
    protected void setupLayout() {
        super.setupLayout();

        setMainFrame(R.layout.mainframe_highlights);
        
        final AdapterView vAdapterView = ViewUtil.findViewByClass(findViewById(R.id.klack_time), AdapterView.class);
        if (vAdapterView != null) {
            vAdapterView.setAdapter(getSession().getDateAdapter());
        }
    }

    @Override
    public KlackViewEnum getCurrentKlackView() {
        return KlackViewEnum.highlights;
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();

        // The date is the "time" extra in epoch seconds, or now, passed through
        // BroadcastFactoryNG.alignRemoteDay and appended as the date parameter inside the user
        // agent URL format.
        WebView.loadUrl(findViewById(R.id.mainframe_container_content), getString(R.string.user_agent_url_format, getString(R.string.user_agent_uri_highlights) + "?date=" + BroadcastFactoryNG.alignRemoteDay(getIntent().getIntExtra("time", (int)(System.currentTimeMillis() / 1000L)))));

        trackCurrentPageView("Tipps");

    }

    @Override
    protected CharSequence formatDateTimeSelection(int pTime, Time pNow) {
        return CalendarUtil.formatDaySelection(this, pTime, pNow);
    }

    @Override
    protected String getCurrentTrackHint() {
        return getString(R.string.user_agent_url_format, getString(R.string.user_agent_uri_highlights) + "?date=" + BroadcastFactoryNG.alignRemoteDay(getIntent().getIntExtra("time", (int)(System.currentTimeMillis() / 1000L))));
    }
}
