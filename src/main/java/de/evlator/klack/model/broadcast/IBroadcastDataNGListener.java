/*
 * Four callbacks about a BroadcastDataNG, named start, done, failed (with a debug text) and
 * update.
 */
package de.evlator.klack.model.broadcast;

public interface IBroadcastDataNGListener {
    void onBroadcastDataStart(BroadcastDataNG broadcastData);

    void onBroadcastDataDone(BroadcastDataNG broadcastData);

    void onBroadcastDataFailed(BroadcastDataNG broadcastData, String debugInfo);

    void onBroadcastDataUpdate(BroadcastDataNG broadcastData);
}
