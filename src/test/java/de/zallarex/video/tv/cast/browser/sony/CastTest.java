/*
 * Exercises MainActivity's video detection and casting under Robolectric against a MockWebServer
 * whose dispatcher answers each path from the `pages` map, or with 404 when the path has no entry.
 * A test registers responses with serve and builds fake requests with req. It feeds those requests
 * to the WebView's client through shouldInterceptRequest or shouldOverrideUrlLoading, or calls
 * MainActivity methods directly. It then uses next and until to pump the main looper until a
 * dialog, bar text or cast result appears. Casts are read back from the shared Television
 * singleton, which setUp clears with play(null, null) so one test's cast cannot satisfy another's
 * check.
 */
package de.zallarex.video.tv.cast.browser.sony;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import tv.Television;

import static android.content.DialogInterface.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Finding a page's video and casting it to the TV, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class CastTest {
    /**
     * One variant entry of an HLS master playlist; the quality test lists HI before LO yet expects
     * the picker to show 640x360 first, so the picker reorders the variants rather than keeping
     * playlist order.
     */
    static final String HI = "#EXT-X-STREAM-INF:BANDWIDTH=1500000,RESOLUTION=1280x720\nhi.m3u8\n";
    static final String LO = "#EXT-X-STREAM-INF:BANDWIDTH=900000,RESOLUTION=640x360\nlo.m3u8\n";
    final MockWebServer server = new MockWebServer();
    /**
     * Maps a request path to its canned response; serve overwrites an existing path, which
     * probeRoutesByStatusAndType relies on to reuse /r.mp4 for every case.
     */
    final Map<String, MockResponse> pages = new HashMap<>();
    final Television tv = Television.get();
    MainActivity a;
    WebView web;
    WebViewClient client;

    @Before
    public void setUp() {
        server.setDispatcher(new Dispatcher() {
            public MockResponse dispatch(RecordedRequest r) {
                // A fresh 404 is built for every request whose path was never registered, as the
                // /gone.m3u8 cast in failedPlaylistCastsUrlAsGiven needs.
                return pages.getOrDefault(r.getPath(), new MockResponse().setResponseCode(404));
            }
        });
        // ProcessLifecycleOwner has to be initialized before MainActivity is built.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = a.findViewById(R.id.web_view);
        client = shadowOf(web).getWebViewClient();
        // Runs the work that activity setup posted, so each test starts from a settled UI.
        shadowOf(getMainLooper()).idle();
        tv.play(null, null);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Registers the response and returns its absolute server URL; a null type sends no
     * Content-Type header, the case the probe test expects to count as video.
     */
    String serve(String path, int code, String type, String body) {
        MockResponse m = new MockResponse().setResponseCode(code).setBody(body);
        pages.put(path, type == null ? m : m.setHeader("Content-Type", type));
        return server.url(path).toString();
    }

    /**
     * Fakes a subresource request: isForMainFrame is false, and the header map may be null, as the
     * tapped-link test passes.
     */
    static WebResourceRequest req(String u, Map<String, String> h) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(u); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return h; }
        };
    }

    /**
     * Polls up to 250 times, each round advancing the main looper's clock by 50 ms and sleeping 20
     * ms of real time so background probe threads can finish. That allows roughly 5 s of real time
     * and 12.5 s of looper time; the final assert fails the test on timeout.
     */
    static void until(BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 250 && !c.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(c.getAsBoolean());
    }

    /** Runs r, then waits for the dialog it opens. */
    static AlertDialog next(Runnable r) throws InterruptedException {
        // Remembers the dialog that was latest before r runs, so only a newly created dialog ends
        // the wait; if r opens none, until fails after its timeout.
        AlertDialog p = ShadowAlertDialog.getLatestAlertDialog();
        r.run();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != p);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    AlertDialog prompt(String u) throws InterruptedException {
        // Enters at handleMediaRequest with no headers, skipping interception and the bar's search
        // state.
        return next(() -> a.handleMediaRequest(new HttpRequestInfo(u, null), false));
    }

    static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Idling after the click lets handlers that the click posted to the main looper run before
        // the caller checks results.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The positive button is the cast action; the wait ends only once the TV reports exactly u as
     * playing.
     */
    void castNow(String u) throws InterruptedException {
        click(prompt(u), BUTTON_POSITIVE);
        until(() -> u.equals(tv.getNowPlaying()));
    }

    /** Probes u as a request of the page, with a prompt already open, and waits until the probe has ended. */
    void probe(String u, Map<String, String> h) throws InterruptedException {
        // Clearing the field lets the caller tell whether this probe alone set it.
        a.detectedVideoUrl = null;
        a.castPromptShowing = true;
        client.shouldInterceptRequest(web, req(u, h));
        searchEnded();
    }

    /** Waits for the search on the bar to end: no spinner, and no "Searching…" left. */
    void searchEnded() throws InterruptedException {
        until(() -> a.castProgressView.getVisibility() == View.GONE);
        assertNotEquals(a.getString(R.string.browser_searching_video), a.tapToCastText.getText().toString());
    }

    @Test
    public void requestedVideoShowsBarThenPrompt() throws Exception {
        String u = serve("/v.mp4", 200, "video/mp4", "");
        AlertDialog d = next(() -> {
            assertNull(client.shouldInterceptRequest(web, req(u, new HashMap<>())));
            assertEquals(View.VISIBLE, a.tapToCastText.getVisibility());
            assertEquals(View.VISIBLE, a.castProgressView.getVisibility());
            assertEquals(a.getString(R.string.browser_searching_video), a.tapToCastText.getText().toString());
        });
        assertEquals("Video found", shadowOf(d).getTitle().toString());
        assertTrue(shadowOf(d).getMessage().toString().contains(u));
        assertEquals("Tap here to cast: " + u, a.tapToCastText.getText().toString());
        assertEquals(View.GONE, a.castProgressView.getVisibility());
    }

    @Test
    public void castNowSendsPlainVideoToTv() throws Exception {
        String u = serve("/a.mp4", 200, "video/mp4", "");
        Map<String, String> h = new HashMap<>();
        h.put("Authorization", "Bearer t");
        h.put("Referer", "http://page.test/");
        h.put("Cookie", "s=1");
        AlertDialog d = next(() -> client.shouldInterceptRequest(web, req(u, h)));
        until(() -> a.authorizationHeader != null);
        click(d, BUTTON_POSITIVE);
        assertEquals(u, tv.getNowPlaying());
        h.put("User-Agent", MainActivity.userAgent);
        assertEquals(h, tv.getNowPlayingHeaders());
        assertEquals("Playing on the TV: " + u, a.tapToCastText.getText().toString());
        tv.play(null, null);
        a.tapToCastText.performClick();
        assertEquals(u, tv.getNowPlaying());
    }

    @Test
    public void castNowOnMasterPlaylistPicksQuality() throws Exception {
        String u = serve("/m.m3u8", 200, "application/vnd.apple.mpegurl", "#EXTM3U\n" + HI + LO);
        Map<String, String> h = Map.of("Referer", "http://page.test/");
        AlertDialog p = next(() -> client.shouldInterceptRequest(web, req(u, h)));
        AlertDialog d = next(() -> click(p, BUTTON_POSITIVE));
        assertEquals("Video quality", shadowOf(d).getTitle().toString());
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < d.getListView().getAdapter().getCount(); i++) rows.add(d.getListView().getAdapter().getItem(i));
        assertEquals(Arrays.asList(a.getString(R.string.cast_hls_quality_picker_msg), "Adaptive quality (recommended)", "640x360", "1280x720"), rows);
        // Indexed by picker row; entry 0 is null because row 0 is the message and is never
        // clicked.
        String[] cast = {null, u, server.url("/lo.m3u8").toString(), server.url("/hi.m3u8").toString()};
        for (int row = 1; row < 4; row++) {
            shadowOf(d).clickOnItem(row);
            assertEquals(cast[row], tv.getNowPlaying());
            assertEquals("http://page.test/", tv.getNowPlayingHeaders().get("Referer"));
        }
        // The server saw two requests in order: the probe, then the playlist fetch; only the fetch
        // is checked for the page's Referer.
        server.takeRequest(); // the probe
        assertEquals("http://page.test/", server.takeRequest().getHeader("Referer")); // the playlist
        searchEnded();
        assertEquals("Playing on the TV: " + cast[3], a.tapToCastText.getText().toString());
    }

    @Test
    public void failedPlaylistCastsUrlAsGiven() throws Exception {
        castNow(server.url("/gone.m3u8").toString());
        castNow(serve("/flat.m3u8", 200, null, "#EXTM3U\n#EXTINF:10,\ns.ts\n"));
        pages.put("/cut.m3u8", new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        castNow(server.url("/cut.m3u8").toString());
    }

    @Test
    public void copyLinkCopies() throws Exception {
        String u = "http://example.test/c.mp4";
        click(prompt(u), BUTTON_NEGATIVE);
        assertEquals(u, a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Video link copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openLinkLoadsPage() throws Exception {
        String u = "http://example.test/o.mp4";
        click(prompt(u), BUTTON_NEUTRAL);
        assertEquals(u, shadowOf(web).getLastLoadedUrl());
        assertFalse(a.castPromptShowing);
    }

    @Test
    public void tappedLinkOpensPageOrPrompts() throws Exception {
        String h = serve("/h.mp4", 200, "text/html; charset=utf-8", "<p>");
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        for (String page : new String[]{"http://localhost:" + closed.getLocalPort() + "/c.mp4", h}) {
            assertTrue(client.shouldOverrideUrlLoading(web, req(page, null)));
            searchEnded();
            assertEquals(page, shadowOf(web).getLastLoadedUrl());
            assertEquals(View.GONE, a.tapToCastText.getVisibility());
        }
        // Waiting for every HeaderFetchThread to end keeps a late probe from the loop above from
        // opening the dialog that the next steps wait for.
        until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof HeaderFetchThread)); // no probe thread is left
        String f = serve("/f.mp4", 403, "text/html", "");
        next(() -> client.shouldOverrideUrlLoading(web, req(f, null))).cancel();
        String v = serve("/w.webm", 200, "video/webm", "");
        AlertDialog d = next(() -> client.shouldOverrideUrlLoading(web, req(v, null)));
        assertTrue(shadowOf(d).getMessage().toString().contains(v));
        assertEquals(h, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void playlistResolvesVariantUrlsAndDropsDuplicatesAndUrlless() throws Exception {
        String m = serve("/x/y/m.m3u8", 200, null, "#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1\nhttp://o.test/a.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2\n//cdn.test/b.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=3\n/c/d.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=4\n../e.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=5\n./f.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=6\ng.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=7\ng.m3u8\n"
                + "#EXT-X-I-FRAME-STREAM-INF:BANDWIDTH=8,URI=\"i.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=9\n");
        // Waiting for the picker dialog ensures streamVariants has been filled.
        next(() -> a.castVideo(m, false, false));
        List<String> urls = new ArrayList<>();
        for (MainActivity.StreamVariant v : a.streamVariants) urls.add(v.getUrl());
        String b = server.url("/").toString();
        assertEquals(Arrays.asList("http://o.test/a.m3u8", "http://cdn.test/b.m3u8", b + "c/d.m3u8",
                b + "x/e.m3u8", b + "x/y/f.m3u8", b + "x/y/g.m3u8"), urls);
    }

    @Test
    public void probeRoutesByStatusAndType() throws Exception {
        // Each row is status, Content-Type (null for none), and "y" if the URL should be detected
        // as video; an empty string expects null.
        String[][] cases = {{"403", "text/html", "y"}, {"200", null, "y"}, {"200", "video/mp4", "y"},
                {"200", "application/json", ""}, {"200", "application/javascript", ""},
                {"200", "text/html", ""}};
        for (String[] c : cases) {
            String u = serve("/r.mp4", Integer.parseInt(c[0]), c[1], "");
            probe(u, null);
            assertEquals(Arrays.toString(c), c[2].isEmpty() ? null : u, a.detectedVideoUrl);
            assertEquals(View.GONE, a.tapToCastText.getVisibility());
        }
        // No probed URL is ever loaded into the WebView.
        assertFalse(shadowOf(web).getLastLoadedUrl().contains("r.mp4"));
        // Two starts followed by two ends simulate overlapping probes; the bar must be hidden once
        // both have ended.
        for (boolean start : new boolean[]{true, true, false, false}) a.updateUi(start, start); // two probes at once
        assertEquals(View.GONE, a.tapToCastText.getVisibility());
    }

    @Test
    public void probeSendsHeadersAndPageCookie() throws Exception {
        a.currentPageUrl = server.url("/page").toString();
        CookieManager.getInstance().setCookie(a.currentPageUrl, "k=v");
        Map<String, String> h = new HashMap<>();
        h.put("X-A", "1");
        h.put("X-E", "");
        probe(serve("/q.mp4", 200, "video/mp4", ""), h);
        RecordedRequest r = server.takeRequest();
        assertEquals("1", r.getHeader("X-A"));
        assertNull(r.getHeader("X-E"));
        assertEquals("k=v", r.getHeader("Cookie"));
        assertEquals(MainActivity.userAgent, r.getHeader("User-Agent"));
    }
}
