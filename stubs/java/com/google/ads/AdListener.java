// Stand-in for the old Google ads SDK's AdListener (the library is not served by any registry).
package com.google.ads;

/**
 * Receives the states of an ad: received or failed, shown, dismissed, and left for another app.
 */
public interface AdListener {

	void onReceiveAd(Ad pAd);

	void onFailedToReceiveAd(Ad pAd, AdRequest.ErrorCode pErrorCode);

	void onPresentScreen(Ad pAd);

	void onDismissScreen(Ad pAd);

	void onLeaveApplication(Ad pAd);
}
