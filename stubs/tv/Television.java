// Stand-in for the TV the app casts to, a device these machines lack.
package tv;

import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Takes what the app casts and keeps it as now playing.
 */
public class Television {
    private static final String TAG = "Television";
    private static final Television instance = new Television();

    private String nowPlaying;
    private Map<String, String> nowPlayingHeaders = Collections.emptyMap();

    private Television() {
    }

    /**
     * The one shared TV.
     */
    public static Television get() {
        return instance;
    }

    /**
     * Plays url, requested with these headers (null means none). Only the header names are logged,
     * as the values may hold credentials.
     */
    public synchronized void play(String url, Map<String, String> headers) {
        nowPlaying = url;
        nowPlayingHeaders = headers == null ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(headers));
        Log.i(TAG, "Playing " + url + " with headers " + nowPlayingHeaders.keySet());
    }

    /**
     * The URL now playing, or null before anything was cast.
     */
    public synchronized String getNowPlaying() {
        return nowPlaying;
    }

    /**
     * A read-only copy of the headers sent with the URL now playing; empty if none.
     */
    public synchronized Map<String, String> getNowPlayingHeaders() {
        return nowPlayingHeaders;
    }
}
