/*
 * Runs a single ball-sort puzzle session. It picks which puzzle to show (a paused game being
 * resumed, the oldest easy puzzle on the very first game, or the id from the intent), builds the
 * board through GamePlayEvents, and turns taps on the game frame into select and move calls on
 * gameState. The undo and tube-add buttons spend stored points. When no points are left and there
 * is no remove-ads purchase, they fall back to a rewarded video, and its reward handler credits
 * points before running the same action. Restart, back press and win all go through onAdDismissed
 * result codes, which may show an interstitial first and then either finish the activity or reload
 * a puzzle by clearing restoreEnabled and calling onGameReady again. The overlay frame holds both
 * the popups and the reward loader, and its visibility decides what back press and the ad
 * callbacks do.
 */
package com.selrivio.puzzle.ballsort.view.activity

import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.airbnb.lottie.LottieAnimationView
import com.selrivio.puzzle.ballsort.R
import com.selrivio.puzzle.ballsort.helper.analytics.GoogleAnalytics
import com.selrivio.puzzle.ballsort.remoteconfig.RemoteConfigHelper
import com.selrivio.puzzle.ballsort.user.UserHelper
import com.selrivio.puzzle.ballsort.database.PrefDao
import com.selrivio.puzzle.ballsort.database.PuzzleRepository
import com.selrivio.puzzle.ballsort.database.UserPurchaseDao
import com.selrivio.puzzle.ballsort.board.GamePlayEvents
import com.selrivio.puzzle.ballsort.board.GamePlayEvents.GamePlayCallback
import com.selrivio.puzzle.ballsort.util.AppLogger
import com.selrivio.puzzle.ballsort.util.ImageDownloader
import com.selrivio.puzzle.ballsort.util.SoundPlayer
import com.selrivio.puzzle.ballsort.model.Callback
import com.selrivio.puzzle.ballsort.model.DifficultyLevel
import com.selrivio.puzzle.ballsort.model.GameResult
import com.selrivio.puzzle.ballsort.model.PausedGame
import com.selrivio.puzzle.ballsort.model.SoundType
import com.selrivio.puzzle.ballsort.model.setting.SettingStatus
import com.selrivio.puzzle.ballsort.model.setting.SettingType
import com.selrivio.puzzle.ballsort.view.utils.ClickHandler
import com.selrivio.puzzle.ballsort.view.utils.PopupHelper
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

/**
 * Depends on members it does not declare here: gameState, gameLeaveView, interstitialAd,
 * resultIndex, hidePopup, clearKeepScreenOn and inflateGameLeaveView. onGameReady must have
 * assigned gameState before any button or touch handler dereferences it with !!.
 */
class PuzzleGamePlayActivity : BaseGamePlayActivity() {
    /**
     * Holds an ad that is ready to show. It is set to null at the start of every load and again
     * once the ad is on screen, so a non-null value means a loaded ad that has not been used yet.
     */
    private var rewardedAd: RewardedAd? = null
    /**
     * Starts as the intent extra and may then be replaced by the paused game's id, the oldest easy
     * puzzle, or the next puzzle id after a win. When onGameReady finds it null, it ends the
     * activity.
     */
    private var puzzleId: String? = null
    /**
     * Counts wins that ended without an interstitial. With a remote count of 2, the wins go 0→1
     * and 1→2 through the increment branch, and the third win sees 2 == 2, resets the counter to 0
     * and takes the interstitial code.
     */
    private var puzzlesSinceAd: Int = 0
    /**
     * True until the first-game preference flag is saved. While it is set and the game is not
     * being resumed, onGameReady swaps puzzleId for the oldest easy puzzle. It is cleared after
     * the first board is built.
     */
    private var showFirstGameHint: Boolean = false
    /**
     * Stays -1 while a load is pending and also after a successful load, because onAdLoaded does
     * not change it. Any other value is the LoadAdError code from the last failed load.
     * requestRewardVideoNow and onResume branch on it.
     */
    private var rewardAdStatus = -1
    // 2 = undo reward, anything else = extra tube reward
    private var pendingRewardType = 2
    /**
     * True only for the first onGameReady. Result code 4 sets it to false, so later reloads reuse
     * the existing board through loadPuzzle and skip the resume and first-game lookups.
     */
    private var restoreEnabled = true

    /**
     * The intent extra keys are exposed through getters so that other screens can build the intent
     * that starts this activity.
     */
    companion object {
        private val resumeGameExtra = "EXTRA_RESUME_GAME"
        private val puzzleIdExtra = "EXTRA_PUZZLE_ID"
        fun getResumeGameKey() = resumeGameExtra
        fun getPuzzleIdKey() = puzzleIdExtra
    }

    /**
     * Wires up the buttons and the touch listener, and reads the puzzle id. The board itself is
     * built later in onGameReady, once the game frame has a measured height.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        GoogleAnalytics.logSelectItem("GamePlayScreen")
        // The popup opens from the bounce callback, so it appears only after the icon animation
        // finishes.
        findViewById<ImageView>(R.id.ivRestart).setOnClickListener {
            GoogleAnalytics.logEventWithCategory("RestartIconClick", "GamePlayScreen", "RestartIconClick", "RestartIconClick")
            ClickHandler.animateBounce(findViewById<ImageView>(R.id.ivRestart), this, object : Callback {
                override fun call(vararg params: Any) {
                    showRestartPopup()
                }
            })
        }

        findViewById<ImageView>(R.id.ivUndo_move).setOnClickListener {
            GoogleAnalytics.logEventWithCategory("UndoIconClick", "GamePlayScreen", "UndoIconClick", "UndoIconClick")
            ClickHandler.animateBounce(findViewById<ImageView>(R.id.ivUndo_move), this, object : Callback {
                override fun call(vararg params: Any) {
                    // With the remove-ads purchase, undo runs even at zero points. useUndoPoint is
                    // still called in that case.
                    if (UserPurchaseDao.hasRemoveAdsPurchase() || UserHelper.getUndoPointCount(this@PuzzleGamePlayActivity) > 0) {
                        // When the last point is about to be spent, a rewarded ad is prefetched so
                        // the next press can show a video without waiting. For example, at 1 point
                        // the load starts, the undo then spends the point, and the balance becomes
                        // 0.
                        if (UserHelper.getUndoPointCount(this@PuzzleGamePlayActivity) == 1) {
                            loadRewardedAd(0)
                        }
                        // If the game is finished, nothing can be undone, or the board is
                        // animating, locked or busy, the press does nothing and no point is spent.
                        if (!gameState!!.gameResult().isGameFinished && gameState!!.canUndo() && !gameState!!.isAnimating() && !gameState!!.isLocked() && !gameState!!.isBusy()) {
                            val lastMove = gameState!!.lastMove()
                            if (lastMove != null) {
                                // If a different tube is selected, its ball goes back there
                                // through moveBallTo before the undo. Otherwise the selection is
                                // simply cleared, so no tube stays selected during the undo.
                                if (gameState!!.selectedTube() != -1 && lastMove.toTube != gameState!!.selectedTube()) {
                                    gameState!!.moveBallTo(gameState!!.selectedTube(), object : GamePlayCallback {
                                        override fun onComplete() {}
                                    })
                                } else {
                                    gameState!!.setSelectedTube(-1)
                                }
                                // Passes the last move to applyMove. Its completion runs
                                // onTubeMoveFinished, which checks whether the game has ended.
                                gameState!!.applyMove(lastMove, object : GamePlayCallback {
                                    override fun onComplete() {
                                        onTubeMoveFinished()
                                    }
                                })
                                // The point is charged only after the undo has started, and the
                                // counters on screen are refreshed right away.
                                UserHelper.useUndoPoint(this@PuzzleGamePlayActivity)
                                refreshRewardCounts()
                            }
                        }
                    } else {
                        // Records undo as the action to run when the reward is granted.
                        // applyRewardEffect reads pendingRewardType only when the video's reward
                        // callback fires.
                        pendingRewardType = 2
                        requestRewardVideoNow()
                    }
                }
            })
        }

        findViewById<ImageView>(R.id.ivTubeAdd).setOnClickListener {
            ClickHandler.animateBounce(findViewById<ImageView>(R.id.ivTubeAdd), this, object : Callback {
                override fun call(vararg params: Any) {
                    GoogleAnalytics.logEventWithCategory("ExtraTubeIconClick", "GamePlayScreen", "ExtraTubeIconClick", "ExtraTubeIconClick")
                    // Follows the same rules as undo but uses the hint point balance. A remove-ads
                    // purchase skips the balance check.
                    if (UserPurchaseDao.hasRemoveAdsPurchase() || UserHelper.getTotalHintPoints(this@PuzzleGamePlayActivity) > 0) {
                        // Prefetches a rewarded ad when this press spends the last hint point.
                        if (UserHelper.getTotalHintPoints(this@PuzzleGamePlayActivity) == 1) {
                            loadRewardedAd(0)
                        }
                        // Clears any selection so showHint runs with no tube selected.
                        if (gameState!!.selectedTube() != -1) {
                            gameState!!.setSelectedTube(-1)
                        }
                        gameState!!.showHint()
                        // All four hint controls are hidden after a single use. onGameReady makes
                        // them visible again for the next board if that board has hints enabled.
                        findViewById<ImageView>(R.id.ivTubeAdd).visibility = View.GONE
                        findViewById<TextView>(R.id.hint_button_txt).visibility = View.GONE
                        findViewById<TextView>(R.id.txt_total_hint_count).visibility = View.GONE
                        findViewById<ImageView>(R.id.hint_image).visibility = View.GONE
                        UserHelper.useHintPoint(this@PuzzleGamePlayActivity)
                        refreshRewardCounts()
                    } else {
                        // Any value other than 2 routes the reward to the hint branch of
                        // applyRewardEffect.
                        pendingRewardType = 1
                        requestRewardVideoNow()
                    }
                }
            })
        }

        findViewById<ImageView>(R.id.ivSound).setOnClickListener {
            ClickHandler.animateBounce(findViewById<ImageView>(R.id.ivSound), this, object : Callback {
                override fun call(vararg params: Any) {
                    // Any stored value other than OFF counts as on, so the first press on a fresh
                    // setting turns sound off. The tick plays only when sound is switched on,
                    // after the setting has been saved.
                    if (UserHelper.getSetting(this@PuzzleGamePlayActivity, SettingType.SOUND) == SettingStatus.OFF) {
                        UserHelper.saveSetting(this@PuzzleGamePlayActivity, SettingType.SOUND, SettingStatus.ON)
                        findViewById<ImageView>(R.id.ivSound).setImageDrawable(resources.getDrawable(R.drawable.sound_on))
                        SoundPlayer.playIfEnabled(this@PuzzleGamePlayActivity, SoundType.TICK)
                        GoogleAnalytics.logEventWithCategory("GamePlaySoundIconClick", "GamePlayScreen", "GamePlaySoundIconClick", "ON")
                    } else {
                        GoogleAnalytics.logEventWithCategory("GamePlaySoundIconClick", "GamePlayScreen", "GamePlaySoundIconClick", "OFF")

                        UserHelper.saveSetting(this@PuzzleGamePlayActivity, SettingType.SOUND, SettingStatus.OFF)
                        findViewById<ImageView>(R.id.ivSound).setImageDrawable(resources.getDrawable(R.drawable.sound_off))
                    }
                }
            })
        }
        // Prefetches a rewarded ad at start when either balance is already zero, so the first
        // request for a video is more likely to find one ready.
        if (UserHelper.getUndoPointCount(this) == 0 || UserHelper.getTotalHintPoints(this) == 0) {
            loadRewardedAd(0)
        }

        // Every touch on the game frame goes to handleTubeTouch. It always returns true, so the
        // frame consumes the whole gesture.
        findViewById<FrameLayout>(R.id.game_frame).setOnTouchListener { _, event ->
            handleTubeTouch(event)
        }

        // May be null here. onGameReady can still supply an id from a paused game or the
        // first-game lookup, and ends the screen if none is found.
        puzzleId = intent.getStringExtra(puzzleIdExtra)
        showFirstGameHint = !PrefDao.getBoolean(this, "PREF_IS_FIRST_GAME_HINT_SHOWN")
    }

    /**
     * Waits until the game frame has a non-zero height, checking again every 50 ms, because the
     * board is built from the laid-out game_layout. It is also the reload entry point for result
     * code 4.
     */
    override fun onGameReady() {
        if (findViewById<FrameLayout>(R.id.game_frame).height > 0) {
            var pausedGame: PausedGame? = null
            val isResumeGame = intent.getBooleanExtra(resumeGameExtra, false)
            // When resuming, the stored paused game decides the puzzle, overriding the intent id.
            // If nothing is stored, puzzleId keeps its earlier value.
            if (restoreEnabled && isResumeGame) {
                pausedGame = PrefDao.getPausedGame(this)
                pausedGame?.let {
                    puzzleId = it.puzzleId
                }
            } else {
                // On the very first game, a non-resume start opens the oldest easy puzzle whatever
                // id the intent carried. Reloads skip this because restoreEnabled is false.
                if (restoreEnabled && showFirstGameHint) {
                    puzzleId = PuzzleRepository.getOldestEasyPuzzleId()
                }
            }

            // With no puzzle, diagnostic events are logged that say whether a paused game existed,
            // whether resume was asked for, and whether the default puzzle set had been inserted.
            // A failed resume clears the stored paused game so the next resume does not hit the
            // same state, and the screen closes.
            if (puzzleId == null) {
                var pausedGameNullCheck = "pausedGameNull"
                if (pausedGame == null) {
                    GoogleAnalytics.logEventWithCategory("pausedGameNull", "pausedGameNull_$isResumeGame", "pausedGameNull_$isResumeGame", "pausedGameNull_$isResumeGame")
                } else {
                    pausedGameNullCheck = "pausedGameNotNull"
                    GoogleAnalytics.logEventWithCategory("pausedGameNotNull", "pausedGameNotNull_$isResumeGame", "pausedGameNotNull_$isResumeGame", "pausedGameNotNull_$isResumeGame")
                }
                GoogleAnalytics.logEventWithCategory("GamePlayPuzzleIdNull", "GamePlayPuzzleIdNull_$isResumeGame", "GamePlayPuzzleIdNull_$isResumeGame", "${pausedGameNullCheck}_$isResumeGame")
                if (!PrefDao.getBoolean(this, "PREF_IS_DEFAULT_PUZZLES_SET_ONE_DONE")) {
                    GoogleAnalytics.logEventWithCategory("PuzzleGameScreenNotInserted", "PuzzleGameScreenNotInserted", "PuzzleGameScreenNotInserted", "PuzzleGameScreenNotInserted")
                }
                if (isResumeGame) {
                    PrefDao.savePausedGame(this, null)
                }
                finish()
                return
            }

            // The id must exist in PuzzleRepository, otherwise the !! throws. The puzzle's
            // difficultyLevelId must also match a DifficultyLevel constant name, or valueOf
            // throws.
            val selectedPuzzle = PuzzleRepository.findPuzzleById(puzzleId!!)!!
            DifficultyLevel.setDisplayLevel(DifficultyLevel.valueOf(selectedPuzzle.difficultyLevelId))

            // The first run creates the board, passing the paused state (null for a fresh game). A
            // reload instead calls loadPuzzle on the board that already exists, so gameState must
            // be non-null on that path.
            if (restoreEnabled) {
                gameState = GamePlayEvents.createBoard(
                    this,
                    findViewById<ConstraintLayout>(R.id.game_layout),
                    selectedPuzzle,
                    pausedGame
                )
            } else {
                gameState!!.loadPuzzle(selectedPuzzle)
            }
            // The first-game flag is used up on every successful board setup, whichever path chose
            // the puzzle.
            showFirstGameHint = false
            PrefDao.putBoolean(this, "PREF_IS_FIRST_GAME_HINT_SHOWN", true)
            findViewById<TextView>(R.id.txt_game_level).text = gameState!!.difficulty().levelName()
            findViewById<TextView>(R.id.txt_game_move_count).text = "${getString(R.string.txt_puzzle)} ${gameState!!.moveCount()}"
            refreshRewardCounts()

            // Hint controls are set on every board because a hint used on the previous puzzle left
            // them hidden.
            if (!gameState!!.isHintEnabled()) {
                findViewById<ImageView>(R.id.ivTubeAdd).visibility = View.GONE
                findViewById<TextView>(R.id.hint_button_txt).visibility = View.GONE
                findViewById<TextView>(R.id.txt_total_hint_count).visibility = View.GONE
                findViewById<ImageView>(R.id.hint_image).visibility = View.GONE
            } else {
                findViewById<ImageView>(R.id.ivTubeAdd).visibility = View.VISIBLE
                findViewById<TextView>(R.id.hint_button_txt).visibility = View.VISIBLE
                findViewById<TextView>(R.id.txt_total_hint_count).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.hint_image).visibility = View.VISIBLE
            }
        } else {
            // The layout has not been measured yet, so onGameReady runs again after 50 ms. It
            // keeps retrying until the height is positive.
            findViewById<FrameLayout>(R.id.game_frame).postDelayed({
                onGameReady()
            }, 50)
        }
    }

    /**
     * Called from move completions. If that move finished the game, the win sequence starts after
     * a 500 ms pause.
     */
    private fun onTubeMoveFinished() {
        if (gameState!!.gameResult().isGameFinished) {
            Handler().postDelayed({
                playWinSequence()
            }, 500)
        }
    }

    /**
     * A two-tap selection handler that acts only on ACTION_UP. Touches are ignored while there is
     * no board or while it is animating or locked, but they are still consumed.
     */
    private fun handleTubeTouch(event: MotionEvent): Boolean {
        if (gameState == null || gameState!!.isAnimating() || gameState!!.isLocked()) {
            return true
        }
        if (event.action == MotionEvent.ACTION_UP) {
            // First tap: the tube under the finger becomes the selection. A miss (-1) or an empty
            // tube clears it again, and a non-empty tube stays selected and is passed to
            // moveSelectedTo.
            if (gameState!!.selectedTube() == -1) {
                gameState!!.setSelectedTube(gameState!!.tubeIndexAt(event.x, event.y))
                if (gameState!!.selectedTube() == -1 || !gameState!!.tubeAt(gameState!!.selectedTube()).isNotEmpty()) {
                    gameState!!.setSelectedTube(-1)
                } else {
                    gameState!!.moveSelectedTo(gameState!!.selectedTube())
                    return true
                }
            } else {
                // Second tap: a tap outside every tube (-1) changes nothing and keeps the current
                // selection.
                val tubeIndex = gameState!!.tubeIndexAt(event.x, event.y)
                if (tubeIndex != -1) {
                    if (tubeIndex != gameState!!.selectedTube()) {
                        val targetTube = gameState!!.tubeAt(tubeIndex)
                        // The target cannot take the selected ball when it is non-empty and either
                        // full or topped by a ball with a different id. For example, with a red
                        // ball selected and a target whose top is blue, the red ball goes back and
                        // the blue tube becomes the selection instead.
                        if (!targetTube.isEmpty() && (!targetTube.isNotFull() ||
                                targetTube.topBall()!!.id != gameState!!.tubeAt(gameState!!.selectedTube()).topBall()!!.id)
                        ) {
                            // tube select changed
                            // quick move ball to selected tube
                            gameState!!.moveBallTo(gameState!!.selectedTube(), object : GamePlayCallback {
                                override fun onComplete() {
                                }
                            })
                            // Makes the tapped tube the new selection and calls moveSelectedTo on
                            // it, the same way a first tap does.
                            gameState!!.setSelectedTube(tubeIndex)
                            gameState!!.moveSelectedTo(gameState!!.selectedTube())
                            return true
                        }
                        // An empty target, or a non-full target whose top ball has the same id,
                        // goes to selectTube from the selected tube. Its completion checks for a
                        // win.
                        gameState!!.selectTube(gameState!!.selectedTube(), tubeIndex, object : GamePlayCallback {
                            override fun onComplete() {
                                onTubeMoveFinished()
                            }
                        })
                    } else {
                        // quick move ball to the same tube
                        gameState!!.moveBallTo(gameState!!.selectedTube(), object : GamePlayCallback {
                            override fun onComplete() {}
                        })
                        // Together with the moveBallTo above, a second tap on the tube that is
                        // already selected puts its ball back and leaves nothing selected.
                        gameState!!.setSelectedTube(-1)
                    }
                }
            }
        }
        return true
    }

    /**
     * gameLeaveView is shared with the back-press popup. If it is still attached to a parent, a
     * fresh one is inflated first, because addView throws when the child already has a parent.
     */
    private fun showRestartPopup() {
        if (gameLeaveView.parent != null)
            inflateGameLeaveView()
        gameLeaveView.findViewById<TextView>(R.id.message).text = resources.getString(R.string.message_restart)
        gameLeaveView.findViewById<TextView>(R.id.tvQuitCTA).text = resources.getString(R.string.restart)
        gameLeaveView.findViewById<TextView>(R.id.tvQuitCTA).setOnClickListener {
            ClickHandler.animateBounce(gameLeaveView.findViewById<TextView>(R.id.tvQuitCTA), this, object : Callback {
                override fun call(vararg params: Any) {
                    hidePopup()
                    // Saves the game through savePausedGame with the flag set to true, then takes
                    // code 3. puzzleId is unchanged here, so after any interstitial, onGameReady
                    // reloads the same puzzle through loadPuzzle.
                    gameState!!.savePausedGame(this@PuzzleGamePlayActivity, true)
                    GoogleAnalytics.logEventWithCategory("PuzzleRestarted", "GamePlayScreen", DifficultyLevel.selectedLevel().description(), "${gameState!!.moveCount()}")
                    // The FIRSTTIME_SINGLEPLAYER_RESULT flag limits FirstPuzzleResult to one
                    // event, shared between restart, leaving and winning.
                    if (!GoogleAnalytics.readFlag(this@PuzzleGamePlayActivity, "FIRSTTIME_SINGLEPLAYER_RESULT")) {
                        GoogleAnalytics.logEventWithCategory("FirstPuzzleResult", "GamePlayScreen", "${DifficultyLevel.selectedLevel().description()}_${gameState!!.moveCount()}", "Restarted")
                        GoogleAnalytics.writeFlag(this@PuzzleGamePlayActivity, "FIRSTTIME_SINGLEPLAYER_RESULT", true)
                    }
                    onAdDismissed(3)
                }
            })
        }

        // Closing the popup only hides it, so the game carries on from where it was.
        gameLeaveView.findViewById<ImageView>(R.id.ivActionClose).setOnClickListener {
            GoogleAnalytics.logEventWithCategory("RestartPopupClose", "GamePlayScreen", "RestartPopupClose", "RestartPopupClose")
            ClickHandler.animateBounce(gameLeaveView.findViewById<ImageView>(R.id.ivActionClose), this, object : Callback {
                override fun call(vararg params: Any) {
                    clearKeepScreenOn()
                    hidePopup()
                }
            })
        }
        // Making the overlay visible also marks it as open for onBackPressed. A back press then
        // hides the popup instead of opening another one.
        findViewById<FrameLayout>(R.id.overlay_frame).addView(gameLeaveView)
        PopupHelper.animatePopupIn(gameLeaveView.findViewById<ConstraintLayout>(R.id.clActionPopupRoot))
        findViewById<FrameLayout>(R.id.overlay_frame).visibility = View.VISIBLE
    }

    /**
     * Reuses the same leave layout with back-press text. The confirm button saves the game and
     * takes code 2, which shows an interstitial if one is loaded and then finishes.
     */
    private fun showBackPressPopup() {
        if (gameLeaveView.parent != null)
            inflateGameLeaveView()
        gameLeaveView.findViewById<TextView>(R.id.tvQuitCTA).text = resources.getString(R.string.popup_yes)
        gameLeaveView.findViewById<TextView>(R.id.message).text = resources.getString(R.string.message_back_press)
        gameLeaveView.findViewById<TextView>(R.id.tvQuitCTA).setOnClickListener {
            ClickHandler.animateBounce(gameLeaveView.findViewById<TextView>(R.id.tvQuitCTA), this, object : Callback {
                override fun call(vararg params: Any) {
                    hidePopup()
                    gameState!!.savePausedGame(this@PuzzleGamePlayActivity)
                    GoogleAnalytics.logEventWithCategory("GameLeftInMiddle", "GamePlayScreen", gameState!!.difficulty().description(), "${gameState!!.moveCount()}")
                    if (!GoogleAnalytics.readFlag(this@PuzzleGamePlayActivity, "FIRSTTIME_SINGLEPLAYER_RESULT")) {
                        GoogleAnalytics.logEventWithCategory("FirstPuzzleResult", "GamePlayScreen", "${DifficultyLevel.selectedLevel().description()}_${gameState!!.moveCount()}", "GameLeftInMiddle")
                        GoogleAnalytics.writeFlag(this@PuzzleGamePlayActivity, "FIRSTTIME_SINGLEPLAYER_RESULT", true)
                    }
                    onAdDismissed(2)
                }
            })
        }

        gameLeaveView.findViewById<ImageView>(R.id.ivActionClose).setOnClickListener {
            GoogleAnalytics.logEventWithCategory("BackPressPopupClose", "GamePlayScreen", "BackPressPopupClose", "BackPressPopupClose")
            ClickHandler.animateBounce(gameLeaveView.findViewById<ImageView>(R.id.ivActionClose), this, object : Callback {
                override fun call(vararg params: Any) {
                    hidePopup()
                    clearKeepScreenOn()
                }
            })
        }
        findViewById<FrameLayout>(R.id.overlay_frame).addView(gameLeaveView)
        PopupHelper.animatePopupIn(gameLeaveView.findViewById<ConstraintLayout>(R.id.clActionPopupRoot))
        findViewById<FrameLayout>(R.id.overlay_frame).visibility = View.VISIBLE
    }

    /**
     * Runs once the game has finished. It checks for a first-win undo reward, plays the win
     * animation at double speed with sound, and after 2000 ms decides between reloading and
     * leaving.
     */
    private fun playWinSequence() {
        checkWinUndoReward()
        findViewById<LottieAnimationView>(R.id.win_animation).visibility = View.VISIBLE
        findViewById<LottieAnimationView>(R.id.win_animation).speed = 2f
        findViewById<LottieAnimationView>(R.id.win_animation).playAnimation()
        SoundPlayer.playIfEnabled(this, SoundType.WIN_GAME)
        findViewById<LottieAnimationView>(R.id.win_animation).postDelayed({
            findViewById<LottieAnimationView>(R.id.win_animation).visibility = View.GONE
            // The next puzzle id replaces puzzleId, so codes 3 and 4 reload the puzzle that
            // follows. This may be null.
            puzzleId = gameState!!.getNextPuzzleId()
            GoogleAnalytics.logEventWithCategory("GamePuzzleWon", "GamePlayScreen", DifficultyLevel.selectedLevel().description(), "${DifficultyLevel.selectedLevel().description()}_${gameState!!.moveCount()}")
            if (!GoogleAnalytics.readFlag(this@PuzzleGamePlayActivity, "FIRSTTIME_SINGLEPLAYER_RESULT")) {
                GoogleAnalytics.logEventWithCategory("FirstPuzzleResult", "GamePlayScreen", "${DifficultyLevel.selectedLevel().description()}_${gameState!!.moveCount()}", "GamePuzzleWon")
                GoogleAnalytics.writeFlag(this@PuzzleGamePlayActivity, "FIRSTTIME_SINGLEPLAYER_RESULT", true)
            }
            // Leaves the screen only when there is neither a next difficulty level nor a next
            // puzzle. If a next level exists but puzzleId is null, the reload path reaches
            // onGameReady with a null id and closes the activity there.
            if (gameState!!.difficulty().nextLevel() == null && puzzleId == null) {
                // Even on the final puzzle, an interstitial is shown only when the counter equals
                // the remote-config count. Otherwise the activity closes directly without counting
                // this win.
                if (puzzlesSinceAd == RemoteConfigHelper.getPuzzleCountForAd(DifficultyLevel.selectedLevel())) {
                    puzzlesSinceAd = 0
                    onAdDismissed(2)
                } else {
                    onAdDismissed(1)
                }
            } else {
                if (puzzlesSinceAd == RemoteConfigHelper.getPuzzleCountForAd(DifficultyLevel.selectedLevel())) {
                    puzzlesSinceAd = 0
                    onAdDismissed(3)
                } else {
                    // The counter grows only when a following puzzle is loaded without an ad.
                    puzzlesSinceAd++
                    onAdDismissed(4)
                }
            }
        }, 2000)
    }

    /**
     * Any status other than -1 means the last load failed, so returning to the screen starts a new
     * load.
     */
    override fun onResume() {
        super.onResume()
        if (rewardAdStatus != -1) loadRewardedAd(0)
    }

    /**
     * Ignored until a board exists. A finished game is saved and the activity closes, going
     * through code 2 (interstitial first) when the overlay is visible and code 1 otherwise. During
     * play, a visible overlay is simply hidden, and otherwise code 5 opens the leave popup.
     */
    override fun onBackPressed() {
        if (gameState == null) {
            return
        }
        if (gameState!!.gameResult().isGameFinished) {
            gameState!!.savePausedGame(this)
            if (findViewById<FrameLayout>(R.id.overlay_frame).visibility == View.VISIBLE) {
                onAdDismissed(2)
            } else {
                onAdDismissed(1)
            }
        } else {
            if (findViewById<FrameLayout>(R.id.overlay_frame).visibility == View.VISIBLE) {
                hidePopup()
            } else {
                onAdDismissed(5)
            }
        }
    }

    /**
     * Dispatches on a result code. Codes 2 and 3 show a loaded interstitial after storing the code
     * to run next in resultIndex (1 or 4). Without an interstitial, they go straight to code 1 or
     * 4. Any exception is logged and swallowed.
     */
    override fun onAdDismissed(resultCode: Int) {
        try {
            when (resultCode) {
                // leave the game screen
                1 -> {
                    clearKeepScreenOn()
                    finish()
                }
                // interstitial first, then leave the game screen
                2 -> {
                    // resultIndex 1 means leaving the screen after the interstitial.
                    if (interstitialAd != null) {
                        resultIndex = 1
                        interstitialAd!!.show(this)
                    } else {
                        onAdDismissed(1)
                    }
                }
                // interstitial first, then load the next puzzle
                3 -> {
                    // resultIndex 4 means loading a puzzle after the interstitial.
                    if (interstitialAd != null) {
                        resultIndex = 4
                        interstitialAd!!.show(this)
                    } else {
                        onAdDismissed(4)
                    }
                }
                // load the next puzzle
                4 -> {
                    // Switches onGameReady to its reload path: it uses the current puzzleId and
                    // keeps the existing board.
                    restoreEnabled = false
                    onGameReady()
                }
                // back press
                5 -> {
                    // If the game finished while the back-press route was running, it leaves
                    // through the interstitial path instead of asking the player.
                    if (gameState!!.gameResult().isGameFinished) {
                        onAdDismissed(2)
                    } else {
                        showBackPressPopup()
                    }
                }
            }
        } catch (e: Exception) {
            AppLogger.logError(PuzzleGamePlayActivity::class.java.simpleName, e)
        }
    }

    /**
     * Reads both balances fresh on each call, so the labels always show the stored values.
     */
    private fun refreshRewardCounts() {
        findViewById<TextView>(R.id.txt_total_undo_count).text = "${UserHelper.getUndoPointCount(this)}"
        findViewById<TextView>(R.id.txt_total_hint_count).text = "${UserHelper.getTotalHintPoints(this)}"
    }

    /**
     * Resets the status to -1 and drops any old ad first, so requestRewardVideoNow treats the ad
     * as loading until a callback arrives. Each retry passes retryCount + 1.
     */
    private fun loadRewardedAd(retryCount: Int) {
        rewardAdStatus = -1
        rewardedAd = null
        val adRequest = AdRequest.Builder().build()
        RewardedAd.load(
            this,
            resources.getString(R.string.reward_ad_unit_id), adRequest,
            object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    // Storing the error code, which is never -1, makes requestRewardVideoNow take
                    // its error branches and makes onResume reload.
                    rewardAdStatus = loadAdError.code
                    if (rewardAdStatus == AdRequest.ERROR_CODE_NO_FILL) {
                        // A no-fill error is retried while retryCount is below 3, so attempts run
                        // with counts 0, 1, 2 and 3, making at most four loads. Only after the
                        // last one is a waiting player told that no ad is available.
                        if (retryCount < 3) {
                            GoogleAnalytics.logEventWithCategory("RewardedAdRetryFill", "GamePlayScreen", "RewardedAdRetryFill", "RewardedAdRetryFill")
                            loadRewardedAd(retryCount + 1)
                        } else if (isLoaderShowing()) {
                            hidePopup()
                            GoogleAnalytics.logEventWithCategory("RewardedAdNoFill", "GamePlayScreen", "RewardedAdNoFill", "RewardedAdNoFill")
                            Toast.makeText(this@PuzzleGamePlayActivity, "No Ads Available right now.", Toast.LENGTH_LONG).show()
                        }
                    } else {
                        // Other errors are shown only if the player is waiting on the loader. A
                        // background prefetch fails silently.
                        if (isLoaderShowing()) {
                            hidePopup()
                            GoogleAnalytics.logEventWithCategory("RewardedAdFailedToLoad", "GamePlayScreen", "RewardedAdFailedToLoad", "RewardedAdFailedToLoad")
                            Toast
                                .makeText(
                                    this@PuzzleGamePlayActivity,
                                    getString(R.string.no_network),
                                    Toast.LENGTH_LONG
                                )
                                .show()
                        }
                    }
                }

                // If the player asked for a video while this load was running, the loader is
                // replaced by the ad at once. Otherwise the ad waits in rewardedAd for the next
                // request.
                override fun onAdLoaded(ad: RewardedAd) {
                    this@PuzzleGamePlayActivity.rewardedAd = ad
                    if (isLoaderShowing()) {
                        hidePopup()
                        GoogleAnalytics.logEventWithCategory("RewardVideoLoaderWatch", "GamePlayScreen", "RewardVideoLoaderWatch", "RewardVideoLoaderWatch")
                        showRewardedAdNow()
                    }
                }
            }
        )
    }

    /**
     * Inflates the loader into the overlay without attaching it during inflation, then adds it.
     * isLoaderShowing finds it through progress_loader.
     */
    private fun showRewardLoader() {
        val view = layoutInflater.inflate(
            R.layout.reward_loader_view,
            findViewById<FrameLayout>(R.id.overlay_frame),
            false
        )
        findViewById<FrameLayout>(R.id.overlay_frame).addView(view)
        findViewById<FrameLayout>(R.id.overlay_frame).visibility = View.VISIBLE
    }

    /**
     * Shows a ready ad. While a load is pending, it shows the loader so onAdLoaded can continue.
     * After a network error, it reloads only if a connection is now present. For any other stored
     * error, it tells the player there are no ads.
     */
    private fun requestRewardVideoNow() {
        try {
            GoogleAnalytics.logEventWithCategory("RewardVideoStart", "GamePlayScreen", "RewardVideoStart", "RewardVideoStart")

            if (rewardedAd != null) {
                showRewardedAdNow()
            } else if (rewardAdStatus == -1) {
                //ad is loading
                GoogleAnalytics.logEventWithCategory("RewardVideoLoader", "GamePlayScreen", "RewardVideoLoader", "RewardVideoLoader")
                showRewardLoader()
            } else if (rewardAdStatus == AdRequest.ERROR_CODE_NETWORK_ERROR) {
                if (ImageDownloader.isNetworkConnected(this)) {
                    loadRewardedAd(0)
                    showRewardLoader()
                } else {
                    GoogleAnalytics.logEventWithCategory("RewardedAdFailedToShow", "GamePlayScreen", "RewardedAdFailedToShow", "RewardedAdFailedToShow")
                    Toast.makeText(this, "Network not Available.", Toast.LENGTH_LONG).show()
                }
            } else {
                GoogleAnalytics.logEventWithCategory("RewardedAdFailedToShow", "GamePlayScreen", "RewardedAdFailedToShow", "RewardedAdFailedToShow")
                Toast.makeText(this, "No Ads Available right now.", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            AppLogger.logError(PuzzleGamePlayActivity::class.java.simpleName, e)
        }
    }

    /**
     * A callback is attached before each show. Once the ad is on screen rewardedAd is set to null
     * so it is not reused, and a dismiss starts loading the next one. applyRewardEffect runs only
     * from the earned-reward listener, not on dismiss.
     */
    private fun showRewardedAdNow() {
        if (rewardedAd != null) {
            rewardedAd?.setFullScreenContentCallback(object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    loadRewardedAd(0)
                }

                // Removes a waiting loader and chooses the message by error code. Network errors
                // and all other errors get different texts.
                override fun onAdFailedToShowFullScreenContent(adError: AdError?) {
                    // Called when ad fails to show.
                    GoogleAnalytics.logEventWithCategory("RewardedAdFailedToShow", "GamePlayScreen", "RewardedAdFailedToShow", "RewardedAdFailedToShow")
                    if (isLoaderShowing()) {
                        hidePopup()
                    }
                    if (adError?.code == AdRequest.ERROR_CODE_NETWORK_ERROR) {
                        Toast.makeText(
                            this@PuzzleGamePlayActivity,
                            getString(R.string.no_network),
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        Toast
                            .makeText(
                                this@PuzzleGamePlayActivity,
                                getString(R.string.no_ads),
                                Toast.LENGTH_LONG
                            )
                            .show()
                    }
                }

                override fun onAdShowedFullScreenContent() {
                    rewardedAd = null
                }
            })
            if (rewardedAd != null) {
                rewardedAd?.show(this@PuzzleGamePlayActivity) { _: RewardItem ->
                    applyRewardEffect()
                }
            }
        }
    }

    /**
     * The overlay being visible is not enough on its own. It must also contain a progress_loader
     * view.
     */
    private fun isLoaderShowing() =
        findViewById<FrameLayout>(R.id.overlay_frame).visibility == View.VISIBLE && findViewById<FrameLayout>(
            R.id.overlay_frame
        ).findViewById<ProgressBar>(R.id.progress_loader) != null

    /**
     * Credits the remote-config reward and then runs the same action the button would, spending
     * one point. For example, a reward of 3 from a balance of 0 gives 3, and the undo then leaves
     * 2.
     */
    private fun applyRewardEffect() {
        //reward video ad watched. Do operation according to the pending reward type
        if (pendingRewardType == 2) {
            GoogleAnalytics.logEventWithCategory("UndoRewardPointsAdded", "GamePlayScreen", "UndoRewardPointsAdded", "UndoRewardPointsAdded")
            UserHelper.addUndoPoints(this@PuzzleGamePlayActivity, RemoteConfigHelper.getGamePlayVideoUndoRewardPoints().toInt())
            // If the undo guards fail, the credited points are kept and no undo runs.
            if (!gameState!!.gameResult().isGameFinished && gameState!!.canUndo() && !gameState!!.isAnimating() && !gameState!!.isLocked() && !gameState!!.isBusy()) {
                val lastMove = gameState!!.lastMove()
                if (lastMove != null) {
                    if (gameState!!.selectedTube() != -1 && lastMove.toTube != gameState!!.selectedTube()) {
                        gameState!!.moveBallTo(gameState!!.selectedTube(), object : GamePlayCallback {
                            override fun onComplete() {}
                        })
                    } else {
                        gameState!!.setSelectedTube(-1)
                    }
                    gameState!!.applyMove(lastMove, object : GamePlayCallback {
                        override fun onComplete() {
                            onTubeMoveFinished()
                        }
                    })
                    UserHelper.useUndoPoint(this@PuzzleGamePlayActivity)
                    refreshRewardCounts()
                }
            }
        } else {
            GoogleAnalytics.logEventWithCategory("HintRewardPointsAdded", "GamePlayScreen", "HintRewardPointsAdded", "HintRewardPointsAdded")
            // The hint branch always runs showHint and spends one point after the credit.
            UserHelper.addHintPoints(this@PuzzleGamePlayActivity, RemoteConfigHelper.getGamePlayVideoHintRewardPoints().toInt())
            if (gameState!!.selectedTube() != -1) {
                gameState!!.setSelectedTube(-1)
            }
            gameState!!.showHint()
            findViewById<ImageView>(R.id.ivTubeAdd).visibility = View.GONE
            findViewById<TextView>(R.id.hint_button_txt).visibility = View.GONE
            findViewById<TextView>(R.id.txt_total_hint_count).visibility = View.GONE
            findViewById<ImageView>(R.id.hint_image).visibility = View.GONE
            UserHelper.useHintPoint(this@PuzzleGamePlayActivity)
            refreshRewardCounts()
        }
        refreshRewardCounts()
    }

    /**
     * Checks the stored win count for puzzleId, and the reward is granted only when it equals
     * exactly 1. The game result must be WON and the difficulty one of the four listed. Every
     * branch gives the same reward and differs only in the event name it logs.
     */
    private fun checkWinUndoReward() {
        if (PuzzleRepository.getUserPuzzleData(puzzleId).winCount == 1) {

            if (gameState!!.difficulty() == DifficultyLevel.EASY && gameState!!.gameResult() == GameResult.WON) {
                GoogleAnalytics.logEventWithCategory("EasyWinUndoRewardPointsAdded", "GamePlayScreen", "EasyWinUndoRewardPointsAdded", "EasyWinUndoRewardPointsAdded")

                giveUndoReward()
            } else if (gameState!!.difficulty() == DifficultyLevel.MEDIUM && gameState!!.gameResult() == GameResult.WON) {
                GoogleAnalytics.logEventWithCategory("MediumWinUndoRewardPointsAdded", "GamePlayScreen", "MediumWinUndoRewardPointsAdded", "MediumWinUndoRewardPointsAdded")

                giveUndoReward()
            } else if (gameState!!.difficulty() == DifficultyLevel.HARD && gameState!!.gameResult() == GameResult.WON) {
                GoogleAnalytics.logEventWithCategory("HardWinUndoRewardPointsAdded", "GamePlayScreen", "HardWinUndoRewardPointsAdded", "HardWinUndoRewardPointsAdded")

                giveUndoReward()
            } else if (gameState!!.difficulty() == DifficultyLevel.EXPERT && gameState!!.gameResult() == GameResult.WON) {
                GoogleAnalytics.logEventWithCategory("ExpertWinUndoRewardPointsAdded", "GamePlayScreen", "ExpertWinUndoRewardPointsAdded", "ExpertWinUndoRewardPointsAdded")

                giveUndoReward()
            }
        }
    }

    /**
     * Adds the remote-config undo amount, and the toast shows that same number next to the undo
     * label.
     */
    private fun giveUndoReward() {
        UserHelper.addUndoPoints(this@PuzzleGamePlayActivity, RemoteConfigHelper.getEasyWinUndoRewardPoints().toInt())
        Toast.makeText(this@PuzzleGamePlayActivity, "+${RemoteConfigHelper.getEasyWinUndoRewardPoints().toInt()} ${this.resources.getString(R.string.txt_Undo)}", Toast.LENGTH_SHORT).show()
    }
}
