/*
 * Runs the game's home screen: it opens the game and other screens from its buttons, shows a
 * rewarded video that grants undo and hint points, and sells a one-time remove-ads product through
 * a BillingManager. Every popup is inflated into the single popupView container and cleared by
 * hidePopup, which also stops the rewards countdown held in rewardTimer. Rewarded-ad state sits in
 * rewardedAd and rewardErrorCode, and both the load callbacks and the rewards popup read it.
 * Billing replies come back through the BillingListener methods and the companion helpers, which
 * fill removeAdsSku and refresh the purchase popup. onResume reconciles purchases, syncs user data
 * and chooses at most one startup popup.
 */
package com.selrivio.puzzle.ballsort.view.activity

import android.animation.ObjectAnimator
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.text.format.DateUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.selrivio.puzzle.ballsort.R
import com.selrivio.puzzle.ballsort.ViewIds
import com.selrivio.puzzle.ballsort.helper.ads.AdHelper
import com.selrivio.puzzle.ballsort.helper.analytics.GoogleAnalytics
import com.selrivio.puzzle.ballsort.billing.BillingManager
import com.selrivio.puzzle.ballsort.billing.ProductIds
import com.selrivio.puzzle.ballsort.remoteconfig.RemoteConfigHelper
import com.selrivio.puzzle.ballsort.user.UserHelper
import com.selrivio.puzzle.ballsort.database.PrefDao
import com.selrivio.puzzle.ballsort.database.UserPurchaseDao
import com.selrivio.puzzle.ballsort.model.AppUpdateSection
import com.selrivio.puzzle.ballsort.model.Callback
import com.selrivio.puzzle.ballsort.model.DifficultyLevel
import com.selrivio.puzzle.ballsort.model.SoundType
import com.selrivio.puzzle.ballsort.model.SyncCallback
import com.selrivio.puzzle.ballsort.model.UserPurchase
import com.selrivio.puzzle.ballsort.model.setting.SettingStatus
import com.selrivio.puzzle.ballsort.model.setting.SettingType
import com.selrivio.puzzle.ballsort.util.AppExecutors
import com.selrivio.puzzle.ballsort.util.AppLogger
import com.selrivio.puzzle.ballsort.util.CalendarUtils
import com.selrivio.puzzle.ballsort.util.IoExecutors
import com.selrivio.puzzle.ballsort.util.ImageDownloader
import com.selrivio.puzzle.ballsort.util.SoundPlayer
import com.selrivio.puzzle.ballsort.view.utils.ClickHandler
import com.selrivio.puzzle.ballsort.view.utils.PopupHelper
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import java.util.Calendar

/**
 * Acts as the single click listener for the tabs, header icons and popup container, and as the
 * listener the BillingManager reports to. Popup content is stacked in one FrameLayout, so every
 * show method first clears it with hidePopup.
 */
class HomeActivity : ImmersiveActivity(), View.OnClickListener, BillingManager.BillingListener {

    /**
     * Set by the first back press and cleared by any home button tap, so the exit path needs two
     * back presses in a row with no taps between them.
     */
    private var backPressedOnce = false

    /**
     * Holds a loaded rewarded ad until it is shown. It is set to null once the ad is on screen,
     * because a rewarded ad object can be shown only once.
     */
    private var rewardedAd: RewardedAd? = null
    /**
     * Countdown running in the rewards popup. onPause cancels it but keeps the reference, so a
     * non-null value on resume means that popup was open. hidePopup cancels it and sets it to
     * null.
     */
    private var rewardTimer: CountDownTimer? = null
    /**
     * Interstitial shown on the exit back press. It stays null when the load fails or no ad
     * request could be built, and then back exits directly.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * Created only when no remove_ads purchase exists at onCreate. Code that dereferences it with
     * !! relies on that.
     */
    private var billingManager: BillingManager? = null
    /**
     * Cached "remove_ads" product details. showProductDetails reads them, and the subscription
     * popup's purchase button passes them to the purchase flow.
     */
    private var removeAdsSku: SkuDetails? = null
    /**
     * True only until the first onResume finishes, so the first-launch bookkeeping, the rate popup
     * and the update check run once per activity instance.
     */
    private var firstResume = true
    /**
     * Error code of the last failed rewarded load. -1 means no failure is recorded, which also
     * covers a load that is still in flight, because loadRewardedAd resets the value to -1 before
     * it starts.
     */
    private var rewardErrorCode = -1
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)

        // Skips billing setup when the purchase is already recorded and hides the ad views at once
        // instead. In that case getBillingManager must not be called, because the field stays
        // null.
        if (!UserPurchaseDao.hasPurchase("remove_ads")) {
            billingManager = BillingManager(this, this)
        } else {
            refreshScoreAndAds()
        }

        // Grants any time-based reward points before the counters are first drawn in onResume.
        UserHelper.grantTimedRewardPoints(this)

        AdHelper.loadBannerAd(
            findViewById(ViewIds.adView),
            BaseGamePlayActivity::class.java.simpleName,
        )

        GoogleAnalytics.logSelectItem("HomeScreen")

        loadInterstitialAd()

        // Runs the topic subscription on the IO executor so it stays off the main thread during
        // startup.
        IoExecutors.ioExecutor.execute { warmUpAnalytics() }

        // Keeps a flag so FirstAppOpen is logged once per install rather than once per launch.
        if (!GoogleAnalytics.readFlag(this, "FIRSTTIME_APP_OPEN")) {
            GoogleAnalytics.logEventWithCategory("FirstAppOpen", "HomeScreen", "FirstAppOpen", "FirstAppOpen")
            GoogleAnalytics.writeFlag(this, "FIRSTTIME_APP_OPEN", true)
        }

        if (ImageDownloader.isNetworkConnected(this)) {
            GoogleAnalytics.logEventWithCategory("NetworkAvailable", "HomeScreen", "NetworkAvailable", "NetworkAvailable")
        } else {
            GoogleAnalytics.logEventWithCategory("NetworkNotAvailable", "HomeScreen", "NetworkNotAvailable", "NetworkNotAvailable")
        }

        findViewById<TextView>(ViewIds.tvTab1).setOnClickListener(this)
        findViewById<TextView>(ViewIds.tvTab2).setOnClickListener(this)
        findViewById<TextView>(ViewIds.tvTab3).setOnClickListener(this)
        findViewById<TextView>(ViewIds.tvTab4).setOnClickListener(this)
        findViewById<ConstraintLayout>(ViewIds.clDiamondAndCoins).setOnClickListener(this)
        findViewById<ImageView>(ViewIds.ivShop).setOnClickListener(this)
        findViewById<ImageView>(ViewIds.ivShare).setOnClickListener(this)
        findViewById<ImageView>(ViewIds.ivRateUs).setOnClickListener(this)
        // With a listener the overlay consumes taps, so touches do not reach the home views
        // underneath. onClick has no branch for it, so tapping the backdrop leaves the popup open.
        findViewById<FrameLayout>(ViewIds.popupView).setOnClickListener(this)
        findViewById<ImageView>(ViewIds.ivWatchAd).setOnClickListener(this)

        // Starts at attempt 0. The load callback counts its own retries from here.
        loadRewardedAd(0)
    }

    /**
     * Back has three outcomes in priority order: close an open popup, exit on a repeated press, or
     * arm the exit and show a hint toast.
     */
    override fun onBackPressed() {
        val popupLayout = findViewById<FrameLayout>(ViewIds.popupView)
        // Closing a popup leaves backPressedOnce as it was, so a press that was already armed
        // still counts afterwards.
        if (popupLayout.visibility == View.VISIBLE) {
            hidePopup(true)
        } else if (backPressedOnce) {
            // With an interstitial loaded and no remove-ads purchase, the ad is shown instead of
            // exiting. The ad's content callback then leaves the screen.
            if (!UserPurchaseDao.hasRemoveAdsPurchase() && (interstitialAd != null)) {
                interstitialAd!!.show(this)
            } else {
                GoogleAnalytics.logEventWithCategory("ExitConfirmClick", "HomeScreen", "ExitConfirmClick", "ExitConfirmClick")
                super.onBackPressed()
            }
        } else {
            // The flag is not reset by a timer. Only a home button tap clears it.
            backPressedOnce = true
            Toast.makeText(
                this,
                resources.getString(R.string.press_back_again_to_exit),
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    /**
     * Builds the request through AdHelper, which can return null. In that case nothing is loaded
     * and interstitialAd stays null.
     */
    private fun loadInterstitialAd() {
        val adRequest: AdRequest = AdHelper.createAdRequest() ?: return

        InterstitialAd.load(
            this,
            resources.getString(R.string.full_screen_ad_unit_id),
            adRequest,
            object : InterstitialAdLoadCallback() {
                // Clearing the field makes the next exit press skip the ad and call
                // super.onBackPressed.
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    interstitialAd = null
                }

                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                    GoogleAnalytics.logEventWithCategory(
                        "HomeScreen_Interstitial_onAdLoaded",
                        "HomeScreen",
                        "HomeScreen_Interstitial_onAdLoaded",
                        "HomeScreen_Interstitial_onAdLoaded",
                    )

                    // The interstitial is shown on the second back press; leave the screen once it closes
                    interstitialAd?.setFullScreenContentCallback(HomeInterstitialCallback(this@HomeActivity))
                }
            },
        )
    }

    /**
     * Public entry points that let objects outside the class update or finish this screen.
     * callSuperOnBackPressed goes straight to the platform back handling and skips the
     * double-press and interstitial logic.
     */
    fun setInterstitialAd(ad: InterstitialAd?) {
        interstitialAd = ad
    }

    fun callSuperOnBackPressed() {
        super.onBackPressed()
    }

    /**
     * Redraws the undo and hint counters and hides the ad views when remove-ads is owned.
     */
    fun refreshHome() {
        refreshScoreAndAds()
    }

    /**
     * True when the popup container is visible and holds a descendant with the pbLoader id. The
     * rewarded-ad callbacks use it to tell whether the user is waiting on a loader and needs to be
     * told the outcome.
     */
    private fun isLoaderShowing(): Boolean {
        return (
            findViewById<FrameLayout>(ViewIds.popupView)
                .visibility == View.VISIBLE
            ) && (findViewById<FrameLayout>(ViewIds.popupView).findViewById<ProgressBar>(
            ViewIds.pbLoader,
        ) != null)
    }

    /**
     * Opens the remove-ads popup with its spinner first, then fills it. It uses cached product
     * details when they exist, and otherwise queries them. Before billing has a response code
     * nothing is queried here, and onBillingReady queries later if this popup is still open.
     */
    private fun checkSubscriptionState() {
        hidePopup(false)
        showSubscriptionPopup()
        if (billingManager != null && (
                billingManager!!.responseCode > BillingManager.UNSET_RESPONSE_CODE
                )
        ) {
            if (removeAdsSku != null) {
                showProductDetails()
            } else {
                queryInAppPurchases()
            }
        }
    }

    /**
     * Requires billingManager to be non-null. The reply goes through onProductsQueried, which
     * moves handling to the main executor before any view is touched.
     */
    private fun queryInAppPurchases() {
        getBillingManager().querySkuDetails("inapp", ProductIds.getRemoveAdsSkus()) { billingResult, skuDetailsList ->
            onProductsQueried(this, billingResult, skuDetailsList)
        }
    }

    /**
     * Each view is matched by identity against the view found for its id. Every branch runs its
     * work inside the bounce animation's completion block and clears backPressedOnce there.
     */
    override fun onClick(v: View) {
        // Play first passes the app-update gate: if PopupHelper shows an update popup, the tap
        // goes no further.
        if (v == findViewById<TextView>(ViewIds.tvTab1)) {
            val popupLayout = findViewById<FrameLayout>(ViewIds.popupView)
            ClickHandler.animateBounce(v, this) {
                backPressedOnce = false
                if (PopupHelper.showAppUpdatePopup(AppUpdateSection.SINGLE_PLAYER, this, popupLayout)) {
                    return@animateBounce
                }
                GoogleAnalytics.logEventWithCategory("HomePlayButtonClick", "HomeScreen", "HomePlayButtonClick", "HomePlayButtonClick")
                // Until the first-game hint preference is set, Play skips difficulty selection. It
                // starts an EASY puzzle directly and logs a first-play event.
                if (!PrefDao.getBoolean(
                        this,
                        "PREF_IS_FIRST_GAME_HINT_SHOWN",
                    )
                ) {
                    DifficultyLevel.setDisplayLevel(DifficultyLevel.EASY)
                    GoogleAnalytics.logEventWithCategory(
                        "FirstTimePlayButtonClicked",
                        "HomeScreen",
                        "FirstTimePlayButtonClicked",
                        "FirstTimePlayButtonClicked",
                    )
                    Intent(
                        this@HomeActivity,
                        PuzzleGamePlayActivity::class.java,
                    ).also {
                        this@HomeActivity.startActivity(it)
                    }
                } else {
                    Intent(
                        this@HomeActivity,
                        DifficultySelectionActivity::class.java,
                    ).also {
                        this@HomeActivity.startActivity(it)
                    }
                }
            }
        } else if (v == findViewById<TextView>(ViewIds.tvTab2)) {
            val popupLayout = findViewById<FrameLayout>(ViewIds.popupView)
            ClickHandler.animateBounce(v, this) {
                backPressedOnce = false
                if (PopupHelper.showAppUpdatePopup(AppUpdateSection.SINGLE_PLAYER, this, popupLayout)) {
                    return@animateBounce
                }
                GoogleAnalytics.logEventWithCategory(
                    "HomeResumeButtonClick",
                    "HomeScreen",
                    "HomeResumeButtonClick",
                    "HomeResumeButtonClick",
                )
                // Continue does nothing unless a paused game is stored. The extra tells the game
                // screen to restore that game instead of starting a new one.
                if (PrefDao.hasPausedGame(this)) {
                    Intent(
                        this@HomeActivity,
                        PuzzleGamePlayActivity::class.java,
                    ).also {
                        it.putExtra(PuzzleGamePlayActivity.getResumeGameKey(), true)
                        this@HomeActivity.startActivity(it)
                    }
                }
            }
        } else if (v == findViewById<TextView>(ViewIds.tvTab3)) {
            val popupLayout = findViewById<FrameLayout>(ViewIds.popupView)
            ClickHandler.animateBounce(v, this) {
                backPressedOnce = false
                if (PopupHelper.showAppUpdatePopup(AppUpdateSection.SINGLE_PLAYER, this, popupLayout)) {
                    return@animateBounce
                }
                showSettingsFromActivity(this@HomeActivity)
            }
        } else if (v == findViewById<TextView>(ViewIds.tvTab4)) {
            ClickHandler.animateBounce(v, this) {
                backPressedOnce = false
                // startActivity throws when no installed app can handle the VIEW intent. The catch
                // logs it, and the analytics event below is then skipped because the throw happens
                // first.
                try {
                    this@HomeActivity.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/dev?id=1000000000000000000&referrer=utm_source%3Dunblockit%26utm_medium%3Dmgc%26utm_campaign%3Dhp"),
                        ),
                    )
                    GoogleAnalytics.logEventWithCategory(
                        "HomeMoreGameButtonClick",
                        "HomeMoreGameButtonClick",
                        "HomeMoreGameButtonClick",
                        "HomeMoreGameButtonClick",
                    )
                } catch (e: Exception) {
                    AppLogger.logError(HomeActivity::class.java.simpleName, e)
                }
            }
        } else if (v == findViewById<ConstraintLayout>(ViewIds.clDiamondAndCoins)) {
            ClickHandler.animateBounce(v, this) {
                backPressedOnce = false
                GoogleAnalytics.logEventWithCategory("HomeAddRewardClick", "HomeScreen", "HomeAddRewardClick", "HomeAddRewardClick")
                showRewardsPopupFromActivity(this@HomeActivity)
            }
        } else if (v == findViewById<ImageView>(ViewIds.ivShop)) {
            ClickHandler.animateBounce(v, this) {
                backPressedOnce = false
                GoogleAnalytics.logEventWithCategory(
                    "HomeRemoveAdsIconClick",
                    "HomeScreen",
                    "HomeRemoveAdsIconClick",
                    "HomeRemoveAdsIconClick",
                )
                checkSubscriptionFromActivity(this@HomeActivity)
            }
        } else if (v == findViewById<ImageView>(ViewIds.ivShare)) {
            ClickHandler.animateBounce(v, this) {
                backPressedOnce = false
                // Sends a plain-text share intent straight to startActivity, without a chooser.
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text))
                shareIntent.type = "text/plain"
                this@HomeActivity.startActivity(shareIntent)
                GoogleAnalytics.logEventWithCategory(
                    "HomeAppShareIconClick",
                    "HomeScreen",
                    "HomeAppShareIconClick",
                    "HomeAppShareIconClick",
                )
            }
        } else if (v == findViewById<ImageView>(ViewIds.ivRateUs)) {
            ClickHandler.animateBounce(v, this) {
                backPressedOnce = false
                // Clears any open popup before the rate popup is added. The callback closes it
                // again when the rate popup reports back.
                hidePopup(true)
                PopupHelper.showRatePopup(
                    this,
                    findViewById(ViewIds.popupView),
                    "btnRate",
                    object : Callback {
                        override fun call(vararg params: Any) {
                            hidePopup(true)
                        }
                    },
                )
                GoogleAnalytics.logEventWithCategory("HomeRatingIconClick", "HomeScreen", "HomeRatingIconClick", "HomeRatingIconClick")
            }
        } else if (v == findViewById<ImageView>(ViewIds.ivWatchAd)) {
            ClickHandler.animateBounce(v, this) {
                backPressedOnce = false
                GoogleAnalytics.logEventWithCategory(
                    "HomeWatchAdIconClicked",
                    "HomeScreen",
                    "HomeWatchAdIconClicked",
                    "HomeWatchAdIconClicked",
                )
                showRewardedAdFromActivity(this@HomeActivity)
            }
        }
    }

    /**
     * Hides the watch-ad icon and points label, drops any previous ad and marks the load as
     * pending (-1). Both views come back only in onAdLoaded.
     */
    private fun loadRewardedAd(attemptNo: Int) {
        findViewById<ImageView>(ViewIds.ivWatchAd).visibility = View.GONE
        findViewById<TextView>(ViewIds.tvRewardPoints).visibility = View.GONE
        rewardedAd = null
        val adRequest = AdRequest.Builder().build()
        rewardErrorCode = -1
        RewardedAd.load(
            this,
            resources.getString(R.string.reward_ad_unit_id),
            adRequest,
            object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    // Stores the error code first, so the rewards popup can later choose a retry
                    // or a message based on it.
                    rewardErrorCode = loadAdError.code
                    // No-fill is the only error that retries. With attemptNo starting at 0,
                    // attempts 0, 1 and 2 each schedule another load, and a failure on attempt 3
                    // ends the chain, for at most four loads. Other errors never retry here.
                    if (loadAdError.code == AdRequest.ERROR_CODE_NO_FILL) {
                        // Retry up to three times when no ad was available
                        if (attemptNo < 3) {
                            GoogleAnalytics.logEventWithCategory(
                                "RewardedAdRetryFill",
                                "HomeScreen",
                                "RewardedAdRetryFill",
                                "RewardedAdRetryFill",
                            )
                            // Reloading resets rewardErrorCode to -1, so the popup keeps treating
                            // the ad as pending while retries run.
                            loadRewardedAdWithRetry(this@HomeActivity, attemptNo + 1)
                        } else if (isLoaderShowing()) {
                            hidePopup(true)
                            GoogleAnalytics.logEventWithCategory("RewardedAdNoFill", "HomeScreen", "RewardedAdNoFill", "RewardedAdNoFill")
                            Toast.makeText(this@HomeActivity, "No Ads Available right now.", Toast.LENGTH_LONG).show()
                        }
                    } else if (isLoaderShowing()) {
                        hidePopup(true)
                        GoogleAnalytics.logEventWithCategory(
                            "RewardedAdFailedToLoad",
                            "HomeScreen",
                            "RewardedAdFailedToLoad",
                            "RewardedAdFailedToLoad",
                        )
                        Toast.makeText(this@HomeActivity, "Network not Available.", Toast.LENGTH_LONG).show()
                    }
                }

                // If the user is waiting on a loader, it is removed and the ad is shown right
                // away. The icon is made visible either way.
                override fun onAdLoaded(ad: RewardedAd) {
                    rewardedAd = ad
                    if (isLoaderShowing()) {
                        hidePopup(true)
                        GoogleAnalytics.logEventWithCategory(
                            "RewardVideoLoaderWatch",
                            "HomeScreen",
                            "RewardVideoLoaderWatch",
                            "RewardVideoLoaderWatch",
                        )
                        showRewardedAdFromActivity(this@HomeActivity)
                    }
                    findViewById<ImageView>(ViewIds.ivWatchAd).visibility = View.VISIBLE
                    val rewardPoint = findViewById<TextView>(ViewIds.tvRewardPoints)
                    rewardPoint.visibility = View.VISIBLE
                    // The label shows the combined reward: with 2 undo points and 1 hint point
                    // configured it reads "3". The per-type split appears in the rewards popup and
                    // toast.
                    rewardPoint.text =
                        (
                            RemoteConfigHelper.getHomeVideoUndoRewardPoints() +
                                RemoteConfigHelper.getHomeVideoHintRewardPoints()
                            ).toString()
                }
            },
        )
    }

    /**
     * Does nothing when no ad is loaded. Callers that may reach it without an ad, such as the
     * header icon, get no feedback in that case.
     */
    private fun showRewardedAd() {
        if (rewardedAd != null) {
            rewardedAd!!.setFullScreenContentCallback(
                object : FullScreenContentCallback() {
                    // Starts a fresh load from attempt 0 once the ad closes. That load hides the
                    // watch-ad icon until a new ad arrives.
                    override fun onAdDismissedFullScreenContent() {
                        loadRewardedAdWithRetry(this@HomeActivity, 0)
                    }

                    override fun onAdShowedFullScreenContent() {
                        rewardedAd = null
                    }

                    // Removes any loader before the toast. A network error gets the no-network
                    // message, and every other failure, including a null error, gets the no-ads
                    // message.
                    override fun onAdFailedToShowFullScreenContent(adError: AdError?) {
                        if (isLoaderShowing()) {
                            hidePopup(true)
                        }
                        GoogleAnalytics.logEventWithCategory(
                            "RewardedAdFailedToShow",
                            "HomeScreen",
                            "RewardedAdFailedToShow",
                            "RewardedAdFailedToShow",
                        )
                        if (adError != null && adError.code == AdRequest.ERROR_CODE_NETWORK_ERROR) {
                            Toast.makeText(this@HomeActivity, getString(R.string.no_network), Toast.LENGTH_LONG).show()
                        } else {
                            Toast.makeText(this@HomeActivity, getString(R.string.no_ads), Toast.LENGTH_LONG).show()
                        }
                    }
                },
            )

            // The reward lambda runs only when the ad reports the reward earned. It adds the
            // configured undo and hint points and redraws both header counters from stored totals
            // rather than from the added amounts.
            rewardedAd?.show(this) { rewardItem ->
                GoogleAnalytics.logEventWithCategory("RewardPointsAdded", "HomeScreen", "RewardPointsAdded", "RewardPointsAdded")
                UserHelper.addUndoPoints(
                    this@HomeActivity,
                    RemoteConfigHelper.getHomeVideoUndoRewardPoints().toInt(),
                )
                UserHelper.addHintPoints(
                    this@HomeActivity,
                    RemoteConfigHelper.getHomeVideoHintRewardPoints().toInt(),
                )
                findViewById<TextView>(ViewIds.tvUndoCount)
                    .text = UserHelper.getUndoPointCount(
                    this@HomeActivity,
                ).toString()
                findViewById<TextView>(ViewIds.tvHintCount).text = UserHelper.getTotalHintPoints(
                    this@HomeActivity,
                ).toString()
                // Example: with 2 undo and 1 hint points configured, the toast reads "+2 <Undo
                // label>, +1 <Hint label>".
                Toast
                    .makeText(
                        this,
                        "+" +
                            RemoteConfigHelper.getHomeVideoUndoRewardPoints() +
                            " " +
                            resources.getString(R.string.txt_Undo) +
                            ", +" +
                            RemoteConfigHelper.getHomeVideoHintRewardPoints() +
                            " " +
                            resources.getString(R.string.hint),
                        Toast.LENGTH_LONG,
                    ).show()
            }
        }
    }

    /**
     * Builds the rewards popup: a watch-ad option, a remove-ads option and a countdown to the next
     * daily reward. It clears existing popup content without a fade before adding its own.
     */
    private fun showRewardsPopup() {
        hidePopup(false)
        // After a failed load, opening the popup starts a new load. That resets rewardErrorCode to
        // -1, so the error branches in the watch button below apply only if this load has failed
        // again before the tap.
        if (rewardErrorCode != -1) {
            loadRewardedAd(0)
        }

        val rewardPopupView = layoutInflater.inflate(
            R.layout.dashboard_rewards_popup_view,
            findViewById(ViewIds.popupView),
            false,
        )

        rewardPopupView.findViewById<ImageView>(ViewIds.ivRewardsClose).setOnClickListener { v ->
            ClickHandler.animateBounce(v, this) {
                hidePopup(true)
            }
        }
        rewardPopupView.findViewById<TextView>(ViewIds.tvWatchAdCTA).setOnClickListener { v ->
            ClickHandler.animateBounce(v, this) {
                backPressedOnce = false
                hidePopup(true)
                GoogleAnalytics.logEventWithCategory(
                    "HomeRewardWatchCTAClick",
                    "HomeScreen",
                    "HomeRewardWatchCTAClick",
                    "HomeRewardWatchCTAClick",
                )
                // The watch button chooses by ad state: play a ready ad, or show a loader while a
                // load is pending. The load callbacks finish the job once they see the loader.
                if (rewardedAd != null) {
                    GoogleAnalytics.logEventWithCategory(
                        "HomeRewardVideoStart",
                        "HomeScreen",
                        "HomeRewardVideoStart",
                        "HomeRewardVideoStart",
                    )
                    showRewardedAdFromActivity(this@HomeActivity)
                } else if (rewardErrorCode == -1) {
                    GoogleAnalytics.logEventWithCategory("RewardVideoLoader", "HomeScreen", "RewardVideoLoader", "RewardVideoLoader")
                    showRewardLoaderFromActivity(this@HomeActivity)
                } else if (rewardErrorCode == AdRequest.ERROR_CODE_NETWORK_ERROR) {
                    // After a network error it retries only when a connection is now present, and
                    // shows the loader so the result is reported. Otherwise it reports no network
                    // without retrying.
                    if (ImageDownloader.isNetworkConnected(this@HomeActivity)) {
                        loadRewardedAdWithRetry(this@HomeActivity, 0)
                        showRewardLoaderFromActivity(this@HomeActivity)
                    } else {
                        GoogleAnalytics.logEventWithCategory(
                            "RewardedAdFailedToShow",
                            "HomeScreen",
                            "RewardedAdFailedToShow",
                            "RewardedAdFailedToShow",
                        )
                        Toast.makeText(this@HomeActivity, "Network not Available.", Toast.LENGTH_LONG).show()
                    }
                } else {
                    GoogleAnalytics.logEventWithCategory(
                        "RewardedAdFailedToShow",
                        "HomeScreen",
                        "RewardedAdFailedToShow",
                        "RewardedAdFailedToShow",
                    )
                    Toast.makeText(this@HomeActivity, "No Ads Available right now.", Toast.LENGTH_LONG).show()
                }
            }
        }

        rewardPopupView.findViewById<TextView>(ViewIds.tvRemoveAdsCTA).setOnClickListener { v ->
            ClickHandler.animateBounce(v, this) {
                // Clears the rewards popup without a fade, since checkSubscriptionState replaces
                // it with the purchase popup straight away.
                hidePopup(false)
                backPressedOnce = false
                GoogleAnalytics.logSelectContent(
                    "RemoveAdsButtonInPopupClick",
                    "RemoveAdsButtonInPopupClick",
                    "RemoveAdsButtonInPopupClick",
                )
                checkSubscriptionFromActivity(this@HomeActivity)
            }
        }
        // The empty listener makes the timer label clickable, so taps on it are consumed by the
        // label.
        rewardPopupView.findViewById<TextView>(ViewIds.tvRewardTimer).setOnClickListener { }

        val rewardPoint = rewardPopupView.findViewById<TextView>(ViewIds.tvRewardPoints)
        rewardPoint.setText(
            (
                "+ " +
                    RemoteConfigHelper.getHomeVideoUndoRewardPoints() +
                    " " +
                    resources.getString(R.string.txt_Undo) +
                    "\n" +
                    "+ " +
                    RemoteConfigHelper.getHomeVideoHintRewardPoints() +
                    " " +
                    resources.getString(R.string.hint)
                ),
        )
        // The daily line shows only the undo amount from remote config. No hint points are listed
        // for the daily reward.
        rewardPopupView.findViewById<TextView>(ViewIds.tvDailyReward).text = ("+ " + RemoteConfigHelper.getDailyUndoRewardPoints() + " " + resources.getString(R.string.txt_Undo))
        rewardPopupView.findViewById<TextView>(ViewIds.tvRemoveAdsBenefits).text = (
            resources.getString(R.string.undo_remove_ads) +
                "\n" +
                resources.getString(R.string.hint_remove_ads)
            )
        // The time of the last daily grant, kept by other code. The next grant is due one day
        // after it.
        val rewardPointAddTime: Long = PrefDao.getLong(
            this,
            "PREF_REWARD_POINTS_ADD_TIME",
        )
        val currentTime = Calendar.getInstance().timeInMillis
        // Milliseconds until the next daily grant. Example: a grant 6 hours ago gives diff = 24h -
        // 6h = 18h, which is shown as a countdown from 18:00:00.
        val diff = rewardPointAddTime + DateUtils.DAY_IN_MILLIS - currentTime

        // Values above one day are shown as whole days with the rest dropped: diff = 2.5 days
        // displays "2" days. No countdown is created in that branch, so rewardTimer stays null.
        if (diff > DateUtils.DAY_IN_MILLIS) {
            val days = diff / DateUtils.DAY_IN_MILLIS
            rewardPopupView.findViewById<TextView>(ViewIds.tvRewardTimer).text =
                days.toString() + " " + resources.getString(R.string.days)
        } else {
            // Ticks every second. Storing the timer lets onPause stop it and onResume rebuild the
            // popup with the time left at that point.
            rewardTimer = object : CountDownTimer(diff, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    // Splits the remaining seconds into hours, minutes and seconds. Example: 3725
                    // s gives 3725/3600 = 1, 3725%3600/60 = 2 and 3725%60 = 5, shown as
                    // "01:02:05".
                    val totalSeconds = millisUntilFinished / 1000
                    rewardPopupView.findViewById<TextView>(ViewIds.tvRewardTimer).text = String.format(
                        "%02d:%02d:%02d",
                        totalSeconds / 3600,
                        totalSeconds % 3600 / 60,
                        totalSeconds % 60,
                    )
                }

                // The label keeps its last tick value when the countdown ends. Nothing refreshes
                // it automatically.
                override fun onFinish() {
                }
            }.start()
        }

        // The popup is added before the root is found and animated, so the entrance animation runs
        // on a view that is already attached.
        findViewById<FrameLayout>(ViewIds.popupView).addView(rewardPopupView)
        val rewardPopupLayout =
            rewardPopupView.findViewById<ConstraintLayout>(
                ViewIds.clRewardPopupRoot,
            )
        PopupHelper.animatePopupIn(rewardPopupLayout)
        findViewById<FrameLayout>(ViewIds.popupView).visibility = View.VISIBLE
    }

    /**
     * Builds the settings popup with a sound toggle and a privacy policy link, and logs its
     * opening.
     */
    private fun showSettingsPopup() {
        GoogleAnalytics.logEventWithCategory(
            "HomeSettingsButtonClick",
            "HomeScreen",
            "HomeSettingsButtonClick",
            "HomeSettingsButtonClick",
        )
        hidePopup(false)

        val settingsPopupView: View =
            layoutInflater.inflate(
                R.layout.settings_popup_view,
                findViewById(ViewIds.popupView),
                false,
            )

        settingsPopupView.findViewById<ImageView>(ViewIds.btnSettingClose).setOnClickListener { v ->
            ClickHandler.animateBounce(v, this) {
                hidePopup(true)
            }
        }
        // Read once when the popup is built. The click lambda below updates this local and saves
        // each change, so the icon and the stored setting stay in step while the popup is open.
        var soundSettingStatus = UserHelper.getSetting(this, SettingType.SOUND)

        settingsPopupView.findViewById<TextView>(ViewIds.tvPrivacyPolicy).setOnClickListener {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://www.puzzle-games.example/policy.html"),
                ),
            )
            GoogleAnalytics.logEventWithCategory("PrivacyPolicyClick", "HomeScreen", "PrivacyPolicyClick", "PrivacyPolicyClick")
        }

        val soundToggle = settingsPopupView.findViewById<ImageView>(ViewIds.ivSound)

        // Turning sound on saves the setting before the tick plays, so the confirmation sound
        // follows the saved value. Turning it off plays nothing.
        soundToggle.setOnClickListener {
            if (soundSettingStatus == SettingStatus.OFF) {
                soundSettingStatus = SettingStatus.ON
                UserHelper.saveSetting(
                    this,
                    SettingType.SOUND,
                    soundSettingStatus,
                )
                soundToggle.setImageDrawable(resources.getDrawable(R.drawable.music))
                SoundPlayer.playIfEnabled(this, SoundType.TICK)
                GoogleAnalytics.logEventWithCategory("HomeSoundClick", "HomeScreen", "HomeSoundClick", "ON")
            } else {
                GoogleAnalytics.logEventWithCategory("HomeSoundClick", "HomeScreen", "HomeSoundClick", "OFF")
                soundSettingStatus = SettingStatus.OFF
                UserHelper.saveSetting(
                    this,
                    SettingType.SOUND,
                    soundSettingStatus,
                )
                soundToggle.setImageDrawable(resources.getDrawable(R.drawable.music_mute))
            }
        }

        // Sets the icon to match the stored setting before the popup is shown.
        if (soundSettingStatus == SettingStatus.ON) {
            soundToggle.setImageDrawable(resources.getDrawable(R.drawable.music))
        } else {
            soundToggle.setImageDrawable(resources.getDrawable(R.drawable.music_mute))
        }

        findViewById<FrameLayout>(ViewIds.popupView).addView(settingsPopupView)
        val settingPopupLayout =
            settingsPopupView.findViewById<ConstraintLayout>(
                ViewIds.clSettingsPopupRoot,
            )
        PopupHelper.animatePopupIn(settingPopupLayout)
        findViewById<FrameLayout>(ViewIds.popupView).visibility = View.VISIBLE
    }

    /**
     * Adds the remove-ads popup with its card and details hidden and a spinner showing.
     * showProductDetails later swaps the spinner for the price and description.
     */
    private fun showSubscriptionPopup() {
        GoogleAnalytics.logEventWithCategory("SubscribePopupShown", "HomeScreen", "SubscribePopupShown", "SubscribePopupShown")

        val subscriptionView = layoutInflater.inflate(
            R.layout.subscription_view,
            findViewById(ViewIds.popupView),
            false,
        )

        // INVISIBLE rather than GONE keeps the card's size in layout, so its height is known when
        // the posted slide-in below measures it.
        subscriptionView.findViewById<CardView>(ViewIds.cvSubscription).visibility = View.INVISIBLE
        subscriptionView.findViewById<Group>(ViewIds.groupSubscriptionDetails).visibility = View.INVISIBLE
        subscriptionView.findViewById<ProgressBar>(
            ViewIds.pbSubscriptionLoader,
        ).visibility = View.VISIBLE
        // Purchase replaces the popup with a plain loader, then starts the billing flow with the
        // cached product details.
        subscriptionView.findViewById<TextView>(
            ViewIds.tvPurchaseCTA,
        ).setOnClickListener {
            GoogleAnalytics.logEventWithCategory("PurchaseCTAClick", "HomeScreen", "PurchaseCTAClick", "PurchaseCTAClick")
            hidePopup(false)
            val loaderView = layoutInflater.inflate(
                R.layout.loader_view,
                findViewById(ViewIds.popupView),
                false,
            )
            findViewById<FrameLayout>(ViewIds.popupView).addView(loaderView)
            findViewById<FrameLayout>(ViewIds.popupView).visibility = View.VISIBLE

            // The LiveData is observed with the activity as lifecycle owner, so the observer stops
            // with the screen. Any value the purchase flow posts removes the loader, whatever it
            // is.
            val liveData: MutableLiveData<Boolean?> = MutableLiveData<Boolean?>()
            liveData.observe(this, Observer { activityPopupVisibilityChanged: Boolean? ->
                hidePopup(true)
            })
            getBillingManager().launchPurchaseFlow(removeAdsSku, liveData)
        }

        subscriptionView.findViewById<ImageView>(ViewIds.ivSubscriptionClose).setOnClickListener {
            hidePopup(true)
            GoogleAnalytics.logEventWithCategory(
                "SubscribePopupCloseClick",
                "HomeScreen",
                "SubscribePopupCloseClick",
                "SubscribePopupCloseClick",
            )
        }

        // The container is made visible before the view is added, unlike the other popups, so a
        // touch can reach it from the first frame.
        findViewById<FrameLayout>(ViewIds.popupView).visibility = View.VISIBLE
        findViewById<FrameLayout>(ViewIds.popupView).addView(subscriptionView)

        // Slide the card up from below once it has been laid out
        subscriptionView.findViewById<CardView>(ViewIds.cvSubscription).post {
            val cardView = subscriptionView.findViewById<CardView>(ViewIds.cvSubscription)
            // The card is offset down by its own height before it is made visible, so it does not
            // appear at its final place before sliding. It then animates to 0 over 300 ms.
            cardView.translationY = cardView.height.toFloat()
            cardView.visibility = View.VISIBLE
            val animator =
                ObjectAnimator.ofFloat(
                    subscriptionView.findViewById<CardView>(ViewIds.cvSubscription),
                    "translationY",
                    subscriptionView.findViewById<CardView>(
                        ViewIds.cvSubscription,
                    ).height.toFloat(),
                    0f,
                )
            animator.duration = 300
            animator.start()
        }
    }

    /**
     * Adds the loader on top of whatever the container holds without clearing it. Callers hide
     * earlier popups first.
     */
    private fun showRewardLoader() {
        val loaderView = layoutInflater.inflate(
            R.layout.reward_loader_view,
            findViewById(ViewIds.popupView),
            false,
        )
        findViewById<FrameLayout>(ViewIds.popupView).addView(loaderView)
        findViewById<FrameLayout>(ViewIds.popupView).visibility = View.VISIBLE
    }

    /**
     * Hides the banner and shop icon when remove-ads is owned, and never shows them again. The
     * undo and hint counters are always redrawn from stored values.
     */
    private fun refreshScoreAndAds() {
        if (UserPurchaseDao
                .hasRemoveAdsPurchase()
        ) {
            findViewById<AdView>(ViewIds.adView).visibility = View.GONE
            findViewById<ImageView>(ViewIds.ivShop).visibility = View.GONE
        }
        findViewById<TextView>(ViewIds.tvUndoCount)
            .text = UserHelper.getUndoPointCount(this).toString()
        findViewById<TextView>(ViewIds.tvHintCount).text = UserHelper.getTotalHintPoints(this).toString()
    }

    /**
     * Fills the purchase popup only while its card is in the container, so a late product reply
     * after the popup closed changes nothing. removeAdsSku must be set before this is called.
     */
    private fun showProductDetails() {
        val subscriptionView = findViewById<FrameLayout>(ViewIds.popupView)
        if (subscriptionView.findViewById<CardView>(ViewIds.cvSubscription) !=
            null
        ) {
            subscriptionView
                .findViewById<TextView>(ViewIds.tvSubscriptionTitle)
                .text = resources.getString(R.string.align_it_pro)

            subscriptionView
                .findViewById<TextView>(ViewIds.tvSubscriptionPrice)
                .text = removeAdsSku!!.price
            subscriptionView
                .findViewById<TextView>(ViewIds.tvSubscriptionInfo)
                .text = removeAdsSku!!.description
            subscriptionView.findViewById<ProgressBar>(
                ViewIds.pbSubscriptionLoader,
            ).visibility = View.GONE
            subscriptionView
                .findViewById<Group>(ViewIds.groupSubscriptionDetails)
                .visibility = View.VISIBLE
        }
    }

    /**
     * Shows at most one startup popup, and only when no popup is already open. Because onResume
     * may reopen the rewards popup first, a resume with that popup restored shows no startup
     * popup.
     */
    private fun showStartupPopup(firstInit: Boolean) {
        val activityPopupLayout = findViewById<FrameLayout>(ViewIds.popupView)
        if (activityPopupLayout.visibility != View.VISIBLE) {
            hidePopup(false)
            val callback = object : Callback {
                override fun call(vararg args: Any) {
                    // The first argument must be an Int when present, or the cast throws. No
                    // argument counts as 0, and values other than 0 and 1 are ignored.
                    val result = if (args.isNotEmpty()) args[0] as Int else 0

                    // 0 closes the popup, 1 opens the remove-ads offer
                    when (result) {
                        0 -> {
                            hidePopup(true)
                        }
                        1 -> {
                            checkSubscriptionState()
                        }
                    }
                }
            }
            // On the first resume of the first launch, it records the first-launch flag and the
            // first-open time once. The default of true treats a missing key as a first launch.
            if (firstInit) {
                if (PrefDao.getBooleanOrDefault(this, "PREF_IS_FIRST_APP_LAUNCH", true)) {
                    PrefDao.putBoolean(this, "PREF_IS_FIRST_APP_LAUNCH", false)
                    PrefDao.putLong(
                        this,
                        "PREF_FIRST_APP_OPEN_TIME",
                        Calendar.getInstance().timeInMillis,
                    )
                }
            }
            // Priority order: more-games popup, remove-ads popup, then the rate popup on the first
            // resume only. The in-app update check runs only on the first resume and only when no
            // popup was shown.
            if (PopupHelper.showMoreGamesPopup(
                    this,
                    findViewById(ViewIds.popupView),
                    callback,
                )
            ) {
                findViewById<FrameLayout>(ViewIds.popupView).visibility = View.VISIBLE
            } else if (PopupHelper.showRemoveAdsPopup(
                    this,
                    findViewById(ViewIds.popupView),
                    callback,
                )
            ) {
                findViewById<FrameLayout>(ViewIds.popupView).visibility = View.VISIBLE
            } else if (firstInit &&
                PopupHelper.showRatePopupIfEligible(
                    this,
                    findViewById(ViewIds.popupView),
                    callback,
                )
            ) {
                findViewById<FrameLayout>(ViewIds.popupView).visibility = View.VISIBLE
            } else if (firstInit) {
                PopupHelper.checkInAppUpdate(this)
            }
        }
    }

    /**
     * Runs on the IO executor from onCreate.
     */
    private fun warmUpAnalytics() {
        GoogleAnalytics.subscribeGeneralTopic()
    }

    /**
     * Throws a NullPointerException when billing was not set up, which happens when remove-ads was
     * owned at onCreate. Call it only on paths where billingManager exists.
     */
    fun getBillingManager(): BillingManager {
        return billingManager!!
    }

    /**
     * Reconciles stored purchases once billing reports response code 0 (OK). Purchases that are
     * purchased but not acknowledged have their token consumed. Pending purchases, or a periodic
     * timer, trigger a purchase query.
     */
    private fun processPendingPurchases() {
        if (billingManager != null) {
            if (billingManager!!.responseCode == 0) {
                var shouldSync = false
                val purchaseList = UserPurchaseDao.allPurchases
                // An empty stored list does nothing, and the last-query time is left unchanged.
                if (purchaseList.isNotEmpty()) {
                    for (userPurchase in purchaseList) {
                        val extras = buildPurchaseBundle(userPurchase)
                        // Purchase state 1 is purchased, 2 is pending
                        if (userPurchase.purchaseState == 1 &&
                            !userPurchase.isAcknowledged
                        ) {
                            GoogleAnalytics.logEvent("PURCHASE_ACKNOWLEDGE_STARTED", extras)
                            billingManager!!
                                .consume(
                                    userPurchase.purchaseToken,
                                )
                        } else if (userPurchase.purchaseState == 2) {
                            GoogleAnalytics.logEvent("PURCHASE_PENDING_QUERY_STARTED", extras)
                            shouldSync = true
                        } else {
                            // For purchases that are neither unacknowledged-purchased nor pending,
                            // a query is due when none has been recorded or the days since the
                            // last one exceed the remote cutoff. Example: with a cutoff of 7, a
                            // last query 8 days ago triggers a sync, and one 7 days ago does not.
                            val lastQueryTimeMillis =
                                PrefDao.getLong(this, "PREF_LAST_PURCHASE_QUERY_TIME")
                            var lastQueryTime: Calendar? = null
                            if (lastQueryTimeMillis > 0) {
                                lastQueryTime =
                                    CalendarUtils.calendarFromMillis(
                                        lastQueryTimeMillis,
                                    )
                            }

                            // Query again when no query was recorded or the configured interval has passed
                            if ((lastQueryTime == null) ||
                                (
                                    CalendarUtils.daysBetween(
                                        lastQueryTime,
                                        Calendar.getInstance(),
                                    ) > RemoteConfigHelper.getRefreshUserPurchaseCutoffDays()
                                    )
                            ) {
                                shouldSync = true
                                GoogleAnalytics.logEvent("PURCHASE_TIMED_QUERY_STARTED", extras)
                            }
                        }
                    }
                }

                // However many purchases asked for it, at most one query runs per call. The
                // timestamp is saved only when a query actually starts.
                if (shouldSync) {
                    billingManager!!.queryPurchases2()
                    PrefDao.putLong(
                        this,
                        "PREF_LAST_PURCHASE_QUERY_TIME",
                        Calendar.getInstance().timeInMillis,
                    )
                }
            }
        }
    }

    /**
     * Both outcomes redraw the counters, so the header reflects whatever data is stored even when
     * the sync fails.
     */
    private fun syncPurchases() {
        UserHelper.syncUserData(
            this,
            object : SyncCallback {
                override fun success() {
                    refreshScoreFromActivity(this@HomeActivity)
                }

                override fun failure() {
                    refreshScoreFromActivity(this@HomeActivity)
                }
            },
        )
    }

    /**
     * Builds analytics extras from a stored purchase: order id, purchase state as PURCHASED,
     * PENDING or UNSPECIFIED_STATE, and acknowledgement as YES or NO.
     */
    private fun buildPurchaseBundle(userPurchase: UserPurchase): Bundle {
        val extras = Bundle()
        extras.putString("order", userPurchase.orderId)
        extras.putString(
            "purchase_state",
            if (userPurchase.purchaseState == 1) {
                "PURCHASED"
            } else if (userPurchase.purchaseState == 2) {
                "PENDING"
            } else {
                "UNSPECIFIED_STATE"
            },
        )
        extras.putString("is_acknowledged", if (userPurchase.isAcknowledged) "YES" else "NO")
        return extras
    }

    /**
     * Logs each changed purchase that is already stored locally, and skips unknown order ids. When
     * the list has entries, the downsync flag is set to false and a user data sync runs. The
     * counters and ad views are refreshed in every case.
     */
    override fun onPurchasesChanged(purchases: List<Purchase?>?) {
        if (purchases != null && purchases.isNotEmpty()) {
            for (purchase in purchases) {
                if (purchase != null) {
                    val orderId: String = purchase.orderId
                    val userPurchase: UserPurchase? = UserPurchaseDao.findByOrderId(orderId)
                    if (userPurchase != null) {
                        val extras = buildPurchaseBundle(userPurchase)
                        GoogleAnalytics.logEvent("ON_PURCHASE_UPDATED", extras)
                    }
                }
            }
            PrefDao.putBoolean(
                this@HomeActivity,
                "PREF_ONE_TIME_USER_PURCHASE_DOWNSYNC_DONE",
                false,
            )
            syncPurchases()
        }
        refreshScoreAndAds()
    }

    /**
     * Loads product details only when the purchase popup is open and waiting. Otherwise they are
     * fetched the next time checkSubscriptionState runs.
     */
    override fun onBillingReady() {
        val subscriptionView = findViewById<FrameLayout>(ViewIds.popupView)
        if (subscriptionView.visibility == View.VISIBLE &&
            subscriptionView.findViewById<CardView>(ViewIds.cvSubscription) != null
        ) {
            queryInAppPurchases()
        }
    }

    /**
     * After a successful billing result (response code 0), purchases are queried again. A null
     * result or any other code does nothing.
     */
    override fun onBillingResult(billingResult: BillingResult?) {
        if (billingResult != null) {
            if (billingResult.responseCode == 0) {
                billingManager!!.queryPurchases2()
            }
        }
    }

    /**
     * Cancels the countdown but keeps the reference, which onResume reads as "the rewards popup
     * was open".
     */
    public override fun onPause() {
        findViewById<AdView>(ViewIds.adView).pause()
        if (rewardTimer != null) {
            rewardTimer?.cancel()
        }
        super.onPause()
    }

    public override fun onDestroy() {
        findViewById<AdView>(ViewIds.adView).destroy()
        super.onDestroy()
    }

    /**
     * Each resume redraws the counters, reconciles purchases, restores the rewards popup if it was
     * open, considers a startup popup, retries a failed rewarded load and syncs user data.
     */
    public override fun onResume() {
        super.onResume()

        findViewById<TextView>(ViewIds.tvUndoCount)
            .text = UserHelper.getUndoPointCount(this).toString()
        findViewById<TextView>(ViewIds.tvHintCount).text = UserHelper.getTotalHintPoints(this).toString()
        findViewById<AdView>(ViewIds.adView).resume()
        processPendingPurchases()
        // The rewards popup's countdown stopped at pause: show it again from the time left now
        if (rewardTimer != null) {
            showRewardsPopup()
        }
        // firstResume is passed before it is cleared, so only the first resume gets the
        // first-launch steps.
        showStartupPopup(firstResume)
        firstResume = false
        // A failed rewarded load is retried from attempt 0 on every resume. A pending or
        // successful load is left alone.
        if (rewardErrorCode != -1) {
            loadRewardedAd(0)
        }
        // Continue is shown only while a paused game is stored, so returning from a finished game
        // hides it.
        findViewById<TextView>(
            ViewIds.tvTab2,
        ).visibility = if (!PrefDao.hasPausedGame(this)) {
            View.GONE
        } else {
            View.VISIBLE
        }

        // Clears the sync listener before starting this screen's own sync, which reports back
        // through its callback instead.
        UserHelper.setSyncListener(null)
        syncPurchases()
    }

    /**
     * Closes all popup content through PopupHelper, with a fade by default. It also stops and
     * drops the rewards countdown, so a later resume does not reopen that popup.
     */
    private fun hidePopup(fade: Boolean = true) {
        if (rewardTimer != null) {
            rewardTimer?.cancel()
            rewardTimer = null
        }
        val activityPopupLayout = findViewById<FrameLayout>(ViewIds.popupView)
        PopupHelper.hidePopup(activityPopupLayout, fade)
    }

    /**
     * Static helpers that call the activity's private members for a passed-in instance. The
     * billing reply and the ad and popup callbacks use them.
     */
    companion object {
        /**
         * The billing reply may arrive on another thread. Posting to the main executor keeps the
         * view lookups and toasts on the UI thread.
         */
        private fun onProductsQueried(
            activity: HomeActivity,
            billingResult: BillingResult,
            skuDetailsList: List<SkuDetails>?
        ) {
            AppExecutors.mainExecutor.execute {
                handleProductsResult(billingResult, activity, skuDetailsList)
            }
        }

        /**
         * Handles the product query in three cases. A non-zero response closes the purchase popup
         * with an error only if it is still open. A non-empty list caches the "remove_ads" entry
         * and fills the popup. A null or empty list closes the popup and shows the error whether
         * or not it is open.
         */
        private fun handleProductsResult(
            billingResult: BillingResult,
            activity: HomeActivity,
            skuDetailsList: List<SkuDetails>?
        ) {
            if (billingResult.responseCode != 0) {
                val subscriptionView = activity.findViewById<FrameLayout>(ViewIds.popupView)
                if (subscriptionView.visibility == View.VISIBLE &&
                    subscriptionView.findViewById<CardView>(ViewIds.cvSubscription) !=
                    null
                ) {
                    hidePopupFromActivity(activity, true)
                    Toast
                        .makeText(
                            activity,
                            activity.resources.getString(R.string.purchase_error),
                            Toast.LENGTH_SHORT,
                        ).show()
                }
            } else if (skuDetailsList != null && skuDetailsList.isNotEmpty()) {
                // Only the entry whose sku equals "remove_ads" is kept. If there are duplicates,
                // the last one wins, and other entries are ignored.
                for (details in skuDetailsList) {
                    if (details.sku == "remove_ads") {
                        activity.removeAdsSku = details
                    }
                }
                val subscriptionView = activity.findViewById<FrameLayout>(ViewIds.popupView)
                if (subscriptionView.visibility == View.VISIBLE &&
                    subscriptionView.findViewById<CardView>(ViewIds.cvSubscription) !=
                    null
                ) {
                    activity.showProductDetails()
                }
            } else {
                hidePopupFromActivity(activity, true)
                Toast
                    .makeText(
                        activity,
                        activity.resources.getString(R.string.purchase_error),
                        Toast.LENGTH_SHORT,
                    ).show()
            }
        }

        private fun hidePopupFromActivity(
            activity: HomeActivity,
            fade: Boolean
        ) {
            activity.hidePopup(fade)
        }

        /**
         * Passes the attempt number through unchanged, so callers decide whether the retry count
         * restarts at 0 or continues.
         */
        private fun loadRewardedAdWithRetry(activity: HomeActivity, retry: Int) {
            activity.loadRewardedAd(retry)
        }

        private fun showRewardedAdFromActivity(activity: HomeActivity) {
            activity.showRewardedAd()
        }

        private fun showRewardsPopupFromActivity(activity: HomeActivity) {
            activity.showRewardsPopup()
        }

        private fun showSettingsFromActivity(activity: HomeActivity) {
            activity.showSettingsPopup()
        }

        private fun showRewardLoaderFromActivity(activity: HomeActivity) {
            activity.showRewardLoader()
        }

        private fun refreshScoreFromActivity(activity: HomeActivity) {
            activity.refreshScoreAndAds()
        }

        private fun checkSubscriptionFromActivity(activity: HomeActivity) {
            activity.checkSubscriptionState()
        }
    }
}
