/*
 * Tests the intro screens that MainActivity starts when the intro has not been completed. setUp
 * denies the notification permission and builds a MainActivity only to capture the intro intent it
 * starts, which startIntro reuses. slides walks the slides with the first visible button and
 * collects their titles. Which slides appear depends on locale, on notification permission and on
 * MainActivity.instance.androidVersion. The default locale is JVM-wide, so tearDown restores it.
 */
package de.zallarex.video.tv.cast.browser.sony;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {
    static final String NOTIFY = Manifest.permission.POST_NOTIFICATIONS;
    final Locale locale = Locale.getDefault();
    final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    Intent introIntent;
    IntroActivity intro;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // With the permission denied, the Notifications slide is shown unless the slide rules drop
        // it.
        app.denyPermissions(NOTIFY);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        introIntent = shadowOf(main).getNextStartedActivity();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    void startIntro() {
        intro = Robolectric.buildActivity(IntroActivity.class, introIntent).setup().get();
    }

    /**
     * Depth-first search that returns the first visible Button, or null; the tests treat it as the
     * slide's Next or Done button.
     */
    static Button button(View view) {
        if (view instanceof Button && view.getVisibility() == View.VISIBLE)
            return (Button) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button b = button(((ViewGroup) view).getChildAt(i));
            if (b != null)
                return b;
        }
        return null;
    }

    String title() {
        return ((TextView) intro.findViewById(R.id.intro_title)).getText().toString();
    }

    /** Walks with Next to the last slide and returns the slides' titles. */
    List<String> slides() {
        startIntro();
        List<String> titles = new ArrayList<>(List.of(title()));
        // The loop stops when the button no longer reads Next, which is the Done button on the
        // last slide.
        while (button(intro.getWindow().getDecorView()).getText().toString().equals("Next")) {
            button(intro.getWindow().getDecorView()).performClick();
            titles.add(title());
        }
        return titles;
    }

    @Test
    public void introShowsUntilDoneNotAfterBack() {
        assertEquals(IntroActivity.class.getName(), introIntent.getComponent().getClassName());
        shadowOf(MainActivity.instance).receiveResult(introIntent, Activity.RESULT_CANCELED, null); // Back
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent again = shadowOf(second).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), again.getComponent().getClassName());
        shadowOf(second).receiveResult(again, Activity.RESULT_OK, null); // Done
        MainActivity third = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Intent i; (i = shadowOf(third).getNextStartedActivity()) != null; )
            assertNotEquals(IntroActivity.class.getName(), i.getComponent().getClassName());
    }

    @Test
    public void nextWalksThroughSlidesAndDoneCloses() {
        Locale.setDefault(Locale.GERMANY);
        startIntro();
        View root = intro.getWindow().getDecorView();
        assertEquals("Welcome", title());
        assertEquals(View.VISIBLE, intro.findViewById(R.id.intro_image).getVisibility());
        assertNull(shadowOf(intro).getLastRequestedPermission());
        button(root).performClick();
        assertEquals("Notifications", title());
        assertArrayEquals(new String[]{NOTIFY}, shadowOf(intro).getLastRequestedPermission().requestedPermissions);
        button(root).performClick();
        assertEquals("Privacy", title());
        assertEquals(View.GONE, intro.findViewById(R.id.intro_image).getVisibility());
        assertEquals("Done", button(root).getText().toString());
        button(root).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void permissionResultShowsToastAndDenialAsksAgain() {
        startIntro();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        app.grantPermissions(NOTIFY);
        intro.onRequestPermissionsResult(30, new String[]{NOTIFY}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Notifications allowed", ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

        app.denyPermissions(NOTIFY);
        intro.onRequestPermissionsResult(30, new String[]{NOTIFY}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Notifications not allowed", ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(intro).getLastRequestedPermission());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30, shadowOf(intro).getLastRequestedPermission().requestCode);
    }

    @Test
    public void slideRules() {
        Locale.setDefault(Locale.US);
        assertEquals(List.of("Welcome", "Notifications"), slides());
        Locale.setDefault(Locale.FRANCE);
        app.grantPermissions(NOTIFY);
        assertEquals(List.of("Welcome", "Privacy"), slides());
        app.denyPermissions(NOTIFY);
        MainActivity.instance.androidVersion = 32;
        assertEquals(List.of("Welcome", "Privacy"), slides());
    }
}
