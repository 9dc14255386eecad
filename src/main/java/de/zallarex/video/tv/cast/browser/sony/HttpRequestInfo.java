package de.zallarex.video.tv.cast.browser.sony;

import java.util.Map;

/**
 * A probed request: its URL and the headers it was sent with. HttpFetchTask hands it to
 * MainActivity.handleMediaRequest.
 */
public class HttpRequestInfo {
    public final String url;
    /**
     * The request's own headers (name to value); may be null.
     */
    public final Map headers;

    public HttpRequestInfo(String url, Map headers) {
        this.url = url;
        this.headers = headers;
    }
}
