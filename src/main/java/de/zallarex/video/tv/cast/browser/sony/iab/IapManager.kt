/*
 * Wraps the Play Billing client for one-time in-app products. startConnection builds the client
 * with MainActivity as purchase listener and, once setup reports OK, marks setup complete and
 * queries details for the configured SKU list. A successful query fills a ProductAdapter in the
 * activity's recycler view, whose taps launch the billing flow, and is kept for
 * launchPurchaseFlow. Failures land in statusMessage, which canPurchase reads, and
 * launchPurchaseFlow shows the message and restarts connection or query instead of purchasing.
 * startConnection must run before querySkuDetails or acknowledgePurchase, since both read the
 * lateinit billingClient.
 */
package de.zallarex.video.tv.cast.browser.sony.iab

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import de.zallarex.video.tv.cast.browser.sony.MainActivity
import de.zallarex.video.tv.cast.browser.sony.R

/**
 * Class to control IAP system.
 */
class IapManager(private var mainActivity: MainActivity) {
    private val tag: String = IapManager::class.java.name
    /**
     * Assigned only in startConnection, and each call replaces it with a freshly built client.
     */
    private lateinit var billingClient: BillingClient
    private var adapter: ProductAdapter? = null
    /**
     * Stays uninitialized until a query returns OK, which is why hasSkuDetails checks
     * isInitialized first.
     */
    private lateinit var skuDetailsList: List<SkuDetails>
    /**
     * Set true on the first OK setup and not set back to false anywhere here.
     */
    private var setupComplete: Boolean = false
    /**
     * Empty means no recorded error; only a successful setup clears it, while query and setup
     * failures overwrite it.
     */
    private var statusMessage: String = ""

    private fun initProductAdapter(data: List<SkuDetails>) {
        // Callback for setting adapterView click listener
        val onProductItemClicked = object : (SkuDetails) -> Unit {
            // A tapped row goes straight to the billing flow for that SKU, without the canPurchase
            // and list checks that launchPurchaseFlow makes.
            override fun invoke(skuDetails: SkuDetails) {
                val flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build()

                billingClient.launchBillingFlow(mainActivity, flowParams)
            }
        }

        adapter = ProductAdapter(data, onProductItemClicked)

        mainActivity.productRecyclerView.setAdapter(adapter)
    }

    /**
     * Acknowledge a purchase.
     */
    fun acknowledgePurchase(purchaseToken: String) {
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()

        billingClient.acknowledgePurchase(params) { billingResult ->
            // The result is read but not otherwise handled
            val responseCode = billingResult.responseCode
            val debugMessage: String = billingResult.debugMessage
        }
    }

    /**
     * Returns true if querySkuDetails is successful.
     */
    fun hasSkuDetails(): Boolean {
        // Reading an unset lateinit property throws, so the initialization check must come before
        // isNotEmpty.
        return this::skuDetailsList.isInitialized && skuDetailsList.isNotEmpty()
    }

    /**
     * Check the purchase flow availability.
     */
    fun canPurchase(): Boolean {
        // A query error after a good setup still makes this false until a later successful setup
        // clears statusMessage.
        return setupComplete && statusMessage.isEmpty()
    }

    /**
     * Query SKU json data from google billing api.
     */
    fun querySkuDetails() {
        // If the client is not ready, no query is sent and only the status is recorded.
        if (billingClient.isReady) {
            val params = SkuDetailsParams.newBuilder()
                .setSkusList(upgradeSkus)
                .setType(BillingClient.SkuType.INAPP)
                .build()

            billingClient.querySkuDetailsAsync(params) { billingResult, list ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    initProductAdapter(list)
                    skuDetailsList = list
                } else {
                    statusMessage = "Load - Query error: ${billingResult.responseCode}"
                }
            }
        } else {
            statusMessage = "Load - Not Ready"
        }
    }

    /**
     * Start connection with billing api.
     */
    fun startConnection() {
        billingClient =
            BillingClient.newBuilder(mainActivity)
                .enablePendingPurchases()
                .setListener(mainActivity)
                .build()

        billingClient.startConnection(
            object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        // The BillingClient is set up
                        setupComplete = true
                        statusMessage = ""

                        // The query is chained here so it runs only after the connection reports
                        // OK.
                        querySkuDetails()
                    } else {
                        statusMessage = "Setup - Connection Error: ${billingResult.responseCode}"
                    }
                }

                override fun onBillingServiceDisconnected() {
                }
            }
        )
    }

    /**
     * Starts Purchase Flow.
     */
    fun launchPurchaseFlow(upgradeMode: Boolean) {
        if (canPurchase()) {
            // Is billing active
            if (this::billingClient.isInitialized) {
                // Are there some SkuDetails
                if (hasSkuDetails()) {
                    val flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetailsList[if (upgradeMode) 1 else 0])
                        .build()
                    billingClient.launchBillingFlow(mainActivity, flowParams)
                } else {
                    // Reinitialize request
                    if (!this::skuDetailsList.isInitialized) {
                        mainActivity.showMessage("Purchase - List not initialized")
                        querySkuDetails()
                    } else if (skuDetailsList.isEmpty()) {
                        mainActivity.showMessage("Purchase - List empty")
                        querySkuDetails()
                    }
                }
            } else {
                mainActivity.showMessage("Purchase - Setup - Billing not initialized")
                // The purchase itself is not retried; the caller must call again once setup and
                // query have finished.
                startConnection()
            }
        } else {
            mainActivity.showMessage("Purchase - $statusMessage")
            startConnection()
        }
    }

    companion object {
        /**
         * Resolved once, on first use of the companion, so MainActivity.appContext must already be
         * set by then.
         */
        private val upgradeSkus = listOf(MainActivity.appContext.getString(R.string.upgrade_sku))
    }
}
