/*
 * Static helper that switches a camera's flash to torch mode and starts its preview, with a
 * background timer logging every 500 ms once the light has been turned on.
 */
package your.torbedex.flashlight;

import android.app.Service;
import android.content.Intent;
import android.hardware.Camera;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class FlashlightService extends Service {

	private static boolean lightOn;
	private static Camera mCamera;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported.
		return null;
	}

	public static void turnLightOn(Camera camera) {

		mCamera = camera;

		if (mCamera != null) {
			Camera.Parameters param = mCamera.getParameters();
			param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			try {
				mCamera.setParameters(param);
				mCamera.startPreview();
			} catch (Exception e) {
			}
		}

		// lightOn is only ever set true, so the logging timer starts once per process.
		if (!lightOn) {
			lightOn = true;

			Timer timer = new Timer();
			timer.schedule(new TimerTask() {

				@Override
				public void run() {

					Log.v("TORCHLOG", "Service running...");

				}
			}, 500, 500);
		}
	}
}
