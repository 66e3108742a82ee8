package evlator.klack.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The build's set-up: Robolectric reads this manifest and the resource table aapt made. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourcesSetupTest {

	@Test
	public void splashLayoutInflatesWithItsStatusText() {
		assertEquals("evlator.klack.tablet", RuntimeEnvironment.getApplication().getPackageName());
		final View splash = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.splash, null);
		assertTrue(splash.findViewById(evlator.klack.base.R.id.splash_status_text) instanceof TextView);
	}
}
