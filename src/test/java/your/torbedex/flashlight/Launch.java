/*
 * Launches MainActivity under Robolectric to be watched by hand, with no assertions. It prints the
 * camera's flash mode, waits for an update dialog and prints its title, message and visible
 * buttons. The update URL comes from the system property given on the command line.
 */
package your.torbedex.flashlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.hardware.Camera;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

// The start under Robolectric: mvn -q test -Dtest=Launch -Dautoupdate.url=http://localhost:8000/
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws InterruptedException {
		Robolectric.buildActivity(MainActivity.class).setup();
		// FlashlightService holds the camera in a static field, read here by reflection.
		Camera camera = ReflectionHelpers.getStaticField(FlashlightService.class, "mCamera");
		System.out.println("Flash mode: " + camera.getParameters().getFlashMode());

		AlertDialog dialog = null;
		// Polls up to 100 × 100 ms = 10 s, draining the main looper each time so a dialog posted
		// by the check gets shown.
		for (int i = 0; i < 100 && dialog == null; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
			dialog = ShadowAlertDialog.getLatestAlertDialog();
		}
		if (dialog == null) {
			System.out.println("No update dialog came.");
			return;
		}
		System.out.println("Dialog: " + shadowOf(dialog).getTitle());
		System.out.println(shadowOf(dialog).getMessage());
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }) {
			Button button = dialog.getButton(which);
			// Buttons the dialog doesn't use are null or not visible, so only real choices print.
			if (button != null && button.getVisibility() == Button.VISIBLE) {
				System.out.println("[" + button.getText() + "]");
			}
		}
	}
}
