package de.evlator.klack.app;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

/**
 * AbstractActivity fuer Klackdialoge.<br>
 *
 */
public abstract class AbstractDialogActivity extends AbstractActivity {

	/**
	 * While true, touches outside the window are left to super.onTouchEvent.
	 */
	private boolean		mCloseOnTouchOutsideIsSet = false;

	private boolean		mCancelable               = true;


	@Override
	protected void onCreate(Bundle pBundle) {
		super.onCreate(pBundle);

		// Fenster fokussierbar machen
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

		// Passes the current value through setCancelable, so an override sees the starting state.
		setCancelable(mCancelable);

	}

	/**
	 * Gibt zurueck, ob der Dialog schliessbar ist. Standardmaessig ist dieser schliessbar.
	 *
	 * @return cancelable
	 */
	protected boolean isCancelable() {
		return mCancelable;
	}

	/**
	 * Setzt, ob der Dialog schliessbar ist. Standardmaessig ist dieser schliessbar.
	 *
	 * @param cancelable ob Dialog schliessbar ist
	 */
	protected void setCancelable(boolean cancelable) {
		mCancelable = cancelable;
	}



	//
	// Beruehrung ausserhalb des Fensters bricht den Dialog ab
	//

	@Override
	public boolean onTouchEvent(MotionEvent pEvent) {
		// Acts only on ACTION_DOWN outside the window. The event is consumed even when onCancel
		// refuses, so it never reaches super.
		if(!mCloseOnTouchOutsideIsSet && mCancelable && (pEvent.getAction() == MotionEvent.ACTION_DOWN) && isOutOfBounds(pEvent)) {
			if (onCancel()) {
				setResult(RESULT_CANCELED);
				finish();
			}
			return true;
		}
		return super.onTouchEvent(pEvent);
	}

	/**
	 * A touch counts as outside only beyond the decor bounds plus the window touch slop. For
	 * example, with a slop of 16 and a width of 400, x must be below -16 or above 416.
	 */
	private boolean isOutOfBounds(MotionEvent pEvent) {
		final int lX         = (int) pEvent.getX();
		final int lY         = (int) pEvent.getY();
		final int lSlop      = ViewConfiguration.get(this).getScaledWindowTouchSlop();
		final View lDecorView= getWindow().getDecorView();
		return (lX < -lSlop) || (lY < -lSlop) || (lX > (lDecorView.getWidth()+lSlop)) || (lY > (lDecorView.getHeight()+lSlop));
	}

	/**
	 * Reagiert auf Abbruch.<br>
	 *
	 * @return Zurueckliefert wenn Dialog beendet werden kann
	 */
	protected boolean onCancel() {
		// Default allows closing. Return false to keep the dialog open.
		return true;
	};

	/**
	 * Ueberschrieben, wird bei Back-Button geklickt...
	 */
	@Override
	public void onBackPressed() {
		// Back does nothing when the dialog is not cancelable or onCancel returns false.
		if (mCancelable && onCancel()) {
			super.onBackPressed();
		}
	}

}
