/*
 * Gathers device, network, install-state and formatting checks behind one shared instance, which
 * getInstance returns after storing the caller's Context in a static field. Many instance methods
 * and isArcDevice read that stored Context, so getInstance must run before them. The no-WiFi,
 * power-save and WebView dialogs each have a flag that blocks a second copy while one is open.
 * Their buttons or cancel clear the flag. checkNetworkConnection calls checkPowerSaveMode and
 * showNoWifiDialog, and getAppVersion asks LicenseHelper whether the ultimate unlock applies.
 */
package app.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import de.zallarex.video.tv.cast.browser.sony.MainActivity;
import de.zallarex.video.tv.cast.browser.sony.R;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AppStatus {

	/**
	 * Package names looked up by getMirroringAppState; they are public and non-final, so other
	 * code can reassign them.
	 */
	public static String mirroringPackage = "de.zallarex.screen.mirroring.app";
	public static String mirroringProPackage = "de.zallarex.screen.mirroring.app.pro";
	public static String qrScannerPackage = "de.zallarex.document.qrcode.scanner";
	public static String youtubePackage = "com.google.android.youtube";

	/**
	 * Created eagerly and never replaced; getInstance hands out this same object every time.
	 */
	private static AppStatus instance = new AppStatus();
	/**
	 * Overwritten by every getInstance call, so the last caller's Context is the one used for
	 * dialogs, strings and package lookups.
	 */
	static Context appContext;
	ConnectivityManager connectivityManager;
	public boolean connected = false;
	/**
	 * Set only after a dialog's show succeeds and cleared by its buttons or cancel, so a failed
	 * show leaves it false and a later call tries again.
	 */
	boolean wifiDialogShown = false;
	boolean webviewDialogShown = false;
	boolean reservedFlag = false;
	boolean spareFlag = false;

	/**
	 * Cache for isGooglePlayAvailable: once checked is true, the stored answer is returned without
	 * asking Play services again.
	 */
	static boolean playServicesChecked = false;
	static boolean playServicesAvailable = false;

	public static List<String> extractUrls(String input) {

		List<String> result = new ArrayList<>();

		String pattern = "((https?|content|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+\\-=\\\\\\.&]*)";

		Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(input);
		while (m.find()) {
			String urlStr = input.substring(m.start(0), m.end(0));
			result.add(urlStr);
		}

		return result;
	}

	/**
	 * Passing an Activity here lets the later AlertDialogs attach to a window, because they are
	 * built on appContext.
	 */
	public static AppStatus getInstance(Context ctx) {
		appContext = ctx;
		return instance;
	}

	public static boolean isEnabled() {
		return true;
	}

	/**
	 * True for one exact manufacturer and model pair, for any model starting with "KF", or for one
	 * other manufacturer string; all comparisons are case-sensitive.
	 */
	public static boolean isAmazonDevice() {
		if ((android.os.Build.MANUFACTURER.equals("Amazon") && android.os.Build.MODEL.equals("Kindle Fire")) || android.os.Build.MODEL.startsWith("KF") || android.os.Build.MANUFACTURER.equals("Microsoft Corporation")) {
			return true;
		}
		return false;
	}

	/**
	 * Uses the static appContext, so getInstance must have been called first.
	 */
	public static boolean isArcDevice() {
		PackageManager pm = appContext.getPackageManager();
		if (pm.hasSystemFeature("org.chromium.arc.device_management")) {
			return true;
		}
		return false;
	}

	/**
	 * Checks the default locale's country against a fixed list of European codes; a locale without
	 * a region has an empty country and gives false.
	 */
	public static boolean isEuropeanCountry() {

		List<String> countryCodes = Arrays.asList(new String[]{"AT", "BE", "BG", "CY", "CZ", "DE", "DK", "EE", "ES", "FI", "FR", "GB", "GR", "HR", "HU", "IE", "IS", "IT", "LI", "LT", "LU", "LV", "MT", "NL", "NO", "PL",
				"PT", "RO", "SE", "SI", "SK", "CH",});
		return countryCodes.contains(Locale.getDefault().getCountry());
	}

	/**
	 * The first call fixes the cached answer: if context is null then, false is cached and later
	 * calls with a real context still return false.
	 */
	public static boolean isGooglePlayAvailable(Context context) {

		if (playServicesChecked)
			return playServicesAvailable;

		if (context != null)
			playServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;

		playServicesChecked = true;
		return playServicesAvailable;
	}

	/**
	 * Checks the back camera, the front camera and then any camera, returning true at the first
	 * feature present.
	 */
	public boolean hasCamera() {

		if (appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
			return true;

		if (appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
			return true;

		return appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
	}

	/**
	 * Encrypts value with AES-CBC and PKCS5 padding, using the UTF-8 bytes of key as the key and a
	 * fixed all-zero IV, then returns unwrapped Base64. The key must have a valid AES length, such
	 * as 16 bytes, or init throws InvalidKeyException. Value uses the platform default charset.
	 * Example: a 5-byte value pads to one 16-byte block, which gives 24 Base64 characters. Equal
	 * value and key always give equal output.
	 */
	public String encryptAes(String value, String key) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		IvParameterSpec iv = new IvParameterSpec(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
		SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("utf-8"), "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
		byte[] encrypted = cipher.doFinal(value.getBytes());

		byte[] data_Base64 = Base64.encode(encrypted, Base64.NO_WRAP);

		return new String(data_Base64, "UTF-8");
	}

	public String getAndroidVersion() {

		String release = Build.VERSION.RELEASE;
		int sdkVersion = Build.VERSION.SDK_INT;

		// Example result: "Android SDK: 30 (11)".
		return "Android SDK: " + sdkVersion + " (" + release + ")";
	}

	/**
	 * Gives, for example, "u.2.5.42" for versionName 2.5 and versionCode 42 when the ultimate
	 * unlock applies. A "?" replaces the version part if this app's package info can't be read.
	 * The unlock check also writes its "a" flag to the default preferences.
	 */
	public String getAppVersion() {

		String version = "";
		if (LicenseHelper.isUnlockedByUltimate(appContext))
			version += "u.";

		PackageInfo pInfo = null;
		try {
			pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		version += (pInfo == null ? "?" : pInfo.versionName + "." + pInfo.versionCode);

		return version;
	}

	public String getCountryCode() {

		String country = Locale.getDefault().getCountry();
		// Falls back to "US" when the default locale has no country.
		if (!TextUtils.isEmpty(country))
			return country;
		else
			return "US";
	}

	// 1 if the free or the pro mirroring app is installed, else 0
	public int getMirroringAppState() {

		// NameNotFoundException means the package is not installed, so each lookup falls through
		// to the next.
		try {
			appContext.getPackageManager().getPackageInfo(mirroringPackage, 0);
			return 1;
		} catch (PackageManager.NameNotFoundException e1) {
		}

		try {
			appContext.getPackageManager().getPackageInfo(mirroringProPackage, 0);
			return 1;
		} catch (PackageManager.NameNotFoundException e2) {
		}

		return 0;
	}

	/**
	 * Blocks stacking power-save dialogs; OK, the settings button and cancel each clear it.
	 */
	boolean powerDialogShown = false;

	/**
	 * Returns whether power save mode is on; below Lollipop it always returns false. With
	 * showAlert set and no dialog open, it also shows a dialog. The returned value does not depend
	 * on whether that dialog could be shown.
	 */
	public boolean checkPowerSaveMode(boolean showAlert) {

		final Intent intentPowerUsage = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);

		PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && pm.isPowerSaveMode()) {

			if (showAlert) {
				if (!powerDialogShown) {
					try {
						AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
						builder.setCancelable(true);
						builder.setTitle(appContext.getString(R.string.power_safe_title));
						builder.setMessage(appContext.getString(R.string.power_safe_msg));
						builder.setPositiveButton(appContext.getString(android.R.string.ok), new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								powerDialogShown = false;
							}
						});
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

							public void onCancel(DialogInterface dia) {
								powerDialogShown = false;
							}
						});

						// The button that opens the power usage screen is added only when some
						// activity resolves that intent.
						if (appContext.getPackageManager().resolveActivity(intentPowerUsage, 0) != null) {
							builder.setNegativeButton(appContext.getString(R.string.power_safe_btn), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									powerDialogShown = false;
									appContext.startActivity(intentPowerUsage);
								}
							});
						}

						AlertDialog powerDialog = builder.create();
						powerDialog.show();
						powerDialogShown = true;
					} catch (WindowManager.BadTokenException e) {
						Log.e("AppStatus", "Fail to display Dialog (BadTokenException)");
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Acts only for androidVersion from Lollipop through Marshmallow (API 21 to 23), when no
	 * dialog is open and the WebView package lookup throws NameNotFoundException. The dialog is
	 * built on the passed context, but its texts come from appContext.
	 */
	public void checkWebViewMissing(Context context, int androidVersion) {

		if (androidVersion < Build.VERSION_CODES.LOLLIPOP || androidVersion > Build.VERSION_CODES.M)
			return;

		if (webviewDialogShown)
			return;

		String webViewPackageName = "com.google.android.webview";

		try {
			context.getPackageManager().getPackageInfo(webViewPackageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setCancelable(true);
				builder.setTitle(appContext.getString(R.string.webview_missing_title));
				builder.setMessage(appContext.getString(R.string.webview_missing_msg));
				builder.setPositiveButton(appContext.getString(R.string.webview_missing_install_btn), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						webviewDialogShown = false;

						// Tries the store app's market link first, then falls back to the web
						// store page when no activity handles it.
						Uri uri = Uri.parse("market://details?id=" + webViewPackageName);
						Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

						goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
						try {
							context.startActivity(goToMarket);
						} catch (ActivityNotFoundException e) {
							Uri uri2 = Uri.parse("http://play.google.com/store/apps/details?id=" + webViewPackageName);
							context.startActivity(new Intent(Intent.ACTION_VIEW, uri2));
						}
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dia) {
						webviewDialogShown = false;
					}
				});

				AlertDialog webviewDialog = builder.create();
				webviewDialog.show();
				webviewDialogShown = true;
			} catch (WindowManager.BadTokenException e2) {
				Log.e("AppStatus", "Fail to display Dialog (BadTokenException)");
			}
		}
	}

	public boolean checkNetworkConnection(Context context, boolean showAlert) {

		if (MainActivity.getIpAddress().equals("0.0.0.0")) {
			if (showAlert) {
				if (!wifiDialogShown)
					showNoWifiDialog(context);
			}
			connected = false;
			return false;
		}

		try {
			connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			if ((wifiInfo != null && wifiInfo.isAvailable() && wifiInfo.isConnectedOrConnecting())) {
				connected = true;
				return true;
			} else if (checkPowerSaveMode(false) && wifiInfo.getDetailedState().name().equals("BLOCKED")) {
				// WiFi reported as BLOCKED while power save mode is on
				connected = true;
				return true;
			} else {
				connected = false;
				if (showAlert) {
					if (!wifiDialogShown)
						showNoWifiDialog(context);
				}
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached only after an exception above; it reports offline the same way as the other
		// failure paths.
		connected = false;
		if (showAlert) {
			if (!wifiDialogShown)
				showNoWifiDialog(context);
		}
		return false;
	}

	/**
	 * Shows the dialog without checking wifiDialogShown, so callers check it first.
	 */
	public void showNoWifiDialog(Context context) {

		try {

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setCancelable(true);
			builder.setTitle(appContext.getString(R.string.connection_no_wifi_title));
			builder.setMessage(appContext.getString(R.string.connection_no_wifi_message));
			builder.setPositiveButton(appContext.getString(android.R.string.ok), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					wifiDialogShown = false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dia) {
					wifiDialogShown = false;
				}
			});

			AlertDialog wifiDialog = builder.create();
			wifiDialog.show();
			wifiDialogShown = true;
		} catch (WindowManager.BadTokenException e2) {
			Log.e("AppStatus", "Fail to display Dialog (BadTokenException)");
		}
	}
}
