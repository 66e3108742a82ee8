/*
 * Implements every listener callback as an empty method, so subclasses override only the events
 * they need.
 */
package de.evlator.klack.model.broadcast;

public abstract class BroadcastDataNGAdapter implements IBroadcastDataNGListener {

	@Override
	public void onBroadcastDataStart(final BroadcastDataNG pData) {
	}

	@Override
	public void onBroadcastDataUpdate(final BroadcastDataNG pData) {
	}

	@Override
	public void onBroadcastDataFailed( final BroadcastDataNG pData, final String pCustomErrorMessage) {
	}

	@Override
	public void onBroadcastDataDone(final BroadcastDataNG pData) {
	}

}
