/*
 * Checks purchase handling under Robolectric with a key pair the test makes itself. The signature
 * test runs SignatureVerifier on good, changed, non-Base64, empty and key-malformed input. The
 * purchase test puts its own public key into a BillingManager and feeds purchases through
 * onPurchasesUpdated. It then checks that only the purchase whose signature verifies is stored and
 * reported, and that it brings its flags, its product unit and its hint points. TestSupport.reset
 * runs before each test.
 */
package com.selrivio.puzzle.ballsort

import android.app.Activity
import android.util.Base64
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.selrivio.puzzle.ballsort.billing.BillingManager
import com.selrivio.puzzle.ballsort.billing.SignatureVerifier
import com.selrivio.puzzle.ballsort.database.UserPurchaseDao
import com.selrivio.puzzle.ballsort.user.UserHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature

/** Purchases: the signature check and what a verified purchase stores. */
@RunWith(RobolectricTestRunner::class)
class BillingTest {
    // A key pair made by the test alone; the app's own key stays as it is.
    private val keys: KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    /**
     * The public key's encoded bytes as Base64 without line breaks, the form that
     * verifyPurchaseSignature and the base64PublicKey field take.
     */
    private val publicKey = Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP)

    @Before
    fun setUp() = TestSupport.reset()

    /**
     * Signs the UTF-8 bytes of data with SHA1withRSA and returns the signature as unwrapped
     * Base64, so it verifies against publicKey only for this exact string.
     */
    private fun sign(data: String): String {
        val signature = Signature.getInstance("SHA1withRSA")
        signature.initSign(keys.private)
        signature.update(data.toByteArray())
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
    }

    @Test
    fun signatureCheck() {
        val data = """{"orderId":"GPA.1"}"""
        assertTrue(SignatureVerifier.verifyPurchaseSignature(publicKey, data, sign(data)))
        // A signature made over GPA.1 must fail for GPA.2: one changed character in the data fails
        // the check.
        assertFalse("changed data", SignatureVerifier.verifyPurchaseSignature(publicKey, """{"orderId":"GPA.2"}""", sign(data)))
        // Input that is not Base64 and an empty signature both give false rather than throwing.
        assertFalse("not Base64", SignatureVerifier.verifyPurchaseSignature(publicKey, data, "%%%"))
        assertFalse("no signature", SignatureVerifier.verifyPurchaseSignature(publicKey, data, ""))
        try {
            // A key string that is no valid public key is expected to throw IOException; returning
            // normally reaches the AssertionError, and any other exception fails the test.
            SignatureVerifier.verifyPurchaseSignature("AAAA", data, sign(data))
            throw AssertionError("a malformed key must throw")
        } catch (expected: IOException) {
        }
    }

    @Test
    fun verifiedPurchaseIsStoredWithItsFlagsAndBonusHints() {
        val activity = Robolectric.buildActivity(Activity::class.java).create().get()
        var reported: List<Purchase?>? = null
        val manager = BillingManager(activity, object : BillingManager.BillingListener {
            override fun onBillingResult(billingResult: BillingResult?) {}
            override fun onBillingReady() {}
            override fun onPurchasesChanged(purchases: List<Purchase?>?) {
                reported = purchases
            }
        })
        // The test verifies with its own key, so that a purchase it signs passes the check.
        BillingManager::class.java.getDeclaredField("base64PublicKey").apply { isAccessible = true }.set(manager, publicKey)
        val json = """{"orderId":"GPA.7","packageName":"com.selrivio.puzzle.ballsort","productId":"remove_ads",
            "purchaseTime":1,"purchaseState":0,"purchaseToken":"token-7","acknowledged":true,"autoRenewing":false}"""
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        // One purchase carries the signature "bad" and the other an empty one; neither verifies,
        // so neither order is stored.
        manager.onPurchasesUpdated(ok, listOf(Purchase(json, "bad"), Purchase(json.replace("GPA.7", "GPA.8"), "")))
        assertNull("an unverified purchase is not stored", UserPurchaseDao.findByOrderId("GPA.7"))

        manager.onPurchasesUpdated(ok, listOf(Purchase(json, sign(json))))
        val stored = UserPurchaseDao.findByOrderId("GPA.7")!!
        assertTrue(stored.isAcknowledged)
        assertFalse(stored.autoRenewing)
        // A remove_ads purchase is stored with a productUnit of 10, and the same 10 shows up as
        // the user's hint points.
        assertEquals(10L, stored.productUnit)
        assertTrue(UserPurchaseDao.hasRemoveAdsPurchase())
        assertTrue(UserPurchaseDao.hasPurchase("remove_ads"))
        assertEquals(10, UserHelper.getTotalHintPoints(SelriVioApplication.instance))
        // reported keeps the list from the last call, which holds just the verified purchase.
        assertEquals(1, reported!!.size)
    }
}
