/*
 * Decides whether ads are requested at all. After a remove-ads purchase, createAdRequest returns
 * null, and loadBannerAd then hides the banner instead of loading it.
 */
package com.selrivio.puzzle.ballsort.helper.ads

import android.view.View
import com.selrivio.puzzle.ballsort.database.UserPurchaseDao
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

object AdHelper {
    fun createAdRequest(): AdRequest? {
        if (UserPurchaseDao.hasRemoveAdsPurchase()) {
            return null
        }
        return AdRequest.Builder().build()
    }

    fun loadBannerAd(adView: AdView, activityName: String) {
        val adRequest = createAdRequest()
        if (adRequest == null) {
            adView.setVisibility(View.GONE)
            return
        }
        // When an ad is loaded, the listener is attached right after, and it reports ad events
        // under the given activity name.
        adView.loadAd(adRequest)
        adView.setAdListener(BannerAdListener(activityName))
    }
}
