/*
 * Serves the session's current channel array as adapter items, with change notices from the
 * session's channel observable.
 */
package de.evlator.klack.model.session;

import de.evlator.klack.model.Channel;

public class ChannelAdapter extends AbstractImageItemAdapterImpl<Channel> {

    ChannelAdapter (final AbstractSession pSession)
    {
        super(pSession, pSession.aChannelsObservable);
    }

    @Override
    Channel[] getItems ()
    {
        return aSession.aChannels;
    }

}
