/*
 * Lists the product IDs used for billing; both lists contain only "remove_ads".
 */
package com.selrivio.puzzle.ballsort.billing

object ProductIds {

    fun getSubscriptionSkus(): List<String> {
        return SUBSCRIPTIONS_SKUS.toList()
    }

    fun getRemoveAdsSkus(): List<String> {
        return listOf<String>("remove_ads")
    }

    private val SUBSCRIPTIONS_SKUS = arrayOf<String>("remove_ads")
}
