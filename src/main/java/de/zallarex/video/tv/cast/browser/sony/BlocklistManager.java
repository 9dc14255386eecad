/*
 * Keeps static, sorted, lowercased lists of blocked hosts and IP addresses, shared by every
 * instance, and decides whether a URL's host is blocked. The constructor fills the lists once:
 * saved copies from app-private storage come first, the bundled asset is the fallback for hosts,
 * and the IP list always comes from an asset on a background thread. isBlocked reduces the URL to
 * its host and skips a fixed set of exempt hosts. When AI blocking is on, it resolves hosts not
 * yet checked, so a host whose address is in blockedIps joins the custom list, then
 * binary-searches the sorted lists. updateBlocklist downloads a host list, merges it in, saves it
 * and reports progress through a shared toast, while the updating flag stops overlapping
 * downloads.
 */
package de.zallarex.video.tv.cast.browser.sony;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Host block lists used by the ad blocker.
 */
public class BlocklistManager {
    /**
     * Used for every lowercasing, so stored entries and lookup keys fold case the same way, which
     * the binary searches depend on.
     */
    private static final Locale locale = Locale.getDefault();
    /**
     * Must stay sorted because isBlocked looks hosts up with Collections.binarySearch; every code
     * path that fills it sorts after adding.
     */
    public static List<String> blockedHosts = new ArrayList<>();
    public static List<String> blockedIps = new ArrayList<>();
    public static List<String> customBlockedHosts = new ArrayList<>();
    /**
     * Hosts already resolved by resolveHost. A host is added only after a successful lookup, so
     * one that failed to resolve is tried again on its next check.
     */
    public static List<String> checkedHosts = new ArrayList<>();
    private static Toast updateToast;
    private static Toast resetToast;
    /**
     * Set when updateBlocklist starts a download and cleared on its success or failure; while set,
     * another update request only shows the "still updating" message.
     */
    private static boolean updating;

    public BlocklistManager(Context context) {
        // The lists are static, so only the first instance loads them and later ones reuse them.
        // The bundled asset is read only when nothing came from storage, so a saved (possibly
        // updated) list takes priority.
        if (blockedHosts.isEmpty()) {
            // Try to get file from local storage.
            readListFile(context, "ibbjc.heaml", blockedHosts);
            readListFile(context, "clamih.bib", customBlockedHosts);
            if (blockedHosts.isEmpty())
                loadBlockedHosts(context); // Load from APK.
        }
        // Unlike the host lists, the IP list is never read from storage; it always comes from the
        // asset.
        if (blockedIps.isEmpty())
            loadBlockedIps(context);
    }

    /**
     * Resolve the IP address of hostnames.
     *
     * @param host Hostname to resolve
     */
    public static void resolveHost(String host) {
        // The lookup runs on an AsyncTask, but the caller then waits on get(), so resolveHost
        // returns only after the lookup has finished.
        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... strings) {
                try {
                    byte[] ipAddr = InetAddress.getByName(strings[0]).getAddress();
                    String ip = "";
                    for (int i = 0; i < ipAddr.length; i++) {
                        if (i > 0) {
                            ip += ".";
                        }
                        ip += ipAddr[i] & 0xFF;
                    }
                    // A host is custom-blocked when its resolved address is in blockedIps and it
                    // is not listed yet; the list is re-sorted for binary search and saved so it
                    // survives a restart.
                    if (Collections.binarySearch(blockedIps, ip.toLowerCase(locale)) >= 0
                            && !customBlockedHosts.contains(strings[0].toLowerCase(locale))) {
                        customBlockedHosts.add(strings[0].toLowerCase(locale));
                        Collections.sort(customBlockedHosts);
                        BlocklistManager.writeListFile(MainActivity.activityContext, "clamih.bib", customBlockedHosts);
                    }
                    checkedHosts.add(strings[0]);
                    Collections.sort(checkedHosts);
                    return ip;
                } catch (UnknownHostException e) {
                    return null;
                }
            }
        };

        try {
            // Blocks until doInBackground returns; interruption or a failure inside the task is
            // only printed, and the host then counts as not resolved.
            task.execute(host).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    // Access hostname
    public static String extractHost(String originalUrl) throws MalformedURLException {
        String host = new URL(originalUrl).getHost();
        if (host.startsWith("www."))
            host = host.substring(4);
        return host;
    }

    private static void loadBlockedHosts(final Context context) {
        // Reads the asset on a new thread, so the constructor returns before the list is filled.
        new Thread(new Runnable() {
            public void run() {
                AssetManager am = context.getAssets();
                BufferedReader bufferedReader = null;
                try {
                    bufferedReader = new BufferedReader(new InputStreamReader(am.open("ibbjc.heaml")));
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        // Lowercased to match the lowercased keys isBlocked searches with.
                        blockedHosts.add(line.toLowerCase(locale));
                    }
                    Collections.sort(blockedHosts);
                } catch (IOException e) {
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                } finally {
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Appends each line of a file in app-private storage to target unchanged, then sorts it. If
     * the file is missing or reading fails, target keeps whatever had been added before the
     * failure.
     */
    private static void readListFile(Context context, String offlineFile, List<String> target) {
        FileInputStream fis = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        try {
            // openFileInput reads from the app's files directory, the same place writeListFile
            // writes to, so saved lists come back through here.
            fis = context.openFileInput(offlineFile);
            if (fis != null) {
                inputStreamReader = new InputStreamReader(fis);
                reader = new BufferedReader(inputStreamReader);
                String line;
                while ((line = reader.readLine()) != null) {
                    target.add(line);
                }
                Collections.sort(target);
            }
        } catch (Exception ex) {
            // No saved list; keep the list as it is
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Loads the IP list from the asset on a background thread, lowercased and sorted for the
     * binary search in resolveHost.
     */
    private static void loadBlockedIps(final Context context) {
        new Thread(new Runnable() {
            public void run() {
                AssetManager am = context.getAssets();
                BufferedReader bufferedReader = null;
                try {
                    bufferedReader = new BufferedReader(new InputStreamReader(am.open("lambij.lec")));
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        blockedIps.add(line.toLowerCase(locale));
                    }
                    Collections.sort(blockedIps);
                } catch (IOException e) {
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                } finally {
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    private static void downloadBlocklist(final Context context) {
        // Without the shared HTTP client no request is made: failure is reported and updating is
        // cleared at once, so a later update can start.
        if (MainActivity.httpClient == null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateToast.setText(context.getResources().getString(R.string.settings_adblocker_update_snackbar_failed));
                    updateToast.show();
                }
            });
            updating = false;
            return;
        }

        final Request request = new Request.Builder()
                .url("https://s3.amazonaws.com/api.vendor.example/blocklist.txt")
                .build();
        // enqueue runs the request asynchronously; each outcome below shows its toast through
        // runOnUiThread, because the callbacks do not run on the UI thread.
        MainActivity.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateToast.setText(context.getResources().getString(R.string.settings_adblocker_update_snackbar_failed));
                        updateToast.show();
                    }
                });
                updating = false;
            }

            @Override
            public void onResponse(Call call, Response response) {
                ResponseBody responseBody;
                BufferedReader bufferedReader = null;
                try {
                    responseBody = response.body();
                    String line;
                    // A non-success status is thrown into the catch below, so it is reported the
                    // same way as a read failure.
                    if (!response.isSuccessful()) {
                        throw new IOException("Unexpected code " + response);
                    } else {
                        bufferedReader = new BufferedReader(new StringReader(responseBody.string()));
                        // Refilled under the list's lock, which isBlocked takes for its lookup, so
                        // no lookup sees the list half cleared or unsorted.
                        synchronized (blockedHosts) {
                            // Downloaded lines are appended to the existing entries, then
                            // de-duplicated through a HashSet and sorted again, so an update
                            // merges rather than replaces: [a, b] plus download [b, c] becomes [a,
                            // b, c].
                            while ((line = bufferedReader.readLine()) != null) {
                                blockedHosts.add(line.toLowerCase(locale));
                            }
                            Set<String> s = new HashSet<>();
                            s.addAll(blockedHosts);
                            blockedHosts.clear();
                            blockedHosts.addAll(s);
                            Collections.sort(blockedHosts);
                        }
                        // Saving the merged list means the next launch's constructor reads it from
                        // storage instead of the bundled asset.
                        writeListFile(context, "ibbjc.heaml", blockedHosts);
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateToast.setText(context.getResources().getString(R.string.settings_adblocker_update_snackbar_updated));
                                updateToast.show();
                            }
                        });
                        updating = false;
                    }
                } catch (Exception e) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateToast.setText(context.getResources().getString(R.string.settings_adblocker_update_snackbar_failed));
                            updateToast.show();
                        }
                    });
                    updating = false;
                } finally {
                    // Closes the response body whatever the outcome, which releases the
                    // connection.
                    if (response != null && response.body() != null) {
                        response.body().close();
                    }
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Creates its own toast from the main activity's context, separate from the update toast.
     */
    public static void resetCustomList() {
        resetToast = Toast.makeText(MainActivity.activityContext, null, Toast.LENGTH_SHORT);
        // The list is cleared and saved empty, so the reset hosts stay forgotten after a restart.
        if (customBlockedHosts != null) customBlockedHosts.clear();
        writeListFile(MainActivity.activityContext, "clamih.bib", customBlockedHosts);
        ((Activity) MainActivity.activityContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetToast.setText(MainActivity.activityContext.getResources().getString(R.string.settings_adblocker_ai_reset_snackbar));
                resetToast.show();
            }
        });
    }

    /**
     * Overwrites the file with one entry per line, the format readListFile reads back. The file
     * goes into the main activity's files directory; the context argument is used only for the
     * failure toast, and a failure also clears updating.
     */
    private static void writeListFile(Context context, String offlineFile, List<String> target) {
        BufferedWriter bw = null;
        try {
            File file = new File(MainActivity.activityContext.getFilesDir(), offlineFile);
            FileOutputStream fos = new FileOutputStream(file);
            bw = new BufferedWriter(new OutputStreamWriter(fos));
            for (String url : target) {
                bw.write(url);
                bw.newLine();
            }
        } catch (Exception e) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateToast.setText(context.getResources().getString(R.string.settings_adblocker_update_snackbar_failed));
                    updateToast.show();
                }
            });
            updating = false;
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void updateBlocklist(final Context context) {
        // The toast is recreated on each call, so every message of this update goes through this
        // one toast.
        updateToast = Toast.makeText(context, null, Toast.LENGTH_SHORT);
        if (updating) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateToast.setText(context.getResources().getString(R.string.settings_adblocker_update_snackbar_still_updating));
                    updateToast.show();
                }
            });
        } else {
            updating = true;
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateToast.setText(context.getResources().getString(R.string.settings_adblocker_update_snackbar_updating));
                    updateToast.show();
                }
            });
            downloadBlocklist(context);
        }
    }

    public boolean isBlocked(String url) {
        String host;
        try {
            host = extractHost(url);
        } catch (MalformedURLException e) {
            return false;
        }
        // URLs with no host are never blocked.
        if (TextUtils.isEmpty(host))
            return false;
        else if (
                // Hosts that are never blocked
                host.contains("s3.amazonaws.com")
                        || host.contains("cdn.jsdelivr.net")
                        || host.contains("imasdk.googleapis.com")
                        || host.contains("d2wy8f7a9ursnm.cloudfront.net")
                        || host.contains("d1azc1qln24ryf.cloudfront.net")) {
            // Matching uses contains, so any host with one of these strings inside it, subdomains
            // included, is exempt.
            return false;
        }
        // Check host via IP address
        if (MainActivity.instance.aiAdblockEnabled && !checkedHosts.contains(host)) {
            // resolveHost waits for the lookup, so the first check of each host waits on its
            // address resolution.
            resolveHost(host);
        }
        // The custom, IP-derived list only counts while AI blocking is enabled; the main host list
        // applies either way.
        if (MainActivity.instance.aiAdblockEnabled
                && Collections.binarySearch(customBlockedHosts, host.toLowerCase(locale)) >= 0) {
            return true;
        }
        // Holds the same lock that downloadBlocklist takes while it refills and re-sorts the list.
        synchronized (blockedHosts) {
            return Collections.binarySearch(blockedHosts, host.toLowerCase(locale)) >= 0;
        }
    }
}
