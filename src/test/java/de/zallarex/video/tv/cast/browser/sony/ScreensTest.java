/*
 * Tests the settings, about and TV screens. open first stores each given preference key as true,
 * then builds the activity with the current-page and default-homepage URL extras that
 * SettingsActivity reads. v looks up a view on the open screen. shownMessage returns the latest
 * alert dialog's message only while that dialog is showing, else null. The iabPurchased* keys
 * decide whether a settings control works or shows the upgrade dialog.
 */
package de.zallarex.video.tv.cast.browser.sony;

import static de.zallarex.video.tv.cast.browser.sony.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.TextView;
import de.zallarex.video.tv.cast.browser.sony.iab.IABStoreActivity;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    static final String CUR = "https://cur.test/", DEF = "https://def.test/";
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    Activity s;
    ActivityController<? extends Activity> c;

    void open(Class<? extends Activity> cls, String... keys) {
        for (String k : keys) prefs.edit().putBoolean(k, true).commit();
        c = Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)
                .putExtra("currentWebpageUrl", CUR).putExtra("defaultHomepageUrl", DEF)).setup();
        s = c.get();
    }

    <T extends View> T v(int id) {
        return s.findViewById(id);
    }

    String shownMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d.isShowing() ? shadowOf(d).getMessage().toString() : null;
    }

    @Test
    public void lockedFeaturesShowUpgradeDialogAndStoreOnlyTheInterval() {
        open(SettingsActivity.class);
        assertFalse(v(homepageEditText).isEnabled());
        ViewGroup interval = v(playbarIntervalBtn);
        for (View view : new View[]{v(homepageEditImageButton), v(homepageSetCurrentPageTextView), v(homepageRestoreDefaultTextView),
                v(homepageSaveToggleBtn), v(playbarToggleBtn), interval.getChildAt(2), v(useragentToggleBtn), v(adBlockerToggleBtn),
                v(adBlockerAIToggleBtn), v(adBlockerUpdateTextView), v(adBlockerAIResetTextView)}) {
            view.performClick();
            assertEquals(s.getString(R.string.settings_upgrade_not_purchased_msg), shownMessage());
            if (view instanceof CompoundButton) assertFalse(((CompoundButton) view).isChecked());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        assertFalse(prefs.getAll().containsValue(true));
        assertFalse(prefs.contains("homepageSavedUrl"));
        assertEquals(2, prefs.getInt("playbarInterval", 0));
        v(homepageSetCurrentPageTextView).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IABStoreActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void purchasedFeaturesStoreTheirValuesAndEditorKeysSave() {
        open(SettingsActivity.class, "iabPurchasedHomepage", "iabPurchasedPlaybar", "iabPurchasedUseragent", "iabPurchasedAdBlocker");
        // Recreating the activity checks that both URL extras survive through saved state.
        s = c.recreate().get(); // turned: both URLs come back from the saved state
        v(homepageSetCurrentPageTextView).performClick();
        assertEquals(CUR, prefs.getString("homepageSavedUrl", null));
        v(homepageRestoreDefaultTextView).performClick();
        assertEquals(DEF, prefs.getString("homepageSavedUrl", null));
        TextView edit = v(homepageEditText);
        v(homepageEditImageButton).performClick();
        assertTrue(edit.isEnabled() && edit.hasFocus());
        // The search action must not save, so the value stays DEF; every other action and the
        // Enter key, marked by -1, save the typed text.
        int[] actions = {EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_NEXT,
                EditorInfo.IME_ACTION_DONE, EditorInfo.IME_ACTION_SEND, -1};
        for (int i = 0; i < actions.length; i++) {
            edit.setText("h" + i);
            if (actions[i] < 0) edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            else edit.onEditorAction(actions[i]);
            assertEquals(i == 0 ? DEF : "h" + i, prefs.getString("homepageSavedUrl", null));
        }
        for (int id : new int[]{homepageSaveToggleBtn, playbarToggleBtn, adBlockerToggleBtn, adBlockerAIToggleBtn, useragentToggleBtn})
            v(id).performClick();
        for (String k : new String[]{"homepageSaveOnExitEnabled", "playbarEnabled", "adBlockerEnabled", "adBlockerAIEnabled", "useragentEnabled"})
            assertTrue(k, prefs.getBoolean(k, false));
        // The user-agent toggle, clicked last, shows its own message.
        assertEquals(s.getString(R.string.settings_useragent_toggled_msg), shownMessage());
    }

    @Test
    public void opensWithStoredValuesAndBrowserActionsWork() {
        prefs.edit().putString("homepageSavedUrl", "").putInt("playbarInterval", 0).putBoolean("analyticsEnabled", false).commit();
        open(SettingsActivity.class, "homepageSaveOnExitEnabled", "playbarEnabled", "useragentEnabled", "adBlockerEnabled", "adBlockerAIEnabled");
        assertEquals(DEF, ((TextView) v(homepageEditText)).getText().toString());
        for (int id : new int[]{homepageSaveToggleBtn, playbarToggleBtn, useragentToggleBtn, adBlockerToggleBtn, adBlockerAIToggleBtn})
            assertTrue(((CompoundButton) v(id)).isChecked());
        assertTrue(((ViewGroup) v(playbarIntervalBtn)).getChildAt(0).isSelected());
        CompoundButton analytics = v(analyticsToggleBtn);
        assertFalse(analytics.isChecked());
        analytics.performClick();
        assertTrue(prefs.getBoolean("analyticsEnabled", false));
        v(browserClearCacheTextView).performClick();
        assertEquals(s.getString(R.string.settings_browser_clear_cache_success), shownMessage());
        assertTrue(prefs.getBoolean("browserClearHistoryFlag", false));
        v(browserDeleteCookiesTextView).performClick();
        assertEquals(s.getString(R.string.settings_browser_delete_cookies_success), shownMessage());
    }

    @Test
    public void aboutShowsVersionAndAddress() {
        open(AboutActivity.class);
        assertEquals("1.0.1", ((TextView) v(textView_about_version)).getText().toString());
        assertEquals("Feedback: feedback@example.com", ((TextView) v(textView_adress)).getText().toString());
    }

    @Test
    public void tvScreenShowsLayoutAndBackMovesTaskToBack() {
        open(TvActivity.class);
        ArrayList<View> found = new ArrayList<>();
        s.getWindow().getDecorView().findViewsWithText(found, s.getString(R.string.tv_running), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        s.onBackPressed();
        assertTrue(shadowOf(s).isTaskMovedToBack());
        assertFalse(s.isFinishing());
    }
}
