/*
 * Starts two legacy activities by intent and reads, through Robolectric's WebView shadow, the last
 * URL each web view loaded. One test follows CoreActivity over device time: a single page first,
 * then a detail fragment shown over the hidden first one, then the first shown again. The other
 * checks that the highlights URL carries the aligned current day.
 */
package de.evlator.klack.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import de.evlator.klack.AppTestBase;
import de.evlator.klack.model.broadcast.BroadcastFactoryNG;
import de.evlator.klack.ui.WebView;

import evlator.klack.tablet.R;

import java.util.List;

import org.junit.Test;

/** The legacy screens, declared in the manifest and started by intent. */
public class LegacyScreensTest extends AppTestBase {

	@Test
	public void coreActivitySwapsItsFragmentsAndTheirPages() {
		// The intent is started from the application context, not from an activity, so Android
		// requires FLAG_ACTIVITY_NEW_TASK.
		app().startActivity(new Intent(app(), CoreActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		final CoreActivity lCore = device.runUntilTop(CoreActivity.class, 5000);
		device.run(500);
		List<Fragment> lFragments = lCore.getSupportFragmentManager().getFragments();
		assertEquals(1, lFragments.size());
		assertEquals("http://m.program.example/", page(lFragments.get(0).getView()));

		// After four seconds of device time a second fragment, a DetailFragment, is added and the
		// first is hidden.
		device.run(4000);
		lFragments = lCore.getSupportFragmentManager().getFragments();
		assertEquals(2, lFragments.size());
		assertTrue(lFragments.get(0).isHidden());
		assertTrue(lFragments.get(1) instanceof DetailFragment);
		assertEquals("http://m.app.example/sendungsdetails/5950016", page(lFragments.get(1).getView()));

		device.run(4000);
		// Equal lists mean no fragment was added or removed; only which one is hidden has swapped.
		assertEquals(lFragments, lCore.getSupportFragmentManager().getFragments());
		assertFalse(lFragments.get(0).isHidden());
		assertTrue(lFragments.get(1).isHidden());
	}

	@Test
	public void highlightsActivityBakShowsTheHighlightsPageOfTheDay() {
		startApp(ProgramActivity.class);
		app().startActivity(new Intent(app(), HighlightsActivityBAK.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		final HighlightsActivityBAK lScreen = device.runUntilTop(HighlightsActivityBAK.class, 5000);
		device.run(500);
		// The day is the current time in whole seconds passed through alignRemoteDay; for example
		// 1700000000123 ms becomes 1700000000 s before alignment.
		assertEquals("http://localhost:18765/highlights?date=" + BroadcastFactoryNG.alignRemoteDay((int) (System.currentTimeMillis() / 1000)),
				page(lScreen.findViewById(R.id.mainframe_container_content)));
	}

	/**
	 * Finds the WebView belonging to the given view and returns the last URL loaded into it.
	 */
	private static String page(final View pView) {
		return shadowOf(WebView.getWebView(pView)).getLastLoadedUrl();
	}
}
