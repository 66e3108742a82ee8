/*
 * Magazine variant of the overview screen: it supplies its own main frame layout and view enum
 * value, and tracks a page view whose path depends on the current channel group.
 */
package de.evlator.klack.app;

import android.net.Uri;

import de.evlator.klack.model.ChannelGroup;
import de.evlator.klack.model.KlackViewEnum;

import evlator.klack.tablet.R;

public class MagazineActivity extends OverviewActivity {

    @Override
    protected int getMainFrameLayoutId() {
        return R.layout.mainframe_magazine;
    }

    @Override
    public KlackViewEnum getCurrentKlackView() {
        return KlackViewEnum.magazine;
    }

    @Override
    protected void onTrackRasters() {
        final ChannelGroup vChannelGroup = getCurrentChannelGroup();
        if (vChannelGroup != null) {
            // With user channel groups, the all-user group and every other group are tracked under
            // two fixed paths. Otherwise the group's name, URI-encoded, is appended, or its id
            // when it has no name.
            if (getSession().isCurrentUserChannelGroups()) {
                if (vChannelGroup == ChannelGroup.ALL_USER) {
                    trackCurrentPageView("Magazin/SenderGruppe/Alle meine Sender");
                } else {
                    trackCurrentPageView("Magazin/SenderGruppe/Meine Sender");
                }
            } else {
                // Encoding keeps slashes or spaces in a group name from splitting the tracking
                // path.
                trackCurrentPageView("Magazin/Sendergruppe/" + (vChannelGroup.getName() != null ? Uri.encode(vChannelGroup.getName()) : vChannelGroup.getId()));
            }
        } else {
            trackCurrentPageView("Magazin");
        }
    }

}
