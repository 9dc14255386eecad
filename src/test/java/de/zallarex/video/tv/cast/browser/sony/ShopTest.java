/*
 * Robolectric tests for the in-app shop and the upgrade entry points of the main activity, run
 * against the BillingClient shown below, which reports no purchases unless a test seeds
 * testPurchases and ends every purchase flow as cancelled. BillingClient answers by posting to the
 * main looper, so each step that reaches the store is followed by idle() before its result is
 * checked. Purchase flows are observed through the BillingClient log tag, and dialogs through the
 * latest AlertDialog. The seeded purchase list is static and is emptied after each test.
 */
package de.zallarex.video.tv.cast.browser.sony;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import de.zallarex.video.tv.cast.browser.sony.iab.IABStoreActivity;
import de.zallarex.video.tv.cast.browser.sony.iab.PurchaseVerifier;
import de.zallarex.video.tv.cast.browser.sony.iab.StoreItemAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    static final String P = "de.zallarex.video.tv.cast.browser.sony.";

    /**
     * testPurchases is static and outlives a test, so a purchase seeded by one test would
     * otherwise show up as owned in later ones.
     */
    @After
    public void clear() {
        BillingClient.testPurchases.clear();
    }

    /**
     * Runs the main-looper tasks due within one second, which includes every listener call
     * BillingClient has posted; without it connection, product and purchase answers never arrive.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static IABStoreActivity shop() {
        IABStoreActivity shop = Robolectric.buildActivity(IABStoreActivity.class).setup().get();
        idle();
        return shop;
    }

    static MainActivity main() {
        // Registers the process lifecycle initializer as a content provider, as it would be at app
        // start, before MainActivity is built.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /**
     * Makes startActivity fail when no activity resolves the intent, so market links cannot open
     * and the screens under test fall back to their no-store messages.
     */
    static void noStore() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    /** The message of the last purchase flow the store was asked to open. */
    static String lastFlow() {
        // launchBillingFlow logs one line under this tag per flow, so the newest entry names the
        // most recent product; with no entry, get(-1) throws IndexOutOfBoundsException.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BillingClient");
        return logs.get(logs.size() - 1).msg;
    }

    static BillingResult code(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /**
     * Base64 of an SHA1withRSA signature over the UTF-8 bytes, the form PurchaseVerifier.verify is
     * tested against.
     */
    static String sign(PrivateKey key, String data) throws Exception {
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(key);
        s.update(data.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(s.sign());
    }

    /**
     * Each call makes a new 1024-bit pair, so a second call gives a key that cannot verify
     * signatures made with the first.
     */
    static KeyPair keyPair() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        return g.generateKeyPair();
    }

    /** Each row as the user reads it: title, price and the owned mark. */
    static String rows(IABStoreActivity shop) {
        ListView list = shop.findViewById(R.id.list_view);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as convertView makes the adapter build a new row for every index.
            View row = list.getAdapter().getView(i, null, list);
            b.append(((TextView) row.findViewById(R.id.iab_item_title)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.iab_item_price)).getText())
                    .append(row.findViewById(R.id.iab_item_owned).getVisibility() == View.VISIBLE ? " owned|" : "|");
        }
        return b.toString();
    }

    @Test
    public void shopListsTenProductsInDisplayOrder() {
        IABStoreActivity shop = shop();
        // Displayed order differs from the id-sorted order BillingClient answers with, so the shop
        // reorders the products. Prices follow the stub rule: "aapremium" has 9 letters, 9 % 5 =
        // 4, plus one gives €5.99.
        assertEquals("Premium (all features) €5.99|Playbar €3.99|Ad blocker €5.99|Custom homepage €5.99|"
                + "Desktop mode €4.99|Bookmarks €5.99|Remove ads (Bronze) €1.99|Remove ads (Silver) €1.99|"
                + "Remove ads (Gold) €1.99|Remove ads (Platinum) €1.99|", rows(shop));
        assertFalse(shop.progressDialog.isShowing());
    }

    @Test
    public void tappedProductStartsFlowThatEndsUnpaid() {
        IABStoreActivity shop = shop();
        ListView list = shop.findViewById(R.id.list_view);
        String[] skus = {"playbar", "fakeuseragent", "removeads2"};
        for (int row : new int[]{1, 4, 7}) {
            // Rows 1, 4 and 7 map through row / 3 to indexes 0, 1 and 2 of skus. The trailing
            // space in the check makes the id end there, so a longer id with the same prefix does
            // not pass.
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
            idle();
            assertTrue(lastFlow(), lastFlow().contains(P + skus[row / 3] + " "));
        }
        assertFalse(rows(shop).contains("owned"));
        // The flow ends cancelled, and the latest dialog is still the progress dialog, so
        // cancelling raises no message.
        assertSame(shop.progressDialog, dialog());
    }

    @Test
    public void purchaseNotSignedWithShopKeyIsIgnored() throws Exception {
        String json = "{\"productId\":\"" + P + "aapremium\",\"purchaseToken\":\"t\",\"acknowledged\":false}";
        // Signed with a freshly generated key rather than the shop's, so the purchase must fail
        // verification.
        BillingClient.testPurchases.add(new Purchase(json, sign(keyPair().getPrivate(), json)));
        IABStoreActivity shop = shop();
        assertFalse(rows(shop).contains("owned"));
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(shop);
        // getBoolean falls back to true, so this passes only if all four flags are stored as
        // false.
        assertFalse(p.getBoolean("iabPurchasedPremium", true) || p.getBoolean("playbarEnabled", true)
                || p.getBoolean("adBlockerEnabled", true) || p.getBoolean("homepageSaveOnExitEnabled", true));
        assertSame(shop.progressDialog, dialog());
    }

    @Test
    public void shopPurchaseAnswers() {
        IABStoreActivity shop = shop();
        // Each check reads the newest dialog, so the order matters. Code 1 (USER_CANCELED) adds no
        // dialog, 7 (ITEM_ALREADY_OWNED) shows the already-purchased text, 5 ends with "Internal
        // Error" and keeps the shop open, and 3 finishes it.
        shop.onPurchasesUpdated(code(1), null);
        assertSame(shop.progressDialog, dialog());
        shop.onPurchasesUpdated(code(7), null);
        assertEquals(shop.getString(R.string.iab_shop_already_purchased), shadowOf(dialog()).getMessage());
        shop.onPurchasesUpdated(code(5), null);
        assertTrue(shadowOf(dialog()).getMessage().toString().endsWith("Internal Error"));
        assertFalse(shop.isFinishing());
        shop.onPurchasesUpdated(code(3), null);
        assertTrue(shop.isFinishing());
    }

    @Test
    public void rowsMarkOwnedProducts() {
        IABStoreActivity shop = shop();
        ListView list = shop.findViewById(R.id.list_view);
        ArrayList<SkuDetails> items = new ArrayList<>();
        for (int i = 0; i < 10; i++) items.add((SkuDetails) list.getAdapter().getItem(i));
        // Reads the shop's private id and name lists so the adapters below are built from the same
        // data the shop uses.
        ArrayList<String> ids = ReflectionHelpers.getField(shop, "premiumSkuIds"), names = ReflectionHelpers.getField(shop, "featureNames");
        list.setAdapter(new StoreItemAdapter(shop, items, new ArrayList<>(Arrays.asList(P + "playbar")), ids, names, false, true));
        // With only playbar in the owned list and these flags, playbar and all four remove-ads
        // rows are marked.
        assertEquals("Premium (all features) €5.99|Playbar €3.99 owned|Ad blocker €5.99|Custom homepage €5.99|"
                + "Desktop mode €4.99|Bookmarks €5.99|Remove ads (Bronze) €1.99 owned|Remove ads (Silver) €1.99 owned|"
                + "Remove ads (Gold) €1.99 owned|Remove ads (Platinum) €1.99 owned|", rows(shop));
        list.setAdapter(new StoreItemAdapter(shop, items, new ArrayList<String>(), ids, names, true, false));
        // Counts the marks. Every " owned" is followed by "|", so split leaves no trailing piece
        // to drop, and 10 marks give 11 parts.
        assertEquals(10, rows(shop).split(" owned").length - 1);
    }

    @Test
    public void restoreDialogButtons() {
        // MainActivity is built first because the neutral button loads its help page there.
        MainActivity main = main();
        IABStoreActivity shop = shop();
        shadowOf(shop).clickMenuItem(R.id.restore_item);
        // Before noStore() the positive button opens the market page for the pro package.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + P + "pro", shadowOf(shop).getNextStartedActivity().getDataString());
        noStore();
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            shadowOf(shop).clickMenuItem(R.id.restore_item);
            assertEquals(shop.getString(R.string.iab_shop_restore_title), shadowOf(dialog()).getTitle());
            click(button);
            assertEquals(shop.getString(R.string.iab_shop_ultimate_no_playstore), shadowOf(dialog()).getMessage());
        }
        shadowOf(shop).clickMenuItem(R.id.restore_item);
        // The neutral button loads the help page into the main activity's address bar and web
        // view, then finishes the shop.
        click(AlertDialog.BUTTON_NEUTRAL);
        String help = "https://consumer.huawei.com/en/support/mobile-services/huawei-iap/";
        assertEquals(help, main.addressBar.getText().toString());
        assertEquals(help, shadowOf((WebView) main.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertTrue(shop.isFinishing());
    }

    @Test
    public void segmentsSwitch() {
        IABStoreActivity shop = shop();
        ViewGroup toggle = shop.findViewById(R.id.shop_btn);
        View upgrades = shop.findViewById(R.id.shop_segment_1), ultimate = shop.findViewById(R.id.shop_segment_2);
        // Child 1 shows the second segment and hides the first; child 0 reverses it.
        toggle.getChildAt(1).performClick();
        assertEquals(View.GONE, upgrades.getVisibility());
        assertEquals(View.VISIBLE, ultimate.getVisibility());
        toggle.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, upgrades.getVisibility());
        assertEquals(View.GONE, ultimate.getVisibility());
    }

    @Test
    public void ultimateBadgeAndLink() {
        IABStoreActivity shop = shop();
        TextView badge = shop.findViewById(R.id.ultimate_text_button);
        assertEquals(shop.getString(R.string.iab_shop_ultimate_badge_download), badge.getText().toString());
        noStore();
        badge.performClick();
        assertEquals(shop.getString(R.string.iab_shop_ultimate_title), shadowOf(dialog()).getTitle());
        assertEquals(shop.getString(R.string.iab_shop_ultimate_no_playstore), shadowOf(dialog()).getMessage());
    }

    @Test
    public void mainUpgradeListAndMenuItem() {
        MainActivity main = main();
        RecyclerView list = main.productRecyclerView;
        // The main list holds a single product row, labelled with its bare id.
        assertEquals(1, list.getChildCount());
        assertEquals("aapremium", ((TextView) list.getChildAt(0)).getText().toString());
        int toasts = ShadowToast.shownToastCount();
        list.getChildAt(0).performClick();
        idle();
        assertTrue(lastFlow(), lastFlow().contains(P + "aapremium "));
        // Clears the log so the menu check cannot pass on the entry left by the row click.
        ShadowLog.clear();
        shadowOf(main).clickMenuItem(R.id.action_upgrade);
        idle();
        assertTrue(lastFlow(), lastFlow().contains(P + "aapremium "));
        // Both flows end with USER_CANCELED, which must not show a toast.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void mainOnPurchasesUpdatedCodes() throws Exception {
        MainActivity main = main();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        assertTrue(looper.isIdle());
        // A purchased, unacknowledged purchase leads to acknowledgePurchase, whose answer waits on
        // the looper.
        main.onPurchasesUpdated(code(0), Arrays.asList(new Purchase("{\"purchaseToken\":\"a\",\"acknowledged\":false}", "")));
        assertFalse(looper.isIdle()); // the acknowledgement went to the store
        idle();
        // "b" has no "acknowledged" key, so it counts as acknowledged; "c" has purchaseState 4,
        // which reads as pending. Neither is acknowledged, so nothing is queued.
        main.onPurchasesUpdated(code(0), Arrays.asList(new Purchase("{\"purchaseToken\":\"b\"}", ""),
                new Purchase("{\"purchaseToken\":\"c\",\"purchaseState\":4,\"acknowledged\":false}", "")));
        assertTrue(looper.isIdle());
        int toasts = ShadowToast.shownToastCount();
        main.onPurchasesUpdated(code(1), null);
        assertEquals(toasts, ShadowToast.shownToastCount());
        main.onPurchasesUpdated(code(6), null);
        // An unhandled code is shown to the user as a toast that carries the number.
        assertEquals("Purchase - Error: 6", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void verifierChecksRsaSignature() throws Exception {
        KeyPair keys = keyPair();
        // The verifier takes the public key as Base64 of its X.509 encoding.
        String key = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        String data = "{\"orderId\":\"1\"}", sig = sign(keys.getPrivate(), data);
        assertTrue(PurchaseVerifier.verify(data, sig, key));
        // One extra character in the data changes the hash, so the signature no longer matches.
        assertFalse(PurchaseVerifier.verify(data + " ", sig, key));
        assertFalse(PurchaseVerifier.verify(data, sig, Base64.getEncoder().encodeToString(keyPair().getPublic().getEncoded())));
        // A signature that is not Base64, a key that cannot be parsed, or an empty argument in any
        // position must give false rather than throw.
        assertFalse(PurchaseVerifier.verify(data, "!!", key));
        assertFalse(PurchaseVerifier.verify(data, sig, "abc"));
        assertFalse(PurchaseVerifier.verify("", sig, key) || PurchaseVerifier.verify(data, "", key)
                || PurchaseVerifier.verify(data, sig, ""));
    }
}
