/*
 * Drives HomeActivity under Robolectric as a player would: clicks on tabs, counters and popup
 * buttons, then checks the overlay popup, the stored points and settings, and the intents Home
 * starts. setUp resets state, stores the sample puzzles, and marks the app as already rated and
 * first opened now, so no startup popup covers Home. Each click idles so that popup animations end
 * before the checks. nextStarted gives the intent Home started, and feedback reads the database
 * back through a single-value listener.
 */
package com.selrivio.puzzle.ballsort

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.selrivio.puzzle.ballsort.TestSupport.idle
import com.selrivio.puzzle.ballsort.TestSupport.nextStarted
import com.selrivio.puzzle.ballsort.database.PrefDao
import com.selrivio.puzzle.ballsort.database.UserPurchaseDao
import com.selrivio.puzzle.ballsort.model.PausedGame
import com.selrivio.puzzle.ballsort.model.setting.SettingStatus
import com.selrivio.puzzle.ballsort.model.setting.SettingType
import com.selrivio.puzzle.ballsort.user.UserHelper
import com.selrivio.puzzle.ballsort.view.activity.DifficultySelectionActivity
import com.selrivio.puzzle.ballsort.view.activity.HomeActivity
import com.selrivio.puzzle.ballsort.view.activity.PuzzleGamePlayActivity
import com.selrivio.puzzle.ballsort.view.utils.DotsProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

/** Home, as a player uses it. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app get() = SelriVioApplication.instance

    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.storePuzzles()
        // Not a first visit, so no startup popup covers Home unless a test asks for one.
        PrefDao.putBoolean(app, "PREF_ALREADY_RATED", true)
        PrefDao.putLong(app, "PREF_FIRST_APP_OPEN_TIME", Calendar.getInstance().timeInMillis)
    }

    /**
     * Each call builds a new HomeActivity, so calling it twice in one test opens Home twice on the
     * same day.
     */
    private fun home(): HomeActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        idle(500)
        return home
    }

    private fun HomeActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle(1000)
    }

    private fun HomeActivity.overlay() = findViewById<FrameLayout>(R.id.overlay_frame)

    private fun HomeActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun countsShowAndTheDailyRewardComesOncePerDay() {
        val home = home()
        // The first Home of the day gives the daily reward of 2 undo points and no hints.
        assertEquals("2", home.text(R.id.tvUndoCount))
        assertEquals("0", home.text(R.id.tvHintCount))
        // A second Home the same day adds nothing, so the stored count stays at 2.
        home()
        assertEquals("only once a day", 2, UserHelper.getUndoPointCount(app))
    }

    @Test
    fun playOpensTheGameTheFirstTimeThenTheLevels() {
        val home = home()
        // Before the first-game hint is marked shown, Play opens a game directly; afterwards it
        // opens the difficulty screen.
        home.click(R.id.tvTab1)
        assertEquals(PuzzleGamePlayActivity::class.java.name, nextStarted(home)!!.component!!.className)
        PrefDao.putBoolean(app, "PREF_IS_FIRST_GAME_HINT_SHOWN", true)
        home.click(R.id.tvTab1)
        assertEquals(DifficultySelectionActivity::class.java.name, nextStarted(home)!!.component!!.className)
    }

    @Test
    fun resumeShowsOnlyWithAPausedGame() {
        // Without a paused game the resume tab is hidden.
        assertEquals(View.GONE, home().findViewById<View>(R.id.tvTab2).visibility)
        // A paused game with empty lists is enough to show the tab, and resuming passes the resume
        // extra as true.
        PrefDao.savePausedGame(app, PausedGame("L2P1", ArrayList(), ArrayList()))
        val home = home()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.tvTab2).visibility)
        home.click(R.id.tvTab2)
        val intent = nextStarted(home)!!
        assertEquals(PuzzleGamePlayActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getBooleanExtra(PuzzleGamePlayActivity.getResumeGameKey(), false))
    }

    @Test
    fun settingsToggleSoundAndOpenThePrivacyPolicy() {
        val home = home()
        home.click(R.id.tvTab3)
        val sound = home.overlay().findViewById<ImageView>(R.id.ivSound)
        // The settings popup shows music for sound on and music_mute for off.
        assertEquals(R.drawable.music, shadowOf(sound.drawable).createdFromResId)
        sound.performClick()
        assertEquals(SettingStatus.OFF, UserHelper.getSetting(app, SettingType.SOUND))
        assertEquals(R.drawable.music_mute, shadowOf(sound.drawable).createdFromResId)
        sound.performClick()
        assertEquals(SettingStatus.ON, UserHelper.getSetting(app, SettingType.SOUND))
        home.overlay().findViewById<View>(R.id.tvPrivacyPolicy).performClick()
        assertEquals(Intent.ACTION_VIEW, nextStarted(home)!!.action)
        home.overlay().findViewById<View>(R.id.btnSettingClose).performClick()
        idle(1000)
        // Closing ends with the overlay INVISIBLE, as HidePopupListener leaves it after the
        // shrink.
        assertEquals(View.INVISIBLE, home.overlay().visibility)
    }

    @Test
    fun rewardsPopupShowsTheRewardsAndTheVideoAddsThem() {
        val home = home()
        home.click(R.id.clDiamondAndCoins)
        val popup = home.overlay()
        // Watching the video gives 2 undo points and 1 tube, while the daily reward is 2 undo
        // points.
        assertEquals("+ 2 Undo\n+ 1 Tube", popup.findViewById<TextView>(R.id.tvRewardPoints).text.toString())
        assertEquals("+ 2 Undo", popup.findViewById<TextView>(R.id.tvDailyReward).text.toString())
        idle(1000)
        // After a second the timer shows hours, minutes and seconds as two digits each.
        assertTrue(popup.findViewById<TextView>(R.id.tvRewardTimer).text.matches(Regex("\\d\\d:\\d\\d:\\d\\d")))
        popup.findViewById<View>(R.id.tvWatchAdCTA).performClick()
        idle(1000)
        // The video adds its 2 undo points to the daily 2 and 1 hint point to 0, and Home's
        // counter shows the new 4.
        assertEquals(4, UserHelper.getUndoPointCount(app))
        assertEquals(1, UserHelper.getTotalHintPoints(app))
        assertEquals("4", home.text(R.id.tvUndoCount))

        home.click(R.id.ivWatchAd)
        // The watch-ad icon on Home adds the same 2 undo points, from 4 to 6.
        assertEquals(6, UserHelper.getUndoPointCount(app))
    }

    @Test
    fun loaderDotsStopWhenThePopupCloses() {
        val home = home()
        // The loader that the purchase button shows while the store opens
        val loader = home.layoutInflater.inflate(R.layout.loader_view, home.overlay(), false) as ViewGroup
        home.overlay().addView(loader)
        home.overlay().visibility = View.VISIBLE
        // The loader's first child is the DotsProgressBar, whose currentDot steps while it
        // animates.
        val dots = loader.getChildAt(0) as DotsProgressBar
        idle(1000)
        // Back closes the overlay popup, taking the loader out of the view tree.
        home.onBackPressed()
        // currentDot is read after back and again a second later; equal values show that the dots
        // stopped.
        val dot = dots.currentDot
        idle(1000)
        assertEquals("no animation steps once the loader is gone", dot, dots.currentDot)
    }

    @Test
    fun removeAdsOfferStaysUnpaid() {
        val home = home()
        home.click(R.id.ivShop)
        idle(2000)
        // No billing service answers here: the offer keeps loading and offers nothing to buy.
        val offer = home.overlay()
        // The subscription loader stays visible and the purchase button hidden, and Home keeps
        // showing its ad.
        assertEquals(View.VISIBLE, offer.findViewById<View>(R.id.pbSubscriptionLoader).visibility)
        assertEquals(View.INVISIBLE, offer.findViewById<View>(R.id.tvPurchaseCTA).visibility)
        assertFalse(UserPurchaseDao.hasRemoveAdsPurchase())
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.adView).visibility)
        offer.findViewById<View>(R.id.ivSubscriptionClose).performClick()
        idle(1000)
        // Closing removes the offer from the overlay, so cvSubscription is no longer found.
        assertNull(home.overlay().findViewById(R.id.cvSubscription))

        home.click(R.id.clDiamondAndCoins)
        home.overlay().findViewById<View>(R.id.tvRemoveAdsCTA).performClick()
        idle(1000)
        assertNotNull("the rewards popup's button opens the offer too", home.overlay().findViewById(R.id.cvSubscription))
    }

    @Test
    fun shareOpensTheShareSheet() {
        val home = home()
        home.click(R.id.ivShare)
        val intent = nextStarted(home)!!
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals(app.getString(R.string.share_text), intent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun ratePopupOpensTheStoreOrSendsFeedback() {
        val home = home()
        home.click(R.id.ivRateUs)
        home.overlay().findViewById<View>(R.id.tvRateUsCTA).performClick()
        idle(1000)
        // Rate us opens a store link that carries the app's package name and records
        // PREF_RATE_GIVEN.
        assertTrue(nextStarted(home)!!.data.toString().contains("id=" + app.packageName))
        assertTrue(PrefDao.getBoolean(app, "PREF_RATE_GIVEN"))

        home.click(R.id.ivRateUs)
        val popup = home.overlay()
        popup.findViewById<View>(R.id.tvFeedbackUsCTA).performClick()
        idle(1000)
        // Feedback us shows the feedback form inside the same popup.
        assertEquals(View.VISIBLE, popup.findViewById<View>(R.id.clFeedbackRoot).visibility)
        popup.findViewById<View>(R.id.tvFeedbackCTA).performClick()
        idle(1000)
        // Sending with an empty field gives the input_your_feedback toast instead.
        assertEquals(app.getString(R.string.input_your_feedback), ShadowToast.getTextOfLatestToast())
        popup.findViewById<EditText>(R.id.etFeedback).setText("More levels please")
        popup.findViewById<View>(R.id.tvFeedbackCTA).performClick()
        // The write reaches the database after the click returns, so the test polls until a record
        // appears.
        TestSupport.waitUntil("feedback on the server") { feedback().isNotEmpty() }
        assertEquals("More levels please", feedback().single())
        assertTrue(PrefDao.getBoolean(app, "PREF_FEEDBACK_GIVEN"))

        home.click(R.id.ivRateUs)
        // Ask me later closes the rate popup, leaving the overlay INVISIBLE.
        home.overlay().findViewById<View>(R.id.tvAskMeLaterCTA).performClick()
        idle(1000)
        assertEquals(View.INVISIBLE, home.overlay().visibility)
    }

    /**
     * getValue fills this class through its no-argument constructor and settable properties; only
     * feedback is read.
     */
    class StoredFeedback {
        var email: String? = null
        var feedback: String? = null
    }

    /** The feedback texts on the server, read back as a client of the database would. */
    private fun feedback(): List<String?> {
        // texts changes only if the listener runs during idle(); otherwise the empty list is
        // returned and waitUntil asks again.
        var texts: List<String?> = emptyList()
        FirebaseDatabase.getInstance().getReference("feedback_data").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Each child of feedback_data is one stored feedback; the test expects exactly
                // one.
                texts = snapshot.children.map { it.getValue(StoredFeedback::class.java).feedback }
            }

            override fun onCancelled(error: DatabaseError) {}
        })
        idle()
        return texts
    }

    @Test
    fun moreGamesOpensTheDeveloperPage() {
        val home = home()
        home.click(R.id.tvTab4)
        // More games opens the store's developer page.
        assertTrue(nextStarted(home)!!.data.toString().contains("/store/apps/dev?"))
    }

    @Test
    fun backClosesAPopupThenAsksThenLeavesAfterTheInterstitial() {
        val home = home()
        home.click(R.id.tvTab3)
        // With the settings popup open, the first back only closes it.
        home.onBackPressed()
        idle(1000)
        assertEquals(View.INVISIBLE, home.overlay().visibility)
        home.onBackPressed()
        // The next back only shows the press-again toast and Home stays open; a third back
        // finishes it.
        assertEquals(app.getString(R.string.press_back_again_to_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(home.isFinishing)
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }
}
