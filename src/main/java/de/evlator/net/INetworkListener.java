package de.evlator.net;

/*hide*/
public interface INetworkListener
{

    /**
     * Called when a network connection becomes available.
     */
    public /*hide*/void onNetworkUp();

    /**
     * Called when the network connection is lost.
     */
    public /*hide*/void onNetworkDown();

}
