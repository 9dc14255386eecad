/*
 * A worker thread with its own looper that probes a URL through HttpFetchTask. It carries the
 * extra request headers and a flag saying whether the outcome is shown in the browser.
 */
package de.zallarex.video.tv.cast.browser.sony;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;

class HeaderFetchThread
        extends Thread {
    final MainActivity activity;
    final String url;
    final Map<String, String> headers;
    /**
     * Assigned in run before the task is posted. HttpFetchTask quits this handler's looper once it
     * has a response or an exception, and that ends the thread.
     */
    public Handler handler;
    final boolean showStatus;

    HeaderFetchThread(MainActivity activity, String url, Map<String, String> headers, boolean showStatus) {
        this.activity = activity;
        this.url = url;
        this.headers = headers;
        this.showStatus = showStatus;
    }

    public void run() {
        Looper.prepare();
        handler = new Handler();
        // The probe starts 500 ms after the thread starts, and Looper.loop blocks until the task
        // calls quit.
        handler.postDelayed(new HttpFetchTask(this), 500L);
        Looper.loop();
    }
}
