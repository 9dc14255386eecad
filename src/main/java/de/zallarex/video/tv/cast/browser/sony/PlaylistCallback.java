/*
 * Receives the response for an HLS master playlist and turns it into the activity's list of stream
 * variants. Each line containing BANDWIDTH that matches an EXT-X-STREAM-INF tag yields a variant:
 * its URL is the next line, resolved against the playlist URL, and its resolution comes from
 * RESOLUTION when present. The variants are sorted by bandwidth and the quality picker is shown on
 * the UI thread. On an error status, a network failure or an empty result, the playlist URL is
 * cast directly. Parsing runs on OkHttp's callback thread and replaces activity.streamVariants
 * there.
 */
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
        // Status 400 and above skips parsing, and the body is closed here because it is never
        // read.
        if (response.code() >= 400) {
            activity.runOnUiThread(new ErrorLoadRunnable(this));
            response.body().close();
            return;
        }
        // The shared list is replaced before parsing, so variants from an earlier playlist never
        // mix in.
        activity.streamVariants = new ArrayList<>();
        ArrayList<String> lines = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(response.body().byteStream()));
        try {
            // The whole body is read into memory first, so each tag line can look at the line
            // after it. The finally block closes the body even if reading throws.
            for (String line = reader.readLine(); line != null; line = reader.readLine())
                lines.add(line);
        } finally {
            response.body().close();
        }

        for (int i = 0; i < lines.size(); i++) {
            if (!lines.get(i).contains("BANDWIDTH")) {
                continue;
            }
            MainActivity.StreamVariant variant = activity.new StreamVariant();
            // A variant gets a bandwidth and a URL only when this pattern matches. A line that
            // mentions BANDWIDTH outside such a tag gets neither and is dropped by the URL check
            // below.
            Matcher matcher = Pattern.compile("#EXT-X-STREAM-INF.*BANDWIDTH=([0-9]+)").matcher(lines.get(i));
            if (matcher.find()) {
                variant.bandwidth = matcher.group(1);
                int next = i + 1;
                // the variant's URI is on the line after its #EXT-X-STREAM-INF tag
                if (next < lines.size() && lines.get(next) != null) {
                    String uriLine = lines.get(next);
                    if (!TextUtils.isEmpty(uriLine)) {
                        String variantUrl = uriLine;
                        try {
                            Uri uri = Uri.parse(uriLine);
                            URI masterUri = new URI(url);
                            String path = masterUri.getPath();
                            if (uriLine.startsWith("//"))
                                variantUrl = masterUri.getScheme() + "://" + uriLine.replaceFirst("^/*", "");
                            else
                            if (uri.isRelative())
                                if (uriLine.startsWith("/")) {
                                    variantUrl = masterUri.getScheme() + "://" + masterUri.getAuthority() + "/" + uriLine.replaceFirst("^/*", "");
                                } else
                                if (uriLine.startsWith("../")) {
                                    String directory = path.substring(0, path.lastIndexOf('/'));
                                    String parentDirectory = directory.substring(0, 1 + directory.lastIndexOf('/'));
                                    variantUrl = masterUri.getScheme() + "://" + masterUri.getAuthority() + parentDirectory + uriLine.substring(3);
                                } else
                                if (uriLine.startsWith("./"))
                                    variantUrl = masterUri.getScheme() + "://" + masterUri.getAuthority() + "/" + path.substring(1, 1 + path.lastIndexOf('/')) + uriLine.substring(2);
                                else
                                    variantUrl = masterUri.getScheme() + "://" + masterUri.getAuthority() + "/" + path.substring(1, 1 + path.lastIndexOf('/')) + uriLine;
                            variant.url = variantUrl;
                        } catch (Exception exception) {
                            // If the master URL or the line cannot be parsed, the line itself is
                            // kept as the variant URL.
                            Log.d("MainActivity", "Uri could not be parsed: " + exception);
                            variant.url = variantUrl;
                        }
                    }
                }
            }
            // RESOLUTION is matched separately, so a tag without it leaves an empty string, which
            // shows as an empty label in the picker.
            matcher = Pattern.compile("#EXT-X-STREAM-INF.*RESOLUTION=([0-9]+x[0-9]+)").matcher(lines.get(i));
            String resolution = "";
            if (matcher.find())
                resolution = matcher.group(1);
            variant.resolution = resolution;
            // Variants without a URL are dropped, and so is any variant the list already contains
            // by StreamVariant.equals.
            if (!TextUtils.isEmpty(variant.getUrl()) && !activity.streamVariants.contains(variant))
                activity.streamVariants.add(variant);
        }

        if (activity.streamVariants != null && activity.streamVariants.size() > 0) {
            // Sorted ascending by bandwidth, so the picker lists the lowest bandwidth first.
            Collections.sort(activity.streamVariants, new BandwidthComparator(this));
            activity.runOnUiThread(new ShowQualityPickerRunnable(this));
        } else
            activity.runOnUiThread(new EmptyPlaylistRunnable(this));
    }
}
