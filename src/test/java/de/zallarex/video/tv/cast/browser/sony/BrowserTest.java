/*
 * Robolectric tests of MainActivity as a browser: the start page and intro, typed and shared URLs,
 * start-up warnings, settings applied on resume, and saving the page when the app goes to the
 * background. Each test builds the activity through start, which keeps the controller so later
 * lifecycle steps run on the same instance. Results are read from the WebView shadow's last loaded
 * URL. The flags that keep dialogs from showing twice live in static or singleton state, so reset
 * clears the licence and Wi-Fi ones before each test.
 */
package de.zallarex.video.tv.cast.browser.sony;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import app.util.AppStatus;
import app.util.LicenseHelper;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    /**
     * The homepage used when none is saved. The Settings intent also carries it as the default.
     */
    static final String HOME = "https://www.google.com/";
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    ActivityController<MainActivity> c;
    MainActivity a;

    @Before
    public void reset() {
        // Left set by an earlier test, these flags would keep the licence and Wi-Fi dialogs from
        // showing in the next.
        ReflectionHelpers.setStaticField(LicenseHelper.class, "unlicensedDialogShown", false);
        ReflectionHelpers.setField(AppStatus.getInstance(RuntimeEnvironment.getApplication()), "wifiDialogShown", false);
    }

    void start(Intent intent) {
        c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        a = c.get();
    }

    String loaded() {
        return shadowOf(a.webView).getLastLoadedUrl();
    }

    void idle(long ms) {
        // Advances the main looper's clock, running delayed posts that fall due within ms. Used
        // where the code under test waits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void startsOnHomepageWithIntroOnlyFirstAndSavedHomepageNext() {
        start(null);
        assertEquals(HOME, loaded());
        // The first start also opens the intro. After it has been answered, the second start opens
        // no activity.
        Intent intro = shadowOf(a).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        shadowOf(a).receiveResult(intro, android.app.Activity.RESULT_OK, null);
        prefs.edit().putString("homepageSavedUrl", "https://saved.test/").apply();
        start(null);
        assertEquals("https://saved.test/", loaded());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void typedUrlOpensWithHttpAndMenuOpensSettingsAndAbout() {
        start(null);
        MainActivity.addressBar.setText("example.org/x");
        MainActivity.addressBar.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO);
        assertEquals("http://example.org/x", loaded());
        MainActivity.addressBar.setText("enter.test");
        // Enter key-down also loads the address. The key-up below must not load it a second time.
        MainActivity.addressBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("http://enter.test", loaded());
        // Changes the last loaded URL so that a second load from the key-up would show.
        a.webView.loadUrl("about:blank");
        MainActivity.addressBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals("about:blank", loaded()); // one press, one load
        shadowOf(a).clearNextStartedActivities();
        shadowOf(a).clickMenuItem(R.id.action_settings);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), i.getComponent().getClassName());
        // Settings receives the current page's URL and the default homepage as extras.
        assertEquals("http://enter.test", i.getStringExtra("currentWebpageUrl"));
        assertEquals(HOME, i.getStringExtra("defaultHomepageUrl"));
        shadowOf(a).clickMenuItem(R.id.action_about);
        assertEquals(AboutActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void viewLinkWaitsWhileDelayedAndSharedTextOpensItsFirstUrl() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://link.test/v")));
        shadowOf(a.webView).performSuccessfulPageLoadClientCallbacks();
        // A view link waits for a delay after the first page load: at 400 ms the homepage is still
        // shown, and by 500 ms the link has loaded.
        idle(400);
        assertEquals(HOME, loaded());
        idle(100);
        assertEquals("https://link.test/v", loaded());
        c.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "see https://a.test/1 or https://b.test/2"));
        // From shared text, only the first URL is opened.
        assertEquals("https://a.test/1", loaded());
        c.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "no link here"));
        // Text with no URL loads nothing, even after waiting.
        idle(600);
        assertEquals("https://a.test/1", loaded());
        c.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "Watch https://c.test/v/7-a+b=c, it is good"));
        // The URL ends at the comma, keeping -, + and = inside it.
        assertEquals("https://c.test/v/7-a+b=c", loaded());
    }

    @Test
    public void startWarnsOfBatterySaverAndMissingWebView() {
        AppStatus status = AppStatus.getInstance(RuntimeEnvironment.getApplication());
        ReflectionHelpers.setField(status, "powerDialogShown", false);
        ReflectionHelpers.setField(status, "webviewDialogShown", false);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        // A handler is registered for the battery usage intent, so the battery dialog's action has
        // somewhere to go.
        ResolveInfo battery = new ResolveInfo();
        battery.activityInfo = new ActivityInfo();
        battery.activityInfo.packageName = "settings";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_POWER_USAGE_SUMMARY), battery);
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23); // Android 6, no WebView package
        try {
            start(null);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        shadowOf(a).clearNextStartedActivities();
        Map<String, AlertDialog> shown = new HashMap<>();
        // Both dialogs are shown, so they are found by title rather than by order.
        for (Dialog d : ShadowDialog.getShownDialogs()) shown.put(shadowOf((AlertDialog) d).getTitle().toString(), (AlertDialog) d);
        // Negative on the battery dialog opens the battery usage screen. Positive on the WebView
        // dialog opens the store page of the WebView package.
        shown.get(a.getString(R.string.power_safe_title)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shown.get(a.getString(R.string.webview_missing_title)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("market://details?id=com.google.android.webview", shadowOf(a).getNextStartedActivity().getDataString());
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void userAgentAndClearHistorySettingsTakeEffectOnResume() {
        start(null);
        prefs.edit().putBoolean("useragentEnabled", true).putBoolean("browserClearHistoryFlag", true).apply();
        // Both settings are read on resume, and the clear-history flag is set back to false once
        // used.
        c.pause().resume();
        assertEquals(MainActivity.DESKTOP_USER_AGENT, a.webView.getSettings().getUserAgentString());
        assertEquals(MainActivity.DESKTOP_USER_AGENT, MainActivity.userAgent);
        assertTrue(shadowOf(a.webView).wasClearHistoryCalled());
        assertFalse(prefs.getBoolean("browserClearHistoryFlag", true));
        shadowOf(a.webView).pushEntryToHistory("https://next.test/");
        prefs.edit().putBoolean("useragentEnabled", false).apply();
        c.pause().resume();
        // History is not cleared again because the flag was consumed, so the pushed entry stays.
        assertEquals(1, a.webView.copyBackForwardList().getSize());
        assertNotEquals(MainActivity.DESKTOP_USER_AGENT, a.webView.getSettings().getUserAgentString());
        // Turning the setting off restores the WebView default, also in the static userAgent.
        assertEquals(WebSettings.getDefaultUserAgent(a), MainActivity.userAgent);
    }

    @Test
    public void backgroundSavesCurrentPageAndForegroundChecksWifiAgain() {
        ProcessLifecycleOwner o = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
        // ProcessLifecycleOwner is a process-wide singleton. Its registry and counters are reset
        // so this test's stop and start count as leaving for the background and coming back.
        ReflectionHelpers.setField(o, "mRegistry", new LifecycleRegistry(o));
        ReflectionHelpers.setField(o, "mStartedCounter", 0);
        ReflectionHelpers.setField(o, "mResumedCounter", 0);
        ReflectionHelpers.setField(o, "mStopSent", true);
        ReflectionHelpers.setField(o, "mPauseSent", true);
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        prefs.edit().putBoolean("homepageSaveOnExitEnabled", true).apply();
        start(null);
        MainActivity.addressBar.setText("page.test");
        a.openAddressBarUrl(false, false, false);
        // The Wi-Fi warning shown on the load is dismissed first, so the dialog found after start
        // must be a new one.
        AlertDialog wifi = ShadowAlertDialog.getLatestAlertDialog();
        wifi.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        c.pause().stop();
        // ProcessLifecycleOwner reports the stop after a delay, so a full second passes before the
        // saved URL is read.
        idle(1000);
        assertEquals("http://page.test", prefs.getString("homepageSavedUrl", null));
        // Coming back to the foreground checks the connection again and shows a new no-Wi-Fi
        // dialog.
        c.start();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(wifi, again);
        assertEquals(a.getString(R.string.connection_no_wifi_title), shadowOf(again).getTitle());
        assertTrue(again.isShowing());
    }
}
