package de.evlator.net;

/*hide*/
public abstract class NetworkWifiAdapter
    implements INetworkWifiListener
{

    /**
     * Empty defaults; subclasses override only the events they need.
     */
    @Override
    public /*hide*/void onNetworkWifiUp()
    {
        // override to be notified!
    }

    @Override
    public /*hide*/void onNetworkWifiDown()
    {
        // override to be notified!
    }

}
