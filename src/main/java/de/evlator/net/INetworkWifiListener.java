package de.evlator.net;

/*hide*/
public interface INetworkWifiListener
{

    /**
     * Called when a Wifi connection becomes available.
     */
    public /*hide*/void onNetworkWifiUp();

    /**
     * Called when the Wifi connection is lost.
     */
    public /*hide*/void onNetworkWifiDown();

}
