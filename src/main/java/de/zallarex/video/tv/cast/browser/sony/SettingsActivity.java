/*
 * Shows and edits the browser's settings screen. Each value is stored in the default
 * SharedPreferences, and paid features are gated by purchase flags kept in the same store.
 * onCreate inflates the layout and looks up the views, and it takes the current page URL and the
 * default homepage URL from the launch intent or from saved state. Every onResume calls
 * bindSettings, which re-reads all preferences, fills the views and attaches listeners. Those
 * listeners write each change back through one shared editor and commit it at once. A locked
 * feature is turned back off and opens an upgrade dialog that leads to the in-app store.
 */
package de.zallarex.video.tv.cast.browser.sony;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.zallarex.video.tv.cast.browser.sony.iab.IABStoreActivity;

import java.io.File;

import app.util.LicenseHelper;

import org.honorato.multistatetogglebutton.MultiStateToggleButton;

/**
 * Activity to allow changing settings
 *
 */
public class SettingsActivity extends AppCompatActivity {
    
    /**
     * A WebView made only to reach clearCache. The clear-cache handler replaces it on each tap,
     * and onStop destroys it.
     */
    private WebView tempWebView;
    
    /**
     * Both are set on every bindSettings call. Each listener writes through the one editor and
     * commits right away, so no change waits for the screen to close.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    
    /**
     * Set to this in onCreate. It is the context for the dialogs, for the throwaway WebView, for
     * the cookie and database calls and for the store intent.
     */
    private Context activityContext;
    
    // IAB
    private boolean premiumPurchased;
    private boolean playbarPurchased;
    private boolean adBlockerPurchased;
    private boolean homepagePurchased;
    private boolean useragentPurchased;
    /**
     * Any of the four remove-ads tiers unlocks both ad blocker toggles. They do not unlock the
     * filter-list update or the AI reset actions, which need adBlockerPurchased or
     * premiumPurchased.
     */
    private boolean removeAdsBronzePurchased;
    private boolean removeAdsSilverPurchased;
    private boolean removeAdsGoldPurchased;
    private boolean removeAdsPlatinPurchased;
    
    // Homepage
    private String currentPageUrl;
    /**
     * Mirrors the homepageSavedUrl preference. It changes each time a homepage action saves a new
     * value.
     */
    private String savedHomepageUrl;
    /**
     * Comes from the defaultHomepageUrl intent extra or from saved instance state. It is null when
     * the activity was started with no extras.
     */
    private String defaultHomepageUrl;
    private boolean homepageSaveOnExitEnabled;
    
    private EditText homepageEditText;
    private ImageButton homepageEditButton;
    private TextView homepageSetCurrentView;
    private TextView homepageRestoreView;
    private ToggleButton homepageSaveToggle;
    
    // Browser
    private TextView clearCacheView;
    private TextView deleteCookiesView;
    
    // Analytics
    private ToggleButton analyticsToggle;
    private boolean analyticsEnabled;
    
    // Playbar
    private boolean playbarEnabled;
    /**
     * Passed to the interval button's setValue as stored, and the button's reported value is
     * stored back as is. Both sides therefore use the button's own numbering, and the default is
     * 1.
     */
    private int playbarInterval;
    private ToggleButton playbarToggle;
    private MultiStateToggleButton playbarIntervalButton;
    
    // User agent
    private boolean useragentEnabled;
    private ToggleButton useragentToggle;

    // Ad blocker
    private boolean adBlockerEnabled;
    private ToggleButton adBlockerToggle;
    private TextView adBlockerUpdateView;
    /**
     * Kept apart from adBlockerEnabled with its own preference, but it uses the same purchase
     * check.
     */
    private boolean adBlockerAIEnabled;
    private ToggleButton adBlockerAIToggle;
    private TextView adBlockerAIResetView;
    
    // Toolbar
    private Toolbar toolbar;
    
    /**
     * Init toolbar as action bar - shows an error dialog if that fails
     */
    private void initToolbar() {
        // Needs setContentView to have run first, or findViewById returns null and setting the
        // action bar fails.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        
        // Any Throwable, not only an exception, leads to an informational dialog whose OK button
        // does nothing. The screen still opens without a working action bar.
        try {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayUseLogoEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        } catch (Throwable exc) {
            try {
                final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle(getResources().getString(R.string.actionbar_error_appcompat_title));
                alertDialog.setMessage(getResources().getString(R.string.actionbar_error_appcompat_msg));
                alertDialog.setButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                alertDialog.show();
            } catch (WindowManager.BadTokenException exc2) {
                Log.e("SettingsActivity", "Fail to display Dialog (BadTokenException)");
            }
            
        }
        
    }
    
    /**
     * Deletes depth first, children before their parent, because File.delete removes only empty
     * directories. A path that does not exist is skipped, and the results of the delete calls are
     * not checked.
     */
    static void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.exists()) {
            if (fileOrDirectory.isDirectory()) {
                File[] childArr = fileOrDirectory.listFiles();
                for (File child : childArr) {
                    deleteRecursively(child);
                }
            }
            fileOrDirectory.delete();
        }
    }
    
    /**
     * Support for clearing cookies - also some older android versions
     * 
     * @param app context used for the cookie sync manager and the webview database
     */
    public void clearCookies(Context app) {
        // API 22 and later clear cookies on CookieManager directly with no completion callback,
        // then flush them to disk. Older versions go through CookieSyncManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            // The sync manager must exist and be syncing around the removals. The final sync
            // pushes the cleared state to storage on those older versions.
            CookieSyncManager mCookieSyncMngr = CookieSyncManager.createInstance(app);
            mCookieSyncMngr.startSync();
            CookieManager mCookieManager = CookieManager.getInstance();
            mCookieManager.removeAllCookie();
            mCookieManager.removeSessionCookie();
            mCookieSyncMngr.stopSync();
            mCookieSyncMngr.sync();
        }
        
        // Clearing saved form data is best effort. Any exception here is swallowed so that the
        // cookie deletion above still counts as done.
        try {
            WebViewDatabase webViewDatabase = WebViewDatabase.getInstance(app);
            webViewDatabase.clearFormData();
        } catch (Exception exc) {
            // ignore, form data could not be cleared
        }
        
    }
    
    /**
     * Bind settings to UI - fill values to UI
     * 
     */
    public void bindSettings() {
        // Requires the views found in onCreate. It runs on every onResume, so preference values
        // changed while the screen was hidden are picked up when it returns.
        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        preferencesEditor = preferences.edit();
        
        premiumPurchased = preferences.getBoolean("iabPurchasedPremium", false);
        // A license unlock counts as premium even when the premium purchase preference is false.
        if (LicenseHelper.isUnlockedByUltimate(getApplicationContext())) {
            premiumPurchased = true;
        }
        playbarPurchased = preferences.getBoolean("iabPurchasedPlaybar", false);
        adBlockerPurchased = preferences.getBoolean("iabPurchasedAdBlocker", false);
        homepagePurchased = preferences.getBoolean("iabPurchasedHomepage", false);
        useragentPurchased = preferences.getBoolean("iabPurchasedUseragent", false);
        removeAdsBronzePurchased = preferences.getBoolean("iabPurchasedRemoveAdsBronze", false);
        removeAdsSilverPurchased = preferences.getBoolean("iabPurchasedRemoveAdsSilver", false);
        removeAdsGoldPurchased = preferences.getBoolean("iabPurchasedRemoveAdsGold", false);
        removeAdsPlatinPurchased = preferences.getBoolean("iabPurchasedRemoveAdsPlatin", false);
        
        // Homepage
        savedHomepageUrl = preferences.getString("homepageSavedUrl", defaultHomepageUrl);
        homepageSaveOnExitEnabled = preferences.getBoolean("homepageSaveOnExitEnabled", false);
        
        // Playbar
        playbarEnabled = preferences.getBoolean("playbarEnabled", false);
        // A missing key gives 1, which the interval button receives unchanged.
        playbarInterval = preferences.getInt("playbarInterval", 1);
        
        // User agent
        useragentEnabled = preferences.getBoolean("useragentEnabled", false);
        
        // Ad blocker
        adBlockerEnabled = preferences.getBoolean("adBlockerEnabled", false);
        // Every toggle defaults to off when its key is missing, except analyticsEnabled below,
        // which defaults to true.
        adBlockerAIEnabled = preferences.getBoolean("adBlockerAIEnabled", false);
        
        // Analytics
        analyticsEnabled = preferences.getBoolean("analyticsEnabled", true);
        
        // Bind UI //
        
        // Homepage
        homepageEditText.setSelected(false);
        // Clearing focus before filling the field keeps the keyboard from opening on its own when
        // the screen resumes.
        homepageEditText.clearFocus();
        // The default goes in first, and a non-empty saved URL replaces it. A saved value of "" or
        // null therefore shows defaultHomepageUrl, which may itself be null and leave the field
        // empty.
        homepageEditText.setText(defaultHomepageUrl);
        if (savedHomepageUrl != null && !savedHomepageUrl.equals("")) {
            homepageEditText.setText(savedHomepageUrl);
        }
        
        // Without a homepage or premium purchase the field cannot be typed into. The edit button
        // then shows the upgrade dialog instead.
        if (homepagePurchased || premiumPurchased) {
            homepageEditText.setEnabled(true);
        } else {
            homepageEditText.setEnabled(false);
        }
        
        // Saves the typed text as the homepage when the user confirms with Enter or an IME action.
        // No purchase check runs here, because the field is disabled when the feature is locked.
        homepageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
                boolean handled = false;
                // The mask removes the IME flag bits and keeps the action code. For example,
                // actionId EditorInfo.IME_ACTION_DONE with IME_FLAG_NO_EXTRACT_UI set still
                // matches DONE after the mask.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || (actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_GO
                        || (actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_NEXT
                        || (actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE
                        || (actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_SEND) {
                    handled = true;
                }
                if (handled) {
                    savedHomepageUrl = homepageEditText.getText().toString();
                    saveHomepageUrl(savedHomepageUrl);
                    
                    // Hide keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(homepageEditText.getWindowToken(), 0);
                }
                // Returns true in every case, so the editor consumes every action, including those
                // that do not save.
                return true;
            }
        });
        
        // Edit icon for homepage
        homepageEditButton.setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);
        // Darkens the icon while it is pressed and restores the light blue tint on release.
        homepageEditButton.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    homepageEditButton.setColorFilter(getResources().getColor(android.R.color.holo_blue_dark));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    homepageEditButton.setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);
                }
                // Returning false leaves the event unconsumed, so the click listener below still
                // fires.
                return false;
            }
        });
        // When unlocked, the button moves focus into the field and asks for the soft keyboard.
        // Typing then finishes through the editor action above.
        homepageEditButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (homepagePurchased || premiumPurchased) {
                    
                    // Focus on editText
                    homepageEditText.requestFocus();
                    
                    // Show Keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(homepageEditText, InputMethodManager.SHOW_IMPLICIT);
                    
                } else {
                    
                    showUpgradeDialog(getResources().getString(R.string.settings_homepage),
                            getResources().getString(R.string.settings_upgrade_not_purchased_msg));
                }
                
            }
        });
        
        // Set current page as homepage
        homepageSetCurrentView.setOnClickListener(new View.OnClickListener() {
            
            // currentPageUrl may be null. Passing null to putString removes the key, so the next
            // bind falls back to defaultHomepageUrl.
            public void onClick(View arg0) {
                if (homepagePurchased || premiumPurchased) {
                    savedHomepageUrl = currentPageUrl;
                    homepageEditText.setText(savedHomepageUrl);
                    saveHomepageUrl(savedHomepageUrl);
                } else {
                    showUpgradeDialog(getResources().getString(R.string.settings_homepage),
                            getResources().getString(R.string.settings_upgrade_not_purchased_msg));
                }
            }
        });
        
        // Restore homepage
        homepageRestoreView.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View arg0) {
                if (homepagePurchased || premiumPurchased) {
                    // Restoring copies defaultHomepageUrl into the field and into the preference.
                    // A null default removes the saved key, as above.
                    savedHomepageUrl = defaultHomepageUrl;
                    homepageEditText.setText(savedHomepageUrl);
                    saveHomepageUrl(savedHomepageUrl);
                } else {
                    showUpgradeDialog(getResources().getString(R.string.settings_homepage),
                            getResources().getString(R.string.settings_upgrade_not_purchased_msg));
                }
                
            }
        });
        
        // Save homepage on exit
        homepageSaveToggle.setChecked(homepageSaveOnExitEnabled);
        // The checked state is set before the listener is attached, so the first fill does not run
        // the listener or write the preference.
        homepageSaveToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (homepagePurchased || premiumPurchased) {
                        preferencesEditor.putBoolean("homepageSaveOnExitEnabled", true);
                    } else {
                        // Setting the toggle back runs this listener again with false, which
                        // writes false and commits. The dialog then shows, and the outer commit
                        // below runs a second time with the same value.
                        homepageSaveToggle.setChecked(!isChecked);
                        showUpgradeDialog(getResources().getString(R.string.settings_homepage),
                                getResources().getString(R.string.settings_upgrade_not_purchased_msg));
                    }
                } else {
                    preferencesEditor.putBoolean("homepageSaveOnExitEnabled", false);
                }
                // Runs on every path, including the one where the nested call has already
                // committed.
                preferencesEditor.commit();
            }
        });
        
        // Browser clear cache
        clearCacheView.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View arg0) {
                // Removes web storage data for all origins, such as localStorage and IndexedDB.
                WebStorage webStorage = WebStorage.getInstance();
                webStorage.deleteAllData();
                
                // clearCache is an instance method, so a throwaway WebView is created only to
                // reach the cache shared by all WebViews of the app. The field keeps it until
                // onStop or the next tap, which destroy it.
                if (tempWebView != null)
                    tempWebView.destroy();
                tempWebView = new WebView(activityContext);
                
                // clears the shared WebView cache, including disk files
                tempWebView.clearCache(true);
                
                // Removes the app databases with these names if they exist, in addition to the
                // file deletions below.
                activityContext.deleteDatabase("webview.db");
                activityContext.deleteDatabase("webviewCache.db");
                ApplicationInfo app = getApplicationInfo();
                // Both paths are relative to the app's private data directory. Missing folders are
                // skipped by deleteRecursively.
                deleteRecursively(new File(app.dataDir + "/app_webview/Cache/"));
                deleteRecursively(new File(app.dataDir + "/cache/"));
                // flag that the browser history was cleared
                preferencesEditor.putBoolean("browserClearHistoryFlag", true);
                // The flag is committed before the history files are deleted. It stays set even if
                // any of the deletions below do not succeed.
                preferencesEditor.commit();
                // delete history database
                deleteRecursively(new File(app.dataDir + "/databases/webview.db"));
                // The shared-memory and write-ahead log files of the same database go with it.
                deleteRecursively(new File(app.dataDir + "/databases/webview.db-shm"));
                deleteRecursively(new File(app.dataDir + "/databases/webview.db-wal"));
                deleteRecursively(new File(app.dataDir + "/app_webview/Web Data"));
                deleteRecursively(new File(app.dataDir + "/app_webview/Web Data-journal"));
                
                // Show success
                try {
                    // Confirms the action once the steps above have finished. Their results are
                    // not checked, so this dialog shows in every case.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
                    builder.setTitle(getResources().getString(R.string.settings_browser_clear_cache))
                            .setMessage(getResources().getString(R.string.settings_browser_clear_cache_success))
                            .setCancelable(true)
                            .setPositiveButton(getResources().getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } catch (WindowManager.BadTokenException e) {
                    // activity no longer valid, dialog not shown
                }
            }
        });
        
        // Browser clear cookies
        deleteCookiesView.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View arg0) {
                // Support for clearing cookies
                clearCookies(activityContext);
                
                // Show success
                try {
                    // Runs after clearCookies returns. On API 22 and later the removal runs with
                    // no callback, so this dialog does not wait for it to be confirmed.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
                    builder.setTitle(getResources().getString(R.string.settings_browser_delete_cookies))
                            .setMessage(getResources().getString(R.string.settings_browser_delete_cookies_success))
                            .setCancelable(true)
                            .setPositiveButton(getResources().getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } catch (WindowManager.BadTokenException e) {
                    // activity no longer valid, dialog not shown
                }
            }
        });
        
        // Analytics
        analyticsToggle.setChecked(analyticsEnabled);
        
        // Analytics has no purchase gate. Each change writes the new checked state directly.
        analyticsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    preferencesEditor.putBoolean("analyticsEnabled", true);
                } else {
                    preferencesEditor.putBoolean("analyticsEnabled", false);
                }
                preferencesEditor.commit();
                
            }
        });
        
        // Playbar
        playbarToggle.setChecked(playbarEnabled);
        
        playbarToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                
            }
        });
        
        // Same pattern as the homepage toggle. onPause removes this listener and bindSettings
        // attaches it again, so the setChecked call above never fires it.
        playbarToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (playbarPurchased || premiumPurchased) {
                        preferencesEditor.putBoolean("playbarEnabled", true);
                    } else {
                        // disable if not purchased
                        playbarToggle.setChecked(false);
                        // The setChecked(false) call above runs this listener again, which writes
                        // false and commits, before the upgrade dialog is shown.
                        showUpgradeDialog(getResources().getString(R.string.settings_playbar),
                                getResources().getString(R.string.settings_upgrade_not_purchased_msg));
                    }
                } else {
                    preferencesEditor.putBoolean("playbarEnabled", false);
                }
                preferencesEditor.commit();
            }
        });
        
        // playbar interval
        playbarIntervalButton.setValue(playbarInterval);
        
        // The upgrade dialog is only a prompt here. The selected interval is stored whether or not
        // the playbar is unlocked.
        playbarIntervalButton.setOnValueChangedListener(new org.honorato.multistatetogglebutton.ToggleButton.OnValueChangedListener() {
            
            @Override
            public void onValueChanged(int value) {
                if (!playbarPurchased && !premiumPurchased) {
                    showUpgradeDialog(getResources().getString(R.string.settings_playbar),
                            getResources().getString(R.string.settings_upgrade_not_purchased_msg));
                }
                // always save
                preferencesEditor.putInt("playbarInterval", value);
                // Commits at once, as every other handler does.
                preferencesEditor.commit();
            }
        });
        
        // user agent
        useragentToggle.setChecked(useragentEnabled);
        
        // Each change that is allowed to go through also shows a dialog about the user agent
        // change. The locked path shows only the upgrade dialog.
        useragentToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    
                    if (useragentPurchased || premiumPurchased) {
                        preferencesEditor.putBoolean("useragentEnabled", true);
                        showUserAgentDialog();
                    } else {
                        // disable if not purchased
                        useragentToggle.setChecked(false);
                        showUpgradeDialog(getResources().getString(R.string.settings_useragent),
                                getResources().getString(R.string.settings_upgrade_not_purchased_msg));
                    }
                } else {
                    preferencesEditor.putBoolean("useragentEnabled", false);
                    // Turning the toggle off needs no purchase, and it shows the same dialog as
                    // turning it on.
                    showUserAgentDialog();
                }
                preferencesEditor.commit();
            }
        });
        
        // ad blocker
        adBlockerToggle.setChecked(adBlockerEnabled);
        
        // The ad blocker can only be turned on from API 11 (HONEYCOMB) onward and with one of six
        // qualifying purchase flags. In any other case the toggle reverts to off.
        adBlockerToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // On older API levels the toggle shows a not-available dialog and switches
                    // itself back off. The re-entrant call then writes false.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        // not supported
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
                            builder.setTitle(getResources().getString(R.string.settings_adblocker))
                                    .setMessage(getResources().getString(R.string.settings_adblocker_not_available))
                                    .setCancelable(true)
                                    .setPositiveButton(getResources().getString(R.string.ok),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                }
                                            });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        } catch (WindowManager.BadTokenException e) {
                            // activity no longer valid, dialog not shown
                        }
                        // disable as not supported
                        adBlockerToggle.setChecked(false);
                    } else {
                        // The flags are joined with OR. For example, removeAdsGoldPurchased alone
                        // is enough, even with premiumPurchased and adBlockerPurchased both false.
                        if (premiumPurchased || adBlockerPurchased || removeAdsBronzePurchased
                                || removeAdsSilverPurchased || removeAdsGoldPurchased || removeAdsPlatinPurchased) {
                            preferencesEditor.putBoolean("adBlockerEnabled", true);
                        } else {
                            // disable if not purchased
                            adBlockerToggle.setChecked(false);
                            showUpgradeDialog(getResources().getString(R.string.settings_adblocker),
                                    getResources().getString(R.string.settings_upgrade_not_purchased_msg));
                        }
                    }
                } else {
                    preferencesEditor.putBoolean("adBlockerEnabled", false);
                }
                preferencesEditor.commit();
            }
        });
        
        // The AI toggle copies the main toggle's gating and has its own preference key.
        adBlockerAIToggle.setChecked(adBlockerAIEnabled);
        
        adBlockerAIToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        // not supported
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
                            builder.setTitle(getResources().getString(R.string.settings_adblocker))
                                    .setMessage(getResources().getString(R.string.settings_adblocker_not_available))
                                    .setCancelable(true)
                                    .setPositiveButton(getResources().getString(R.string.ok),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                }
                                            });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        } catch (WindowManager.BadTokenException e) {
                            // activity no longer valid, dialog not shown
                        }
                        // disable as not supported
                        adBlockerAIToggle.setChecked(false);
                    } else {
                        // Uses the same six-flag check as the main ad blocker toggle.
                        if (premiumPurchased || adBlockerPurchased || removeAdsBronzePurchased
                                || removeAdsSilverPurchased || removeAdsGoldPurchased || removeAdsPlatinPurchased) {
                            preferencesEditor.putBoolean("adBlockerAIEnabled", true);
                        } else {
                            // disable if not purchased
                            adBlockerAIToggle.setChecked(false);
                            showUpgradeDialog(getResources().getString(R.string.settings_adblocker),
                                    getResources().getString(R.string.settings_upgrade_not_purchased_msg));
                        }
                    }
                } else {
                    preferencesEditor.putBoolean("adBlockerAIEnabled", false);
                }
                preferencesEditor.commit();
            }
        });
        
        // update ad blocker filter list
        adBlockerUpdateView.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View arg0) {
                // Updating the filter list needs adBlockerPurchased or premiumPurchased. A
                // remove-ads tier alone does not allow it.
                if (adBlockerPurchased || premiumPurchased) {
                    
                    BlocklistManager.updateBlocklist(activityContext);
                    
                } else {
                    showUpgradeDialog(getResources().getString(R.string.settings_adblocker),
                            getResources().getString(R.string.settings_upgrade_not_purchased_msg));
                }
            }
        });
        
        // reset AI ad blocker filter list
        adBlockerAIResetView.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View arg0) {
                // Resetting the custom list uses the same two-flag check as the update action.
                if (adBlockerPurchased || premiumPurchased) {
                    
                    BlocklistManager.resetCustomList();
                    
                } else {
                    showUpgradeDialog(getResources().getString(R.string.settings_adblocker),
                            getResources().getString(R.string.settings_upgrade_not_purchased_msg));
                }
            }
        });

    }
    
    /**
     * save homepage url to settings
     * 
     */
    public void saveHomepageUrl(String urlHomepage) {
        // commit writes synchronously. The saved homepage is on disk before this method returns.
        preferencesEditor.putString("homepageSavedUrl", urlHomepage);
        preferencesEditor.commit();
    }
    
    /**
     * show upgrade dialog (when feature is locked)
     * 
     * @param title dialog title
     * @param message dialog message
     */
    public void showUpgradeDialog(String title, String message) {
        // Positive opens the in-app store, and negative closes the dialog. A BadTokenException,
        // thrown when the activity can no longer show dialogs, is ignored.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
            builder.setTitle(title).setMessage(message).setCancelable(true)
                    .setPositiveButton(getResources().getString(R.string.cast_upgrade_popup_shop_button),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Go to IAB Store
                                    Intent iabStoreIntent = new Intent(activityContext, IABStoreActivity.class);
                                    // Opens the store screen with no transition animation. When
                                    // the user comes back, onResume runs bindSettings again and
                                    // re-reads the purchase flags.
                                    iabStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivity(iabStoreIntent);
                                }
                            })
                    .setNegativeButton(getResources().getString(R.string.cast_upgrade_popup_later_button),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Cancelling only closes the dialog. The toggle that asked for
                                    // the upgrade has already been switched back off.
                                    dialog.cancel();
                                }
                            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } catch (WindowManager.BadTokenException e) {
            // activity no longer valid, dialog not shown
        }
    }
    
    /**
     * show user agent dialog
     * 
     */
    public void showUserAgentDialog() {
        // An informational dialog with a no-op OK button, shown by the user agent toggle on both
        // enable and disable.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
            builder.setTitle(getResources().getString(R.string.settings_useragent_toggled_title))
                    .setMessage(getResources().getString(R.string.settings_useragent_toggled_msg)).setCancelable(true)
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } catch (WindowManager.BadTokenException e) {
            // activity no longer valid, dialog not shown
        }
    }
    
    /**
     * Only looks up views and reads the two URLs. Preference values and listeners are applied
     * later by bindSettings in onResume, which always runs after onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must be set before any dialog or WebView is built from a listener.
        activityContext = this;
        
        // The layout has to be inflated before initToolbar and the findViewById calls below.
        setContentView(R.layout.activity_settings);
        
        // init toolbar
        initToolbar();
        
        // find views
        homepageEditText = (EditText) findViewById(R.id.homepageEditText);
        homepageEditButton = (ImageButton) findViewById(R.id.homepageEditImageButton);
        homepageSetCurrentView = (TextView) findViewById(R.id.homepageSetCurrentPageTextView);
        homepageRestoreView = (TextView) findViewById(R.id.homepageRestoreDefaultTextView);
        homepageSaveToggle = (ToggleButton) findViewById(R.id.homepageSaveToggleBtn);
        
        clearCacheView = (TextView) findViewById(R.id.browserClearCacheTextView);
        deleteCookiesView = (TextView) findViewById(R.id.browserDeleteCookiesTextView);
        
        analyticsToggle = (ToggleButton) findViewById(R.id.analyticsToggleBtn);
        
        // A fresh start reads the launch intent extras. A recreated activity reads the values that
        // onSaveInstanceState stored.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                currentPageUrl = null;
                defaultHomepageUrl = null;
            } else {
                currentPageUrl = extras.getString("currentWebpageUrl");
                defaultHomepageUrl = extras.getString("defaultHomepageUrl");
            }
        } else {
            // putString stored these as Strings. A String is Serializable, so reading them with
            // getSerializable and casting back works.
            currentPageUrl = (String) savedInstanceState.getSerializable("currentWebpageUrl");
            defaultHomepageUrl = (String) savedInstanceState.getSerializable("defaultHomepageUrl");
        }
        
        playbarToggle = (ToggleButton) findViewById(R.id.playbarToggleBtn);
        playbarIntervalButton = (MultiStateToggleButton) findViewById(R.id.playbarIntervalBtn);
        
        useragentToggle = (ToggleButton) findViewById(R.id.useragentToggleBtn);

        adBlockerToggle = (ToggleButton) findViewById(R.id.adBlockerToggleBtn);
        adBlockerUpdateView = (TextView) findViewById(R.id.adBlockerUpdateTextView);

        adBlockerAIToggle = (ToggleButton) findViewById(R.id.adBlockerAIToggleBtn);
        adBlockerAIResetView = (TextView) findViewById(R.id.adBlockerAIResetTextView);

    }
    
    /**
     * Saves only the two URLs that come from outside. All other state is rebuilt from preferences
     * by bindSettings on the next resume.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads both back when the screen is recreated.
        outState.putString("currentWebpageUrl", currentPageUrl);
        outState.putString("defaultHomepageUrl", defaultHomepageUrl);
    }

    @Override
    public void onDestroy() {
        Log.i("SettingsActivity", "onDestroy()");
        
        super.onDestroy();
    }
    
    /**
     * activity paused
     * 
     */
    @Override
    public void onPause() {
        Log.i("SettingsActivity", "onPause()");
        
        // unbind event listeners
        playbarToggle.setOnClickListener(null);
        // Only the playbar listeners are removed. onResume attaches them again through
        // bindSettings, after it has reset the toggle and interval from preferences.
        playbarToggle.setOnCheckedChangeListener(null);
        playbarIntervalButton.setOnValueChangedListener(null);
        
        super.onPause();
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        
        Log.d("SettingsActivity", "onRestart()");
    }
    
    /**
     * activity resumed
     * 
     */
    @Override
    public void onResume() {
        // bindSettings runs on every resume, including the first after onCreate and every return
        // from the store or another app.
        super.onResume();
        
        Log.i("SettingsActivity", "onResume()");
        
        // bind settings
        bindSettings();
        
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        Log.d("SettingsActivity", "onStart()");
    }
    
    /**
     * Destroying the throwaway WebView here releases it. The clear-cache handler makes a new one
     * if the user taps it again.
     */
    @Override
    public void onStop() {
        Log.i("SettingsActivity", "onStop()");

        // release webview in the end
        if (tempWebView != null) {
            tempWebView.destroy();
            tempWebView = null;
        }
        
        super.onStop();
    }
}
