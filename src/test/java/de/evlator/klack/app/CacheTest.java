package de.evlator.klack.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;

import de.evlator.io.FileManager;
import de.evlator.klack.AppTestBase;
import de.evlator.klack.model.broadcast.BroadcastFactoryNG;

import evlator.klack.tablet.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** A day's broadcasts come from memory or the day file while the process lives; a new process starts without them. */
public class CacheTest extends AppTestBase {

	private static final String ONAIR = "POST /broadcastdata/onair";

	@Test
	public void aSecondLoadOfTheSameDayMakesNoRequest() throws Exception {
		final ProgramActivity lScreen = startApp(ProgramActivity.class);
		pick(lScreen, "Morgen");
		final long lFirst = Steps.openDetails(device, lScreen).id;
		final int lRequests = backend.requests(ONAIR);
		pick(lScreen, "Jetzt");
		pick(lScreen, "Morgen");
		assertEquals(lRequests, backend.requests(ONAIR));

		// the days held in memory are gone (their soft references cleared): the day files give them back
		final File lDayFiles = new File(FileManager.getInstance().getRoot().getParentFile(), "bcCache");
		assertTrue(lDayFiles.list().length >= 2);
		days().clear();
		pick(lScreen, "Jetzt");
		pick(lScreen, "Morgen");
		assertEquals(lRequests, backend.requests(ONAIR));
		assertEquals(lFirst, Steps.openDetails(device, lScreen).id);
	}

	@Test
	@Config(application = LastProcess.class)
	public void theDayFilesOfTheLastProcessAreGoneAtItsStart() {
		assertFalse(LastProcess.dayFile().exists());
	}

	/** The app as it starts after a process that left a day file behind. */
	public static class LastProcess extends Application {
		static File dayFile() {
			return new File(FileManager.getInstance().getRoot().getParentFile(), "bcCache/tq4f60");
		}

		@Override
		public void onCreate() {
			FileManager.prepareInstance(this);
			try {
				dayFile().getParentFile().mkdirs();
				assertTrue(dayFile().createNewFile() || dayFile().exists());
			} catch (final IOException e) {
				throw new IllegalStateException(e);
			}
			super.onCreate();
		}
	}

	private static SparseArray<?> days() throws Exception {
		final Field lDays = BroadcastFactoryNG.class.getDeclaredField("aDataByDay");
		lDays.setAccessible(true);
		return (SparseArray<?>) lDays.get(BroadcastFactoryNG.getInstance(app()));
	}

	private void pick(final ProgramActivity pScreen, final String pTime) {
		Steps.pickTime(device, pScreen, pTime);
		device.run(2000);
	}
}
