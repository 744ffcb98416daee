/*
 * Switches the light on as soon as the activity is created. It opens the camera, starts
 * FlashlightService and passes it that camera, then starts an update check with no listener. Any
 * menu item chosen opens Settings, and the menu holds just one item.
 */
package your.torbedex.flashlight;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.torbedex.autoupdate.Checker;

public class MainActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Camera camera = Camera.open();
		startService(new Intent(this, FlashlightService.class));
		FlashlightService.turnLightOn(camera);

		new Checker().startCheck(this, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(R.string.settings);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		startActivity(new Intent(this, Settings.class));
		return true;
	}
}
