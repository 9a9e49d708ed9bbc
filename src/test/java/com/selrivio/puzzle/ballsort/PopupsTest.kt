/*
 * Checks the timing rules of the popups that Home can raise on its own, what their buttons open,
 * and the purchase sync with the Firestore collection. The rules are driven by PrefDao keys
 * written before each PopupHelper call: first-open time, play-day count, each popup's last show
 * time and the rate flags. Each call returns whether it showed. When a call returns true, an
 * immediate repeat returns false. Home is then built with setup to show that the same popup
 * appears by itself in its overlay frame.
 */
package com.selrivio.puzzle.ballsort

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.selrivio.puzzle.ballsort.TestSupport.idle
import com.selrivio.puzzle.ballsort.TestSupport.nextStarted
import com.selrivio.puzzle.ballsort.TestSupport.waitUntil
import com.selrivio.puzzle.ballsort.database.PrefDao
import com.selrivio.puzzle.ballsort.database.UserPurchaseDao
import com.selrivio.puzzle.ballsort.model.Callback
import com.selrivio.puzzle.ballsort.model.SyncCallback
import com.selrivio.puzzle.ballsort.model.UserPurchase
import com.selrivio.puzzle.ballsort.remoteconfig.RemoteConfigHelper
import com.selrivio.puzzle.ballsort.user.UserHelper
import com.selrivio.puzzle.ballsort.util.ImageDownloader
import com.selrivio.puzzle.ballsort.view.activity.HomeActivity
import com.selrivio.puzzle.ballsort.view.activity.PuzzleGamePlayActivity
import com.selrivio.puzzle.ballsort.view.utils.PopupHelper
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.util.Calendar

/** The popups Home shows by itself, more games, the app-update block and the purchase sync. */
@RunWith(RobolectricTestRunner::class)
class PopupsTest {
    /**
     * A getter, so each use reads the current test's application instance instead of one captured
     * when the object was built.
     */
    private val app get() = SelriVioApplication.instance
    /**
     * One hour in milliseconds; hour / 6 is ten minutes and 3 * 24 * hour is three days.
     */
    private val hour = 3_600_000L
    /**
     * A close callback that does nothing, for calls whose close is not checked.
     */
    private val close = Callback { }

    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.storePuzzles()
    }

    /**
     * A wall-clock time the given number of milliseconds before now, for the time prefs; ago(hour)
     * is one hour ago.
     */
    private fun ago(millis: Long) = Calendar.getInstance().timeInMillis - millis

    /**
     * setup runs the activity through resume, and the one-second idle lets Home's own popups and
     * delayed work run before the overlay is read.
     */
    private fun home(): HomeActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        idle(1000)
        return home
    }

    private fun HomeActivity.overlay() = findViewById<FrameLayout>(R.id.overlay_frame)

    @Test
    fun removeAdsPopupFollowsItsRulesAndOpensTheOffer() {
        val root = FrameLayout(app)
        PrefDao.putInt(app, "PREF_USER_PLAY_DAYS_COUNT", 2)
        // Ten minutes since first open is too early, even with two play days.
        PrefDao.putLong(app, "PREF_FIRST_APP_OPEN_TIME", ago(hour / 6))
        assertFalse("not in the first 15 minutes", PopupHelper.showRemoveAdsPopup(app, root, close))
        PrefDao.putLong(app, "PREF_FIRST_APP_OPEN_TIME", ago(hour))
        // After an hour the timing passes, but one play day and no wins still keep the popup back.
        PrefDao.putInt(app, "PREF_USER_PLAY_DAYS_COUNT", 1)
        assertFalse("not before two play days or three wins", PopupHelper.showRemoveAdsPopup(app, root, close))
        PrefDao.putInt(app, "PREF_USER_PLAY_DAYS_COUNT", 2)
        assertTrue(PopupHelper.showRemoveAdsPopup(app, root, close))
        assertFalse("not again within two days", PopupHelper.showRemoveAdsPopup(app, root, close))

        // A show time of 0 lets the two-day wait pass, and the cleared first-launch flag lets Home
        // raise the popup by itself on resume.
        PrefDao.putLong(app, "PREF_REMOVE_ADS_POPUP_SHOW_TIME", 0)
        PrefDao.putBoolean(app, "PREF_IS_FIRST_APP_LAUNCH", false)
        val home = home()
        assertNotNull(home.overlay().findViewById(R.id.clRemoveAdsRoot))
        // The call-to-action replaces the popup with the subscription offer in the same overlay.
        home.overlay().findViewById<View>(R.id.tvRemoveAdsCTA).performClick()
        idle(1000)
        assertNotNull("its button opens the offer", home.overlay().findViewById(R.id.cvSubscription))
    }

    @Test
    fun ratePopupFollowsItsRules() {
        val root = FrameLayout(app)
        // The activity is only created, not resumed, so Home raises no popups of its own while the
        // helper is called directly.
        val activity = Robolectric.buildActivity(HomeActivity::class.java).create().get()
        assertFalse("not before two play days or more wins", PopupHelper.showRatePopupIfEligible(activity, root, close))
        PrefDao.putInt(app, "PREF_USER_PLAY_DAYS_COUNT", 2)
        assertTrue(PopupHelper.showRatePopupIfEligible(activity, root, close))
        assertNotNull(root.findViewById(R.id.cvRate))
        assertFalse("not again within two days", PopupHelper.showRatePopupIfEligible(activity, root, close))
        // A last show three days ago passes the two-day wait again.
        PrefDao.putLong(app, "PREF_RATE_POPUP_SHOW_TIME", ago(3 * 24 * hour))
        assertTrue(PopupHelper.showRatePopupIfEligible(activity, root, close))
        PrefDao.putLong(app, "PREF_RATE_POPUP_SHOW_TIME", ago(3 * 24 * hour))
        // With PREF_RATE_GIVEN set, the same three-day-old show time is no longer enough.
        PrefDao.putBoolean(app, "PREF_RATE_GIVEN", true)
        assertFalse("a week after rating", PopupHelper.showRatePopupIfEligible(activity, root, close))
        PrefDao.putBoolean(app, "PREF_ALREADY_RATED", true)
        // Thirty days since the last show still do not pass once PREF_ALREADY_RATED is set.
        PrefDao.putLong(app, "PREF_RATE_POPUP_SHOW_TIME", ago(30 * 24 * hour))
        assertFalse("never after 'already rated'", PopupHelper.showRatePopupIfEligible(activity, root, close))

        // With the flag cleared and first open set to now, Home shows the rate popup on its first
        // resume, while the remove-ads and more-games popups are still too early. Its decline
        // button shows the already-rated text.
        PrefDao.putBoolean(app, "PREF_ALREADY_RATED", false)
        PrefDao.putLong(app, "PREF_FIRST_APP_OPEN_TIME", Calendar.getInstance().timeInMillis)
        val home = home()
        assertNotNull("Home shows it on the first resume", home.overlay().findViewById(R.id.cvRate))
        assertEquals(app.getString(R.string.rate_btn_no_already),
            home.overlay().findViewById<TextView>(R.id.tvFeedbackUsCTA).text.toString())
    }

    @Test
    fun moreGamesPopupShowsACachedGameAndSkipsInstalledOnes() {
        // A local HTTP server on a free port serves the same icon bytes for every path, so both
        // icon URLs in the config download into the image cache.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val icon = File("src/main/res/drawable/red_ball.png").readBytes()
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, icon.size.toLong())
            exchange.responseBody.use { it.write(icon) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            // The order list names the entries to try in turn. Game 1's package is made launchable
            // below, so the popup has to skip it and show game 2.
            FirebaseRemoteConfig.getInstance().load("""{"more_games_order": "[1, 2]", "more_games": {
                "1": {"id": 1, "packageName": "com.example.installed", "title": "Installed", "cta": "Play", "url": "$base/one.png"},
                "2": {"id": 2, "packageName": "com.example.other", "title": "Other Game", "desc": "Fun", "cta": "Get it", "url": "$base/two.png"}}}""")
            // The fetch starts the icon downloads. The wait has to finish before finally stops the
            // server, and finally also stops it when the wait times out.
            RemoteConfigHelper.fetchRemoteConfig()
            waitUntil("the icons") { ImageDownloader.isImageCached("$base/one.png") && ImageDownloader.isImageCached("$base/two.png") }
        } finally {
            server.stop(0)
        }
        val installed = ComponentName("com.example.installed", "com.example.installed.Main")
        // Registering a launcher activity makes the package manager report com.example.installed
        // as installed.
        shadowOf(app.packageManager).addActivityIfNotPresent(installed)
        shadowOf(app.packageManager).addIntentFilterForActivity(installed,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER); addCategory(Intent.CATEGORY_DEFAULT) })

        val activity = Robolectric.buildActivity(HomeActivity::class.java).create().get()
        val root = FrameLayout(activity)
        PrefDao.putLong(app, "PREF_FIRST_APP_OPEN_TIME", Calendar.getInstance().timeInMillis)
        assertFalse("not in the first minutes", PopupHelper.showMoreGamesPopup(activity, root, close))
        PrefDao.putLong(app, "PREF_FIRST_APP_OPEN_TIME", ago(hour))
        var closed = false
        assertTrue(PopupHelper.showMoreGamesPopup(activity, root, Callback { closed = true }))
        assertEquals("Other Game", root.findViewById<TextView>(R.id.tvMoreGamesTitle).text.toString())
        assertNotNull(root.findViewById<android.widget.ImageView>(R.id.ivMoreGamesIcon).drawable)
        // The block still holds for a different context and root, so it does not depend on the
        // view that showed the popup.
        assertFalse("not again soon", PopupHelper.showMoreGamesPopup(app, FrameLayout(app), close))
        // The call-to-action closes the popup through the callback and starts an intent whose data
        // carries the other game's package id.
        root.findViewById<View>(R.id.tvMoreGamesCTA).performClick()
        idle(1000)
        assertTrue(closed)
        assertTrue(nextStarted(activity)!!.data.toString().contains("id=com.example.other"))
    }

    @Test
    fun appUpdatePopupBlocksANewerSection() {
        // Being already rated keeps the rate popup away, so the overlay holds only the update
        // block.
        PrefDao.putBoolean(app, "PREF_ALREADY_RATED", true)
        // With 9 under key 2, tapping tvTab1 shows the update block and starts nothing; after 7 is
        // loaded under keys 2 and 1, the same tap opens gameplay.
        FirebaseRemoteConfig.getInstance().load("""{"min_supported_app_version_map": "{\"2\": 9}"}""")
        val home = home()
        home.findViewById<View>(R.id.tvTab1).performClick()
        idle(1000)
        assertNotNull(home.overlay().findViewById(R.id.clAppUpdateRoot))
        assertEquals(null, nextStarted(home))
        // The update call-to-action opens a link that carries the app's own package id.
        home.overlay().findViewById<View>(R.id.tvAppUpdateCTA).performClick()
        idle(1000)
        assertTrue(nextStarted(home)!!.data.toString().contains("id=" + app.packageName))

        // The new config applies on the next tap without Home being rebuilt.
        FirebaseRemoteConfig.getInstance().load("""{"min_supported_app_version_map": "{\"2\": 7, \"1\": 7}"}""")
        home.findViewById<View>(R.id.tvTab1).performClick()
        idle(1000)
        assertEquals(PuzzleGamePlayActivity::class.java.name, nextStarted(home)!!.component!!.className)
    }

    @Test
    fun purchaseSyncMergesUnitsOnceThenSendsPendingOnes() {
        // Local units are 10 for GPA.1 and 3 for GPA.2; the server holds 4 and 8. The merge keeps
        // the lower count, so GPA.1 drops to 4, while GPA.2 keeps 3 and is flagged for sending.
        UserPurchaseDao.insertPurchase(null, UserPurchase("remove_ads", "GPA.1", null, "t1", 1, 1, true, false, 10))
        UserPurchaseDao.insertPurchase(null, UserPurchase("other", "GPA.2", null, "t2", 2, 1, true, false, 3))
        FirebaseFirestore.getInstance().load("""{"user_purchase": {
            "GPA.1": {"skuId": "remove_ads", "orderId": "GPA.1", "productUnit": 4},
            "GPA.2": {"skuId": "other", "orderId": "GPA.2", "productUnit": 8}}}""")
        // Only successes are counted, so a failed sync shows up as the wait timing out.
        var synced = 0
        val callback = object : SyncCallback {
            override fun success() {
                synced++
            }

            override fun failure() {}
        }
        UserHelper.syncUserData(app, callback)
        waitUntil("the down-sync") { synced > 0 }
        assertEquals("the server's lower count wins", 4L, UserPurchaseDao.findByOrderId("GPA.1")!!.productUnit)
        val higher = UserPurchaseDao.findByOrderId("GPA.2")!!
        assertEquals("a higher server count marks the local one for sending", 3L, higher.productUnit)
        assertTrue(higher.upSyncPending)

        // The second sync sends GPA.2, which is still pending, and clears its flag; the read below
        // then finds 3 on the server.
        UserHelper.syncUserData(app, callback)
        idle(500)
        assertTrue(UserPurchaseDao.pendingSyncPurchases.isEmpty())
        var sent: Long? = null
        FirebaseFirestore.getInstance().collection("user_purchase/").whereIn("orderId", listOf("GPA.2")).get()
            .addOnSuccessListener { sent = it.documents.single().toObject(UserPurchase::class.java).productUnit }
        // With zero time, idle runs only the tasks already queued, which lets the success listener
        // set sent before the check.
        idle()
        assertEquals(3L, sent)
    }
}
