/*
 * Feeds one broadcast JSON text to both BroadcastNG constructors, the JSONObject one and the
 * streaming JsonReader one, and expects the same genres mask from each.
 */
package de.evlator.klack.model.broadcast;

import static org.junit.Assert.assertEquals;

import android.util.JsonReader;

import java.io.StringReader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A broadcast read by the JSONObject parser and by the streaming parser. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BroadcastNGTest {

	@Test
	public void bothParsersMapTheGenreTypesOntoTheGenresMask() throws Exception {
		final String lJson = "{\"id\":7,\"startTime\":1699936200,\"duration\":45,\"title\":\"Tatort\",\"m\":[1,3,33]}";
		// 5 is 1 | 4, the bits of types 1 and 3, so type 33 adds no bit.
		assertEquals(5, new BroadcastNG(new JSONObject(lJson)).genres);
		assertEquals(5, new BroadcastNG(new JsonReader(new StringReader(lJson))).genres);
	}
}
