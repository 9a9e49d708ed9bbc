/*
 * Reports a banner's lifecycle to analytics. Clicks, opens and loads are tagged with the activity
 * name that AdHelper.loadBannerAd passes in. Load failures are only written to the log, and closes
 * are ignored.
 */
package com.selrivio.puzzle.ballsort.helper.ads

import com.selrivio.puzzle.ballsort.helper.analytics.GoogleAnalytics
import com.selrivio.puzzle.ballsort.util.AppLogger
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

class BannerAdListener(private val activityName: String) : AdListener() {
    override fun onAdFailedToLoad(adError: LoadAdError) {
        AppLogger.logMessage("onAdFailedToLoad", adError.message)
    }


    override fun onAdClicked() {
        // Category, action and label all carry the same string; an activityName of Home sends
        // Home_onAdClicked three times.
        GoogleAnalytics.logSelectContent(
            activityName + "_onAdClicked",
            activityName + "_onAdClicked",
            activityName + "_onAdClicked"
        )
    }

    override fun onAdOpened() {
        GoogleAnalytics.logSelectContent(
            activityName + "_onAdOpened",
            activityName + "_onAdOpened",
            activityName + "_onAdOpened"
        )
    }

    override fun onAdClosed() {
    }

    override fun onAdLoaded() {
        GoogleAnalytics.logSelectContent(
            activityName + "_onAdLoaded",
            activityName + "_onAdLoaded",
            activityName + "_onAdLoaded"
        )
    }
}
