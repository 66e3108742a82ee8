// Part of the device stand-in: Android is the app's host and Robolectric stands in for the device.
// This class plays the launcher and the activity manager for one task: it launches an activity as
// the launcher does, resolves each intent an activity starts to its activity as Android would
// (explicit class, or the manifest's intent filters), keeps the back stack with the lifecycle
// calls Android makes (a dialog-themed activity only pauses the one below), hands results back,
// and runs the main looper while the app's own threads work.
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class Device {

	/** One activity of the task. */
	private static final class Record {
		final ActivityController<? extends Activity> aController;
		final Record aCaller;
		final int aRequestCode;
		boolean aStopped;

		Record(final ActivityController<? extends Activity> pController, final Record pCaller, final int pRequestCode) {
			aController = pController;
			aCaller = pCaller;
			aRequestCode = pRequestCode;
		}

		Activity activity() {
			return aController.get();
		}
	}

	/** The back stack, bottom first. */
	private final List<Record> aStack = new ArrayList<Record>();
	/** The intents no activity of the app takes, handed on to other apps, oldest first. */
	private final List<Intent> aOutside = new ArrayList<Intent>();

	/** Starts the launcher activity of this app, as a tap on its icon does. */
	public Activity launch(final Class<? extends Activity> pActivity) {
		final Intent lIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		lIntent.setClass(RuntimeEnvironment.getApplication(), pActivity);
		lIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		start(lIntent, null, -1);
		return top();
	}

	/** The activity in front, or null when the task is empty. */
	public Activity top() {
		return aStack.isEmpty() ? null : aStack.get(aStack.size() - 1).activity();
	}

	/** The intents handed on to other apps (a share target, a mail app), oldest first. */
	public List<Intent> outside() {
		return aOutside;
	}

	/** Presses the back key on the activity in front. */
	public void back() {
		top().onBackPressed();
		step(0);
	}

	/** Presses the Home key: the task goes to the background, its activities stop. */
	public void home() {
		for (int i = aStack.size() - 1; i >= 0; i--) {
			if (!aStack.get(i).aStopped) {
				aStack.get(i).aController.pause().stop();
				aStack.get(i).aStopped = true;
			}
		}
		step(0);
	}

	/** Brings the task in the background to the front, as the launcher does for a running app. */
	public void toFront() {
		final Record lTop = aStack.get(aStack.size() - 1);
		lTop.aController.restart();
		lTop.aStopped = false;
		lTop.aController.resume();
		step(0);
	}

	/** Runs the device for about the given time of the app's clock. */
	public void run(final long pMillis) {
		for (long t = 0; t < pMillis; t += 10) {
			step(10);
		}
	}

	/** Runs the device until the condition holds; false after the given real time. */
	public boolean runUntil(final BooleanSupplier pCondition, final long pTimeoutMillis) {
		final long lEnd = System.currentTimeMillis() + pTimeoutMillis;
		while (!pCondition.getAsBoolean()) {
			if (System.currentTimeMillis() > lEnd) {
				return false;
			}
			step(10);
		}
		return true;
	}

	/** Runs until an activity of the given class is in front; returns it, or null. */
	public <T extends Activity> T runUntilTop(final Class<T> pActivity, final long pTimeoutMillis) {
		return runUntil(() -> pActivity.isInstance(top()), pTimeoutMillis) ? pActivity.cast(top()) : null;
	}

	/** One tick: the looper runs for the given time, then started and finished activities are handled. */
	private void step(final long pMillis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pMillis));
		if (pMillis > 0) {
			try {
				// lets the app's own threads (network, images, data) get on in real time
				Thread.sleep(3);
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		boolean lChanged = true;
		while (lChanged) {
			lChanged = false;
			final Intent lStarted = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (lStarted != null) {
				final Record lCaller = aStack.isEmpty() ? null : aStack.get(aStack.size() - 1);
				start(lStarted, lCaller, lCaller == null ? -1 : requestCode(lCaller.activity(), lStarted));
				lChanged = true;
			}
			for (int i = aStack.size() - 1; i >= 0 && !lChanged; i--) {
				if (aStack.get(i).activity().isFinishing()) {
					remove(i);
					lChanged = true;
				}
			}
		}
	}

	/** The request code the intent was started with; the for-result log runs beside the plain one. */
	private static int requestCode(final Activity pAny, final Intent pIntent) {
		IntentForResult lEntry;
		do {
			lEntry = shadowOf(pAny).getNextStartedActivityForResult();
		} while (lEntry != null && lEntry.intent != pIntent);
		return lEntry == null ? -1 : lEntry.requestCode;
	}

	private void start(final Intent pIntent, final Record pCaller, final int pRequestCode) {
		final Class<? extends Activity> lClass = resolve(pIntent);
		if (lClass == null) {
			aOutside.add(pIntent);
			return;
		}
		if ((pIntent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
			while (!aStack.isEmpty()) {
				close(aStack.remove(aStack.size() - 1));
			}
		}
		final Record lBelow = aStack.isEmpty() ? null : aStack.get(aStack.size() - 1);
		if (lBelow != null && !lBelow.aStopped) {
			lBelow.aController.pause();
		}
		final Record lRecord = new Record(Robolectric.buildActivity(lClass, pIntent), pCaller, pRequestCode);
		aStack.add(lRecord);
		lRecord.aController.setup();
		if (lBelow != null && !lBelow.aStopped && !isFloating(lRecord.activity())) {
			lBelow.aController.stop();
			lBelow.aStopped = true;
		}
	}

	/** The activity class an intent starts: its component, else the manifest's intent filters. */
	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> resolve(final Intent pIntent) {
		String lName = pIntent.getComponent() != null ? pIntent.getComponent().getClassName() : null;
		if (lName == null) {
			final ResolveInfo lInfo = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(pIntent, 0);
			if (lInfo == null || lInfo.activityInfo == null) {
				return null;
			}
			lName = lInfo.activityInfo.name;
		}
		try {
			return (Class<? extends Activity>) Class.forName(lName);
		} catch (final ClassNotFoundException e) {
			return null;
		}
	}

	private static boolean isFloating(final Activity pActivity) {
		final TypedArray lAttributes = pActivity.getTheme().obtainStyledAttributes(
				new int[] { android.R.attr.windowIsFloating, android.R.attr.windowIsTranslucent });
		try {
			return lAttributes.getBoolean(0, false) || lAttributes.getBoolean(1, false);
		} finally {
			lAttributes.recycle();
		}
	}

	/** Takes a finished activity off the stack; the one below comes back and gets the result. */
	private void remove(final int pIndex) {
		final Record lRecord = aStack.remove(pIndex);
		// the result is the one set when the activity finished, not what its teardown sets later
		final int lResultCode = shadowOf(lRecord.activity()).getResultCode();
		final Intent lResultData = shadowOf(lRecord.activity()).getResultIntent();
		close(lRecord);
		if (pIndex == aStack.size() && !aStack.isEmpty()) {
			final Record lTop = aStack.get(aStack.size() - 1);
			if (lTop.aStopped) {
				lTop.aController.restart();
				lTop.aStopped = false;
			}
			if (lRecord.aRequestCode >= 0 && lRecord.aCaller == lTop) {
				shadowOf(lTop.activity()).receiveResult(lRecord.activity().getIntent(), lResultCode, lResultData);
			}
			lTop.aController.resume();
		}
	}

	private static void close(final Record pRecord) {
		if (!pRecord.aStopped) {
			pRecord.aController.pause().stop();
		}
		pRecord.aController.destroy();
	}

	/** The texts the screen draws, one per line, in drawing order (text views and drawn rows). */
	public static String texts(final Activity pActivity) {
		return texts(pActivity.getWindow().getDecorView());
	}

	/** The texts a view draws, one per line, in drawing order. */
	public static String texts(final View pView) {
		final StringBuilder lResult = new StringBuilder();
		final Bitmap lBitmap = Bitmap.createBitmap(Math.max(1, pView.getWidth()), Math.max(1, pView.getHeight()), Bitmap.Config.ARGB_8888);
		pView.draw(new Canvas(lBitmap) {
			private void add(final CharSequence pText) {
				if (pText.toString().trim().length() > 0) {
					lResult.append(pText).append('\n');
				}
			}

			@Override
			public void drawText(final char[] pText, final int pIndex, final int pCount, final float pX, final float pY, final Paint pPaint) {
				add(new String(pText, pIndex, pCount));
			}

			@Override
			public void drawText(final String pText, final float pX, final float pY, final Paint pPaint) {
				add(pText);
			}

			@Override
			public void drawText(final String pText, final int pStart, final int pEnd, final float pX, final float pY, final Paint pPaint) {
				add(pText.substring(pStart, pEnd));
			}

			@Override
			public void drawText(final CharSequence pText, final int pStart, final int pEnd, final float pX, final float pY, final Paint pPaint) {
				add(pText.subSequence(pStart, pEnd));
			}

			@Override
			public void drawTextRun(final char[] pText, final int pIndex, final int pCount, final int pContextIndex, final int pContextCount,
					final float pX, final float pY, final boolean pRtl, final Paint pPaint) {
				add(new String(pText, pIndex, pCount));
			}

			@Override
			public void drawTextRun(final CharSequence pText, final int pStart, final int pEnd, final int pContextStart, final int pContextEnd,
					final float pX, final float pY, final boolean pRtl, final Paint pPaint) {
				add(pText.subSequence(pStart, pEnd));
			}
		});
		return lResult.toString();
	}
}
