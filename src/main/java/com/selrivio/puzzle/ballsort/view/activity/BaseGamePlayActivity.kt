/*
 * Base class for game-play screens: it sets up the shared game layout, the banner and interstitial
 * ads, the leave-game popup and the keep-screen-on flag, then hands control to a subclass. In
 * onCreate the layout must be set first, because every later step looks up views in it; the
 * subclass's onGameReady runs about 100 ms later. The interstitial ad is loaded into
 * interstitialAd, cleared once it is shown, and when it closes or fails to show, onAdDismissed
 * receives resultIndex. The banner AdView is paused, resumed and destroyed along with the
 * activity.
 */
package com.selrivio.puzzle.ballsort.view.activity

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import com.selrivio.puzzle.ballsort.R
import com.selrivio.puzzle.ballsort.ViewIds
import com.selrivio.puzzle.ballsort.helper.ads.AdHelper
import com.selrivio.puzzle.ballsort.helper.analytics.GoogleAnalytics
import com.selrivio.puzzle.ballsort.util.AppLogger
import com.selrivio.puzzle.ballsort.board.GamePlayEvents
import com.selrivio.puzzle.ballsort.view.utils.PopupHelper
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd

abstract class BaseGamePlayActivity : ImmersiveActivity() {
    /**
     * Assigned by inflateGameLeaveView during onCreate; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var gameLeaveView: View
    var gameState: GamePlayEvents? = null
    private var nativeAd: NativeAd? = null
    /**
     * Holds a loaded interstitial until it is shown; null while loading, after a failed load, or
     * once the ad has opened.
     */
    var interstitialAd: InterstitialAd? = null
    /**
     * Forwarded to onAdDismissed when the interstitial closes or fails to show, so it has to be
     * set before the ad is shown; it stays -1 until something assigns it.
     */
    var resultIndex: Int = -1

    /**
     * Called once, from a callback posted on the game container about 100 ms after onCreate.
     */
    abstract fun onGameReady()
    abstract fun onAdDismissed(resultIndex: Int)

    private fun onPopupClicked(view: View?) {
    }

    fun setupGameLeavePopup() {
    }

    private fun keepScreenOn() {
        try {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } catch (e: Exception) {
            AppLogger.logError(PuzzleGamePlayActivity::class.java.simpleName, e)
        }
    }

    /**
     * Requests the banner first, then the interstitial; if createAdRequest returns null, only the
     * banner request has been made.
     */
    private fun loadInterstitialAd() {
        try {
            val adView = findViewById<AdView>(ViewIds.adView)
            AdHelper.loadBannerAd(
                adView,
                BaseGamePlayActivity::class.java.simpleName,
            )
            val adRequest = AdHelper.createAdRequest() ?: return
            InterstitialAd.load(
                this,
                resources.getString(R.string.full_screen_ad_unit_id),
                adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        // A failed load leaves nothing to show, and no new load is started here.
                        interstitialAd = null
                    }

                    override fun onAdLoaded(ad: InterstitialAd) {
                        interstitialAd = ad
                        GoogleAnalytics.logEventWithCategory(
                            "GamePlayScreen_Interstitial_onAdLoaded",
                            "GamePlayScreen",
                            "GamePlayScreen_Interstitial_onAdLoaded",
                            "GamePlayScreen_Interstitial_onAdLoaded",
                        )
                        // The callback is attached to the freshly loaded ad so that its close and
                        // show-failure events reach onAdDismissed.
                        interstitialAd?.setFullScreenContentCallback(
                            object : FullScreenContentCallback() {
                                override fun onAdDismissedFullScreenContent() {
                                    GoogleAnalytics.logEventWithCategory(
                                        "GamePlayScreen_Interstitial_onAdClosed",
                                        "GamePlayScreen",
                                        "GamePlayScreen_Interstitial_onAdClosed",
                                        "GamePlayScreen_Interstitial_onAdClosed",
                                    )
                                    // The next interstitial is requested only after the current
                                    // one closes, so at most one load runs from this path at a
                                    // time.
                                    onAdDismissed(resultIndex)
                                    loadInterstitialAd()
                                }

                                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                    // A show failure still continues the game through
                                    // onAdDismissed, but unlike a normal close it does not request
                                    // a new ad.
                                    onAdDismissed(resultIndex)
                                }

                                override fun onAdShowedFullScreenContent() {
                                    GoogleAnalytics.logEventWithCategory(
                                        "GamePlayScreen_Interstitial_onAdOpened",
                                        "GamePlayScreen",
                                        "GamePlayScreen_Interstitial_onAdOpened",
                                        "GamePlayScreen_Interstitial_onAdOpened",
                                    )
                                    // An interstitial instance can be shown only once, so the
                                    // reference is dropped as soon as it opens.
                                    interstitialAd = null
                                }
                            },
                        )
                    }
                },
            )
        } catch (e: Exception) {
            AppLogger.logError(PuzzleGamePlayActivity::class.java.simpleName, e)
        }
    }

    private fun startGameAfterLayout() {
        onGameReady()
    }

    private fun showResultStatus(resultView: View) {
        resultView.findViewById<ImageView>(ViewIds.resultStatus).visibility = View.VISIBLE
        // Passing 0 makes the status image grow on both axes from nothing to full size.
        animateResultView(resultView.findViewById<ImageView>(ViewIds.resultStatus), 0)
    }

    fun hidePopup(shouldResetState: Boolean = true) {
        val popupView = findViewById<FrameLayout>(ViewIds.popupView)
        PopupHelper.hidePopup(popupView, shouldResetState)
    }

    fun clearKeepScreenOn() {
        try {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } catch (e: Exception) {
            AppLogger.logError(PuzzleGamePlayActivity::class.java.simpleName, e)
        }
    }

    /**
     * Waits 500 ms before revealing and animating the result status image.
     */
    fun scaleFinalView(resultView: View) {
        resultView.postDelayed(
            {
                showResultStatus(resultView)
            },
            500,
        )
    }

    /**
     * X always scales from 0 to 1 and Y from fromScaleY to 1, together over 200 ms; for example,
     * fromScaleY = 1 keeps the height fixed while the width grows.
     */
    fun animateResultView(view: View, fromScaleY: Int) {
        val resultViewScaleY = ObjectAnimator.ofFloat(view, "scaleY", fromScaleY.toFloat(), 1f)
        val resultViewScaleX = ObjectAnimator.ofFloat(view, "scaleX", 0f, 1f)
        AnimatorSet().apply {
            playTogether(resultViewScaleX, resultViewScaleY)
            duration = 200
            start()
        }
    }

    fun inflateGameLeaveView() {
        // The popup container is used only for layout params (attachToRoot is false), so the view
        // is not shown until some code adds it.
        gameLeaveView =
            layoutInflater.inflate(
                R.layout.game_play_action_popup_with_ad,
                findViewById<FrameLayout>(ViewIds.popupView),
                false,
            )
        setupGameLeavePopup()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.game_play)

        loadInterstitialAd()
        inflateGameLeaveView()
        keepScreenOn()

        findViewById<FrameLayout>(ViewIds.popupView).setOnClickListener {
            onPopupClicked(it)
        }

        // Delaying onGameReady by 100 ms gives the first layout pass time to run before the game
        // starts.
        findViewById<FrameLayout>(ViewIds.gameContainer).postDelayed({
            startGameAfterLayout()
        }, 100)
    }

    override fun onDestroy() {
        // Releases the banner and native ad before super.onDestroy tears down the activity.
        findViewById<AdView>(ViewIds.adView).destroy()
        nativeAd?.destroy()
        clearKeepScreenOn()
        super.onDestroy()
    }

    override fun onPause() {
        // The banner is paused before the activity pauses and resumed only after it resumes.
        findViewById<AdView>(ViewIds.adView).pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        findViewById<AdView>(ViewIds.adView).resume()
    }
}
