/*
 * Tests the update checker end to end against a local HTTP server. Each test sets the text the
 * server returns, runs a check on a Robolectric activity, and inspects the dialog shown, the
 * intents started and the listener calls recorded in told. The autoupdate.url property points the
 * checker at the server, so it is set before each test and cleared after it. check() waits until
 * the server has answered, then drains the main looper before looking for a dialog.
 */
package com.torbedex.autoupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CheckerTest {

	// The app's manifest has versionCode 1.
	private static final String NEWER = "2|com.example.flashlight|-|New version|Get it^now";
	/**
	 * A promo for a package that isn't installed; %s is filled with "-" or "!!" to test whether a
	 * dismissed promo comes back.
	 */
	private static final String PROMO = "com.example.other|1|%s|||Never|Promo|Try it";

	private HttpServer server;
	/**
	 * Set by the test thread and read by the server's handler thread, hence volatile; the handler
	 * sends whatever it holds when a request arrives.
	 */
	private volatile String file = "";
	/**
	 * Raised by the handler thread after each response is sent and polled by check(), so it must
	 * be volatile for the test thread to see the change.
	 */
	private volatile int requests;
	/**
	 * Listener calls in arrival order: "name=value" for attributes and the button name for clicks.
	 */
	private final List<String> told = new ArrayList<>();
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private final AutoUpdateListener listener = new AutoUpdateListener() {
		@Override
		public void OnAttributeSet(String name, String value) {
			told.add(name + "=" + value);
		}

		@Override
		public void OnDialogClick(DialogButton button) {
			told.add(button.name());
		}
	};

	@Before
	public void serve() throws Exception {
		// Port 0 takes any free port; the real one is read back when building autoupdate.url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/flashlight.3", exchange -> {
			byte[] body = file.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
			requests++;
		});
		server.start();
		System.setProperty("autoupdate.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	@After
	public void stop() {
		server.stop(0);
		// Cleared so later tests don't inherit a URL that points at a stopped server.
		System.clearProperty("autoupdate.url");
	}

	// Runs one check, as MainActivity does, and returns the dialog it showed, or null.
	private AlertDialog check() throws InterruptedException {
		// Both counts are taken first, so a dialog or request from an earlier check in the same
		// test isn't mistaken for this one.
		int shown = ShadowDialog.getShownDialogs().size();
		int served = requests;
		new Checker().startCheck(activity, listener);
		// Waits up to 60 × 100 ms = 6 s for an answer, then 300 ms more for it to be handled, then
		// runs the UI work that was posted.
		for (int i = 0; i < 60 && requests == served; i++) {
			Thread.sleep(100);
		}
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		return ShadowDialog.getShownDialogs().size() > shown ? ShadowAlertDialog.getLatestAlertDialog() : null;
	}

	/**
	 * Runs what the click posts to the main looper, such as the listener call or the started
	 * intent.
	 */
	private void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void offersANewerVersionOnceAndYesOpensTheMarket() throws Exception {
		file = NEWER;
		AlertDialog dialog = check();
		assertEquals("New version", shadowOf(dialog).getTitle());
		// The caret in the served text becomes a line break in the message.
		assertEquals("Get it\nnow", shadowOf(dialog).getMessage());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.example.flashlight",
				shadowOf(activity).getNextStartedActivity().getDataString());
		assertEquals(List.of("YES"), told);
		// After YES, a version marked "-" isn't offered on the next check.
		assertNull(check());
	}

	@Test
	public void offersAnImportantVersionEachTimeAndNoTellsTheListener() throws Exception {
		// "!" instead of "-" makes the version come back on the next check even after NO.
		file = NEWER.replace("|-|", "|!|");
		click(check(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals(List.of("NO"), told);
		assertEquals("New version", shadowOf(check()).getTitle());
	}

	@Test
	public void currentVersionGoesOnToAttributesAndPromos() throws Exception {
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.installed";
		shadowOf(activity.getPackageManager()).installPackage(installed);
		// Version 1 equals the manifest's, so no upgrade is offered. The text goes on to an
		// attribute line, a "//" line the listener never hears of, a promo for an installed
		// package and one for a package that isn't installed.
		file = "1|com.example.flashlight|!|Old|Old\n#color=red\n// a comment\n"
				+ "com.example.installed|1|-|||Never|Installed|Skip me\n" + String.format(PROMO, "-");

		assertNull(check()); // no upgrade dialog, and a promo's counter starts at 0
		assertEquals(List.of("color=red"), told);
		// The promo shown is com.example.other's, not the installed package's.
		AlertDialog promo = check();
		assertEquals("Promo", shadowOf(promo).getTitle());
		click(promo, AlertDialog.BUTTON_NEGATIVE);
		assertNull(check());
		// Changing that field to "!!" brings the dismissed promo back on the next check.
		file = file.replace("|-|||Never|Promo", "|!!|||Never|Promo");
		assertEquals("Promo", shadowOf(check()).getTitle());
	}

	@Test
	public void unreachableServerShowsNothing() throws Exception {
		// With the server down, check() waits its full 6 s, since requests never changes.
		server.stop(0);
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		final List<Throwable> thrown = new ArrayList<>();
		// Collects exceptions that escape other threads, so the test can assert that the failed
		// fetch threw nothing.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
		try {
			assertNull(check());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertEquals(List.of(), thrown);
	}
}
