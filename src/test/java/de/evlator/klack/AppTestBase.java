package de.evlator.klack;

import android.app.Activity;

import de.evlator.klack.app.AbstractApplication;
import de.evlator.klack.app.SplashActivity;
import de.evlator.klack.model.ChannelGroup;
import de.evlator.klack.model.broadcast.BroadcastFactoryNG;
import de.evlator.klack.model.session.WatchItemManager;
import de.evlator.net.http.HttpClient;

import java.lang.reflect.Field;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.backend.BackendServer;
import stubs.host.Device;

/**
 * Base of the tests that run the app: a landscape tablet in Berlin, the backend stand-in on its port,
 * and the device stand-in. Each test is one run of the app's process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public abstract class AppTestBase {

	protected BackendServer backend;
	protected final Device device = new Device();

	@Before
	public void startBackend() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		backend = new BackendServer(BackendServer.DEFAULT_PORT);
		backend.start();
	}

	/**
	 * Robolectric keeps static fields from test to test, while each test makes a new Application,
	 * as a new process would. What a process starts without is cleared here.
	 */
	@After
	public void endProcess() throws Exception {
		backend.stop();
		for (final ChannelGroup lAll : new ChannelGroup[] { ChannelGroup.ALL_MAIN, ChannelGroup.ALL_USER }) {
			set(ChannelGroup.class, lAll, "aSession", null);
			set(ChannelGroup.class, lAll, "aChannels", null);
		}
		set(WatchItemManager.class, null, "alarmRegistered", false);
		set(BroadcastFactoryNG.class, null, "aInstance", null);
		HttpClient.getCookieStore().clear();
	}

	private static void set(final Class<?> pClass, final Object pObject, final String pField, final Object pValue) throws Exception {
		final Field lField = pClass.getDeclaredField(pField);
		lField.setAccessible(true);
		lField.set(pObject, pValue);
	}

	protected static AbstractApplication app() {
		return (AbstractApplication) RuntimeEnvironment.getApplication();
	}

	/** Starts the app from the launcher and returns the screen it opens, once that has loaded. */
	protected <T extends Activity> T startApp(final Class<T> pScreen) {
		device.launch(SplashActivity.class);
		final T lScreen = device.runUntilTop(pScreen, 30000);
		device.run(1000);
		return lScreen;
	}
}
