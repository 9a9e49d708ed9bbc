/*
 * Holds view ids under the names the code reads them by: each val is the generated R.id constant
 * for one view, so a lookup by either name finds the same view. Most names match their id, but
 * some differ from it, and two names share one id.
 */
package com.selrivio.puzzle.ballsort

/**
 * The view ids that the code reads through ViewIds. A view that is also read through R.id has the
 * same id under both names.
 */
object ViewIds {
    val adView = R.id.adView
    val boardForegroundView = R.id.boardForegroundView
    val boardView = R.id.boardView
    val btnSettingClose = R.id.btnSettingClose
    val clAppUpdateRoot = R.id.clAppUpdateRoot
    val clDiamondAndCoins = R.id.clDiamondAndCoins
    val clFeedbackRoot = R.id.clFeedbackRoot
    val clMoreGamesRoot = R.id.clMoreGamesRoot
    val clRateRoot = R.id.clRateRoot
    val clRemoveAdsRoot = R.id.clRemoveAdsRoot
    val clRewardPopupRoot = R.id.clRewardPopupRoot
    val clSettingsPopupRoot = R.id.clSettingsPopupRoot
    val cl_stars = R.id.cl_stars
    val countdownText = R.id.countdownText
    val cvRate = R.id.cvRate
    val cvSubscription = R.id.cvSubscription
    val cv_puzzle = R.id.cv_puzzle
    /**
     * The four difficulty tab names point at the tvEasy, tvMedium, tvHard and tvExpert ids, so
     * renaming those ids in a layout needs a change here too.
     */
    val easyTab = R.id.tvEasy
    val etFeedback = R.id.etFeedback
    val etName = R.id.etName
    val expertTab = R.id.tvExpert
    /**
     * gameContainer is game_frame, the frame that takes the board's touch events in GameTest.
     */
    val gameContainer = R.id.game_frame
    val groupSubscriptionDetails = R.id.groupSubscriptionDetails
    val hardTab = R.id.tvHard
    val ivAppUpdateClose = R.id.ivAppUpdateClose
    val ivMoreGamesClose = R.id.ivMoreGamesClose
    val ivMoreGamesIcon = R.id.ivMoreGamesIcon
    val ivRateClose = R.id.ivRateClose
    val ivRateUs = R.id.ivRateUs
    val ivRemoveAdsClose = R.id.ivRemoveAdsClose
    val ivRewardsClose = R.id.ivRewardsClose
    val ivShare = R.id.ivShare
    val ivShop = R.id.ivShop
    val ivSound = R.id.ivSound
    val ivSubscriptionClose = R.id.ivSubscriptionClose
    val ivWatchAd = R.id.ivWatchAd
    val iv_Lock = R.id.iv_Lock
    val mediumTab = R.id.tvMedium
    /**
     * pbLoader is progress_loader, a separate view from pbSubscriptionLoader below.
     */
    val pbLoader = R.id.progress_loader
    val pbSubscriptionLoader = R.id.pbSubscriptionLoader
    /**
     * popupView is overlay_frame, the frame that popups are found in and that HidePopupListener
     * empties and hides once a popup has shrunk.
     */
    val popupView = R.id.overlay_frame
    val progressBar = R.id.progressBar
    /**
     * puzzlesRecycler and recyclerView both hold rvPuzzles, so either name reaches the same list.
     */
    val puzzlesRecycler = R.id.rvPuzzles
    val recyclerView = R.id.rvPuzzles
    val resultStatus = R.id.resultStatus
    val rootLayout = R.id.rootLayout
    /**
     * star_01 to star_03 and star_1 to star_3 are six distinct ids, not aliases of each other.
     */
    val star_01 = R.id.star_01
    val star_02 = R.id.star_02
    val star_03 = R.id.star_03
    val star_1 = R.id.star_1
    val star_2 = R.id.star_2
    val star_3 = R.id.star_3
    val tvAppUpdateCTA = R.id.tvAppUpdateCTA
    val tvAskMeLaterCTA = R.id.tvAskMeLaterCTA
    val tvDailyReward = R.id.tvDailyReward
    val tvFeedbackCTA = R.id.tvFeedbackCTA
    val tvFeedbackUsCTA = R.id.tvFeedbackUsCTA
    val tvHintCount = R.id.tvHintCount
    val tvMoreGamesCTA = R.id.tvMoreGamesCTA
    val tvMoreGamesDesc = R.id.tvMoreGamesDesc
    val tvMoreGamesTitle = R.id.tvMoreGamesTitle
    val tvPrivacyPolicy = R.id.tvPrivacyPolicy
    val tvPurchaseCTA = R.id.tvPurchaseCTA
    val tvRateUsCTA = R.id.tvRateUsCTA
    val tvRemoveAdsBenefits = R.id.tvRemoveAdsBenefits
    val tvRemoveAdsCTA = R.id.tvRemoveAdsCTA
    val tvRewardPoints = R.id.tvRewardPoints
    val tvRewardTimer = R.id.tvRewardTimer
    val tvSubscriptionInfo = R.id.tvSubscriptionInfo
    val tvSubscriptionPrice = R.id.tvSubscriptionPrice
    val tvSubscriptionTitle = R.id.tvSubscriptionTitle
    val tvTab1 = R.id.tvTab1
    val tvTab2 = R.id.tvTab2
    val tvTab3 = R.id.tvTab3
    val tvTab4 = R.id.tvTab4
    val tvUndoCount = R.id.tvUndoCount
    val tvWatchAdCTA = R.id.tvWatchAdCTA
    val tv_title = R.id.tv_title
}
