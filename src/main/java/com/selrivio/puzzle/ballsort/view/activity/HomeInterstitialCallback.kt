/*
 * Passes interstitial ad events to HomeActivity. When the ad is shown, the event is logged and the
 * activity's stored ad is cleared. When the ad fails to show, or when it is dismissed after being
 * logged, the activity's callSuperOnBackPressed is called.
 */
package com.selrivio.puzzle.ballsort.view.activity

import com.selrivio.puzzle.ballsort.helper.analytics.GoogleAnalytics
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

/** Callback fired when HomeActivity's interstitial ad shows, dismisses, or fails to show. */
class HomeInterstitialCallback(
    private val activity: HomeActivity
) : FullScreenContentCallback() {

    override fun onAdShowedFullScreenContent() {
        GoogleAnalytics.logEventWithCategory(
            "HomeScreen_Interstitial_onAdOpened", "HomeScreen",
            "HomeScreen_Interstitial_onAdOpened", "HomeScreen_Interstitial_onAdOpened"
        )
        // An interstitial can be shown only once, so the stored reference is dropped as soon as
        // the ad opens.
        activity.setInterstitialAd(null)
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        // A failure is not logged; the callback goes straight on to the activity's back handling.
        activity.callSuperOnBackPressed()
    }

    override fun onAdDismissedFullScreenContent() {
        GoogleAnalytics.logEventWithCategory(
            "HomeScreen_Interstitial_onAdClosed", "HomeScreen",
            "HomeScreen_Interstitial_onAdClosed", "HomeScreen_Interstitial_onAdClosed"
        )
        activity.callSuperOnBackPressed()
    }
}
