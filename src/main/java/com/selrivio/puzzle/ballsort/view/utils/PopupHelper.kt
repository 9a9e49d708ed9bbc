/*
 * Builds the game's popups and starts Play in-app update and review requests. The popups are
 * rate-us with a feedback form, cross-promotion of other games, app update and remove-ads. The
 * eligibility methods that return Boolean read stored preferences and remote config, then clear
 * popupRoot, inflate a layout into it, wire clicks to private handlers and animate it in,
 * returning true only when a popup was added. Each handler first plays ClickHandler.animateBounce
 * on its button and does its work in that bounce's callback. Show times, display counts and flags
 * go to PrefDao, where later checks read them to throttle repeats. Most handlers call the caller's
 * Callback with 0, the remove-ads CTA passes 1, and the app update handlers call hidePopup
 * themselves.
 */
package com.selrivio.puzzle.ballsort.view.utils

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.IntentSender
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout

import com.selrivio.puzzle.ballsort.R
import com.selrivio.puzzle.ballsort.ViewIds
import com.selrivio.puzzle.ballsort.remoteconfig.RemoteConfigHelper
import com.selrivio.puzzle.ballsort.database.PrefDao
import com.selrivio.puzzle.ballsort.database.PuzzleRepository
import com.selrivio.puzzle.ballsort.database.UserPurchaseDao
import com.selrivio.puzzle.ballsort.helper.analytics.GoogleAnalytics
import com.selrivio.puzzle.ballsort.util.AppExecutors
import com.selrivio.puzzle.ballsort.util.AppLogger
import com.selrivio.puzzle.ballsort.util.CalendarUtils
import com.selrivio.puzzle.ballsort.util.ImageDownloader
import com.selrivio.puzzle.ballsort.util.StoreLauncher
import com.selrivio.puzzle.ballsort.model.AppUpdateSection
import com.selrivio.puzzle.ballsort.model.Callback
import com.selrivio.puzzle.ballsort.model.FeedbackData
import com.selrivio.puzzle.ballsort.model.MoreGameHolder
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.gms.tasks.Task
import com.google.firebase.database.FirebaseDatabase

import java.util.Calendar

/**
 * A singleton, so the two review fields below are process-wide state shared by every caller and
 * every activity.
 */
object PopupHelper {
    /**
     * Holds the ReviewInfo obtained by requestReviewInfo or supplied through setReviewInfo;
     * launchReviewFlow does nothing while it is null.
     */
    private var reviewInfo: ReviewInfo? = null
    /**
     * True from the moment requestReviewInfo starts a request until its completion listener runs;
     * showRatePopupIfEligible treats a pending request like an available ReviewInfo.
     */
    private var reviewFlowPending = false


    // The in-app review flow is currently disabled.
    private fun isReviewSupported(context: Context): Boolean {
        return false
    }

    /**
     * Completion listener for requestReviewFlow; clears the pending flag on both success and
     * failure, but stores the result only on success, so a failed request leaves any earlier
     * ReviewInfo in place.
     */
    private fun onReviewInfoReady(task: Task<ReviewInfo>) {
       reviewFlowPending = false
        if (task.isSuccessful) {
           this.reviewInfo = task.result
        }
    }

    /**
     * Uses the cached ReviewInfo with a fresh ReviewManager for the given activity; when nothing
     * is cached the call returns without side effects.
     */
    private fun launchReviewFlow(activity: Activity) {
        reviewInfo?.let { reviewInfo ->
            ReviewManagerFactory.create(activity)
                .launchReviewFlow(activity, reviewInfo)
                .addOnCompleteListener { onReviewFlowFinished(activity,it) }
        }
    }

    /**
     * Runs when the launched review flow completes, whatever the task's outcome, and records the
     * rate as given plus the moment it happened.
     */
    private fun onReviewFlowFinished(
        activity: Activity,
        task: Task<Void>
    ) {
        // PREF_RATE_GIVEN later lengthens the rate popup cool-down in showRatePopupIfEligible from
        // more than 2 days to more than 7.
        PrefDao.putBoolean(activity, "PREF_RATE_GIVEN", true)
        PrefDao.putLong(
            activity, "PREF_IN_APP_RATE_GIVEN_TIME",
            Calendar.getInstance().timeInMillis
        )
    }

    /**
     * Handler for the rate-us button: after the bounce it opens the store page for this app's own
     * package, reports 0 to the caller and marks the rate as given.
     */
    private fun onRateUsCtaClick(
        popupView: View,
        context: Context,
        callback: Callback,
        source: String,
        view: View
    ) {
        // The work sits inside the bounce callback, so it runs only after animateBounce invokes
        // it, not at the moment of the tap.
        ClickHandler.animateBounce(popupView.findViewById<TextView>(ViewIds.tvRateUsCTA), context, object : Callback {
            override fun call(vararg params: Any) {
                StoreLauncher.openStorePage(context, context.packageName)
                callback.call(0)
                PrefDao.putBoolean(context, "PREF_RATE_GIVEN", true)
                GoogleAnalytics.logSelectContent(
                    "AppRateNudgeClick",
                    "AppRateNudgeClick",
                    "AppRateNudgeClick_$source"
                )
            }
        },)
    }

    /**
     * Replaces the feedback button's behaviour when showRatePopup finds a rate already given. It
     * reports 0 and sets PREF_ALREADY_RATED, which makes showRatePopupIfEligible return false on
     * every later call.
     */
    private fun onAlreadyRatedCtaClick(
        popupView: View,
        context: Context,
        callback: Callback,
        source: String,
        view: View
    ) {
        ClickHandler.animateBounce(popupView.findViewById<TextView>(ViewIds.tvFeedbackUsCTA), context, object : Callback {
            override fun call(vararg params: Any) {
                callback.call(0)
                PrefDao.putBoolean(context, "PREF_ALREADY_RATED", true)
                GoogleAnalytics.logSelectContent(
                    "AppRateNudgeAlreadyRatedClick",
                    "AppRateNudgeAlreadyRatedClick",
                    "AppRateNudgeAlreadyRatedClick$source"
                )
            }
        },)
    }

    /**
     * Does not close the popup or call the caller's callback; it only swaps the rate panel for the
     * feedback form inside the same popup view.
     */
    private fun onFeedbackCtaClick(
        popupView: View,
        context: Context,
        source: String,
        view: View
    ) {
        ClickHandler.animateBounce(popupView.findViewById<TextView>(ViewIds.tvFeedbackUsCTA), context, object : Callback {
            override fun call(vararg params: Any) {
                // The two roots are toggled as a pair so that exactly one panel shows; INVISIBLE
                // rather than GONE keeps the rate panel's space in the layout.
                popupView.findViewById<ConstraintLayout>(ViewIds.clFeedbackRoot).visibility = View.VISIBLE
                popupView.findViewById<ConstraintLayout>(ViewIds.clRateRoot).visibility = View.INVISIBLE
                GoogleAnalytics.logSelectContent(
                    "AppRateNudgeFeedbackClick",
                    "AppRateNudgeFeedbackClick",
                    "AppRateNudgeFeedbackClick_$source"
                )
            }
        },)
    }

    /**
     * Submits the feedback form. An empty or null feedback text only shows a toast and leaves the
     * popup open. Otherwise the data is saved in the background, the caller gets 0, and
     * PREF_FEEDBACK_GIVEN is set, which moves the rate popup cool-down to more than 7 days.
     */
    private fun onSubmitFeedbackClick(
        popupView: View,
        context: Context,
        callback: Callback,
        source: String,
        view: View
    ) {
        ClickHandler.animateBounce(popupView.findViewById<TextView>(ViewIds.tvFeedbackCTA), context, object : Callback {
            override fun call(vararg params: Any) {
                if (popupView.findViewById<EditText>(ViewIds.etFeedback).text != null
                    && popupView.findViewById<EditText>(ViewIds.etFeedback).text.toString().isNotEmpty()
                ) {
                    // The name is optional: if the name field has no text, the empty default is
                    // sent with the feedback.
                    var name = ""
                    if (popupView.findViewById<EditText>(ViewIds.etName).text != null) {
                        name = popupView.findViewById<EditText>(ViewIds.etName).text.toString()
                    }
                    val feedbackData = FeedbackData(
                        name, popupView.findViewById<EditText>(ViewIds.etFeedback).text.toString()
                    )
                    // Fire-and-forget: the caller is notified and the flag set without waiting for
                    // the database write, so a failed write is only logged.
                    submitFeedbackAsync(feedbackData)
                    callback.call(0)
                    GoogleAnalytics.logSelectContent(
                        "AppRateNudgeFeedbackSubmitClick",
                        "AppRateNudgeFeedbackSubmitClick",
                        "AppRateNudgeFeedbackSubmitClick_$source"
                    )
                    PrefDao.putBoolean(context, "PREF_FEEDBACK_GIVEN", true)
                } else {
                    Toast.makeText(
                        context,
                        context.resources.getString(R.string.input_your_feedback),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        },)
    }

    /**
     * Close button of the rate popup; reports 0 and logs the click without touching any
     * preference, so the normal cool-down from the recorded show time applies.
     */
    private fun onRateCloseClick(
        popupView: View,
        context: Context,
        callback: Callback,
        source: String,
        view: View
    ) {
        ClickHandler.animateBounce(popupView.findViewById<ImageView>(ViewIds.ivRateClose), context, object : Callback {
            override fun call(vararg params: Any) {
                callback.call(0)
                GoogleAnalytics.logSelectContent(
                    "AppRateNudgeCloseClick",
                    "AppRateNudgeCloseClick",
                    "AppRateNudgeCloseClick_$source"
                )
            }
        },)
    }

    /**
     * Same effect as the close button apart from the analytics label: the caller gets 0 and no
     * preference changes.
     */
    private fun onAskMeLaterClick(
        popupView: View,
        context: Context,
        callback: Callback,
        source: String,
        view: View
    ) {
        ClickHandler.animateBounce(popupView.findViewById<TextView>(ViewIds.tvAskMeLaterCTA), context, object : Callback {
            override fun call(vararg params: Any) {
                callback.call(0)
                GoogleAnalytics.logSelectContent(
                    "AppRateNudgeAskMeLaterClick",
                    "AppRateNudgeAskMeLaterClick",
                    "AppRateNudgeAskMeLaterClick_$source"
                )
            }
        },)
    }

    /**
     * Slides the rate card up from below its own position. It is invoked through post in
     * showRatePopup, so the height is read after layout rather than at inflation, when it would
     * still be zero.
     */
    private fun animateRateCardIn(popupView: View) {
        val card = popupView.findViewById<CardView>(ViewIds.cvRate)
        // The start offset is set before the card becomes visible, so the card never shows for a
        // frame at its resting place before the animation begins.
        card.translationY = card.height.toFloat()
        card.visibility = View.VISIBLE

        val animator = ObjectAnimator.ofFloat(
            popupView.findViewById<CardView>(ViewIds.cvRate),
            "translationY",
            card.height.toFloat(),
            0f
        )
        animator.duration = 300 // ms
        animator.start()
    }

    /**
     * Moves the Firebase write off the calling thread, which is the UI thread when it is reached
     * from a click handler.
     */
    private fun submitFeedbackAsync(feedbackData: FeedbackData) {
        AppExecutors.cachedExecutor.execute {
            saveFeedbackToDatabase(feedbackData)
        }
    }

    /**
     * Stores one feedback record under a new child of feedback_data and logs the child key to
     * analytics. Any exception, including a null key, is caught and logged, so a failure never
     * reaches the caller.
     */
    private fun saveFeedbackToDatabase(feedbackData: FeedbackData) {
        try {
            val firebaseDatabase = FirebaseDatabase.getInstance()
            val dbReference = firebaseDatabase.getReference("feedback_data")
            // push() creates a new unique child key locally, so repeated submissions each get
            // their own record instead of overwriting one another.
            val feedbackKey = dbReference.push().key!!
            dbReference.child(feedbackKey).setValue(feedbackData)
            val bundle = Bundle()
            bundle.putString("feedback_key", feedbackKey)
            GoogleAnalytics.logEvent(
                "AppRateFeedbackSubmitted", bundle
            )
        } catch (e: Exception) {
            AppLogger.logError(PopupHelper::class.java.simpleName, e)
        }
    }

    /**
     * CTA of the cross-promotion popup; logs the last dot-separated part of the promoted package,
     * e.g. a.b.game gives MGCTAClick_game, reports 0, then opens the store page of that package.
     */
    private fun onMoreGamesCtaClick(
        popupView: View,
        context: Context,
        moreGameData: MoreGameHolder,
        callback: Callback,
        view: View
    ) {
        ClickHandler.animateBounce(popupView.findViewById<TextView>(ViewIds.tvMoreGamesCTA), context, object : Callback {
            override fun call(vararg params: Any) {
                // Throws if the promoted game has no package name; showMoreGamesPopup already
                // dereferences the same field before this popup can appear.
                val moreGame = moreGameData.packageName!!
                GoogleAnalytics.logSelectContent(
                    "MoreGamePopUp",
                    "MoreGameCTAClicked",
                    "MGCTAClick_" + moreGame.split(".").last()
                )
                callback.call(0)
                StoreLauncher.openStorePage(context, moreGameData.packageName)
            }
        },)
    }

    /**
     * Close button of the cross-promotion popup; logs the same package suffix as the CTA and
     * reports 0 without opening the store.
     */
    private fun onMoreGamesCloseClick(
        popupView: View,
        context: Context,
        moreGameData: MoreGameHolder,
        callback: Callback,
        view: View
    ) {
        ClickHandler.animateBounce(popupView.findViewById<ImageView>(ViewIds.ivMoreGamesClose), context, object : Callback {
            override fun call(vararg params: Any) {
                val moreGame = moreGameData.packageName!!
                GoogleAnalytics.logSelectContent(
                    "MoreGamePopUp",
                    "MoreGameCloseClicked",
                    "MGCloseClick_" + moreGame.split(".").last()
                )
                callback.call(0)
            }
        },)
    }

    /**
     * Shared entry animation for the scale-in popups: the view grows from 30 % to full size over
     * 200 ms.
     */
    fun animatePopupIn(popupView: View) {
        popupView.setScaleX(0.3f)
        popupView.setScaleY(0.3f)
        popupView.setVisibility(View.VISIBLE)
        // The listener is cleared because a ViewPropertyAnimator keeps its listener between
        // animations. Without this, a HidePopupListener left by hidePopup on the same view would
        // also fire when the entry animation ends.
        popupView.animate().scaleX(1f)
            .scaleY(1f).setDuration(200).setListener(null)
    }

    /**
     * The app update popup has no caller callback; its CTA hides the popup with animation and then
     * opens the store page for this app's own package.
     */
    private fun onAppUpdateCtaClick(
        popupView: View,
        context: Context,
        popupRoot: ViewGroup,
        view: View
    ) {
        ClickHandler.animateBounce(
            popupView.findViewById<TextView>(ViewIds.tvAppUpdateCTA),
            context,
            object : Callback {
                override fun call(vararg params: Any) {
                    GoogleAnalytics.logSelectContent(
                        "PopupAppUpdateCTAClick",
                        "PopupAppUpdateCTAClick",
                        "PopupAppUpdateCTAClick"
                    )
                    hidePopup(popupRoot, true)
                    StoreLauncher.openStorePage(context, context.packageName)
                }
            },
        )
    }

    /**
     * Dismisses the app update popup with the animated hidePopup path and logs the dismissal; no
     * preference is written, so showAppUpdatePopup will show it again on its next call.
     */
    private fun onAppUpdateCloseClick(
        popupView: View,
        context: Context,
        popupRoot: ViewGroup,
        view: View
    ) {
        ClickHandler.animateBounce(popupView.findViewById<ImageView>(ViewIds.ivAppUpdateClose), context, object : Callback {
            override fun call(vararg params: Any) {
                GoogleAnalytics.logSelectContent(
                    "PopupAppUpdateDismissClick",
                    "PopupAppUpdateDismissClick",
                    "PopupAppUpdateDismissClick"
                )
                hidePopup(popupRoot, true)
            }
        },)
    }

    /**
     * Success listener for the AppUpdateInfo request from checkInAppUpdate; acts only when Play
     * reports UPDATE_AVAILABLE and prefers an immediate update over a flexible one.
     */
    private fun onUpdateInfoLoaded(
        updateManager: AppUpdateManager,
        activity: Activity,
        updateRetryCount: String,
        appUpdateInfo: AppUpdateInfo
    ) {
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
            if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                // Request the update.
                try {
                    // The retry counter and timestamp are written only if starting the flow does
                    // not throw. A SendIntentException skips both, so the attempt does not count
                    // against the retry limit.
                    updateManager.startUpdateFlowForResult(
                        appUpdateInfo, AppUpdateType.IMMEDIATE,
                        activity, 9010
                    )
                    // Increments the per-target-version counter whose key checkInAppUpdate built;
                    // once it reaches the remote retry limit, checkInAppUpdate stops asking.
                    PrefDao.putInt(
                        activity, updateRetryCount, PrefDao.getInt(
                            activity,
                            updateRetryCount,
                            0
                        ) + 1
                    )
                    // This timestamp enforces checkInAppUpdate's one-day gap between update
                    // prompts.
                    PrefDao.putLong(
                        activity,
                        "pref_inapp_update_popup_shown_time",
                        Calendar.getInstance().timeInMillis
                    )
                } catch (e: IntentSender.SendIntentException) {
                    AppLogger.logError(PopupHelper::class.java.simpleName, e)
                }
            } else if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                try {
                    updateManager.startUpdateFlowForResult(
                        appUpdateInfo, AppUpdateType.FLEXIBLE, activity,
                        9011
                    )
                    PrefDao.putInt(
                        activity, updateRetryCount, PrefDao.getInt(
                            activity,
                            updateRetryCount,
                            0
                        ) + 1
                    )
                    PrefDao.putLong(
                        activity,
                        "pref_inapp_update_popup_shown_time",
                        Calendar.getInstance().timeInMillis
                    )
                } catch (e: IntentSender.SendIntentException) {
                    AppLogger.logError(PopupHelper::class.java.simpleName, e)
                }
            }
        }
    }

    /**
     * The only handler that reports 1, letting the caller tell the buy action apart from a
     * dismissal; the popup itself stays in place for the caller to handle.
     */
    private fun onRemoveAdsCtaClick(
        popupView: View,
        context: Context,
        callback: Callback,
        view: View
    ) {
        ClickHandler.animateBounce(popupView.findViewById<TextView>(ViewIds.tvRemoveAdsCTA), context, object : Callback {
            override fun call(vararg params: Any) {
                GoogleAnalytics.logSelectContent(
                    "PopupRemoveAdsCTAClick",
                    "PopupRemoveAdsCTAClick",
                    "PopupRemoveAdsCTAClick"
                )
                callback.call(1)
            }
        },)
    }

    /**
     * Dismissal of the remove-ads popup; reports 0, while the show time already stored by
     * showRemoveAdsPopup governs the next display.
     */
    private fun onRemoveAdsCloseClick(
        popupView: View,
        context: Context,
        callback: Callback,
        view: View
    ) {
        ClickHandler.animateBounce(popupView.findViewById<ImageView>(ViewIds.ivRemoveAdsClose), context, object : Callback {
            override fun call(vararg params: Any) {
                GoogleAnalytics.logSelectContent(
                    "PopupRemoveAdsDismissClick",
                    "PopupRemoveAdsDismissClick",
                    "PopupRemoveAdsDismissClick"
                )
                callback.call(0)
            }
        },)
    }

    /**
     * Starts an asynchronous review request and marks it pending. When isReviewSupported reports
     * false, it only clears the pending flag and returns before any ReviewManager is created.
     */
    fun requestReviewInfo(context: Context) {
        if (!isReviewSupported(context)) {
            reviewFlowPending = false
            return
        }
        reviewFlowPending = true
        ReviewManagerFactory.create(context).requestReviewFlow().addOnCompleteListener { onReviewInfoReady(it) }
    }

    /**
     * Lets other code replace the cached ReviewInfo directly; passing null makes launchReviewFlow
     * a no-op until a new one arrives.
     */
    fun setReviewInfo(reviewInfo: ReviewInfo?) {
       this.reviewInfo = reviewInfo
    }

    /**
     * Lets other code set the pending flag directly, which feeds the review branch of
     * showRatePopupIfEligible.
     */
    fun setReviewFlowPending(pending: Boolean) {
        this.reviewFlowPending = pending
    }

    /**
     * Shows the rate popup without any eligibility check. Callers such as showRatePopupIfEligible
     * must do their own throttling, and this method records no show time itself. The source string
     * tags every analytics event and selects the second button's behaviour.
     */
    fun showRatePopup(
        context: Context,
        popupRoot: ViewGroup,
        source: String,
        callback: Callback
    ) {
        GoogleAnalytics.logSelectContent(
            "AppRatePopupShown", "AppRatePopupShown",
            "AppRatePopupShown_$source"
        )
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popUpView = layoutInflater.inflate(R.layout.rate_popup, popupRoot, false)
        // The name field is hidden, so in this popup the feedback form collects only the feedback
        // text.
        popUpView.findViewById<EditText>(ViewIds.etName).visibility = View.GONE
        // The card starts invisible and is revealed by animateRateCardIn, so it does not flash at
        // full position before sliding in.
        popUpView.findViewById<CardView>(ViewIds.cvRate).visibility = View.INVISIBLE
        popUpView.findViewById<ConstraintLayout>(ViewIds.clRateRoot).visibility = View.VISIBLE
        popUpView.findViewById<ConstraintLayout>(ViewIds.clFeedbackRoot).visibility = View.INVISIBLE
        popUpView.findViewById<TextView>(ViewIds.tvRateUsCTA).setOnClickListener { view ->
            onRateUsCtaClick(popUpView, context, callback, source, view)
        }
        // The already-rated variant applies only when a rate was recorded and the popup was not
        // opened from the btnRate source. Opening it from btnRate always offers the feedback form,
        // even after rating.
        if (PrefDao.getBoolean(context, "PREF_RATE_GIVEN")
            && source != "btnRate"
        ) {
            popUpView.findViewById<TextView>(ViewIds.tvFeedbackUsCTA).text =
                context.resources.getString(R.string.rate_btn_no_already)
            popUpView.findViewById<TextView>(ViewIds.tvFeedbackUsCTA).setOnClickListener { view ->
                onAlreadyRatedCtaClick(popUpView, context, callback, source, view)
            }
        } else {
            popUpView.findViewById<TextView>(ViewIds.tvFeedbackUsCTA).setOnClickListener { view ->
                onFeedbackCtaClick(popUpView, context, source, view)
            }
        }
        popUpView.findViewById<TextView>(ViewIds.tvFeedbackCTA).setOnClickListener { view ->
            onSubmitFeedbackClick(popUpView, context, callback, source, view)
        }
        popUpView.findViewById<ImageView>(ViewIds.ivRateClose).setOnClickListener { view ->
            onRateCloseClick(popUpView, context, callback, source, view)
        }
        popUpView.findViewById<TextView>(ViewIds.tvAskMeLaterCTA).setOnClickListener { view ->
            onAskMeLaterClick(popUpView, context, callback, source, view)
        }

        // Anything already shown in popupRoot is removed first, so only one popup is in the
        // container at a time.
        popupRoot.removeAllViews()
        popupRoot.visibility = View.VISIBLE
        popupRoot.addView(popUpView)
        // Posted so the card's height is read after layout; calling animateRateCardIn directly
        // here would start the slide from an offset of zero.
        popUpView.post { animateRateCardIn(popUpView) }
    }

    /**
     * Shows one promoted game and returns true, or returns false when a guard fails or no game in
     * the remaining order qualifies. It walks the remote-config order from just after the last
     * stored index, and it records progress even for games it skips.
     */
    fun showMoreGamesPopup(
        context: Context,
        popupRoot: ViewGroup,
        callback: Callback
    ): Boolean {
        val currentTime = Calendar.getInstance().timeInMillis
        val appLaunchTime = PrefDao.getLong(context, "PREF_FIRST_APP_OPEN_TIME")
        // 288000 ms is 4.8 minutes, so nothing shows until that long after the first app open; a
        // later cool-down of 360000 ms, i.e. 6 minutes, applies between displays.
        val firstShowAllowedTime = appLaunchTime + 288000
        if (currentTime <= firstShowAllowedTime) {
            return false
        }
        val lastShownPopupTime = PrefDao.getLong(context, "MORE_GAMES_POPUP_SHOWN_TIME")
        if (currentTime <= lastShownPopupTime + 360000) {
            return false
        }
        val moreGameMap = RemoteConfigHelper.getMoreGames()
        if (moreGameMap.isNullOrEmpty()) {
            return false
        }
        val moreGameOrder = RemoteConfigHelper.getMoreGamesOrder()
        if (moreGameOrder.isNullOrEmpty()) {
            return false
        }
        // The stored index defaults to -1, so the first walk starts at slot 0.
        val lastIndex = (PrefDao.getInt(context, "MORE_GAMES_LAST_INDEX", -1) + 1)
        // The walk does not wrap. With 4 slots and a stored index of 2, only slot 3 is tried, and
        // if it fails the method returns false. The stored index is then 3, so the next call
        // computes 4 % 4 = 0 and starts again from slot 0.
        for (i in lastIndex % moreGameOrder.size until moreGameOrder.size) {
            val moreGameId = moreGameOrder[i]
            val moreGame = moreGameMap[moreGameId]
            // A slot with no game is passed over like the others, so the next call goes on after it
            if (moreGame == null) PrefDao.putInt(context, "MORE_GAMES_LAST_INDEX", i)
            // A game qualifies only when its icon is already cached and its package is not
            // installed, so the popup never waits on a download.
            if (moreGame != null && ImageDownloader.isImageCached(moreGame.url)
                && !StoreLauncher.isPackageInstalled(context, moreGame.packageName!!)
            ) {
                popupRoot.removeAllViews()
                popupRoot.visibility = View.VISIBLE
                // The shown slot is stored together with the show time, so the next eligible call
                // moves on to the following slot and the 6-minute cool-down starts now.
                PrefDao.putInt(context, "MORE_GAMES_LAST_INDEX", i)
                PrefDao.putLong(
                    context, "MORE_GAMES_POPUP_SHOWN_TIME",
                    Calendar.getInstance().timeInMillis
                )
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val popupView = inflater.inflate(R.layout.more_games_view, popupRoot, false)
                popupView.findViewById<ImageView>(ViewIds.ivMoreGamesIcon).setImageBitmap(
                    ImageDownloader.loadCachedImage(
                        moreGame.url,
                        false
                    )
                )
                // The V2 title and description take precedence whenever they are non-empty;
                // otherwise the plain fields are shown.
                if (moreGame.titleV2.isNullOrEmpty()) {
                    popupView.findViewById<TextView>(ViewIds.tvMoreGamesTitle).text = moreGame.title
                } else {
                    popupView.findViewById<TextView>(ViewIds.tvMoreGamesTitle).text = moreGame.titleV2
                }
                if (moreGame.descV2.isNullOrEmpty()) {
                    popupView.findViewById<TextView>(ViewIds.tvMoreGamesDesc).text = moreGame.desc
                } else {
                    popupView.findViewById<TextView>(ViewIds.tvMoreGamesDesc).text = moreGame.descV2
                }
                popupView.findViewById<TextView>(ViewIds.tvMoreGamesCTA).text = moreGame.cta
                popupView.findViewById<TextView>(ViewIds.tvMoreGamesCTA).setOnClickListener { view ->
                    onMoreGamesCtaClick(popupView, context, moreGame, callback, view)
                }
                popupView.findViewById<ImageView>(ViewIds.ivMoreGamesClose).setOnClickListener { view ->
                    onMoreGamesCloseClick(popupView, context, moreGame, callback, view)
                }
                popupRoot.addView(popupView)
                // Looked up from popupRoot rather than popupView; the root was just emptied, so
                // the only match is the layout added on the line above.
                val popupContainer = popupRoot.findViewById<ConstraintLayout>(ViewIds.clMoreGamesRoot)
                animatePopupIn(popupContainer)
                GoogleAnalytics.logSelectContent(
                    "MoreGamePopUp",
                    "MoreGamePopupShown",
                    "MGPopupShow_" + moreGame.packageName!!.split(".").last()
                )
                return true
            }

            // Skip games that are already installed
            if (moreGame != null) {
                val isInstalled = StoreLauncher.isPackageInstalled(context, moreGame.packageName!!)
                if (isInstalled) {
                    PrefDao.putInt(context, "MORE_GAMES_LAST_INDEX", i)
                    GoogleAnalytics.logSelectContent(
                        "MoreGamePopUp",
                        "MoreGameAppExists",
                        "MGAppInstalled_" + moreGame.packageName!!.split(".").last()
                    )
                    continue
                }
            }
            // The game's icon is not available
            if (moreGame != null && !ImageDownloader.isImageCached(moreGame.url)) {
                PrefDao.putInt(context, "MORE_GAMES_LAST_INDEX", i)
                GoogleAnalytics.logSelectContent(
                    "MoreGamePopUp",
                    "MoreGameIconNotFound",
                    "MGAppIconMissing_" + moreGame.packageName!!.split(".").last()
                )
            }
        }
        // Reached when every slot from the start index to the end was skipped.
        return false
    }

    /**
     * Shows the app update popup when remote config sets a value above 7 for the given section or,
     * failing that, for the APP section. A null map, or a section missing from it, counts as no
     * update.
     */
    fun showAppUpdatePopup(
        section: AppUpdateSection,
        context: Context,
        popupRoot: ViewGroup
    ): Boolean {
        val appUpdateMap = RemoteConfigHelper.getMinSupportedAppVersionMap() ?: return false
        // Shown when the section, or else the whole app, has a version code above 7 configured
        val sectionHasUpdate = appUpdateMap.containsKey(section.id())
                && appUpdateMap[section.id()]!! > 7
        // Worked case: section value 5 and APP value 9 means the section check fails, the APP
        // fallback passes, and the popup shows. With APP value 7 or missing, it returns false.
        if (!sectionHasUpdate) {
            val appSectionId = AppUpdateSection.APP.id()
            if (!appUpdateMap.containsKey(appSectionId)) return false
            if (appUpdateMap[appSectionId]!! <= 7) return false
        }

        // Unlike the other popups, this one records no show time or count, so nothing here limits
        // how often it appears.
        popupRoot.removeAllViews()
        popupRoot.visibility = View.VISIBLE
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popUpView = layoutInflater.inflate(R.layout.app_update_popup, popupRoot, false)
        popUpView.findViewById<TextView>(ViewIds.tvAppUpdateCTA).setOnClickListener { view ->
            onAppUpdateCtaClick(popUpView, context, popupRoot, view)
        }
        popUpView.findViewById<ImageView>(ViewIds.ivAppUpdateClose).setOnClickListener { view ->
            onAppUpdateCloseClick(popUpView, context, popupRoot, view)
        }
        popupRoot.addView(popUpView)
        val container = popUpView.findViewById<ConstraintLayout>(ViewIds.clAppUpdateRoot)
        animatePopupIn(container)
        GoogleAnalytics.logSelectContent(
            "PopupAppUpdateShown",
            "PopupAppUpdateShown",
            "PopupAppUpdateShown"
        )
        return true
    }

    /**
     * Starts the Play in-app update check at most once per day, only below a per-version retry
     * limit. The actual flow starts later in onUpdateInfoLoaded, once Play answers.
     */
    fun checkInAppUpdate(activity: Activity) {
        // Below Lollipop it returns before touching remote config or Play.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return
        }
        // The value read here is used both as a gate (it must be above 7) and as part of the
        // preference key. Each configured value therefore keeps its own retry counter, and
        // changing it in remote config starts counting from zero again.
        val inAppRetryCount = RemoteConfigHelper.getInAppUpdateTargetedAppVersion()
        if (7 >= inAppRetryCount) {
            return
        }

        val updateRetryCount = "pref_inapp_update_retry_count_$inAppRetryCount"
        val updateRetryLimit = RemoteConfigHelper.getInAppUpdateRetryCount()
        // Example: with a limit of 3, the flow can be started three times for one configured
        // value, after which this check returns before any request.
        if (PrefDao.getInt(activity, updateRetryCount, 0) >= updateRetryLimit) {
            return
        }
        val currentTime = Calendar.getInstance().timeInMillis
        val lastShownPopupTime = PrefDao.getLong(activity, "pref_inapp_update_popup_shown_time")
        // The timestamp is written only after a flow starts successfully, so a day in which Play
        // reported no update does not delay the next check.
        if (currentTime > lastShownPopupTime + DateUtils.DAY_IN_MILLIS) {
            // Creates manager used to make updates requests.
            val updateManager = AppUpdateManagerFactory.create(activity)
            // Create a task to get info about update.
            updateManager.appUpdateInfo.addOnSuccessListener {
                onUpdateInfoLoaded(updateManager, activity, updateRetryCount, it)
            }
        }
    }

    /**
     * Decides whether to show the rate popup and returns true only when it did. A usable or
     * pending native review takes priority and launches that flow instead. Otherwise the
     * already-rated flag, a day-based cool-down and an engagement threshold must all pass.
     */
    fun showRatePopupIfEligible(
        activity: Activity,
        popupRoot: ViewGroup,
        callback: Callback
    ): Boolean {
        // While isReviewSupported returns false, this branch is never taken and the custom popup
        // path below always runs.
        if (isReviewSupported(activity)
            && (reviewInfo != null || reviewFlowPending)
        ) {
            launchReviewFlow(activity)
            return false
        }
        val isAlreadyRated = PrefDao.getBoolean(activity, "PREF_ALREADY_RATED")
        if (isAlreadyRated) {
            return false
        }
        val popupShowTime = PrefDao.getLong(activity, "PREF_RATE_POPUP_SHOW_TIME")
        // A stored time of 0 means the popup was never shown, so the cool-down check is skipped.
        var showPopup = popupShowTime == 0L
        if (popupShowTime > 0) {
            val popupShowDate = CalendarUtils.calendarFromMillis(popupShowTime)
            val currentDate = Calendar.getInstance()
            val daysSincePopupShown = CalendarUtils.daysBetween(popupShowDate, currentDate)
            // Example: shown 3 days ago with no rate or feedback recorded gives 3 > 2, so it
            // shows. With a rate or feedback recorded, it needs 8 or more days.
            showPopup = if (PrefDao.getBoolean(activity, "PREF_FEEDBACK_GIVEN")
                || PrefDao.getBoolean(activity, "PREF_RATE_GIVEN")
            ) {
                daysSincePopupShown > 7
            } else {
                daysSincePopupShown > 2
            }
        }
        if (!showPopup) {
            return false
        }
        val userPuzzleWins = PuzzleRepository.countWonPuzzles()
        val userPlayDays = PrefDao.getInt(activity, "PREF_USER_PLAY_DAYS_COUNT", 0)
        // Blocks only when both engagement measures are low: fewer than 2 play days and wins at or
        // below the remote threshold. Either 2 play days or more wins than the threshold is
        // enough.
        if (userPlayDays < 2 && userPuzzleWins <= RemoteConfigHelper.getInt("rate_popup_puzzle_wins")) {
            return false
        }
        showRatePopup(activity, popupRoot, "default", callback)
        // The show time is recorded here, not in showRatePopup, so direct calls to showRatePopup
        // do not reset this cool-down.
        PrefDao.putLong(
            activity, "PREF_RATE_POPUP_SHOW_TIME",
            Calendar.getInstance().timeInMillis
        )
        PrefDao.putInt(
            activity, "PREF_RATE_POPUP_DISPLAY_COUNT", PrefDao.getInt(
                activity,
                "PREF_RATE_POPUP_DISPLAY_COUNT",
                0
            ) + 1
        )
        return true
    }

    /**
     * Shows the remove-ads popup and returns true only when it did. It requires no existing
     * remove-ads purchase, at least 15 minutes (900000 ms) since the first app open, a cool-down
     * of more than 2 days since the last display, and enough engagement.
     */
    fun showRemoveAdsPopup(
        context: Context,
        popupRoot: ViewGroup,
        callback: Callback
    ): Boolean {
        if (UserPurchaseDao.hasRemoveAdsPurchase()) {
            return false
        }
        val currentTime = Calendar.getInstance().timeInMillis
        val appLaunchTime = PrefDao.getLong(context, "PREF_FIRST_APP_OPEN_TIME")
        val after15MinOfAppLaunch = appLaunchTime + 900_000
        if (currentTime < after15MinOfAppLaunch) {
            return false
        }
        val popupShowTime = PrefDao.getLong(context, "PREF_REMOVE_ADS_POPUP_SHOW_TIME")
        var showPopup = popupShowTime == 0L
        if (popupShowTime > 0) {
            val popupShowDate = CalendarUtils.calendarFromMillis(popupShowTime)
            val currentDate = Calendar.getInstance()
            val daysSincePopupShown = CalendarUtils.daysBetween(popupShowDate, currentDate)
            showPopup = daysSincePopupShown > 2
        }
        if (!showPopup) {
            return false
        }
        val userPlayDays = PrefDao.getInt(context, "PREF_USER_PLAY_DAYS_COUNT", 0)
        val userPuzzleWins = PuzzleRepository.countWonPuzzles()
        val minPuzzleWins = RemoteConfigHelper.getInt("rate_popup_puzzle_wins")
        // Blocks only when wins are strictly below the threshold and play days are below 2. Note
        // the comparison: wins equal to the threshold pass here, while the rate popup still blocks
        // on them.
        if (userPuzzleWins < minPuzzleWins && userPlayDays < 2) {
            return false
        }

        // The container is cleared only after every check passes, so a false return leaves any
        // popup already shown untouched.
        popupRoot.removeAllViews()
        popupRoot.visibility = View.VISIBLE
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popUpView = layoutInflater.inflate(R.layout.remove_ads_popup, popupRoot, false)
        popUpView.findViewById<TextView>(ViewIds.tvRemoveAdsCTA).setOnClickListener { view ->
            onRemoveAdsCtaClick(popUpView, context, callback, view)
        }
        popUpView.findViewById<ImageView>(ViewIds.ivRemoveAdsClose).setOnClickListener { view ->
            onRemoveAdsCloseClick(popUpView, context, callback, view)
        }
        popupRoot.addView(popUpView)
        val container = popUpView.findViewById<ConstraintLayout>(ViewIds.clRemoveAdsRoot)
        animatePopupIn(container)
        GoogleAnalytics.logSelectContent(
            "PopupRemoveAdsShown", "PopupRemoveAdsShown",
            "PopupRemoveAdsShown"
        )
        // Recorded right after display, so the next call is suppressed until more than 2 days have
        // passed, whether the user bought or dismissed.
        PrefDao.putLong(
            context, "PREF_REMOVE_ADS_POPUP_SHOW_TIME",
            Calendar.getInstance().timeInMillis
        )
        PrefDao.putInt(
            context, "PREF_REMOVE_ADS_POPUP_DISPLAY_COUNT", PrefDao.getInt(
                context,
                "PREF_REMOVE_ADS_POPUP_DISPLAY_COUNT",
                0
            ) + 1
        )
        return true
    }

    /**
     * Hides the given popup view.
     *
     * @param popupView The popup view to hide.
     * @param animate True if the popup should be animated.
     */
    fun hidePopup(popupView: ViewGroup, animate: Boolean) {
        // The first listed root id found inside the container decides which view animates out, so
        // the order of these checks matters if more than one is present.
        val popUpHolder: ConstraintLayout? = when {
            popupView.findViewById<View>(R.id.clResumePopupRoot) != null ->
                popupView.findViewById(R.id.clResumePopupRoot)
            popupView.findViewById<View>(R.id.clRewardPopupRoot) != null ->
                popupView.findViewById(R.id.clRewardPopupRoot)
            popupView.findViewById<View>(R.id.clSettingsPopupRoot) != null ->
                popupView.findViewById(R.id.clSettingsPopupRoot)
            popupView.findViewById<View>(R.id.clRemoveAdsRoot) != null ->
                popupView.findViewById(R.id.clRemoveAdsRoot)
            popupView.findViewById<View>(R.id.clMoreGamesRoot) != null ->
                popupView.findViewById(R.id.clMoreGamesRoot)
            popupView.findViewById<View>(R.id.clActionPopupRoot) != null ->
                popupView.findViewById(R.id.clActionPopupRoot)
            popupView.findViewById<View>(R.id.clResultPopupRoot) != null ->
                popupView.findViewById(R.id.clResultPopupRoot)
            popupView.findViewById<View>(R.id.clGamePlayRewardsRoot) != null ->
                popupView.findViewById(R.id.clGamePlayRewardsRoot)
            popupView.findViewById<View>(R.id.clAppUpdateRoot) != null ->
                popupView.findViewById(R.id.clAppUpdateRoot)
            else -> null
        }

        // With a known root and animate set, the root is reset to full size and shrunk to 30 %
        // over 150 ms. Clearing the container is then left to HidePopupListener, which receives
        // the whole container.
        if (null != popUpHolder && animate) {
            popUpHolder.scaleX = 1f
            popUpHolder.scaleY = 1f
            popUpHolder.visibility = View.VISIBLE
            popUpHolder.animate().scaleX(0.3f)
                .scaleY(0.3f).setDuration(150)
                .setListener(HidePopupListener(popupView))
        } else {
            // The immediate path is taken when animate is false or no known root is present; the
            // container is emptied and made invisible at once.
            popupView.removeAllViews()
            popupView.visibility = View.INVISIBLE
        }
    }
}
