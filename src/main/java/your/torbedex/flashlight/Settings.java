/*
 * Builds the settings screen in code rather than from XML: onCreate keeps the application context
 * and the activity itself, then installs a preference tree with three categories. The first
 * category holds a startup mode list and two checkboxes, and the framework stores their values
 * under their keys. The other entries act only through click listeners that open a store page,
 * compose an email, or show the about dialog through showDialog, which calls back into
 * onCreateDialog with the same id.
 */
package your.torbedex.flashlight;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

public class Settings extends PreferenceActivity
{
	/**
	 * Application context, used for package lookups in the email listener and the dialog builder.
	 */
	private Context mContext;
	/**
	 * Lets the anonymous click listeners start activities from this activity instead of through an
	 * inner-class reference.
	 */
	private Activity self = null;

	/**
	 * Shared by the about click listener and onCreateDialog, so both must use this same id.
	 */
	final private int ABOUT_DIALOG_ID = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mContext = getApplicationContext();
		self = this;
		
		// Installs the screen built in code; no preference resource is inflated.
		setPreferenceScreen( createPreferenceHierarchy() );
	}

	private PreferenceScreen createPreferenceHierarchy()
	{
		// Root
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(
				this);

		PreferenceCategory settingsCat = new PreferenceCategory(this);
		settingsCat.setTitle(R.string.settings);
		root.addPreference(settingsCat);

		// All of the preferences to be added
		
		final ListPreference startup_modeList = new ListPreference(this);
		startup_modeList.setEntries(R.array.startup_modes);
		startup_modeList.setEntryValues(R.array.startup_modes_values);
		startup_modeList.setDialogTitle(R.string.startup_mode);
		// The key names the stored value. The saved value is the matching entry value, not the
		// displayed entry, and "0" is used until the user picks one.
		startup_modeList.setKey("startup_mode");
		startup_modeList.setTitle(R.string.startup_mode);
		startup_modeList.setDefaultValue("0");

		settingsCat.addPreference(startup_modeList);
		
		CheckBoxPreference force_use_screen_pref = new CheckBoxPreference( this );
		force_use_screen_pref.setTitle( R.string.force_use_screen );
		force_use_screen_pref.setKey( "force_use_screen" );
		force_use_screen_pref.setDefaultValue( false );
		force_use_screen_pref.setSummary( R.string.force_use_screen_desc );
		settingsCat.addPreference( force_use_screen_pref );

		CheckBoxPreference keep_light_on_pref = new CheckBoxPreference( this );
		keep_light_on_pref.setTitle( R.string.keep_light_on );
		keep_light_on_pref.setKey( "keep_light_on" );
		// Checked by default, unlike force_use_screen.
		keep_light_on_pref.setDefaultValue( true );
		keep_light_on_pref.setSummary( R.string.keep_light_on_desc );		
		settingsCat.addPreference( keep_light_on_pref );

		// Second category - Extras
		PreferenceCategory extrasCat = new PreferenceCategory(this);
		extrasCat.setTitle(R.string.extras);
		root.addPreference(extrasCat);
		
		Preference getWidget = new Preference(this);
		getWidget.setTitle(R.string.get_the_widget);
		getWidget.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				try {
					// If no installed app handles the link, startActivity throws, and the catch
					// leaves the click with no visible effect.
					Intent goToMarket = new Intent( Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.flashlightwidget"));  
					self.startActivity(goToMarket);	
				} catch (Exception e) {
				}
				
				// Returning false leaves the click unconsumed, so the framework's default handling
				// still runs.
				return false;
			}
		});
		extrasCat.addPreference(getWidget);
		
		Preference moreFreeApps = new Preference(this);
		moreFreeApps.setTitle(R.string.more_free_apps);
		moreFreeApps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				try {
					Intent goToMarket = new Intent( Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:SampleSoft"));  
					self.startActivity(goToMarket);	
				} catch (Exception e) {
				}
				
				return false;
			}
		});
		extrasCat.addPreference(moreFreeApps);

		/* Help category
		
		 - Email me
		 - About
		*/
		
		// third category - Help
		PreferenceCategory helpCat = new PreferenceCategory(this);
		helpCat.setTitle(R.string.help);
		root.addPreference(helpCat);
		
		Preference emailPref = new Preference(this);
		emailPref.setTitle(R.string.contact_dev);
		emailPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				try
				{
					PackageManager manager = mContext.getPackageManager();
					PackageInfo info;
					
					// Flag 0 asks for basic package info only. Its versionName goes into the email
					// subject.
					info = manager.getPackageInfo(mContext.getPackageName() , 0);	
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("plain/text");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "contact@mail.example" });
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + info.versionName);
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
					self.startActivity(emailIntent);
				}
				catch (PackageManager.NameNotFoundException e)
				{
					// If the lookup of the app's own package fails, the trace is logged and no
					// email is sent.
					e.printStackTrace();
				}
				
				return false;
			}
		});
		helpCat.addPreference(emailPref);
		
		
		Preference aboutPref = new Preference(this);
		aboutPref.setTitle(R.string.about);
		aboutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// The first call builds the dialog through onCreateDialog, and later calls reuse
				// that managed instance.
				showDialog(ABOUT_DIALOG_ID);
				return false;
			}
		});
		helpCat.addPreference(aboutPref);
		
		return root;
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Stays null for any id other than the about id, and also when the version lookup throws.
		Dialog dialog = null;
		
		switch(id)
		{
		case ABOUT_DIALOG_ID:
			try
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				PackageManager manager = mContext.getPackageManager();
				PackageInfo info;

				info = manager.getPackageInfo(mContext.getPackageName(), 0);
				// For example, a version name of 1.2 gives the app name followed by " version
				// 1.2".
				String message = getString(R.string.app_name) + " version "; message += info.versionName;
			
				message += " - by SampleSoft.";
				
				// With a null listener, Close only dismisses the dialog.
				builder.setMessage(message).setNeutralButton("Close", null);
				
				dialog = builder.create();
				
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			break;
		}
		
		return dialog;
	}
}
