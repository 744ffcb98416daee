/*
 * Checks a remote text file for a newer build of the running app and shows, on the UI thread,
 * either an upgrade dialog or at most one promotion dialog for another app. startCheck waits three
 * seconds on a timer thread, where the file is fetched and parsed, and the dialogs are then built
 * through runOnUiThread. How often dialogs appear and any Never choice are kept in the default
 * SharedPreferences under counter_ and clickedSuggest keys. Button presses and #name=value lines
 * go to the optional listener.
 */
package com.torbedex.autoupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebView;

import com.torbedex.util.ToolBox;

import java.util.Timer;
import java.util.TimerTask;

public class Checker {

	private final static String TAG = "VersionChecker";

	private static final String BASE_URL = "https://www.updates-host.example/";
	private static final String PROTOCOL_VERSION = "3";
	/**
	 * Written on the timer thread, then read on the UI thread and in click handlers to name the
	 * per-version preference keys.
	 */
	private int mLatestVersion = 0;

	/**
	 * May stay null; every callback site checks it before calling.
	 */
	private AutoUpdateListener mListener = null;

	/**
	 * The one-shot task runs about 3000 ms later on the Timer's own thread, so the network read
	 * stays off the caller's thread; cancelling afterwards ends that thread.
	 */
	public void startCheck(final Activity activity, AutoUpdateListener listener) {
		mListener = listener;
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				startCheckInThread(activity);
				timer.cancel();
			}
		}, 3000);

	}

	/**
	 * Always returns false, even after dialogs are queued, so callers get no result; missing
	 * package info or a non-numeric version field ends the check quietly.
	 */
	private boolean startCheckInThread(final Activity activity) {
		final PackageInfo info;
		PackageManager manager = activity.getPackageManager();
		try {
			info = manager
					.getPackageInfo(activity.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e1) {
			return false;
		}

		// The autoupdate.url system property can replace the base URL; the file name is the last
		// package segment plus the protocol suffix, so package a.b.flashlight reads flashlight.3.
		final String fileName = System.getProperty("autoupdate.url", BASE_URL)
				+ activity.getPackageName().substring(
						activity.getPackageName().lastIndexOf('.') + 1) + "."
				+ PROTOCOL_VERSION;
		Log.v(TAG, "Reading data from " + fileName);
		final String rawFileData = ToolBox.getStringContent(fileName);
		// Only the first line describes this app; later lines hold attributes and promos. Split on
		// |, its fields are latest version, store package, ! for important, title and message.
		final String updateFileContents = rawFileData.split("\n")[0];
		Log.v(TAG, "Data from server = " + updateFileContents);
		final String latestVersionString = updateFileContents.split("\\|")[0];
		try {
			mLatestVersion = Integer.valueOf(latestVersionString);
			Log.v(TAG, "Latest version = " + mLatestVersion);
			Log.v(TAG, "Current version = " + info.versionCode);
		} catch (Exception e) {
			return false;
		}

		// Dialogs must be created on the UI thread, not the timer thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Short-circuit: when the app is already current, suggestNewVersion is not
					// called and its counter is not bumped. Promos are tried only when no upgrade
					// dialog was shown.
					if (mLatestVersion <= info.versionCode
							|| (!suggestNewVersion(activity,
									updateFileContents.split("\\|")[3],
									updateFileContents.split("\\|")[4],
									updateFileContents.split("\\|")[1],
									updateFileContents.split("\\|")[2]
											.equals("!")))) {

						Log.v(TAG,
								"rawFileData.rowCount="
										+ rawFileData.split("\n").length);
						// Starts at 1 to skip the version line. Any exception in the loop, such as
						// a line with too few fields, is caught outside it and stops all remaining
						// lines.
						for (int i = 1; i < rawFileData.split("\n").length; i++) {
							String promo = rawFileData.split("\n")[i];
							Log.v(TAG, "promo = "
									+ promo);

							// Blank lines and lines starting with // are skipped.
							if (!promo.equals("") && !promo.startsWith("//")) {

								// Other lines are promos with the fields package, interval, flags,
								// ok label, no label, never label, title and message; apps already
								// installed are skipped. Flags starting with ! hide Never, and
								// exactly !! shows the promo despite an earlier Never.
								if (promo.startsWith("#")) {
									// For a #name=value line the value ends at the next =, and a
									// line without = throws.
									String line = promo.substring(1);
									if (mListener != null) {
										mListener.OnAttributeSet(line
												.split("=")[0], line
												.split("=")[1]);
									}
								} else if (!applicationExists(activity,
										promo.split("\\|")[0])) {
									// stop after the first promo shown.
									if (suggestPromo(
											activity,
											promo.split("\\|")[6],
											promo.split("\\|")[7],
											promo.split("\\|")[3],
											promo.split("\\|")[4],
											promo.split("\\|")[5],
											promo.split("\\|")[0],
											Integer.valueOf(promo.split("\\|")[1]),
											promo.split("\\|")[2].charAt(0) != '!' // allowNever=false if "!" is in the first place.
											, promo.split("\\|")[2].equals("!!"))) {
										break;
									}
								}
							}
						}
					} else {
						Log.v(TAG, "exiting...");
					}
				} catch (Exception e) {
					// ignore exception
				}
			}
		});

		return false;
	}

	/**
	 * Installation is judged by whether getApplicationInfo finds the package, since it throws
	 * NameNotFoundException otherwise.
	 */
	private boolean applicationExists(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		boolean app_installed = false;
		try {
			pm.getApplicationInfo(packageName, 0);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	/**
	 * Counts checks per latest version and shows the dialog when important is set or on the 1st,
	 * 6th, 11th check and so on (counter % 5 == 1). Returns whether a dialog was shown.
	 */
	private boolean suggestNewVersion(final Activity activity, String title,
			String message, final String packageName, boolean important) {
		final SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(activity);
		boolean shown = false;
		final SharedPreferences.Editor editor = pref.edit();
		// The increment is committed before the counter is read back, so the first check reads 1
		// and qualifies.
		editor.putInt("counter_" + mLatestVersion,
				pref.getInt("counter_" + mLatestVersion, 0) + 1);
		editor.commit();

		Log.v(TAG,
				"counter = "
						+ pref.getInt("counter_" + mLatestVersion, 0));

		Log.v(TAG, "important = " + important);

		if (important || pref.getInt("counter_" + mLatestVersion, 0) % 5 == 1) {
			Log.v(TAG, "Suggesting upgrade (package=" + packageName + "...");
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(title);
			// Not cancelable, so the dialog closes only through one of its buttons.
			builder.setCancelable(false);
			// A ^ in the server text stands for a line break.
			builder.setMessage(message.replace("^", "\n"))
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {

									SharedPreferences.Editor editor = pref.edit();
									// Stored per version; no code in this class reads this key.
									editor.putInt("clickedSuggestUpgrade_"
											+ mLatestVersion, 1);
									editor.commit();
									if (mListener != null) {
										mListener
												.OnDialogClick(AutoUpdateListener.DialogButton.YES);
									}
									// Opens the store page for the package named on the version
									// line.
									Intent goToMarket = new Intent(
											Intent.ACTION_VIEW, Uri
													.parse("market://details?id="
															+ packageName));

									activity.startActivity(goToMarket);

								}
							})
					.setNeutralButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {

									if (mListener != null) {
										mListener
												.OnDialogClick(AutoUpdateListener.DialogButton.NO);
									}
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
			shown = true;

		}

		return shown;
	}

	/**
	 * Shows a promo when its counter, read before this call's increment, is a nonzero multiple of
	 * intervals and no Never was stored, unless overrideNever. intervals must be nonzero, since
	 * the modulo would throw. With intervals 3 the counter reads 0,1,2,3,..., so calls 4, 7 and 10
	 * show it. Returns whether a dialog was shown.
	 */
	private boolean suggestPromo(final Activity activity, String title,
			String message, String okButton, String noButton,
			String neverButton, final String packageName, int intervals,
			boolean allowNever, boolean overrideNever) {
		final SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(activity);

		Log.v(TAG, "counter_"
				+ packageName + " = "
				+ pref.getInt("counter_" + packageName, 0));

		Log.v(TAG, "intervals = " + intervals);
		Log.v(TAG, "allowNever = " + allowNever);
		Log.v(TAG, "overrideNever = " + overrideNever);

		boolean notNow = (pref.getInt("counter_" + packageName, 0) % intervals != 0)
				|| (pref.getInt("counter_" + packageName, 0) == 0);
		final SharedPreferences.Editor editor = pref.edit();
		// Counted on every call, shown or not, so the interval keeps advancing.
		editor.putInt("counter_" + packageName,
				pref.getInt("counter_" + packageName, 0) + 1);
		editor.commit();
		boolean shown = false;

		if (!notNow) {
			// -1 is the Never mark; Yes stores 1, which still allows later promos.
			if (overrideNever
					|| pref.getInt("clickedSuggestPromo_" + packageName, 0) != -1) {

				Log.v(TAG, "Suggesting promo (package=" + packageName
						+ "...");

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(title);
				builder.setCancelable(false);
				// A message starting with http is loaded as a page into a WebView in place of
				// text.
				if (!message.startsWith("http")) {
					builder.setMessage(message.replace("^", "\n"));
				} else {
					WebView webView = new WebView(activity);
					webView.loadUrl(message);
					builder.setView(webView);
				}

				// Empty labels fall back to the system yes/no strings, and for Never to a literal
				// word.
				builder.setPositiveButton(okButton.equals("") ? activity
						.getResources().getString(android.R.string.yes)
						: okButton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						SharedPreferences.Editor editor = pref.edit();
						editor.putInt("clickedSuggestPromo_" + packageName, 1);
						editor.commit();
						if (mListener != null) {
							mListener.OnDialogClick(AutoUpdateListener.DialogButton.YES);
						}
						Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri
								.parse("market://details?id=" + packageName));
						activity.startActivity(goToMarket);

					}
				})
						.setNeutralButton(
								noButton.equals("") ? activity.getResources()
										.getString(android.R.string.no)
										: noButton,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										if (mListener != null) {
											mListener.OnDialogClick(AutoUpdateListener.DialogButton.NO);
										}
									}
								});
				// Without a Never button this dialog cannot store the -1 mark.
				if (allowNever) {
					builder.setNegativeButton(neverButton.equals("") ? "Never"
							: neverButton,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									SharedPreferences.Editor editor = pref.edit();
									editor.putInt("clickedSuggestPromo_"
											+ packageName, -1);
									editor.commit();
									if (mListener != null) {
										mListener.OnDialogClick(AutoUpdateListener.DialogButton.NEVER);
									}
								}
							});
				}
				AlertDialog alert = builder.create();
				alert.show();
				shown = true;
			}
		}

		return shown;
	}

}
