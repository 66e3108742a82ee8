// The start: Android is the app's host and Robolectric stands in for the device (a landscape
// tablet). Run through surefire by the Maven profile "start" (README). It starts the backend
// stand-in, launches SplashActivity as the launcher does, lets the device run until the screen the
// app opens has loaded, prints what that screen shows and writes a PNG of it to target/start.png.
package stubs.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import de.evlator.klack.app.ProgramActivity;
import de.evlator.klack.app.SplashActivity;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		final BackendServer lBackend = new BackendServer(BackendServer.DEFAULT_PORT);
		lBackend.start();
		try {
			final Device lDevice = new Device();
			lDevice.launch(SplashActivity.class);
			lDevice.runUntilTop(ProgramActivity.class, 30000);
			lDevice.run(3000);
			final Activity lScreen = lDevice.top();
			System.out.println("=== " + lScreen.getClass().getSimpleName() + " ===");
			System.out.print(Device.texts(lScreen));
			final View lView = lScreen.getWindow().getDecorView();
			final Bitmap lBitmap = Bitmap.createBitmap(lView.getWidth(), lView.getHeight(), Bitmap.Config.ARGB_8888);
			lView.draw(new Canvas(lBitmap));
			try (OutputStream lOut = new FileOutputStream("target/start.png")) {
				lBitmap.compress(Bitmap.CompressFormat.PNG, 100, lOut);
			}
			System.out.println("=== screen written to target/start.png ===");
		} finally {
			lBackend.stop();
		}
	}
}
