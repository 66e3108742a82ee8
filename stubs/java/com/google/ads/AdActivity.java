// Stand-in for the old Google ads SDK's AdActivity (the library is not served by any registry).
// A plain screen with a placeholder ad and a close control; no ad is fetched or rendered.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the placeholder of an interstitial. Finishing it (close button or back key) reports the
 * dismissal to the interstitial that started it, before the screen below comes back.
 */
public class AdActivity extends Activity {

	/** Set by the interstitial that shows this screen; run once when it is closed. */
	private static Runnable sOnDismiss;

	/**
	 * Sets what runs when the next shown ad screen is closed.
	 */
	public static void setOnDismiss(final Runnable pOnDismiss) {
		sOnDismiss = pOnDismiss;
	}

	@Override
	protected void onCreate(final Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);

		final LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setBackgroundColor(Color.DKGRAY);

		final TextView text = new TextView(this);
		text.setText("Anzeige");
		text.setTextColor(Color.WHITE);
		text.setTextSize(48);
		layout.addView(text);

		final Button close = new Button(this);
		close.setText("Schließen");
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View pView) {
				finish();
			}
		});
		layout.addView(close);

		setContentView(layout);
	}

	/**
	 * The back key closes the ad like the close button does.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void finish() {
		super.finish();
		final Runnable onDismiss = sOnDismiss;
		sOnDismiss = null;
		if (onDismiss != null) {
			onDismiss.run();
		}
	}
}
