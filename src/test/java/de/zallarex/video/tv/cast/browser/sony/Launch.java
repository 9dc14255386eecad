/*
 * Builds whichever activity the app's launch intent names, turning the intent into ACTION_VIEW
 * when the url system property is set. It then advances the main looper by one second of looper
 * time so delayed work runs, and prints the address bar, the WebView's last loaded URL, each
 * showing alert dialog and any activity started on top.
 */
package de.zallarex.video.tv.cast.browser.sony;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host would (mvn -q test -Dtest=Launch [-Durl=...]) and prints what the
 * screen shows. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String url = System.getProperty("url", "");
        if (!url.isEmpty()) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(url));
        // The activity class is taken from the launch intent, so the entry point the app declares
        // is what runs.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("Address bar: " + ((TextView) activity.findViewById(R.id.address_bar)).getText());
        System.out.println("WebView loads: " + shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing())
                System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " | " + shadowOf((AlertDialog) dialog).getMessage());
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity returns null when nothing was started.
        if (next != null) System.out.println("Started over it: " + next.getComponent().getShortClassName());
    }
}
