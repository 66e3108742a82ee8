/*
 * Tablet application class: at class load it lowers logging to warnings and turns debug flags off.
 * onCreate installs a TabletPITCallback on the shared web-view client, and sessions are created as
 * Session.
 */
package de.evlator.klack.app;

import android.content.Context;

import de.evlator.klack.model.session.Session;
import de.evlator.klack.ui.GenericWebViewClient;
import de.evlator.util.DebugFlags;
import de.evlator.util.Log;

public class Application extends AbstractApplication {

	static {
		// Runs once when the class loads, before onCreate.
		Log.LOGLEVEL_MINIMUM = Log.WARN;
		DebugFlags.setDebug(false);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		GenericWebViewClient.getInstance().setPITCallback(new TabletPITCallback());
	}

	@Override
	final Session createSessionImpl(Context pContext) {
		return new Session(pContext);
	}

	@Override
	public boolean isTabletApp() {
		return true;
	}

}
