package de.zallarex.video.tv.cast.browser.sony;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Parses an HLS master playlist into stream variants and offers them in a picker. Failures and
 * empty results cast the URL as given.
 */
class PlaylistCallback implements Callback {
    final MainActivity activity;
    final String url;

    PlaylistCallback(MainActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    public void onFailure(Call call, IOException ioexception) {
        activity.runOnUiThread(new PlayUrlFallbackRunnable(this));
    }

    public void onResponse(Call call, Response response) throws IOException {
        // Any 4xx or 5xx status casts the original URL without parsing.
        if (response.code() >= 400) {
            activity.runOnUiThread(new ErrorLoadRunnable(this));
            response.body().close();
            return;
        }
        // The list is replaced before parsing, so the picker sees only this playlist's variants.
        activity.streamVariants = new ArrayList();
        ArrayList arraylist1 = new ArrayList();
        BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(response.body().byteStream()));
        try {
            for (String s = bufferedreader.readLine(); s != null; s = bufferedreader.readLine())
                arraylist1.add(s);
        } finally {
            response.body().close();
        }

        for (int i = 0; i < arraylist1.size(); i++) {
            // Only lines naming BANDWIDTH start a variant.
            if (!((String) arraylist1.get(i)).contains("BANDWIDTH")) {
                continue;
            }
            MainActivity.StreamVariant streamvariant = activity.new StreamVariant();
            Matcher matcher = Pattern.compile("#EXT-X-STREAM-INF.*BANDWIDTH=([0-9]+)").matcher((CharSequence) arraylist1.get(i));
            if (matcher.find()) {
                streamvariant.bandwidth = matcher.group(1);
                int next = i + 1;
                // the variant's URI is on the line after its #EXT-X-STREAM-INF tag
                if (next < arraylist1.size() && arraylist1.get(next) != null) {
                    String s9 = (String) arraylist1.get(next);
                    if (!TextUtils.isEmpty(s9)) {
                        String s10 = s9;
                        try {
                            Uri uri = Uri.parse(s9);
                            URI masterUri = new URI(url);
                            String path = masterUri.getPath();
                            if (s9.startsWith("//"))
                                s10 = (new StringBuilder()).append(masterUri.getScheme()).append("://").append(s9.replaceFirst("^/*", "")).toString();
                            else
                            if (uri.isRelative())
                                if (s9.startsWith("/")) {
                                    s10 = (new StringBuilder()).append(masterUri.getScheme()).append("://").append(masterUri.getAuthority()).append("/").append(s9.replaceFirst("^/*", "")).toString();
                                } else
                                if (s9.startsWith("../")) {
                                    String s11 = path.substring(0, path.lastIndexOf('/'));
                                    String s12 = s11.substring(0, 1 + s11.lastIndexOf('/'));
                                    s10 = (new StringBuilder()).append(masterUri.getScheme()).append("://").append(masterUri.getAuthority()).append(s12).append(s9.substring(3)).toString();
                                } else
                                if (s9.startsWith("./"))
                                    s10 = (new StringBuilder()).append(masterUri.getScheme()).append("://").append(masterUri.getAuthority()).append("/").append(path.substring(1, 1 + path.lastIndexOf('/'))).append(s9.substring(2)).toString();
                                else
                                    s10 = (new StringBuilder()).append(masterUri.getScheme()).append("://").append(masterUri.getAuthority()).append("/").append(path.substring(1, 1 + path.lastIndexOf('/'))).append(s9).toString();
                            streamvariant.url = s10;
                        } catch (Exception exception) {
                            // If parsing fails, the unresolved line is still stored as the URL.
                            Log.d("MainActivity", (new StringBuilder()).append("Uri could not be parsed: ").append(exception.toString()).toString());
                            streamvariant.url = s10;
                        }
                    }
                }
            }
            // Resolution comes from the same tag line; if it is absent, the resolution is an empty
            // string.
            matcher = Pattern.compile("#EXT-X-STREAM-INF.*RESOLUTION=([0-9]+x[0-9]+)").matcher((CharSequence) arraylist1.get(i));
            String s9 = "";
            if (matcher.find())
                s9 = matcher.group(1);
            streamvariant.resolution = s9;
            // Variants without a URL are dropped, and duplicates are detected through
            // StreamVariant.equals.
            if (!TextUtils.isEmpty(streamvariant.getUrl()) && !activity.streamVariants.contains(streamvariant))
                activity.streamVariants.add(streamvariant);
        }

        if (activity.streamVariants != null && activity.streamVariants.size() > 0) {
            // Sorted ascending by bandwidth, so the picker lists the lowest bitrate first.
            Collections.sort(activity.streamVariants, new BandwidthComparator(this));
            activity.runOnUiThread(new ShowQualityPickerRunnable(this));
        } else
            activity.runOnUiThread(new EmptyPlaylistRunnable(this));
    }
}
