/*
 * Runs the in-app store screen. It connects a billing client, loads product details for ten fixed
 * product IDs, reads which of those the user owns, and copies that ownership into the default
 * shared preferences. The startup path runs from onCreate, which fills premiumSkuIds and
 * featureNames and opens the connection, to onBillingSetupFinished and querySkuDetails, then
 * through onSkuDetailsResponse and queryPurchases to handlePurchaseQuery and finally
 * processPurchases. A list tap goes through purchaseSku and launchPurchaseFlow, and the library
 * reports the outcome to onPurchasesUpdated, which also ends in processPurchases. The per-product
 * boolean fields, ownedSkus and skuDetailsList are shared by these steps and by the list adapter
 * built from them, and lost or failed connections are retried with a doubling delay.
 */
package de.zallarex.video.tv.cast.browser.sony.iab;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsResponseListener;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import de.zallarex.video.tv.cast.browser.sony.MainActivity;
import de.zallarex.video.tv.cast.browser.sony.R;
import de.zallarex.video.tv.cast.browser.sony.SettingsActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.util.LicenseHelper;

import org.honorato.multistatetogglebutton.MultiStateToggleButton;

/**
 * Acts as its own listener for purchase updates, connection state and product-detail results, so
 * each billing callback lands in one of the overridden methods below and shares this instance's
 * fields.
 */
public class IABStoreActivity extends AppCompatActivity implements PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener {

    /**
     * Bound to the main looper, so reconnect attempts posted by scheduleReconnect run on the UI
     * thread; being static, one handler serves every instance of this activity.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Product ID of the last tapped list row, looked up in premiumSkuIds by row position; it stays
     * empty until the first tap.
     */
    String selectedSku = "";
    /**
     * Resource-style keys for each product, kept in the same index order as premiumSkuIds; both
     * lists go to StoreItemAdapter together with the ownership state.
     */
    ArrayList<String> featureNames;
    /**
     * The ten product IDs sent in the details query, in query order; row taps also map a position
     * to a product ID through this list.
     */
    ArrayList<String> premiumSkuIds;
    /**
     * Product details in the display order chosen by onSkuDetailsResponse. It is null until the
     * first successful query, which keeps processPurchases from building the adapter and makes
     * launchPurchaseFlow show an error instead of starting a flow.
     */
    private ArrayList<SkuDetails> skuDetailsList;
    /**
     * Ownership flags, one per product. processPurchases only ever sets them to true, so within
     * one activity instance a later purchase query never clears a flag that an earlier one set.
     */
    private boolean playbarPurchased;
    private boolean premiumPurchased;
    private boolean adBlockerPurchased;
    private boolean fakeUserAgentPurchased;
    private boolean bookmarksPurchased;
    private boolean removeAds1Purchased;
    private boolean removeAds2Purchased;
    private boolean removeAds3Purchased;
    private boolean removeAds4Purchased;
    private boolean homepagePurchased;
    /**
     * Loading spinner created in onCreate; the user cannot cancel it, and it is dismissed by
     * onSkuDetailsResponse, by showErrorDialog or by onDestroy.
     */
    public ProgressDialog progressDialog;

    /**
     * Billing client
     */
    private BillingClient billingClient;

    /**
     * Base64 encoded public key
     */
    String publicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    /**
     * Ignore purchase updates while the activity is stopped
     */
    private boolean stopped = true;

    /**
     * Ensure that we show only a single error Dialog
     */
    private boolean errorDialogShowing = false;

    /**
     * Gates building the billing client in onCreate, purchaseSku, and the second button of the
     * restore dialog; it starts out true.
     */
    private boolean billingAvailable = true;

    // shows the Huawei help page instead of the Google Play one
    private boolean useHuaweiStore = true;

    /**
     * Badge whose text onResume switches between the installed and download wording, depending on
     * LicenseHelper.
     */
    public TextView ultimateBadgeText;
    private MultiStateToggleButton shopToggle;
    private TextView saleText;
    private RelativeLayout segment1Layout;
    private LinearLayout segment2Layout;

    /**
     * Index of the visible shop segment: 0 shows segment1Layout and 1 shows segment2Layout.
     */
    private int selectedSegment;
    /**
     * Set to this activity in onCreate and used as the context for dialogs, adapters and started
     * intents.
     */
    private Context context;
    private Toolbar toolbar;
    private ListView listView;
    /**
     * First product ID of each valid purchased item, held without duplicates; the adapter uses it
     * to mark owned rows.
     */
    private ArrayList<String> ownedSkus = new ArrayList<>();
    private View snackbarView;
    /**
     * True from a successful setup until the next disconnect.
     */
    private boolean billingReady = false;
    /**
     * Wait in milliseconds before the next reconnect. scheduleReconnect doubles it after each use
     * up to 900000 (15 minutes), and a successful setup resets it to 1000.
     */
    private long retryDelay = 1000;
    /**
     * Elapsed-realtime stamp of the last successful product query. The start value is minus four
     * hours, that is -14400000 ms, and a failed query resets it to that value.
     */
    private long lastCheckTime = -4 * 60 * 60 * 1000;
    private Set<Purchase> purchaseSet = new HashSet<>();

    /**
     * Passes the purchase's original JSON, its signature and publicKey to PurchaseVerifier.verify.
     * processPurchases grants nothing from a purchase for which this returns false.
     */
    private boolean isSignatureValid(Purchase purchase) {
        return PurchaseVerifier.verify(purchase.getOriginalJson(), purchase.getSignature(), publicKey);
    }

    /**
     * Callback for acknowledgePurchase. Any code other than 0, the library's OK code, shows an
     * error dialog and logs an analytics event with the device maker and model and the SDK level.
     * It reads MainActivity.instance, so that must be set when this runs.
     */
    private void handleAcknowledgeResult(BillingResult result) {
        if (result.getResponseCode() != 0) {
            showErrorDialog("Billing failed: Purchase not acknowledged (" + result.getResponseCode() + "). Please close and open the Shop again to fix the issue.");
            Bundle bundle = new Bundle();
            bundle.putString("android_device", Build.MANUFACTURER + "/" + Build.MODEL);
            // The SDK level is concatenated onto an empty string so it is stored as text in the
            // bundle.
            bundle.putString("android_version", "" + android.os.Build.VERSION.SDK_INT);
            if (MainActivity.instance.firebaseAnalytics != null) MainActivity.instance.firebaseAnalytics.logEvent("iap_not_acknowledged", bundle);
        }
    }

    /**
     * Callback for queryPurchasesAsync. On code 0 the owned purchases go to processPurchases with
     * isNewPurchase false, so restored items update state without showing purchase dialogs; on any
     * other code the library's debug message is shown.
     */
    private void handlePurchaseQuery(BillingResult result, List list) {
        if (result.getResponseCode() != 0) {
            showErrorDialog("Problem getting purchases: " + result.getDebugMessage());
        } else {
            processPurchases(list, false);
        }
    }

    /**
     * Used by scheduleReconnect for retries; this activity receives both the setup result and
     * disconnect events.
     */
    private void startBillingConnection() {
        billingClient.startConnection(this);
    }

    /**
     * Turns a list of purchases into ownership fields, shared preferences and a rebuilt product
     * list. isNewPurchase is true only for results of a purchase flow, and then one dialog is
     * shown per matched product. A null list changes nothing at all, while an empty list still
     * rewrites every preference from the fields as they stand.
     */
    private void processPurchases(List<Purchase> allPurchases, boolean isNewPurchase) {
        if (allPurchases != null) {
            for (Purchase purchase : allPurchases) {
                // State 1 is the library's purchased state. Pending purchases, and any purchase
                // that fails the signature check, are skipped entirely, including acknowledgement.
                if (purchase.getPurchaseState() == 1 && isSignatureValid(purchase)) {
                    if (!purchase.isAcknowledged()) {
                        // The acknowledgement is sent per purchase token and is not awaited, so
                        // the flags below are set whether or not it later succeeds.
                        billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                                result -> handleAcknowledgeResult(result));
                    }

                    // Only the first product ID of a purchase goes into ownedSkus, while the
                    // checks below match any ID the purchase lists.
                    if (purchase.getSkus() != null) {
                        if (purchase.getSkus().get(0) != null) {
                            if (!ownedSkus.contains(purchase.getSkus().get(0))) {
                                ownedSkus.add(purchase.getSkus().get(0));
                            }
                        }
                        // Each known product ID sets its own flag, so a purchase that lists
                        // several IDs sets several flags and, when new, shows several dialogs.
                        if (purchase.getSkus().contains("de.zallarex.video.tv.cast.browser.sony.aapremium")) {
                            premiumPurchased = true;
                            if (isNewPurchase)
                                showPurchaseDialog(getResources().getString(R.string.iab_shop_purchase_premium_msg));
                        }
                        if (purchase.getSkus().contains("de.zallarex.video.tv.cast.browser.sony.playbar")) {
                            playbarPurchased = true;
                            if (isNewPurchase)
                                showPurchaseDialog(getResources().getString(R.string.iab_shop_purchase_playbar_msg));
                        }
                        if (purchase.getSkus().contains("de.zallarex.video.tv.cast.browser.sony.adblocker")) {
                            adBlockerPurchased = true;
                            if (isNewPurchase)
                                showPurchaseDialog(getResources().getString(R.string.iab_shop_purchase_adblocker_msg));
                        }
                        if (purchase.getSkus().contains("de.zallarex.video.tv.cast.browser.sony.home")) {
                            homepagePurchased = true;
                            if (isNewPurchase)
                                showPurchaseDialog(getResources().getString(R.string.iab_shop_purchase_homepage_msg));
                        }
                        if (purchase.getSkus().contains("de.zallarex.video.tv.cast.browser.sony.fakeuseragent")) {
                            fakeUserAgentPurchased = true;
                            if (isNewPurchase)
                                showPurchaseDialog(getResources().getString(R.string.iab_shop_purchase_useragent_msg));
                        }
                        if (purchase.getSkus().contains("de.zallarex.video.tv.cast.browser.sony.bookmarks")) {
                            bookmarksPurchased = true;
                            if (isNewPurchase)
                                showPurchaseDialog(getResources().getString(R.string.iab_shop_purchase_bookmarks_msg));
                        }

                        // All four remove-ads tiers show the same purchase message.
                        if (purchase.getSkus().contains("de.zallarex.video.tv.cast.browser.sony.removeads1")) {
                            removeAds1Purchased = true;
                            if (isNewPurchase)
                                showPurchaseDialog(getResources().getString(R.string.iab_shop_purchase_remove_ads_msg));
                        }
                        if (purchase.getSkus().contains("de.zallarex.video.tv.cast.browser.sony.removeads2")) {
                            removeAds2Purchased = true;
                            if (isNewPurchase)
                                showPurchaseDialog(getResources().getString(R.string.iab_shop_purchase_remove_ads_msg));
                        }
                        if (purchase.getSkus().contains("de.zallarex.video.tv.cast.browser.sony.removeads3")) {
                            removeAds3Purchased = true;
                            if (isNewPurchase)
                                showPurchaseDialog(getResources().getString(R.string.iab_shop_purchase_remove_ads_msg));
                        }
                        if (purchase.getSkus().contains("de.zallarex.video.tv.cast.browser.sony.removeads4")) {
                            removeAds4Purchased = true;
                            if (isNewPurchase)
                                showPurchaseDialog(getResources().getString(R.string.iab_shop_purchase_remove_ads_msg));
                        }

                    }
                }
            }

            // Every key below is written on every pass, so both the purchase markers and the
            // feature switches follow ownership exactly; a switch the user changed elsewhere is
            // overwritten the next time this runs.
            SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(getBaseContext()).edit();
            // Premium turns on every feature switch at once but marks only its own purchase key;
            // each single-feature marker below stays false unless its own product is owned.
            if (premiumPurchased) {
                editor.putBoolean("iabPurchasedPremium", true);
                editor.putBoolean("playbarEnabled", true);
                editor.putBoolean("adBlockerEnabled", true);
                editor.putBoolean("adBlockerAIEnabled", true);
                editor.putBoolean("homepageSaveOnExitEnabled", true);
            } else {
                editor.putBoolean("iabPurchasedPremium", false);
            }
            if (playbarPurchased) {
                editor.putBoolean("iabPurchasedPlaybar", true);
                editor.putBoolean("playbarEnabled", true);
            } else {
                editor.putBoolean("iabPurchasedPlaybar", false);
            }
            // With neither premium nor the playbar product owned, the playbar switch is forced
            // off.
            if (!premiumPurchased && !playbarPurchased) {
                editor.putBoolean("iabPurchasedPlaybar", false);
                editor.putBoolean("playbarEnabled", false);
            }
            if (adBlockerPurchased) {
                editor.putBoolean("iabPurchasedAdBlocker", true);
                editor.putBoolean("adBlockerEnabled", true);
                editor.putBoolean("adBlockerAIEnabled", true);
            } else {
                editor.putBoolean("iabPurchasedAdBlocker", false);
            }
            // Example: with only the second remove-ads tier owned, this condition is false and
            // iabPurchasedAdBlocker stays false, while the tier branch below turns both ad-blocker
            // switches on.
            if (!premiumPurchased && !adBlockerPurchased && !removeAds1Purchased && !removeAds2Purchased && !removeAds3Purchased && !removeAds4Purchased) {
                editor.putBoolean("iabPurchasedAdBlocker", false);
                editor.putBoolean("adBlockerEnabled", false);
                editor.putBoolean("adBlockerAIEnabled", false);
            }
            if (homepagePurchased) {
                editor.putBoolean("iabPurchasedHomepage", true);
                editor.putBoolean("homepageSaveOnExitEnabled", true);
            } else {
                editor.putBoolean("iabPurchasedHomepage", false);
            }
            // With neither premium nor the homepage product owned, save-on-exit is forced off.
            if (!premiumPurchased && !homepagePurchased) {
                editor.putBoolean("iabPurchasedHomepage", false);
                editor.putBoolean("homepageSaveOnExitEnabled", false);
            }
            if (fakeUserAgentPurchased) {
                editor.putBoolean("iabPurchasedUseragent", true);
            } else {
                editor.putBoolean("iabPurchasedUseragent", false);
            }
            if (!premiumPurchased && !fakeUserAgentPurchased) {
                editor.putBoolean("iabPurchasedUseragent", false);
            }
            if (bookmarksPurchased) {
                editor.putBoolean("iabPurchasedBookmarks", true);
            } else {
                editor.putBoolean("iabPurchasedBookmarks", false);
            }
            if (!premiumPurchased && !bookmarksPurchased) {
                editor.putBoolean("iabPurchasedBookmarks", false);
            }
            // Each remove-ads tier also turns on both ad-blocker switches, in line with the
            // condition above that leaves them on when a tier is owned.
            if (removeAds1Purchased) {
                editor.putBoolean("iabPurchasedRemoveAdsBronze", true);
                editor.putBoolean("adBlockerEnabled", true);
                editor.putBoolean("adBlockerAIEnabled", true);
            } else {
                editor.putBoolean("iabPurchasedRemoveAdsBronze", false);
            }
            if (removeAds2Purchased) {
                editor.putBoolean("iabPurchasedRemoveAdsSilver", true);
                editor.putBoolean("adBlockerEnabled", true);
                editor.putBoolean("adBlockerAIEnabled", true);
            } else {
                editor.putBoolean("iabPurchasedRemoveAdsSilver", false);
            }
            if (removeAds3Purchased) {
                editor.putBoolean("iabPurchasedRemoveAdsGold", true);
                editor.putBoolean("adBlockerEnabled", true);
                editor.putBoolean("adBlockerAIEnabled", true);
            } else {
                editor.putBoolean("iabPurchasedRemoveAdsGold", false);
            }
            if (removeAds4Purchased) {
                editor.putBoolean("iabPurchasedRemoveAdsPlatin", true);
                editor.putBoolean("adBlockerEnabled", true);
                editor.putBoolean("adBlockerAIEnabled", true);
            } else {
                editor.putBoolean("iabPurchasedRemoveAdsPlatin", false);
            }
            // Clears all four tier markers when neither premium nor any tier is owned; each was
            // already written false by its own else branch.
            if (!premiumPurchased && !removeAds1Purchased && !removeAds2Purchased && !removeAds3Purchased && !removeAds4Purchased) {
                editor.putBoolean("iabPurchasedRemoveAdsBronze", false);
                editor.putBoolean("iabPurchasedRemoveAdsSilver", false);
                editor.putBoolean("iabPurchasedRemoveAdsGold", false);
                editor.putBoolean("iabPurchasedRemoveAdsPlatin", false);
            }

            // commit blocks until the write completes, so the preferences are stored before the
            // list is rebuilt.
            editor.commit();


            // The adapter is built only once product details exist. runOnUiThread lets this run
            // from whichever thread delivered the purchase result, because the list view must be
            // touched on the UI thread.
            if (skuDetailsList != null) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The adapter's ad-blocker argument is true only when a remove-ads tier is
                        // owned, not for premium or the ad-blocker product alone.
                        boolean adBlockerEnabled = false;
                        if (removeAds1Purchased || removeAds2Purchased || removeAds3Purchased || removeAds4Purchased) {
                            adBlockerEnabled = true;
                        }
                        StoreItemAdapter adapter = new StoreItemAdapter(context, skuDetailsList, ownedSkus,
                                premiumSkuIds, featureNames, premiumPurchased, adBlockerEnabled);
                        listView.setAdapter(adapter);
                    }
                });
            }
        }
    }

    /**
     * Called with the result of the SKU details query
     */
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        // Details are stored, and purchases queried, only on code 0 with a non-empty list. The
        // copy then reads indices 0 to 9 directly, so the list must hold at least ten entries.
        if (responseCode == 0 && skuDetailsList != null && !skuDetailsList.isEmpty()) {
            // Copy the SKU details in a fixed order
            this.skuDetailsList = new ArrayList<>();
            // The resulting order is input 0, 5, 1, 4, 3, 2, then 6 to 9. A null entry is skipped
            // and moves every later entry up by one position.
            if (skuDetailsList.get(0) != null) this.skuDetailsList.add(skuDetailsList.get(0));
            if (skuDetailsList.get(5) != null) this.skuDetailsList.add(skuDetailsList.get(5));
            if (skuDetailsList.get(1) != null) this.skuDetailsList.add(skuDetailsList.get(1));
            if (skuDetailsList.get(4) != null) this.skuDetailsList.add(skuDetailsList.get(4));
            if (skuDetailsList.get(3) != null) this.skuDetailsList.add(skuDetailsList.get(3));
            if (skuDetailsList.get(2) != null) this.skuDetailsList.add(skuDetailsList.get(2));
            if (skuDetailsList.get(6) != null) this.skuDetailsList.add(skuDetailsList.get(6));
            if (skuDetailsList.get(7) != null) this.skuDetailsList.add(skuDetailsList.get(7));
            if (skuDetailsList.get(8) != null) this.skuDetailsList.add(skuDetailsList.get(8));
            if (skuDetailsList.get(9) != null) this.skuDetailsList.add(skuDetailsList.get(9));
            // Purchases are queried only after details are stored, so processPurchases can build
            // the adapter from them.
            queryPurchases();

        }
        // Any code 0 stamps the current time, even with an empty list; a failure resets the stamp
        // to minus four hours.
        if (responseCode == 0) {
            lastCheckTime = SystemClock.elapsedRealtime();
        } else {
            lastCheckTime = -4 * 60 * 60 * 1000;
        }
        // The loading spinner is dismissed whatever the outcome.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    /**
     * Called when the purchase flow has ended
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Results that arrive between onStop and the next onResume are dropped without processing.
        if (stopped == true) return;
        // The codes follow the library's response constants: 0 is OK, 7 is item already owned, and
        // 1 is user cancelled, which does nothing. Any code not listed here closes the shop.
        switch (result.getResponseCode()) {
            case 0:
                // A successful flow is processed as new, so a purchase dialog is shown for each
                // matched product.
                if (purchases != null) {
                    processPurchases(purchases, true);
                }
                break;
            case 7:
                showPurchaseDialog(getResources().getString(R.string.iab_shop_already_purchased));
                break;
            case 1:
                break;
            case 5:
                showErrorDialog("Billing failed: Internal Error");
                break;
            default:
                finish();
                break;
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        final int responseCode = result.getResponseCode();
        String debugMessage = result.getDebugMessage();
        // On success the backoff returns to 1 s and product details are requested. On failure the
        // reconnect is scheduled before the error dialog appears.
        if (responseCode == 0) {
            retryDelay = 1000;
            billingReady = true;
            querySkuDetails();
        } else {
            scheduleReconnect();
            showErrorDialog("Failed to open the shop: " + responseCode + " - " + debugMessage);
        }
    }

    // called when connection is lost
    @Override
    public void onBillingServiceDisconnected() {
        // Marks the client unusable and retries after the current backoff delay.
        billingReady = false;
        scheduleReconnect();
    }

    private void querySkuDetails() {
        // With no product IDs nothing is queried, so no details callback follows.
        if (this.premiumSkuIds == null || this.premiumSkuIds.isEmpty()) return;

        // The "inapp" type selects one-time products, the same type that queryPurchases reads.
        SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder().setType("inapp").setSkusList(premiumSkuIds).build();
        this.billingClient.querySkuDetailsAsync(skuDetailsParams, this);

    }

    private void scheduleReconnect() {
        // Posts the retry with the current delay, then doubles the delay for next time, capped at
        // 900000 ms. Starting from 1000, the waits run 1 s, 2 s, 4 s and so on up to 512 s, then
        // 900 s for every later retry, because 1024000 exceeds the cap.
        mainHandler.postDelayed(() -> startBillingConnection(), retryDelay);
        retryDelay = Math.min(retryDelay * 2, 15 * 60 * 1000);
    }


    /**
     * Installs the toolbar as the action bar with the title shown and the logo and home icon
     * hidden. Any Throwable, such as setSupportActionBar refusing because the theme already
     * supplies an action bar, leads to an informational dialog instead.
     */
    private void setupToolbar() {
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        try {
            setSupportActionBar(this.toolbar);
            getSupportActionBar().setDisplayUseLogoEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        } catch (Throwable e) {
            try {
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle(getResources().getString(R.string.actionbar_error_appcompat_title));
                alertDialog.setMessage(getResources().getString(R.string.actionbar_error_appcompat_msg));
                alertDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.show();
            } catch (WindowManager.BadTokenException e2) {
                Log.e("IABStore", "Fail to display Dialog (BadTokenException)");
            }
        }
    }

    /**
     * Display a purchase info dialog
     *
     * @param text to show to the customer
     */
    void showPurchaseDialog(final String text) {
        // Posted to the UI thread because billing callbacks call it. The negative button opens
        // SettingsActivity without a transition animation, and the positive button only dismisses.
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(getResources().getString(R.string.iab_shop_purchase_title))
                            .setMessage(text)
                            .setCancelable(true)
                            .setNegativeButton(getResources().getString(R.string.browser_open_settings),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int id) {
                                            Intent settingsActivity = new Intent(context, SettingsActivity.class);
                                            settingsActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            startActivity(settingsActivity);
                                        }
                                    })
                            .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } catch (WindowManager.BadTokenException e) {
                    Log.e("IABStore", "Fail to display Dialog (BadTokenException)");
                }
            }
        });
    }

    /**
     * Display a purchase error dialog
     *
     * @param text to show to the customer
     */
    void showErrorDialog(final String text) {
        // The flag is read before posting and set only after the dialog shows, and each of the
        // three ways to close it clears the flag again. While it is set, later errors are dropped
        // rather than queued.
        if (!errorDialogShowing) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // An error ends the loading state, so the spinner is dismissed before the
                    // error dialog appears.
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getResources().getString(R.string.iab_shop_purchase_title))
                                .setMessage(getResources().getString(R.string.iab_shop_error) + "\n\nError:\n" + text)
                                .setCancelable(true)
                                .setNegativeButton(getResources().getString(R.string.iab_shop_open_android_settings),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int id) {
                                                // The settings button clears the flag before leaving
                                                // for the system settings screen; the result for
                                                // request code 0 reaches onActivityResult, which
                                                // only calls super.
                                                errorDialogShowing = false;
                                                Intent intentOpenSettings = new Intent(Settings.ACTION_SETTINGS);
                                                startActivityForResult(intentOpenSettings, 0);
                                            }
                                        })
                                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        errorDialogShowing = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        errorDialogShowing = false;
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                        errorDialogShowing = true;
                    } catch (WindowManager.BadTokenException e) {
                        Log.e("IABStore", "Fail to display Dialog (BadTokenException)");
                    }
                }
            });
        }
    }

    /**
     * Only pos selects the product details; newSkuString is not read. Nothing happens when
     * billingAvailable is false.
     */
    protected void purchaseSku(String newSkuString, int pos) {
        if (this.billingAvailable) launchPurchaseFlow(pos);
    }

    /**
     * pos indexes skuDetailsList in the order built by onSkuDetailsResponse. The result checked
     * here covers only starting the flow; the purchase outcome arrives later in
     * onPurchasesUpdated.
     */
    public void launchPurchaseFlow(int pos) {
        if (skuDetailsList != null) {
            BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder();
            flowParams.setSkuDetails(skuDetailsList.get(pos));

            BillingResult responseCode = billingClient.launchBillingFlow(this, flowParams.build());

            if (responseCode.getResponseCode() != 0) {
                showErrorDialog("Billing failed: + " + responseCode.getDebugMessage());
            }
        } else {
            showErrorDialog("Billing failed: No Upgrades available");
        }
    }

    /**
     * The results go to handlePurchaseQuery; this is called from onSkuDetailsResponse once details
     * are stored.
     */
    public void queryPurchases() {
        // Query owned in-app purchases.
        billingClient.queryPurchasesAsync("inapp", (result, list) -> handlePurchaseQuery(result, list));
    }


    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init
        this.context = this;
        // The layout is set before the toolbar and views are looked up, since findViewById
        // searches the content view.
        this.setContentView(R.layout.iab_store_list);
        setupToolbar();

        snackbarView = findViewById(R.id.snackbarPosition);

        listView = (ListView) findViewById(R.id.list_view);
        // Row taps map the position to a product ID through premiumSkuIds. They then either
        // explain that buying is unavailable on very old platforms or start a purchase.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedSku = premiumSkuIds.get(position);
                // HONEYCOMB is API level 11; devices below it only get an informational dialog.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getResources().getString(R.string.settings_adblocker))
                                .setMessage(getResources().getString(R.string.settings_adblocker_not_available))
                                .setCancelable(true)
                                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } catch (WindowManager.BadTokenException e) {
                        Log.e("IABStore", "Fail to display Dialog (BadTokenException)");
                    }
                } else {
                    // A purchase starts only when premium is not owned and the tapped product is
                    // not already owned. Example: with the second remove-ads tier owned, tapping
                    // the third tier starts a flow and tapping the second shows the
                    // already-purchased dialog; with premium owned, every tap shows that dialog.
                    if (!premiumPurchased && !(selectedSku.equals("de.zallarex.video.tv.cast.browser.sony.removeads1") && removeAds1Purchased) &&
                            !(selectedSku.equals("de.zallarex.video.tv.cast.browser.sony.removeads2") && removeAds2Purchased) &&
                            !(selectedSku.equals("de.zallarex.video.tv.cast.browser.sony.removeads3") && removeAds3Purchased) &&
                            !(selectedSku.equals("de.zallarex.video.tv.cast.browser.sony.removeads4") && removeAds4Purchased) &&
                            !(selectedSku.equals("de.zallarex.video.tv.cast.browser.sony.playbar") && playbarPurchased) &&
                            !(selectedSku.equals("de.zallarex.video.tv.cast.browser.sony.adblocker") && adBlockerPurchased) &&
                            !(selectedSku.equals("de.zallarex.video.tv.cast.browser.sony.home") && homepagePurchased) &&
                            !(selectedSku.equals("de.zallarex.video.tv.cast.browser.sony.fakeuseragent") && fakeUserAgentPurchased) &&
                            !(selectedSku.equals("de.zallarex.video.tv.cast.browser.sony.bookmarks") && bookmarksPurchased)) {
                        purchaseSku(selectedSku, position);
                    } else {
                        showPurchaseDialog(getResources().getString(R.string.iab_shop_already_purchased));
                    }
                }
            }
        });

        ultimateBadgeText = (TextView) findViewById(R.id.ultimate_text_button);

        // Init MultiStateToggleButton
        selectedSegment = 0;
        shopToggle = (MultiStateToggleButton) findViewById(R.id.shop_btn);
        segment1Layout = (RelativeLayout) findViewById(R.id.shop_segment_1);
        segment2Layout = (LinearLayout) findViewById(R.id.shop_segment_2);
        shopToggle.setValue(selectedSegment);
        // Segment 0 is shown first. The listener swaps which layout is visible, and any position
        // other than 0 or 1 leaves both layouts as they are.
        shopToggle.setOnValueChangedListener(new org.honorato.multistatetogglebutton.ToggleButton.OnValueChangedListener() {
            @Override
            public void onValueChanged(int position) {
                if (position == 0) {
                    segment1Layout.setVisibility(View.VISIBLE);
                    segment2Layout.setVisibility(View.GONE);
                } else if (position == 1) {
                    segment1Layout.setVisibility(View.GONE);
                    segment2Layout.setVisibility(View.VISIBLE);
                }
            }
        });

        saleText = (TextView) findViewById(R.id.sale);

        // Stays up until product details arrive or an error dialog replaces it; it is not
        // cancelable, so the user cannot dismiss it while loading.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.iab_shop_loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // In-app product IDs
        premiumSkuIds = new ArrayList<String>();
        // This order is the query order and the order of featureNames, so the two lists must stay
        // the same length and aligned by index.
        premiumSkuIds.add("de.zallarex.video.tv.cast.browser.sony.aapremium");
        premiumSkuIds.add("de.zallarex.video.tv.cast.browser.sony.playbar");
        premiumSkuIds.add("de.zallarex.video.tv.cast.browser.sony.adblocker");
        premiumSkuIds.add("de.zallarex.video.tv.cast.browser.sony.home");
        premiumSkuIds.add("de.zallarex.video.tv.cast.browser.sony.fakeuseragent");
        premiumSkuIds.add("de.zallarex.video.tv.cast.browser.sony.bookmarks");
        premiumSkuIds.add("de.zallarex.video.tv.cast.browser.sony.removeads1");
        premiumSkuIds.add("de.zallarex.video.tv.cast.browser.sony.removeads2");
        premiumSkuIds.add("de.zallarex.video.tv.cast.browser.sony.removeads3");
        premiumSkuIds.add("de.zallarex.video.tv.cast.browser.sony.removeads4");

        featureNames = new ArrayList<String>();
        featureNames.add("iab_premium");
        featureNames.add("iab_playbar");
        featureNames.add("iab_adblocker");
        featureNames.add("iab_homepage");
        featureNames.add("iab_desktop");
        featureNames.add("iab_bookmarks");
        featureNames.add("iab_remove_ads_bronze");
        featureNames.add("iab_remove_ads_silver");
        featureNames.add("iab_remove_ads_gold");
        featureNames.add("iab_remove_ads_platin");


        // Both ID lists are filled before connecting, since querySkuDetails returns early on an
        // empty list. The client uses this activity as its purchase listener and enables pending
        // purchases, which the library requires; the connection result arrives in
        // onBillingSetupFinished.
        if (this.billingAvailable) {
            billingClient = BillingClient
                    .newBuilder(this)
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
            billingClient.startConnection(this);
        } else {
            showErrorDialog("No in-app purchases API available");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.shop, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Dismissing the spinner before destruction avoids a leaked-window error for a dialog
        // still attached to this activity.
        if (this.progressDialog != null) {
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        }
        super.onDestroy();

        Log.i("IABStore", "This Activity was destroyed");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuSelectedId = item.getItemId();
        // The restore menu shows a dialog with the store page of the .pro package, the ultimate
        // app's page when billing is available, and a help page. It returns true whenever this
        // item is chosen, even if the dialog could not be shown.
        if (menuSelectedId == R.id.restore_item) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getResources().getString(R.string.iab_shop_restore_title));
                builder.setMessage(getResources().getString(R.string.iab_shop_restore_msg));
                builder.setCancelable(true)
                        .setPositiveButton(getResources().getString(R.string.iab_shop_restore_pro),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        try {
                                            // The store page is for this app's package name with
                                            // .pro appended. With no app that handles market:
                                            // URIs, ActivityNotFoundException leads to an
                                            // explanatory dialog.
                                            final String appPackageName = getPackageName();
                                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("market://details?id=" + appPackageName + ".pro"));
                                            context.startActivity(intent);
                                        } catch (ActivityNotFoundException anfe1) {
                                            try {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                                builder.setTitle(getResources().getString(R.string.iab_shop_restore_title))
                                                        .setMessage(getResources().getString(R.string.iab_shop_ultimate_no_playstore))
                                                        .setCancelable(true)
                                                        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                            }
                                                        });
                                                AlertDialog alert = builder.create();
                                                alert.show();
                                            } catch (WindowManager.BadTokenException e2) {
                                                Log.e("IABStore", "Fail to display Dialog (BadTokenException)");
                                            }
                                        }
                                    }
                                });
                // The ultimate-app button is added only when billing is available; the other two
                // buttons are always present.
                if (this.billingAvailable) {
                    builder.setNegativeButton(getResources().getString(R.string.iab_shop_restore_ultimate),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id=de.zallarex.video.tv.cast.browser.ultimate"));
                                        context.startActivity(intent);
                                    } catch (ActivityNotFoundException anfe1) {
                                        try {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                            builder.setTitle(getResources().getString(R.string.iab_shop_restore_title))
                                                    .setMessage(getResources().getString(R.string.iab_shop_ultimate_no_playstore))
                                                    .setCancelable(true)
                                                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    });
                                            AlertDialog alert = builder.create();
                                            alert.show();
                                        } catch (WindowManager.BadTokenException e2) {
                                            Log.e("IABStore", "Fail to display Dialog (BadTokenException)");
                                        }
                                    }
                                }
                            });
                }
                builder.setNeutralButton(getResources().getString(R.string.iab_shop_restore_help),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                // MainActivity.addressBar and MainActivity.instance must be non-null.
                                // The flag check below replaces the first help URL before the
                                // load, so only one page opens in the main browser. The shop then
                                // closes to reveal it.
                                MainActivity.addressBar.setText("https://support.google.com/googleplay/answer/1050566?hl=en");
                                if (useHuaweiStore) {
                                    MainActivity.addressBar.setText("https://consumer.huawei.com/en/support/mobile-services/huawei-iap/");
                                }
                                MainActivity.instance.openAddressBarUrl(false, false, false);

                                finish();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            } catch (WindowManager.BadTokenException e) {
                Log.e("IABStore", "Fail to display Dialog (BadTokenException)");
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }


    @Override
    public void onPause() {
        super.onPause();

        Log.i("IABStore", "This Activity was paused");
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        Log.d("IABStore", "onRestart()");
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i("IABStore", "This Activity was resumed");
        // Purchase updates are processed again from here on, until onStop turns them off.
        stopped = false;


        // The badge is refreshed on every resume, so it reflects an install done while the shop
        // was in the background.
        if (LicenseHelper.isUnlockedByUltimate(getApplicationContext())) {
            ultimateBadgeText.setText(getResources().getString(R.string.iab_shop_ultimate_badge_installed));
        } else {
            ultimateBadgeText.setText(getResources().getString(R.string.iab_shop_ultimate_badge_download));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("IABStore", "onStart()");
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.i("IABStore", "This Activity was stopped");
        // Set after super.onStop. The flag stays true from here, and from construction, until
        // onResume, so onPurchasesUpdated ignores results during that time.
        stopped = true;
    }

    /**
     * Opens the ultimate app's store page with a referrer parameter attached. If no app handles
     * market: URIs, a dialog explains this instead, and a BadTokenException from that dialog is
     * only logged.
     */
    public void openUltimateApp(View view) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?" +
                            "id=de.zallarex.video.tv.cast.browser.ultimate&" +
                            "referrer=utm_source%3D2k-shop-t-u"));
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe1) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getResources().getString(R.string.iab_shop_ultimate_title))
                        .setMessage(getResources().getString(R.string.iab_shop_ultimate_no_playstore))
                        .setCancelable(true)
                        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            } catch (WindowManager.BadTokenException e) {
                Log.e("IABStore", "Fail to display Dialog (BadTokenException)");
            }
        }
    }
}
