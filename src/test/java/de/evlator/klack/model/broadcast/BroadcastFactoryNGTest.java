/*
 * Checks that the remote and local day alignments of BroadcastFactoryNG both cut the timeline at
 * DAY and round any time down to the start of its program day, with the default zone pinned to
 * Berlin before update().
 */
package de.evlator.klack.model.broadcast;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The program day starts at 05:30 Europe/Berlin. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BroadcastFactoryNGTest {

	/** 2023-11-14 05:30 in Berlin. */
	private static final int DAY = 1699936200;

	@Test
	public void dayStartsAt0530OnBothSides() {
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		BroadcastFactoryNG.update();
		assertEquals(DAY, BroadcastFactoryNG.alignRemoteDay(DAY));
		// 86399 is the last second of the day that starts at DAY; one second more would belong to
		// the next day.
		assertEquals(DAY, BroadcastFactoryNG.alignRemoteDay(DAY + 86399));
		// A minute before the cut still belongs to the previous day, which starts 86400 seconds
		// earlier.
		assertEquals(DAY - 86400, BroadcastFactoryNG.alignRemoteDay(DAY - 60));
		assertEquals(DAY - 86400, BroadcastFactoryNG.alignLocalDay(DAY - 1));
		assertEquals(DAY, BroadcastFactoryNG.alignLocalDay(DAY + 3600));
	}
}
