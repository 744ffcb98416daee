/*
 * Drives the Settings screen by clicking rows by their flat position. It checks the three
 * categories, the values saved to the default shared preferences, and the intents and dialogs the
 * rows start. Each test gets a fresh Settings activity from the field initialisers.
 */
package your.torbedex.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
	private final PreferenceScreen root = settings.getPreferenceScreen();

	// Clicks the row at position in the flat list that the screen shows, as a tap does.
	private void click(int position) {
		// Each category header takes a row of its own. Row 0 is the settings header and rows 1–3
		// its preferences, row 4 is extras with rows 5–6, and row 7 is help with rows 8–9.
		root.onItemClick(null, null, position, 0);
		// Runs the work the click posted, so dialogs and started activities exist before
		// asserting.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void showsThreeCategoriesWithTheirPreferences() {
		int[] titles = { R.string.settings, R.string.extras, R.string.help };
		int[] counts = { 3, 2, 2 };
		assertEquals(3, root.getPreferenceCount());
		for (int i = 0; i < 3; i++) {
			PreferenceCategory category = (PreferenceCategory) root.getPreference(i);
			assertEquals(settings.getString(titles[i]), category.getTitle());
			assertEquals(counts[i], category.getPreferenceCount());
		}
	}

	@Test
	public void storesTheStartupModeAndTheCheckBoxes() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(settings);
		click(1);
		// Row 1 opens a choice dialog; picking item 1 stores the string "1" under startup_mode.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		click(2);
		// Rows 2 and 3 are check boxes; one click each leaves them at the values asserted.
		click(3);
		assertEquals("1", pref.getString("startup_mode", null));
		assertTrue(pref.getBoolean("force_use_screen", false));
		assertFalse(pref.getBoolean("keep_light_on", true));
	}

	@Test
	public void extrasOpenTheMarket() {
		click(5);
		Intent widget = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, widget.getAction());
		assertEquals("market://details?id=com.example.flashlightwidget", widget.getDataString());
		click(6);
		assertEquals("market://search?q=pub:SampleSoft", shadowOf(settings).getNextStartedActivity().getDataString());
	}

	@Test
	public void contactWritesAMailWithTheVersion() {
		click(8);
		Intent mail = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The subject carries the version, as in "Flashlight 1.0".
		assertEquals("Flashlight 1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void aboutShowsTheVersion() {
		click(9);
		assertEquals("Flashlight version 1.0 - by SampleSoft.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
