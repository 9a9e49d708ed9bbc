/*
 * Runs once per process start: it sets the shared application instance, starts the ads SDK and the
 * remote config fetch, updates a stored play-day streak, and then loads sounds. The streak is kept
 * in two preferences, the last play date in milliseconds and the play-days count. A stored date of
 * 0 marks a first launch. Later launches pass the stored date and now to CalendarUtils.daysBetween
 * and use the result to extend or restart the count.
 */
package com.selrivio.puzzle.ballsort

import android.app.Application
import android.content.Context
import com.selrivio.puzzle.ballsort.database.PrefDao
import com.selrivio.puzzle.ballsort.remoteconfig.RemoteConfigHelper
import com.selrivio.puzzle.ballsort.util.CalendarUtils
import com.selrivio.puzzle.ballsort.util.SoundPlayer
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import java.util.Calendar

class SelriVioApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Set first so that code reaching SelriVioApplication.instance, such as GoogleAnalytics,
        // finds the application context.
        instance = this
        MobileAds.initialize(this) { initializationStatus: InitializationStatus? -> onMobileAdsInitialized(initializationStatus) }
        c.o.a.l(this)
        RemoteConfigHelper.fetchRemoteConfig()

        val context =  applicationContext
        val lastPlayDate = PrefDao.getLong(context, "PREF_USER_LAST_PLAY_DATE")

        if (lastPlayDate == 0L) {
            // First time user
            PrefDao.putLong(
                applicationContext,
                "PREF_USER_LAST_PLAY_DATE",
                Calendar.getInstance().getTimeInMillis()
            )
            PrefDao.putInt(applicationContext, "PREF_USER_PLAY_DAYS_COUNT", 1)
        } else {
            // Returning user
            val lastPlayCal = Calendar.getInstance()
            lastPlayCal.setTimeInMillis(lastPlayDate)
            val today = Calendar.getInstance()

            val playDaysCount = PrefDao.getInt(context, "PREF_USER_PLAY_DAYS_COUNT", 0)
            // Worked example: if daysBetween returns 1 and the stored count is 4, the count
            // becomes 5; a result of 3 resets it to 1.
            val daysBetween = CalendarUtils.daysBetween(lastPlayCal, today)

            // A result of 0 or below leaves both preferences untouched, so the stored date stays
            // at the first launch counted for that streak day.
            if (daysBetween >= 1) {
                // A new day: extend the streak after exactly one day, otherwise restart it
                PrefDao.putInt(
                    applicationContext,
                    "PREF_USER_PLAY_DAYS_COUNT",
                    if (daysBetween == 1L) (playDaysCount + 1) else 1
                )
                PrefDao.putLong(
                    applicationContext,
                    "PREF_USER_LAST_PLAY_DATE",
                    Calendar.getInstance().getTimeInMillis()
                )
            }
        }

        SoundPlayer.loadSounds()
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        c.o.a.l(this)

    }


    companion object {
        lateinit var instance: SelriVioApplication

        /**
         * Given to MobileAds.initialize in onCreate as its completion callback.
         */
        private fun onMobileAdsInitialized(initializationStatus: InitializationStatus?) {
            // Nothing to do once the ads SDK has initialized
        }
    }
}
