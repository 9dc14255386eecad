/*
 * Decides whether this app counts as licensed, through the checker run by checkLicense or through
 * the ultimate package tested by isUnlockedByUltimate. checkLicense's success callback stores "l"
 * in the default shared preferences, and isUnlockedByUltimate stores "a" there. The unlicensed
 * dialog shows the static appVersion, which only isUnlockedByUltimate sets.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.github.javiersantos.piracychecker.enums.InstallerID;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;

import de.zallarex.video.tv.cast.browser.sony.MainActivity;
import de.zallarex.video.tv.cast.browser.sony.R;

import tools.PackageUtils;

public class LicenseHelper {

	static private String appVersion;
	/**
	 * Stops a second unlicensed dialog from opening while one is shown; both buttons clear it.
	 */
	private static boolean unlicensedDialogShown;

	/**
	 * Configures and starts the checker. The callback's a() marks the app licensed in preferences
	 * and in MainActivity.licensed. Its b() shows a non-cancelable dialog with the error and
	 * appVersion.
	 */
	public static void checkLicense(final Context context) {

		i1.a_2 oChecker = new i1.a_2(context);
		oChecker.e("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAileIg2mpqB3+3moFXIBAB9BsqKcAHZQ6DVV/whPpbgwlicS6sdLeCEEND9twgXTBBcRjU6FWIhoCzvCHQcC/IhpNKKaDX4crHQhsM8nOlwcS+ipTJSI9qHalT1mCTIVDljn/GUMuBWiRp8UiWmUAZpanAuKV1EJXvfVTfLZqPS1ZpD9ySj4ZjxOVn2wK+1zr0U6+m4suQZqrMKXo6A9UOXy8+Z5wPOwj3UedgdF17j8dwdww4SfDjZaDZhYC3p4WMt4Bvcf32wnTzIjU4gOaGoMxx4B039BhdZWwkT4Ft9Vr/wdT2AFWY335luqlpeFcpOOt8wdDZMPYtr3vfA5gPwIDAQAB");

		oChecker.g("KKZFo6CpQGswPAv+ZcmGoZGXuMg=");
		oChecker.f(InstallerID.GOOGLE_PLAY);

		oChecker.d(new j1.a_2() {
			@Override
			public void a() {
				// commit writes synchronously, so "l" is stored before MainActivity.licensed is
				// set.
				SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
				prefs.putBoolean("l", true);
				prefs.commit();
				MainActivity.licensed = true;
			}

			@Override
			public void b(PiracyCheckerError oError) {
				if (!unlicensedDialogShown) {
					try {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle(context.getResources().getString(R.string.app_unlicensed_free_title))
								.setMessage(context.getResources().getString(R.string.app_unlicensed_free_msg) + "\n\nError: " + oError.toString() + "\n\n" + context.getResources().getString(R.string.app_verson) + " " + appVersion)
								.setCancelable(false)
								.setPositiveButton(context.getResources().getString(R.string.app_unlicensed_free_google_play), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										unlicensedDialogShown = false;
										// If no store app handles the market link, the activity is
										// finished instead, which needs context to be an Activity.
										try {
											Intent intentMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
											context.startActivity(intentMarket);
										} catch (ActivityNotFoundException ignored) {
											if (!((Activity) context).isFinishing())
												((Activity) context).finish();
										}
									}
								})
								.setNeutralButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										unlicensedDialogShown = false;
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {

									public void onCancel(DialogInterface dia) {
										unlicensedDialogShown = false;
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
						unlicensedDialogShown = true;
					} catch (WindowManager.BadTokenException e2) {
						Log.e("LicenseChecker", "Fail to display Dialog (BadTokenException)");
					}
				}
			}

		});
		oChecker.h();
	}

	/**
	 * Returns true only when the ultimate package is signed with the same certificate as this app
	 * and was installed by one of two store installers. That answer is also written to "a" in this
	 * app's default preferences. When PackageUtils.checkPackage returns false, the ultimate
	 * package's own "a" flag must already be true, otherwise false is returned without writing.
	 */
	public static boolean isUnlockedByUltimate(Context context) {

		appVersion = "?";

		PackageInfo pInfo = null;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		// For example, versionName 2.5 and versionCode 42 give "2.5.42".
		appVersion = pInfo.versionName + "." + pInfo.versionCode;

		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();

		if (!PackageUtils.checkPackage(context, "de.zallarex.video.tv.cast.browser.ultimate")) {
			try {
				// the ultimate app stores its own license flag in its shared preferences
				SharedPreferences ultimatePrefs = context.createPackageContext("de.zallarex.video.tv.cast.browser.ultimate", 0).getSharedPreferences("ultimate", Context.MODE_PRIVATE);

				ultimatePrefs.contains("a");
				boolean licensed = ultimatePrefs.getBoolean("a", false);

				if (!licensed)
					return false;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		Context appContext = context;

		if (appContext == null)
			return false;

		// SIGNATURE_MATCH needs both packages installed and signed alike; any other result,
		// including a missing package, takes the false path below.
		if (appContext.getPackageManager().checkSignatures(appContext.getPackageName(), "de.zallarex.video.tv.cast.browser.ultimate") == PackageManager.SIGNATURE_MATCH) {

			String installer = appContext.getPackageManager().getInstallerPackageName("de.zallarex.video.tv.cast.browser.ultimate");

			if (TextUtils.equals("com.android.vending", installer) || TextUtils.equals("com.huawei.appmarket", installer)) {
				prefs.putBoolean("a", true);
				prefs.commit();
				return true;
			}
			prefs.putBoolean("a", false);
			prefs.commit();
			return false;
		}

		prefs.putBoolean("a", false);
		prefs.commit();
		return false;
	}
}
