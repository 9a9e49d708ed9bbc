package com.selrivio.puzzle.ballsort.billing

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import com.selrivio.puzzle.ballsort.database.UserPurchaseDao
import com.selrivio.puzzle.ballsort.model.UserPurchase
import com.selrivio.puzzle.ballsort.remoteconfig.RemoteConfigHelper
import com.selrivio.puzzle.ballsort.util.AppLogger
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import java.io.IOException

@Suppress("DEPRECATION")
class BillingManager
/**
 * Creates a new BillingManager.
 * @param mActivity the current activity
 * @param mBillingUpdatesListener the listener to receive updates
 */(
    mActivity: Activity,
    mBillingUpdatesListener: BillingListener
) : PurchasesUpdatedListener {
    /** The current activity  */
    private val activity: Activity

    /** The listener for the billing updates  */
    private val updatesListener: BillingListener

    /** A list of the purchases done so far  */
    private val purchases = ArrayList<Purchase>()

    /** Tag for the logger  */
    val TAG = "BillingManager"

    /** The response code of the request  */
    var responseCode = UNSET_RESPONSE_CODE
        private set

    /** The public key for the billing  */
    private val base64PublicKey =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAojVpAq3cj6PXJs0vgxz68X+6RcZc/IXM8sLN7vfouzPWNp8N8j3DtzRsCoydL51GnVTnxbFIKT3UAgshOASBP7tahF+E98N1U04NKDPzXZd0eaUOYNfoSSIp8HAFZrsF2f1xlQL2RN1OQwRRgDvQfoofzcwBHy8hxqpTLS53lZGaa3oaSY1+2Mn/+ceiZv0tjpnyG/AbtgpmjjNZ3f7nqJX/dwUf81FVcu9ayLCh13D0n4EiiL9TF1h5kC6pd2kAYDlu2zLLVzoqAgRLy9JHO/051ve0vjLtutE0WI7MPGhWPFr6x59vLUY77l0WZVqmJCovkwFeNrMjQyGaRP6s+QIDAQAB"

    /** The billing client currently used for the connection to the Play Store  */
    var billingClient: BillingClient? = null
        private set

    /** Whether the service is connected  */
    private var isServiceConnected = false

    /** The tokens that need to be consumed  */
    private var pendingConsumeTokens: MutableSet<String>? = null

    // The listener is assigned before connecting because the setup callback calls updatesListener.
    init {
        activity = mActivity
        updatesListener = mBillingUpdatesListener
        // The billing library requires enablePendingPurchases before build(); setListener(this)
        // routes purchase updates to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(mActivity).enablePendingPurchases()
            .setListener(this).build()
        // The ready callback and the first purchase query run only after a successful setup; a
        // failed setup only records its response code.
        startServiceConnection(Runnable {
            updatesListener.onBillingReady()
            queryPurchases2()
        })
    }

    /**
     * Listener for the BillingManager
     */
    interface BillingListener {
        /**
         * Gets triggered when billing result is received
         * @param billingResult the result of the billing
         */
        fun onBillingResult(billingResult: BillingResult?)

        /**
         * Gets triggered when the billing system is ready to be used
         */
        fun onBillingReady()

        /**
         * Gets triggered when a purchase happens
         * @param purchases list of purchase made in the current time
         */
        fun onPurchasesChanged(purchases: List<Purchase?>?)
    }

    /**
     * Sets the response code
     * @param responseCode the response code
     */
    fun setResponseCode2(responseCode: Int) {
        this.responseCode = responseCode
    }

    /**
     * Sets whether the service is connected to the Play Store
     * @param connected whether the service is connected
     */
    fun setServiceConnected(connected: Boolean) {
        isServiceConnected = connected
    }

    /**
     * Starts the connection to the Play Store.
     */
    fun startServiceConnection(onSetupFinished: Runnable?) {
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val responseCode = billingResult.responseCode
                AppLogger.logMessage(TAG, "Setup finished. Response code: $responseCode")
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    setServiceConnected(true)
                    if (onSetupFinished != null) {
                        onSetupFinished.run()
                    }
                }
                // The code is recorded after onSetupFinished has run, so that callback still sees
                // the previous value, UNSET_RESPONSE_CODE on the first connect.
                setResponseCode2(responseCode)
            }

            override fun onBillingServiceDisconnected() {
                // Only marks the connection lost; nothing reconnects until the next
                // executeServiceRequest.
                setServiceConnected(false)
            }
        })
    }

    /**
     * Verifies that the purchase was signed correctly for this signature
     * @param signedData the signed JSON string
     * @param signature the signature
     * @return whether the verification was - successful
     */
    fun verifyPurchase(signedData: String, signature: String): Boolean {
        // Fails loudly if the key still holds a placeholder containing "CONSTRUCT_YOUR".
        if (base64PublicKey.contains("CONSTRUCT_YOUR")) {
            throw java.lang.RuntimeException(
                "Please update your app's public key at: " + "BASE_64_ENCODED_PUBLIC_KEY"
            )
        }
        try {
            return SignatureVerifier.verifyPurchaseSignature(
                base64PublicKey, signedData, signature
            )
        } catch (e: IOException) {
            // A key that cannot be parsed is logged, and the purchase is treated as unverified.
            AppLogger.logMessage(TAG, "Got an exception trying to validate a purchase: $e")
        }
        return false
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, list: List<Purchase>?) {

        // Keep the verified purchases and store remove-ads purchases locally
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && list != null) {
            for (purchase in list) {
                addVerifiedPurchase(purchase)
                // Only purchases that passed signature verification and whose first sku is
                // "remove_ads" are stored; skus[0] expects every purchase to carry at least one
                // sku.
                if (purchases.contains(purchase) && purchase.skus[0] == "remove_ads") {
                    val orderId = purchase.orderId
                    val userPurchase: UserPurchase?
                    val findByOrderId = UserPurchaseDao.findByOrderId(orderId)
                    // An existing order keeps its stored productUnit and upSyncPending; a new
                    // order gets the remote-config bonus hints and starts with no pending sync.
                    userPurchase = if (findByOrderId != null) {
                        UserPurchase(
                            purchase.skus[0],
                            purchase.orderId,
                            null,
                            purchase.purchaseToken,
                            purchase.purchaseTime,
                            purchase.purchaseState,
                            purchase.isAcknowledged,
                            purchase.isAutoRenewing,
                            findByOrderId.productUnit, findByOrderId.upSyncPending
                        )
                    } else {
                        UserPurchase(
                            purchase.skus[0],
                            purchase.orderId,
                            null,
                            purchase.purchaseToken,
                            purchase.purchaseTime,
                            purchase.purchaseState,
                            purchase.isAcknowledged,
                            purchase.isAutoRenewing,
                            RemoteConfigHelper.getRemoveAdsPurchaseBonusHints(), false
                        )
                    }
                    // Also runs for orders already stored, writing the refreshed purchase fields.
                    UserPurchaseDao.insertPurchase(null, userPurchase)
                }
            }
            // The listener receives the whole accumulated verified list, not just this update. It
            // is called only for an OK result with a non-null list.
            updatesListener.onPurchasesChanged(purchases)
        }
    }

    /**
     * Acknowledges the given purchase.
     * @param purchaseToken token of the purchase to acknowledge
     */
    fun consume(purchaseToken: String) {
        // Tokens are never removed from this set, so each token is acknowledged at most once per
        // BillingManager instance, whatever the outcome.
        val token = pendingConsumeTokens
        if (token == null) {

            // We haven't added a purchase to the list of pending tokens
            // Initialize the list
            pendingConsumeTokens = HashSet()
        } else if (token.contains(purchaseToken)) {

            // The given token is already scheduled to be consumed
            // Skip this request
            AppLogger.logMessage(TAG, "Token was already scheduled to be consumed - skipping...")
            return
        }

        // Mark this token as pending
        pendingConsumeTokens!!.add(purchaseToken)

        // Listener that forwards the acknowledge result
        val listener =
            AcknowledgePurchaseResponseListener { billingResult ->
                forwardBillingResult(billingResult)
            }

        // This acknowledges the purchase rather than consuming it, so the item is not made
        // purchasable again.
        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchaseToken).build()

        // Creating a runnable from the request to use it inside our connection retry policy below
        val acknowledgePurchaseRequest = Runnable {
            billingClient!!.acknowledgePurchase(
                acknowledgePurchaseParams, listener
            )
        }
        executeServiceRequest(acknowledgePurchaseRequest)
    }

    /**
     * Runs the job right away if the service is connected, otherwise after reconnecting
     *
     * @param runnable the job to run
     */
    fun executeServiceRequest(runnable: Runnable) {
        // When disconnected, the job is passed to a single reconnect attempt. If that setup does
        // not return OK, the job never runs.
        if (isServiceConnected) {
            runnable.run()
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable)
        }
    }

    /**
     * Adds a verified purchase to the [.purchases] list
     * @param purchase the purchase to be added
     */
    fun addVerifiedPurchase(purchase: Purchase) {
        // Purchases failing signature verification are skipped and never reach the listener or the
        // database.
        if (verifyPurchase(purchase.originalJson, purchase.signature)) {
            purchases.add(purchase)
        }
    }

    private fun forwardBillingResult(billingResult: BillingResult) {
        updatesListener.onBillingResult(billingResult)
    }

    // skuDetails must be non-null; the !! check runs only when the job executes, possibly after a
    // reconnect.
    fun launchPurchaseFlow(skuDetails: SkuDetails?, purchaseLiveData: MutableLiveData<Boolean?>) {
        val purchaseFlowRequest = Runnable {
            launchPurchaseFlowNow(
                skuDetails, purchaseLiveData
            )
        }
        executeServiceRequest(purchaseFlowRequest)
    }

    /**
     * Handles the purchase flow and brings up Google Play.
     * @param skuDetails the details of the sku
     * @param purchaseLiveData the current live data
     */
    private fun launchPurchaseFlowNow(
        skuDetails: SkuDetails?,
        purchaseLiveData: MutableLiveData<Boolean?>
    ) {
        // Creating the purchase object
        val mPurchaseParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails!!).build()

        // Launching the purchase flow
        billingClient!!.launchBillingFlow(activity, mPurchaseParams)
        // Set once the flow is launched, not when it completes; the outcome arrives later through
        // onPurchasesUpdated.
        purchaseLiveData.value = true
    }


    fun onQueryPurchasesFinished(result: Purchase.PurchasesResult) {
        // Have we been disposed of in the meantime? If so, or bad result code, then quit
        if (billingClient == null || result.responseCode != BillingClient.BillingResponseCode.OK) {
            return
        }

        // Update the UI and purchases inventory with new list of purchases
        purchases.clear()
        // The list was cleared just above, so this replay rebuilds it from the query result alone.
        // The synthetic OK result passes the guard in onPurchasesUpdated.
        onPurchasesUpdated(
            BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.OK)
                .setDebugMessage("")
                .build(), result.purchasesList
        )
    }

    // queryPurchases returns its result directly, so this runs on the calling thread. Only in-app
    // items are queried, not subscriptions.
    private fun queryPurchasesAsync() {
        val purchasesResult = billingClient!!
            .queryPurchases(BillingClient.SkuType.INAPP)
        onQueryPurchasesFinished(purchasesResult)
    }

    fun queryPurchases2() {
        val queryToExecute = Runnable { queryPurchasesAsync() }
        executeServiceRequest(queryToExecute)
    }

    private fun querySkuDetailsAsync(
        skuList: List<String>?,
        itemType: String?,
        listener: SkuDetailsResponseListener
    ) {
        // skuList and itemType must be non-null; the !! throws inside the queued job.
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(skuList!!)
            .setType(itemType!!)
        billingClient!!.querySkuDetailsAsync(params.build(),
            SkuDetailsResponseListener { billingResult, skuDetailsList ->
                listener.onSkuDetailsResponse(
                    billingResult,
                    skuDetailsList
                )
            })
    }

    /**
     * Query the Play Store for information about available products
     * @param itemType the type of items to query (e.g. subs, inapp)
     * @param skuList the list of skuIds to look for
     * @param listener the listener for when the result comes
     */
    fun querySkuDetails(
        itemType: String?, skuList: List<String>?, listener: SkuDetailsResponseListener
    ) {
        // Goes through executeServiceRequest so a disconnected client reconnects once before
        // querying.
        val queryRequest = Runnable {
            querySkuDetailsAsync(
                skuList, itemType, listener
            )
        }
        executeServiceRequest(queryRequest)
    }

    companion object {
        /** The value of the response when no calls from the BillingClient have been made  */
        val UNSET_RESPONSE_CODE = -1
    }
}
