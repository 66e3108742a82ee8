// Stand-in for the old Google ads SDK's DfpInterstitialAd (the library is not served by any
// registry). No ad server is asked: loading delivers a placeholder ad, shown by AdActivity.
package com.google.ads.doubleclick;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.ads.Ad;
import com.google.ads.AdActivity;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;

/**
 * A full-screen ad for one ad unit. loadAd reports on the main looper: onReceiveAd, or
 * onFailedToReceiveAd(INVALID_REQUEST) for an empty ad unit id. show() starts AdActivity for a
 * result on the given activity and reports onPresentScreen; closing that screen reports
 * onDismissScreen. An ad is shown once: isReady is false again after show().
 */
public class DfpInterstitialAd implements Ad {

	private static final String TAG = "DfpInterstitialAd";

	private final Activity aActivity;
	private final String aAdUnitId;
	private final Handler aHandler = new Handler(Looper.getMainLooper());
	private AdListener aAdListener;
	private boolean aReady;

	/**
	 * The third argument is accepted and not used by this stand-in.
	 */
	public DfpInterstitialAd(final Activity pActivity, final String pAdUnitId, final boolean pFlag) {
		aActivity = pActivity;
		aAdUnitId = pAdUnitId;
	}

	public void setAdListener(final AdListener pAdListener) {
		aAdListener = pAdListener;
	}

	public void loadAd(final AdRequest pRequest) {
		stopLoading();
		aReady = false;
		Log.d(TAG, "loadAd(" + aAdUnitId + ", " + pRequest + ")");
		aHandler.post(new Runnable() {
			@Override
			public void run() {
				if (aAdUnitId == null || aAdUnitId.length() == 0) {
					if (aAdListener != null) {
						aAdListener.onFailedToReceiveAd(DfpInterstitialAd.this, AdRequest.ErrorCode.INVALID_REQUEST);
					}
				}
				else {
					aReady = true;
					if (aAdListener != null) {
						aAdListener.onReceiveAd(DfpInterstitialAd.this);
					}
				}
			}
		});
	}

	/**
	 * Drops a delivery that loadAd has not made yet.
	 */
	public void stopLoading() {
		aHandler.removeCallbacksAndMessages(null);
	}

	public boolean isReady() {
		return aReady;
	}

	public void show() {
		if (!aReady) {
			return;
		}
		aReady = false;
		AdActivity.setOnDismiss(new Runnable() {
			@Override
			public void run() {
				if (aAdListener != null) {
					aAdListener.onDismissScreen(DfpInterstitialAd.this);
				}
			}
		});
		aActivity.startActivityForResult(new Intent(aActivity, AdActivity.class), 0);
		if (aAdListener != null) {
			aAdListener.onPresentScreen(this);
		}
	}
}
