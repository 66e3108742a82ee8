package de.evlator.net;

/*hide*/
public abstract class NetworkAdapter
    implements INetworkListener
{

    /**
     * Empty defaults; subclasses override only the events they need.
     */
    @Override
    public /*hide*/void onNetworkUp()
    {
        // override to be notified!
    }

    @Override
    public /*hide*/void onNetworkDown()
    {
        // override to be notified!
    }

}
