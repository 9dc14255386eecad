/*
 * Robolectric tests of the ad blocker across MainActivity and SettingsActivity. Each test empties
 * BlocklistManager's static lists, cold-starts MainActivity, waits for the bundled lists to load
 * off the main thread, then feeds requests straight to the WebView client's
 * shouldInterceptRequest. A blocked request gets an empty response and an allowed one gets null.
 * Downloads go through an OkHttp interceptor that reroutes every request to a MockWebServer, so
 * the update path runs without the network. Because the lists are static, clearing them in start
 * is what keeps one test from seeing another's hosts.
 */
package de.zallarex.video.tv.cast.browser.sony;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.Toast;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static de.zallarex.video.tv.cast.browser.sony.BlocklistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdBlockTest.NullTextToast.class)
public class AdBlockTest {
    /** Android takes a null toast text, which the code passes; Robolectric's shadow does not. */
    @Implements(Toast.class)
    public static class NullTextToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context c, CharSequence text, int d) {
            // Null becomes the empty string before the stock shadow sees it, so such toasts read
            // back as "".
            return ShadowToast.makeText(c, text == null ? "" : text, d);
        }
    }

    /**
     * JUnit makes a new instance for each test, so each test has its own server and tearDown shuts
     * down only that one.
     */
    MockWebServer server = new MockWebServer();
    /**
     * Kept so a test can run later lifecycle steps, such as pause and resume, on the same
     * activity.
     */
    ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        // Registers the process lifecycle owner before any activity is built.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // The update guard is static. An update left running in one test would otherwise still be
        // set when the next test starts.
        ReflectionHelpers.setStaticField(BlocklistManager.class, "updating", false);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** A cold start: the static lists are emptied, then MainActivity is created with these settings. */
    MainActivity start(boolean on, boolean ai) throws Exception {
        // commit rather than apply, so the values are on disk before the activity is built and
        // reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("adBlockerEnabled", on).putBoolean("adBlockerAIEnabled", ai)
                .putBoolean("iabPurchasedAdBlocker", true).commit();
        // All four lists are static and outlive earlier tests. Emptying them lets the wait below
        // see exactly the assets' counts: 7 hosts and 4 IPs.
        for (List<String> l : List.of(blockedHosts, blockedIps, customBlockedHosts, checkedHosts)) l.clear();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Loading runs on another thread. Waiting for both sizes makes sure neither list is only
        // partly filled.
        await(() -> blockedHosts.size() == 7 && blockedIps.size() == 4); // the assets' lines
        Thread.sleep(50);
        return main.get();
    }

    void await(BooleanSupplier done) throws Exception {
        // Polls up to 200 times at 20 ms each, about 4 seconds. Each round idles the main looper
        // so posted work such as toasts runs. The final assert fails the test if the condition
        // never held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static WebResourceResponse load(MainActivity a, String url) {
        // Calls the client directly with a hand-made GET subresource request, the same entry the
        // WebView uses for each load. The returned response, null or not, is the blocker's
        // decision.
        return shadowOf(a.webView).getWebViewClient().shouldInterceptRequest(a.webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    static void assertEmpty(WebResourceResponse r) throws Exception {
        // A blocked request is answered with a response whose stream has no bytes, so the first
        // read returns -1.
        assertEquals(-1, r.getData().read());
    }

    SettingsActivity settings() {
        // Each call builds a new SettingsActivity. Its buttons act on the same static lists the
        // MainActivity under test uses.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void onBlocksListedHostOnly_offLoadsBoth() throws Exception {
        MainActivity a = start(true, false);
        assertEmpty(load(a, "https://ads.example.com/banner.js"));
        assertNull(load(a, "https://example.org/app.js"));
        // The changed setting is picked up on resume, hence the pause and resume before checking
        // that both URLs now load.
        a.preferences.edit().putBoolean("adBlockerEnabled", false).commit();
        main.pause().resume();
        assertNull(load(a, "https://ads.example.com/banner.js"));
        assertNull(load(a, "https://example.org/app.js"));
    }

    @Test
    public void aiBlocksHostOnListedIpAndRemembersItAfterRestart() throws Exception {
        MainActivity a = start(true, true);
        // With AI blocking on, a host whose address is on the IP list is blocked and added to the
        // custom list.
        assertEmpty(load(a, "http://127.0.0.2/ad.js"));
        assertEquals(List.of("127.0.0.2"), customBlockedHosts);
        assertNull(load(a, "http://127.0.0.9/page.js")); // resolves to an unlisted IP
        start(true, true);
        assertEquals(List.of("127.0.0.2"), customBlockedHosts);
    }

    @Test
    public void updateDownloadsAndMergesListWithToasts() throws Exception {
        MainActivity a = start(true, false);
        // The body adds one new host and repeats a listed one in upper case. The half-second
        // header delay keeps the download running while the second click arrives.
        server.enqueue(new MockResponse().setBody("new.example.com\nADS.example.com\n")
                .setHeadersDelay(500, java.util.concurrent.TimeUnit.MILLISECONDS));
        // This response answers the third click, which should end with the failed toast.
        server.enqueue(new MockResponse().setResponseCode(500));
        // Every request the app makes is rewritten to the mock server's URL, whatever list address
        // the app asks for.
        MainActivity.httpClient = new OkHttpClient.Builder().addInterceptor(c -> c.proceed(
                c.request().newBuilder().url(server.url("/list.txt")).build())).build();
        SettingsActivity s = settings();
        s.findViewById(R.id.adBlockerUpdateTextView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(s.getString(R.string.settings_adblocker_update_snackbar_updating), ShadowToast.getTextOfLatestToast());
        // This click lands during the delayed download, so it shows the still-updating toast and
        // sends no request. The final count of 2 requests confirms this: one from the first click
        // and one from the third.
        s.findViewById(R.id.adBlockerUpdateTextView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(s.getString(R.string.settings_adblocker_update_snackbar_still_updating), ShadowToast.getTextOfLatestToast());
        String updated = s.getString(R.string.settings_adblocker_update_snackbar_updated);
        await(() -> updated.equals(ShadowToast.getTextOfLatestToast()));
        // 7 asset hosts plus new.example.com gives 8, so the upper-case duplicate of
        // ads.example.com adds no entry.
        assertEquals(8, blockedHosts.size());
        assertEmpty(load(a, "https://new.example.com/x.js"));
        // The merged list is also written to the app's files directory. isBlockedRules shows that
        // a later start reads this file instead of the asset.
        assertTrue(Files.readAllLines(new File(a.getFilesDir(), "ibbjc.heaml").toPath()).contains("new.example.com"));
        s.findViewById(R.id.adBlockerUpdateTextView).performClick();
        String failed = s.getString(R.string.settings_adblocker_update_snackbar_failed);
        await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void resetEmptiesCustomListAlsoAfterRestart() throws Exception {
        MainActivity a = start(true, true);
        assertEmpty(load(a, "http://127.0.0.2/ad.js"));
        SettingsActivity s = settings();
        // Reset empties the custom list in memory. The restart below shows it also cleared the
        // stored copy.
        s.findViewById(R.id.adBlockerAIResetTextView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(s.getString(R.string.settings_adblocker_ai_reset_snackbar), ShadowToast.getTextOfLatestToast());
        assertTrue(customBlockedHosts.isEmpty());
        start(true, true);
        assertTrue(customBlockedHosts.isEmpty());
    }

    @Test
    public void isBlockedRules() throws Exception {
        MainActivity a = start(true, false);
        BlocklistManager m = a.blocklistManager;
        // Never-blocked hosts stay loaded even when listed.
        blockedHosts.add("cdn.jsdelivr.net");
        // Sorted again after the add, so the false result below comes from the never-blocked rule
        // and not from the host being out of order.
        java.util.Collections.sort(blockedHosts);
        assertFalse(m.isBlocked("https://cdn.jsdelivr.net/lib.js"));
        // www. is stripped before the lookup.
        assertTrue(m.isBlocked("https://www.ads.example.com/"));
        // A URL that does not parse, or has no host, is not blocked.
        assertFalse(m.isBlocked("ads.example.com"));
        assertFalse(m.isBlocked("file:///ads.example.com"));
        // The custom list counts only with AI blocking on.
        customBlockedHosts.add("127.0.0.9");
        assertFalse(m.isBlocked("http://127.0.0.9/"));
        // The flag is read from the activity on each check, so flipping it changes the next result
        // without a restart.
        a.aiAdblockEnabled = true;
        assertTrue(m.isBlocked("http://127.0.0.9/"));
        // A saved list is read instead of the asset.
        Files.write(new File(a.getFilesDir(), "ibbjc.heaml").toPath(), List.of("saved.example"));
        blockedHosts.clear();
        // A new manager loads its lists in the background. The saved file takes the place of the
        // asset, so the host list ends up holding only the file's one line.
        new BlocklistManager(a);
        Thread.sleep(100);
        assertEquals(List.of("saved.example"), blockedHosts);
    }
}
