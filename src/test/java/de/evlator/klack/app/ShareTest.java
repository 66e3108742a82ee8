/*
 * Taps Teilen on a broadcast's details and inspects the chooser intent the app hands outside,
 * while its own screen stays on top. The chooser carries a SEND intent with the subject and long
 * text, plus an initial smsto: intent whose body leaves out the end time and genre and stays
 * within 140 characters.
 */
package de.evlator.klack.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import de.evlator.klack.AppTestBase;
import de.evlator.klack.model.broadcast.BroadcastNG;

import org.junit.Test;

/** The details panel's share button hands the long and the short text on to Android's share target. */
public class ShareTest extends AppTestBase {

	@Test
	public void shareHandsBothTextsOn() {
		final ProgramActivity lScreen = startApp(ProgramActivity.class);
		final BroadcastNG lBroadcast = Steps.openDetails(device, lScreen);
		Steps.click(device, lScreen, "Teilen");

		assertEquals(lScreen, device.top());
		// device.outside() holds the intents sent out of the app; the first is the chooser.
		final Intent lChooser = device.outside().get(0);
		assertEquals(Intent.ACTION_CHOOSER, lChooser.getAction());
		final Intent lSend = lChooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, lSend.getAction());
		assertEquals("Meine TV-Empfehlung aus der Klack-App", lSend.getStringExtra(Intent.EXTRA_SUBJECT));
		final String lLink = "www.tvtipp.example/bc" + lBroadcast.id;
		// Long text, one item per line: title, date with year, start and end time, channel, genre,
		// then the link built from the broadcast id.
		assertEquals("Meine TV-Empfehlung aus der Klack-App:\n" + lBroadcast.title + "\n" + lBroadcast.getNormalizedDateYearString() + "\n"
				+ lBroadcast.getNormalizedTimeString() + " - " + lBroadcast.getNormalizedTimeEndString() + " Uhr\nLindenfunk 1\n"
				+ lBroadcast.genre + "\n" + lLink, lSend.getStringExtra(Intent.EXTRA_TEXT));

		// The short variant comes first among the chooser's initial intents.
		final Intent lShort = (Intent) lChooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		assertEquals("smsto:", lShort.getDataString());
		final String lShortText = lShort.getStringExtra("sms_body");
		assertEquals("Meine TV-Empfehlung aus der Klack-App:\n" + lBroadcast.title + "\n" + lBroadcast.getNormalizedDateYearString() + "\n"
				+ lBroadcast.getNormalizedTimeString() + " Uhr\nLindenfunk 1\n" + lLink, lShortText);
		assertTrue(lShortText.length() <= 140);
	}
}
