/*
 * Puts Firebase Analytics and Messaging behind one object. The analytics instance is created from
 * SelriVioApplication.instance on the first logging call and reused after that. Each logging
 * method is synchronized on the object, so the null check and the creation happen only once even
 * with concurrent callers. Each one also catches any exception and logs it through AppLogger
 * instead of passing it on. The flag helpers read and write boolean preferences through PrefDao.
 */
package com.selrivio.puzzle.ballsort.helper.analytics

import android.content.Context
import android.os.Bundle
import com.selrivio.puzzle.ballsort.SelriVioApplication
import com.selrivio.puzzle.ballsort.database.PrefDao
import com.selrivio.puzzle.ballsort.util.AppLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging

object GoogleAnalytics {
    /**
     * Null until the first logging call; only the synchronized methods read or set it.
     */
    private var firebaseAnalytics: FirebaseAnalytics?=null

    private fun subscribeToTopic(topic: String) {
        try {
            // Only exceptions thrown by this call itself are caught; the subscription is not
            // retried.
            FirebaseMessaging.getInstance().subscribeToTopic(topic)
        } catch (e: Exception) {
            AppLogger.logError(GoogleAnalytics::class.java.simpleName, e)
        }
    }

    fun readFlag(context: Context, key: String): Boolean {
        return PrefDao.getBoolean(context, key)
    }

    fun subscribeGeneralTopic() {
        subscribeToTopic("/topics/General")
    }

    fun writeFlag(context: Context, key: String, flagValue: Boolean) {
        PrefDao.putBoolean(context, key, flagValue)
    }

    @Synchronized
    fun logEvent(eventLabel: String, bundle: Bundle) {
        try {
            // If this runs before onCreate sets SelriVioApplication.instance, the lateinit access
            // throws. The exception is caught and logged, and the event is dropped.
            if (firebaseAnalytics == null) {
                firebaseAnalytics = FirebaseAnalytics.getInstance(SelriVioApplication.instance.getApplicationContext())
            }
            firebaseAnalytics!!.logEvent(eventLabel, bundle)
        } catch (e: Exception) {
            AppLogger.logError(GoogleAnalytics::class.java.simpleName, e)
        }
    }

    @Synchronized
    fun logEventWithCategory(event: String, eventCategory: String, eventAction: String, eventLabel: String) {
        try {
            if (firebaseAnalytics == null) {
                firebaseAnalytics = FirebaseAnalytics.getInstance(SelriVioApplication.instance.getApplicationContext())
            }
            val bundle = Bundle()
            bundle.putString("Category", eventCategory)
            bundle.putString("Action", eventAction)
            bundle.putString("Label", eventLabel)
            firebaseAnalytics!!.logEvent(event, bundle)
        } catch (e: Exception) {
            AppLogger.logError(GoogleAnalytics::class.java.simpleName, e)
        }
    }

    @Synchronized
    fun logSelectContent(eventCategory: String, eventAction: String, eventLabel: String) {
        try {
            if (firebaseAnalytics == null) {
                firebaseAnalytics = FirebaseAnalytics.getInstance(SelriVioApplication.instance.getApplicationContext())
            }
            val bundle = Bundle()
            bundle.putString("Category", eventCategory)
            bundle.putString("Action", eventAction)
            bundle.putString("Label", eventLabel)
            firebaseAnalytics!!.logEvent("select_content", bundle)
        } catch (e: Exception) {
            AppLogger.logError(GoogleAnalytics::class.java.simpleName, e)
        }
    }

    @Synchronized
    fun logSelectItem(eventLabel: String) {
        try {
            if (firebaseAnalytics == null) {
                firebaseAnalytics = FirebaseAnalytics.getInstance(SelriVioApplication.instance.getApplicationContext())
            }
            val bundle = Bundle()
            // Sends the same label under two keys, and uses the select_content event name that
            // logSelectContent also uses.
            bundle.putString("item_name", eventLabel)
            bundle.putString("EVENT_LABEL", eventLabel)
            firebaseAnalytics!!.logEvent("select_content", bundle)
        } catch (e: Exception) {
            AppLogger.logError(GoogleAnalytics::class.java.simpleName, e)
        }
    }
}
