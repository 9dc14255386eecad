package de.zallarex.video.tv.cast.browser.sony;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.util.regex.Pattern;

/**
 * The browser's WebView client: keeps the address bar on the page, answers blocked requests with
 * nothing and hands requests that may be videos to the probe.
 */
class BrowserClient extends WebViewClient {
    /**
     * A video by its extension, or a video service's playback path.
     */
    static final Pattern VIDEO_URL = Pattern.compile("(?i)(\\.(mp4|m3u8|webm|mkv|mov|m4v|3gp|mpd)|/videoplayback)([?#].*)?$");
    final MainActivity activity;

    BrowserClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        activity.currentPageUrl = url;
        // The new page's title arrives later; until then a bookmark takes the URL.
        activity.pageTitle = null;
        MainActivity.addressBar.setText(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        activity.pageTitle = view.getTitle();
        MainActivity.delayIntentHandling = false;
    }

    /**
     * A tapped link that may be a video is probed first: a page then opens, a video prompts.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (!VIDEO_URL.matcher(url).find()) return false;
        probe(url, request, true);
        return true;
    }

    /**
     * Runs on the WebView's background thread.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (activity.adBlockerEnabled && activity.blocklistManager.isBlocked(url)) {
            return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
        }
        if (VIDEO_URL.matcher(url).find()) probe(url, request, false);
        return null;
    }

    /**
     * Shows the search on the tap-to-cast bar and probes the URL on its own thread.
     */
    private void probe(String url, WebResourceRequest request, boolean showStatus) {
        new UiPostRunnable(activity, true, true).run();
        new HeaderFetchThread(activity, url, request.getRequestHeaders(), showStatus).start();
    }
}
