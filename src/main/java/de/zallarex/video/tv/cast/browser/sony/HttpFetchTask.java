/*
 * Requests the URL with browser-like headers, reads only the Content-Type, and decides what kind
 * of resource the URL is. A 403, or a content type outside the skip list, is passed to
 * handleMediaRequest as an HttpRequestInfo. An HTML page is opened in the browser when showStatus
 * is set, while scripts, data, segments and subtitles are ignored. It runs on HeaderFetchThread's
 * looper and quits that looper after a response or an exception.
 */
package de.zallarex.video.tv.cast.browser.sony;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;

import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

class HttpFetchTask implements Runnable {
    final HeaderFetchThread thread;

    HttpFetchTask(HeaderFetchThread thread) {
        this.thread = thread;
    }

    public void run() {
        Request request = null;
        Response response = null;
        String contentType = "";
        Request.Builder builder = new Request.Builder();
        try {
            builder.url(thread.url).header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8").header("Connection", "keep-alive").header("User-Agent", MainActivity.userAgent);
            // Cookies of the current page are attached only below KitKat or from Lollipop on, so
            // API levels 19 and 20 send none.
            if (thread.activity.sdkVersion >= Build.VERSION_CODES.LOLLIPOP || thread.activity.sdkVersion < Build.VERSION_CODES.KITKAT) {
                String cookie = CookieManager.getInstance().getCookie(thread.activity.currentPageUrl);
                if (!TextUtils.isEmpty(cookie)) {
                    builder.addHeader("Cookie", cookie);
                }
            }
            // Caller headers are added after the defaults, and entries with an empty key or value
            // are skipped. addHeader appends, so a name that is already set is sent twice rather
            // than replaced.
            if (thread.headers != null && thread.headers.entrySet() != null) {
                for (Map.Entry<String, String> entry : thread.headers.entrySet()) {
                    if (entry != null && !TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
                        builder.addHeader(entry.getKey(), entry.getValue());
                    }
                }

            }
            request = builder.build();
            response = MainActivity.httpClient.newCall(request).execute();
            if (response != null) {
                contentType = response.header("Content-Type", "").toLowerCase();
                // Only the headers are needed, so the body is closed unread and the looper is told
                // to quit. The rest of this run still finishes, because it is already executing.
                response.body().close();
                thread.handler.getLooper().quit();
                HttpRequestInfo requestInfo = new HttpRequestInfo(thread.url, thread.headers);
                // A 403 goes straight to handleMediaRequest, whatever its content type.
                if (response.code() == 403)
                    thread.activity.handleMediaRequest(requestInfo, thread.showStatus);
                else
                if (contentType.contains("text/html") || contentType.contains("application/xhtml+xml")) {
                    // HTML or XHTML means a web page. With showStatus set, the page is loaded in
                    // the browser on the UI thread; otherwise nothing happens.
                    if (thread.showStatus) {
                        thread.activity.runOnUiThread(new ShowSuccessRunnable(this));
                    }
                } else
                if (!contentType.contains("application/javascript") && !contentType.contains("application/json") && !contentType.contains("application/gzip") && !contentType.contains("application/pdf") && !contentType.contains("application/xml") && !contentType.contains("video/mp2t") && !contentType.contains("audio/aac") && !contentType.contains("text/vtt")) {
                    // Any type not on the skip list counts as media, including a missing
                    // Content-Type, which is read as empty. For example, video/mp4 passes and
                    // text/vtt does not.
                    thread.activity.handleMediaRequest(requestInfo, thread.showStatus);
                    // The Authorization header from the caller's headers is stored only while the
                    // activity holds none, so the first non-empty value stays.
                    if (TextUtils.isEmpty(thread.activity.authorizationHeader) && request != null && !TextUtils.isEmpty(request.header("Authorization"))) {
                        thread.activity.authorizationHeader = request.header("Authorization");
                    }
                }
            }
        } catch (Exception exception) {
            // On any exception, the URL is opened in the browser if showStatus is set, then the
            // response is closed and the looper quit.
            if (thread.showStatus)
                thread.activity.runOnUiThread(new ShowErrorRunnable(this));
            if (response != null) {
                response.body().close();
            }
            thread.handler.getLooper().quit();
        }
        // The probe has ended: the search it showed on the tap-to-cast bar is taken back.
        new UiPostRunnable(thread.activity, false, false).run();
    }
}
