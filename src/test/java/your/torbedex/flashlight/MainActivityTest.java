/*
 * Launches MainActivity and checks what its creation and menu do. The camera must be in torch mode
 * and previewing, FlashlightService must have been started, the single menu item must open
 * Settings, and an update request must reach a local server. A second launch checks that the
 * camera FlashlightService then holds is previewing again.
 */
package your.torbedex.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	// FlashlightService keeps its state in static fields: MainActivity is launched in this one method.
	@Test
	public void turnsTheTorchOnChecksForUpdatesAndOpensSettings() throws Exception {
		final CountDownLatch checked = new CountDownLatch(1);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The "/" context matches every path, so any file the checker asks for counts down the
		// latch.
		server.createContext("/", exchange -> {
			checked.countDown();
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		System.setProperty("autoupdate.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

			Camera camera = ReflectionHelpers.getStaticField(FlashlightService.class, "mCamera");
			assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
			assertTrue(shadowOf(camera).isPreviewing());
			assertEquals(FlashlightService.class.getName(),
					shadowOf(activity).getNextStartedService().getComponent().getClassName());

			RoboMenu menu = new RoboMenu(activity);
			activity.onCreateOptionsMenu(menu);
			assertEquals(activity.getString(R.string.settings), menu.getItem(0).getTitle());
			activity.onOptionsItemSelected(menu.getItem(0));
			assertEquals(Settings.class.getName(),
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

			// Checked after the menu steps, giving the request time to arrive; fails if none comes
			// within 10 s.
			assertTrue(checked.await(10, TimeUnit.SECONDS));

			// MainActivity is created again (the screen is turned): the torch comes on with its camera too.
			Robolectric.buildActivity(MainActivity.class).setup();
			camera = ReflectionHelpers.getStaticField(FlashlightService.class, "mCamera");
			assertTrue(shadowOf(camera).isPreviewing());
		} finally {
			server.stop(0);
			System.clearProperty("autoupdate.url");
		}
	}
}
