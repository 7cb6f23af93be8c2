/*
 * Wraps the Play Billing client around one in-app product that unlocks a pro mode, and publishes
 * the unlock state through proMode and the saved isSubscribed flag. setupBillingClient must run
 * first: it builds the client with this class as the purchase listener and connects. On a
 * successful connection it checks existing purchases through queryPurchasesAsync. startBuyProcess
 * drives the buy path: a product-details query, a feature check, then the billing window, whose
 * outcome returns through onPurchasesUpdated into purchasesUpdatedResult. Both the buy path and
 * the purchase check end by setting proMode to one of three mode values and writing isSubscribed,
 * and they acknowledge purchased items.
 */
package tw.valtavo.ip.billing

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryPurchasesAsync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import tw.valtavo.ip.extensions.baseConfig
import tw.valtavo.ip.extensions.toast

/**
 * Billing callbacks arrive through onPurchasesUpdated because setupBillingClient registers this
 * instance as the listener. The context passed here is the one used for toasts and baseConfig,
 * separate from the one given to setupBillingClient.
 */
class GoogleBilling(val context : Context) : PurchasesUpdatedListener {

    private val TAG = "GoogleBilling"

    /**
     * User-facing messages shown as toasts by the result handlers; they are plain literals rather
     * than string resources.
     */
    private val purchaseQueryFail = "Cannot query product"
    private val inAppPurchaseNotSupported = "In app purchases not supported"
    private val billingClientTimeOut = "Google billing client time out"
    private val purchasePendingToast = "Pro version is pending, it should be finished soon"
    private val billingClientNotReady = "BillingClient not ready, check connection & try again"
    private val purchaseSuccessToast = "Purchase success"
    private val purchaseFailedToast = "Purchase failed, try again later"
    private val purchaseCancelToast = "Purchase process cancelled"
    private val purchaseOwnedToast = "Pro version is already purchased"
    private val productNotOwned = "Pro version is not purchased"
    private val billingServiceNotAvailable = "Google billing service not available"
    private val itemNotAvailable = "Product not available"

    /**
     * The three values proMode can hold. isProMode treats only activatedProdMode as unlocked, so
     * the pending and buy values both count as not pro.
     */
    private val activatedProdMode = 1
    private val pendingProMode = 2
    private val buyProMode = 3

    /**
     * Used only to launch the purchase check after the connection succeeds; nothing here cancels
     * it.
     */
    private val scopeIO = CoroutineScope(Dispatchers.IO)
    /**
     * Starts as buyProMode, so observers see the locked state until a purchase check or purchase
     * result says otherwise. It is written from billing callbacks, and a MutableStateFlow accepts
     * writes from any thread.
     */
    val proMode = MutableStateFlow(buyProMode)

    /**
     * The single product ID used for both the details query and the ownership check; purchases of
     * any other product are ignored.
     */
    private val myProductId = "my_product_id"

    private val skuList = arrayListOf(
        "basic_package_10k",
        "gold_package_50k",
        "premium_package_100k")

    // Acknowledge the purchase if it has not been acknowledged yet
    private fun ackPurchase(purchase: Purchase) {
        // Skipping purchases that are already acknowledged keeps repeated purchase checks at each
        // connection from sending the same acknowledgement again.
        if (!purchase.isAcknowledged) {
            val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()

            billingClient.acknowledgePurchase(params) { billingResult ->
                val responseCode = billingResult.responseCode
                val debugMessage = billingResult.debugMessage
                logThis("BILLING ACKNOWLEDGE Status: ${purchase.isAcknowledged},\n ResponseCode: $responseCode, Debug message: $debugMessage ")
            }
        }
    }

    /**
     * Launches the Play purchase screen for one product. The result does not come back here but
     * through onPurchasesUpdated.
     */
    private fun displayBillingWindow(productDetails: ProductDetails, activity: Activity) {
        val productDetailsParamsList = listOf(BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(productDetails).build())

        val billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build()
        billingClient.launchBillingFlow(activity, billingFlowParams)
    }

    private fun logThis(msg: String) {
        Log.d(TAG, msg)
    }

    /**
     * Maps a billing response code, and for OK also the purchase state, to a toast plus updates of
     * isSubscribed and proMode. Only the OK branch uses the purchase, and every non-OK caller
     * passes null. Example: an OK code with a PENDING purchase shows the pending toast, clears
     * isSubscribed and sets proMode to 2.
     */
    private fun purchasesUpdatedResult(purchase: Purchase? = null, responseCode: Int) {
        when (responseCode) {
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                context.toast(purchaseCancelToast)
            }
            BillingClient.BillingResponseCode.OK -> {
                // A null purchase, or any state other than PURCHASED or PENDING, falls to the
                // empty branch, so nothing is shown or changed.
                when (purchase?.purchaseState) {
                    Purchase.PurchaseState.PURCHASED -> {
                        context.toast(purchaseSuccessToast)

                        // Acknowledge the purchase & Update the product/purchase status
                        ackPurchase(purchase)
                        context.baseConfig.isSubscribed = true
                        proMode.value = activatedProdMode
                    }

                    Purchase.PurchaseState.PENDING -> {
                        context.toast(purchasePendingToast)

                        // Update the product/purchase status
                        context.baseConfig.isSubscribed = false
                        proMode.value = pendingProMode
                    }
                    else -> {}
                }
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                context.toast(purchaseOwnedToast)

                // Update the product/purchase status
                context.baseConfig.isSubscribed = true
                proMode.value = activatedProdMode
            }
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
                context.toast(productNotOwned)

                // Update the product/purchase status
                context.baseConfig.isSubscribed = false
                proMode.value = buyProMode
            }
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> {
                context.toast(billingServiceNotAvailable)
            }
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
                context.toast(itemNotAvailable)
            }
            BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> {
                context.toast(billingClientTimeOut)
            }
            // Only proMode is reset here; the saved isSubscribed flag keeps its value.
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                context.toast(billingClientNotReady)

                // Update the product/purchase status
                proMode.value = buyProMode
            }
            else -> {
                // Any other code only logs. The toast then depends on the saved flag, so an
                // already subscribed user sees the owned message instead of a failure.
                logThis("purchasesUpdatedResult ResponseCode: $responseCode")
                if (!context.baseConfig.isSubscribed)
                    context.toast(purchaseFailedToast)
                else
                    context.toast(purchaseOwnedToast)
            }
        }
    }

    /**
     * If the query succeeds but returns no entry with myProductId, neither the window nor a toast
     * appears. A failed query reaches queryProductDetailsResult with false and shows the
     * query-failure toast.
     */
    private fun queryProductDetails(activity: Activity) {
        billingClient.queryProductDetailsAsync(returnParams().build()) { billingResult, productDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                for (productDetails in productDetailsList.productDetailsList) {

                    if (productDetails.productId == myProductId)
                        queryProductDetailsResult(activity, true, productDetails)
                }
            }
            else queryProductDetailsResult(activity, false, null)
        }
    }

    /**
     * The feature check runs just before the window would open, so an unsupported result shows a
     * toast instead of launching the flow.
     */
    private fun queryProductDetailsResult(activity: Activity, showBillingWindow: Boolean, productDetails: ProductDetails?) {
        if (showBillingWindow && productDetails != null) {
            val isFeatureSupported = billingClient.isFeatureSupported("fff") // BillingClient.FeatureType.PRODUCT_DETAILS

            if (isFeatureSupported.responseCode == BillingClient.BillingResponseCode.OK)
                displayBillingWindow(productDetails, activity)
            else
                activity.toast(inAppPurchaseNotSupported)
        }
        else activity.toast(purchaseQueryFail)
    }

    // Build the product details query for the in-app product
    private fun returnParams(): QueryProductDetailsParams.Builder {
        // The query names only myProductId as an INAPP product, which is why queryProductDetails
        // filters for that same ID.
        val activeProducts = listOf(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(myProductId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build())

        return QueryProductDetailsParams.newBuilder().setProductList(activeProducts)
    }

    // Get product/purchase state
    internal fun queryPurchasesAsync() {
        // Only INAPP purchases are requested, matching the product type used in the details query.
        val skuDetailsParams1 = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()

        billingClient.queryPurchasesAsync(skuDetailsParams1) { billingResult, purchaseList ->
            val responseCode = billingResult.responseCode
            logThis("queryPurchasesAsync purchaseList: $purchaseList, billingResult Code: $responseCode.")

            // Each item that holds myProductId in one of the three listed states is forwarded, so
            // with several such items the last one decides proMode. If the list has items but none
            // for myProductId, nothing is forwarded and proMode keeps its current value.
            if (purchaseList.isNotEmpty()) {
                for (item in purchaseList) {
                    if (item.products.contains(myProductId) && item.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        logThis("queryPurchasesAsync OWNED $myProductId")
                        queryPurchasesAsyncResult(item, item.purchaseState)
                    }
                    else if (item.products.contains(myProductId) && item.purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                        logThis("queryPurchasesAsync NOT OWNED $myProductId")
                        queryPurchasesAsyncResult(item, item.purchaseState)
                    }
                    else if (item.products.contains(myProductId) && item.purchaseState == Purchase.PurchaseState.PENDING) {
                        logThis("queryPurchasesAsync PENDING $myProductId")
                        queryPurchasesAsyncResult(item, item.purchaseState)
                    }
                }
            } else {
                logThis("queryPurchasesAsync purchaseList is Empty")
                // -1000 matches none of the three purchase states handled in
                // queryPurchasesAsyncResult, so an empty list lands in its else branch and resets
                // to the buy state.
                queryPurchasesAsyncResult(null, -1000)
            }
        }
    }

    /**
     * Serves the silent ownership check, so unlike purchasesUpdatedResult only the pending case
     * shows a toast. Example: a PURCHASED item is acknowledged, then sets isSubscribed to true and
     * proMode to 1.
     */
    private fun queryPurchasesAsyncResult(purchase: Purchase?, purchaseState: Int) {
        when (purchaseState) {
            Purchase.PurchaseState.PURCHASED -> {

                // Acknowledge the purchase & Update the product/purchase status
                purchase?.let {
                    ackPurchase(purchase)
                    context.baseConfig.isSubscribed = true
                    proMode.value = activatedProdMode
                }
            }
            Purchase.PurchaseState.UNSPECIFIED_STATE -> {

                // Update the product/purchase status
                context.baseConfig.isSubscribed = false
                proMode.value = buyProMode
            }
            Purchase.PurchaseState.PENDING -> {
                context.toast(purchasePendingToast)

                // Update the product/purchase status
                context.baseConfig.isSubscribed = false
                proMode.value = pendingProMode
            }
            else -> {

                // Update the product/purchase status
                context.baseConfig.isSubscribed = false
                proMode.value = buyProMode
            }
        }
    }

    /**
     * Consumes every INAPP purchase the account holds, not only myProductId, so each can be bought
     * again. It uses the suspending queryPurchasesAsync extension and must be called from a
     * coroutine. consumeAsync results are only logged, and proMode and isSubscribed are left
     * unchanged.
     */
    suspend fun clearHistory() {
        val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        val result = billingClient.queryPurchasesAsync(params)
        for (purchase in result.purchasesList) {
            val consumable = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            billingClient.consumeAsync(consumable) { result, outToken ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK)
                    logThis("clearHistory Updated consumeAsync, purchases token removed: $outToken")
                else logThis("clearHistory some troubles happened: $result")
            }
        }
    }

    /**
     * True only for the activated value; a pending purchase returns false.
     */
    fun isProMode(): Boolean = proMode.value == activatedProdMode

    /**
     * Assigned in setupBillingClient. Any method that reads it before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var billingClient : BillingClient

    /**
     * For OK, each purchase in the list goes through the handler with the OK code, and a null list
     * is ignored. Any other code is handled once with no purchase, so purchasesUpdatedResult
     * decides by the code alone.
     */
    override fun onPurchasesUpdated(billinResult: BillingResult, purchases: List<Purchase>?) {
        when (billinResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                purchases?.let {
                    for (purchase in purchases)
                        purchasesUpdatedResult(purchase, BillingClient.BillingResponseCode.OK)
                }
            }
            else -> {
                purchasesUpdatedResult(null, billinResult.responseCode)
            }
        }
    }

    /**
     * Must run before startBuyProcess, queryPurchasesAsync or clearHistory. Pending purchases are
     * enabled for one-time products, which is what lets the PENDING branches be reached.
     */
    fun setupBillingClient(context : Context) {
        billingClient = BillingClient.newBuilder(context)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .setListener(this)
            .build()

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                logThis("onBillingServiceDisconnected DISCONNECTED")

                // Reconnects straight away with the same listener object, so each later successful
                // setup runs the purchase check again.
                billingClient.startConnection(this)
            }

            override fun onBillingSetupFinished(billibgResult: BillingResult) {
                if (billibgResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    logThis("onBillingSetupFinished CONNECTED")

                    // Checking existing purchases on each successful connection restores the pro
                    // state without a buy flow.
                    scopeIO.launch {
                        queryPurchasesAsync()
                    }
                }
                else {
                    // A failed setup leaves the client unconnected and shows the buy state; no
                    // retry is started from this branch.
                    logThis("onBillingSetupFinished FAILED")

                    // Update the product/purchase status
                    proMode.value = buyProMode
                }
            }
        })
    }

    fun startBuyProcess(activity: Activity) {
        // isReady guards the buy path. When the client is not connected, the user gets a toast and
        // proMode is set back to the buy state.
        if (billingClient.isReady) {
            queryProductDetails(activity)
        }
        else {
            activity.toast(billingClientNotReady)

            proMode.value = buyProMode
        }
    }
}
