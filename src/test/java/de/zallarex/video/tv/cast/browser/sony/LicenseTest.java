/*
 * Tests LicenseHelper: the unlicensed dialog shown when MainActivity starts and what each of its
 * buttons does, and isUnlockedByUltimate, which checks a companion package's presence, signature
 * and installer. In every failing case except a missing package, it clears the "a" preference.
 * reset clears the helper's static unlicensedDialogShown flag through reflection so a dialog from
 * an earlier test cannot suppress one here.
 */
package de.zallarex.video.tv.cast.browser.sony;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.preference.PreferenceManager;
import app.util.LicenseHelper;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    static final String ULT = "de.zallarex.video.tv.cast.browser.ultimate";
    Context app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void reset() {
        ReflectionHelpers.setStaticField(LicenseHelper.class, "unlicensedDialogShown", false);
    }

    /**
     * Returns the last shown AlertDialog titled "License check failed", or null if there is none.
     */
    AlertDialog licenceDialog() {
        AlertDialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && "License check failed".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
                found = (AlertDialog) d;
        return found;
    }

    static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsUnlicensedDialogWhoseButtonsCloseOpenStoreOrFinish() {
        // Marking the intro as shown keeps MainActivity from starting it, so the licence dialog is
        // what start produces.
        prefs.edit().putBoolean("introShown", true).apply();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog d = licenceDialog();
        assertTrue(d.isShowing());
        String msg = shadowOf(d).getMessage().toString();
        assertTrue(msg, msg.contains("\n\nError: " + PiracyCheckerError.NOT_LICENSED + "\n\nVersion 1.0.1"));
        click(d, AlertDialog.BUTTON_NEUTRAL);
        assertFalse(d.isShowing());

        // A second check opens a new dialog. Its positive button opens the store details page for
        // this package and leaves the activity running.
        LicenseHelper.checkLicense(a);
        assertNotSame(d, d = licenceDialog());
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + a.getPackageName(), shadowOf(a).getNextStartedActivity().getDataString());
        assertFalse(a.isFinishing());

        // With activity checking on, Robolectric fails startActivity when nothing resolves the
        // intent; the positive button then finishes the activity instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        LicenseHelper.checkLicense(a);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void ultimateLocksWhenMissingOrOtherSignatureOrOtherInstaller() {
        // With no companion package installed, the check fails but leaves the "a" preference
        // untouched.
        prefs.edit().putBoolean("a", true).commit();
        assertFalse(LicenseHelper.isUnlockedByUltimate(app));
        assertTrue(prefs.getBoolean("a", false));

        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The app and the companion get different signatures here, so the check fails and clears
        // "a" despite the installer set below.
        pm.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("0a")};
        PackageInfo ult = new PackageInfo();
        ult.packageName = ULT;
        ult.signatures = new Signature[]{new Signature("0b")};
        pm.installPackage(ult);
        app.getPackageManager().setInstallerPackageName(ULT, "com.android.vending");
        assertFalse(LicenseHelper.isUnlockedByUltimate(app));
        assertFalse(prefs.getBoolean("a", true));

        // Matching signatures are still refused when the installer is a different one, and "a" is
        // cleared again.
        pm.getInternalMutablePackageInfo(ULT).signatures = new Signature[]{new Signature("0a")};
        app.getPackageManager().setInstallerPackageName(ULT, "com.other.store");
        prefs.edit().putBoolean("a", true).commit();
        assertFalse(LicenseHelper.isUnlockedByUltimate(app));
        assertFalse(prefs.getBoolean("a", true));
    }
}
