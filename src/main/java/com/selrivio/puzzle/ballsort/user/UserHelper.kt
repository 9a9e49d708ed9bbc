/*
 * Keeps a player's puzzle library, hint and undo balances, purchased units and settings in step
 * between local storage and Firebase. Puzzles first come from eight bundled asset sets, each
 * recorded by its own preference flag, and downSyncPuzzles pages in newer puzzles from the
 * Realtime Database only after the eighth flag is set. Hint and undo counters live in preferences;
 * when they reach zero, a unit is taken from a local purchase, which is then marked for upload.
 * Purchases sync with Firestore in a fixed order: a one-time down-sync merges server counts into
 * local rows, and the throttled up-sync pushes pending rows only after that flag is set. Settings
 * are stored as enum names under the setting type's name.
 */
package com.selrivio.puzzle.ballsort.user

import android.content.Context
import com.selrivio.puzzle.ballsort.SelriVioApplication
import com.selrivio.puzzle.ballsort.remoteconfig.RemoteConfigHelper
import com.selrivio.puzzle.ballsort.database.PrefDao
import com.selrivio.puzzle.ballsort.database.PuzzleRepository
import com.selrivio.puzzle.ballsort.database.UserPurchaseDao
import com.selrivio.puzzle.ballsort.model.CachedPuzzleHolder
import com.selrivio.puzzle.ballsort.model.Callback
import com.selrivio.puzzle.ballsort.model.Puzzle
import com.selrivio.puzzle.ballsort.model.SyncCallback
import com.selrivio.puzzle.ballsort.model.UserPurchase
import com.selrivio.puzzle.ballsort.model.setting.SettingStatus
import com.selrivio.puzzle.ballsort.model.setting.SettingType
import com.selrivio.puzzle.ballsort.util.AppLogger
import com.selrivio.puzzle.ballsort.util.CalendarUtils
import com.selrivio.puzzle.ballsort.util.JsonUtils
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseException
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.Charset
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * Holds no state except syncListener; every balance and flag is read from PrefDao, UserPurchaseDao
 * or PuzzleRepository on each call, so callers anywhere in the app see the same values.
 */
object UserHelper {

    /**
     * Fetches puzzles modified after lastDownLoadTime in pages of up to 155, stores them, and
     * calls itself again until a page comes back short; only then is the sync time saved and
     * callback.success called. isJustUpdated skips the time throttle. The default lastDownLoadTime
     * is evaluated anew on each call, so a recursive call starts from whatever PuzzleRepository
     * reports as the latest time at that moment.
     */
    fun downSyncPuzzles(
        isJustUpdated: Boolean = false,
        callback: SyncCallback? = null,
        lastDownLoadTime: Long = PuzzleRepository.getLatestModificationTime()
    ) {
        // The try only covers building and starting the query; exceptions thrown later inside the
        // listener callbacks run outside it.
        try {
            val context = SelriVioApplication.instance
            // No server sync happens until the last bundled set has been stored or marked done, so
            // server puzzles are added on top of the defaults.
            if (!PrefDao.getBoolean(context, "PREF_IS_DEFAULT_PUZZLES_SET_EIGHT_DONE"))
                return

            // Throttle: returns while the last finished sync is newer than now minus the remote
            // cutoff. Example: with a cutoff of 3,600,000 ms and a last sync 20 minutes ago, that
            // time is later than one hour ago, so nothing is fetched.
            if (!isJustUpdated &&
                PrefDao.getLong(context, "PREF_LAST_PUZZLES_DOWN_SYNC_TIME") >
                Calendar.getInstance().timeInMillis - RemoteConfigHelper.getLong("key_puzzles_down_sync_cutoff_time")
            ) {
                return
            }

            val database = FirebaseDatabase.getInstance()
            val puzzleRef = database.getReference("puzzles_ref")
            // Adding 1 to the stored maximum leaves out the puzzle already held with exactly that
            // time; startAt on a numeric child takes a Double.
            puzzleRef.orderByChild("lastModificationTime")
                .startAt((lastDownLoadTime+1).toDouble())
                .limitToFirst(155)
                .addListenerForSingleValueEvent(
                    object : ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            val puzzles = ArrayList<Puzzle>()
                            for (ds in dataSnapshot.children) {
                                try {
                                    // A child that can't be mapped to Puzzle is logged and
                                    // skipped, so one bad record doesn't drop the whole page;
                                    // puzzles whose data is null are also left out.
                                    val puzzle = ds.getValue(Puzzle::class.java)
                                    if (puzzle?.data != null) {
                                        puzzles.add(puzzle)
                                    }
                                } catch (e: DatabaseException) {
                                    AppLogger.logError(UserHelper::class.java.simpleName, e)
                                }
                            }
                            PuzzleRepository.insertPuzzles(puzzles)
                            // A full page means more puzzles may be left on the server
                            if (dataSnapshot.children.count() >= 155) {
                                // Counts raw children, skipped ones included, so a page of 155
                                // records triggers another fetch even when some failed to parse;
                                // passing true bypasses the throttle for the follow-up page.
                                downSyncPuzzles(true, callback)
                            } else {
                                // Saved only after the last short page, so an interrupted chain of
                                // pages is not counted as a finished sync.
                                PrefDao.putLong(
                                    context, "PREF_LAST_PUZZLES_DOWN_SYNC_TIME",
                                    Calendar.getInstance().timeInMillis
                                )
                                callback?.success()
                            }
                        }

                        override fun onCancelled(databaseError: DatabaseError) {
                            // Only the callback hears of the failure; the sync time is left as it
                            // was, so the next call is not held back by the throttle.
                            callback?.failure()
                        }

                    }
                )

        } catch (exception: Exception) {
            AppLogger.logError(UserHelper::class.java.simpleName, exception)
        }
    }

    /**
     * Used when bundled sets can't be decoded. Setting all eight flags stops loadDefaultPuzzles
     * from trying them again and opens the gate in downSyncPuzzles, which is called with
     * isJustUpdated true so the throttle can't delay fetching puzzles from the server instead.
     */
    private fun markDefaultPuzzlesDone(context: Context) {
        PrefDao.putBoolean(context, "PREF_IS_DEFAULT_PUZZLES_SET_ONE_DONE", true)
        PrefDao.putBoolean(context, "PREF_IS_DEFAULT_PUZZLES_SET_TWO_DONE", true)
        PrefDao.putBoolean(context, "PREF_IS_DEFAULT_PUZZLES_SET_THREE_DONE", true)
        PrefDao.putBoolean(context, "PREF_IS_DEFAULT_PUZZLES_SET_FOUR_DONE", true)
        PrefDao.putBoolean(context, "PREF_IS_DEFAULT_PUZZLES_SET_FIVE_DONE", true)
        PrefDao.putBoolean(context, "PREF_IS_DEFAULT_PUZZLES_SET_SIX_DONE", true)
        PrefDao.putBoolean(context, "PREF_IS_DEFAULT_PUZZLES_SET_SEVEN_DONE", true)
        PrefDao.putBoolean(context, "PREF_IS_DEFAULT_PUZZLES_SET_EIGHT_DONE", true)
        downSyncPuzzles(true)
    }

    /**
     * Read-modify-write on the stored counter with a default of 0; a negative count lowers it. A
     * null context makes the !! throw.
     */
    fun addHintPoints(context: Context?, count: Int) {
        PrefDao.putInt(
            context!!,
            "PREF_HINT_POINTS",
            PrefDao.getInt(context, "PREF_HINT_POINTS", 0) + count
        )
    }

    /**
     * Same read-modify-write as addHintPoints, applied to the undo counter.
     */
    fun addUndoPoints(context: Context?, count: Int) {
        PrefDao.putInt(
            context!!,
            "PREF_UNDO_POINTS",
            PrefDao.getInt(context, "PREF_UNDO_POINTS", 0) + count
        )
    }

    /**
     * Grants the daily undo reward when at least one day lies between the last grant and now, and
     * only while the balance is below the remote maximum. Example: balance 2, maximum 5, daily
     * reward 3, last grant yesterday gives 5. The reward is added whole, not trimmed to the
     * maximum. The grant time moves to now even when the balance was already at the maximum, so
     * the next grant waits for another day.
     */
    fun grantTimedRewardPoints(context: Context?) {
        val lastUpdateTime = Calendar.getInstance()
        lastUpdateTime.timeInMillis = PrefDao.getLong(context!!, "PREF_REWARD_POINTS_ADD_TIME")

        val now = Calendar.getInstance()
        val diffDays = CalendarUtils.daysBetween(lastUpdateTime, now)
        if (diffDays > 0) {
            val undoPoints = getUndoPoints(context)
            if (undoPoints < RemoteConfigHelper.getMaxUndoRewardPoints()) {
                addUndoPoints(context, RemoteConfigHelper.getDailyUndoRewardPoints().toInt())
            }
            PrefDao.putLong(context, "PREF_REWARD_POINTS_ADD_TIME", now.timeInMillis)
        }
    }

    /**
     * Stored hint points are spent first; only at zero is a purchased unit used, which matches
     * getTotalHintPoints counting both.
     */
    fun useHintPoint(context: Context) {
        if (PrefDao.getInt(context, "PREF_HINT_POINTS", 0) > 0) {
            PrefDao.putInt(
                context,
                "PREF_HINT_POINTS",
                PrefDao.getInt(context, "PREF_HINT_POINTS", 0) - 1
            )
        } else {
            spendPurchasedUnit()
        }
    }

    /**
     * Same order as useHintPoint: stored undo points first, then one purchased unit.
     */
    fun useUndoPoint(context: Context) {
        if (getUndoPoints(context) > 0) {
            PrefDao.putInt(
                context,
                "PREF_UNDO_POINTS",
                PrefDao.getInt(context, "PREF_UNDO_POINTS", 0) - 1
            )
        } else {
            spendPurchasedUnit()
        }
    }

    // Spends one unit of the oldest purchase that still has product units left.
    private fun spendPurchasedUnit() {
        val purchase = UserPurchaseDao.findActivePurchase()
        // Marking upSyncPending sends the lowered count to Firestore on the next
        // upSyncUserPurchases; with no active purchase, or none left, nothing is spent.
        if (purchase != null && purchase.productUnit > 0L) {
            purchase.productUnit -= 1
            purchase.upSyncPending = true
            UserPurchaseDao.insertPurchase(null, purchase)
        }
    }

    /**
     * Held by the singleton for the life of the process until it is replaced or cleared with
     * setSyncListener(null).
     */
    private var syncListener: Callback? = null

    fun setSyncListener(listener: Callback?) {
        syncListener = listener
    }

    /**
     * Brings the stored purchases down from the server once, then sends the pending ones up. The
     * sync listener, if any, hears of each finished sync.
     */
    fun syncUserData(context: Context, callback: SyncCallback) {
        // Both sync calls report to this one wrapper, so callback may be told more than once per
        // syncUserData; the listener is told only on success.
        val done = object : SyncCallback {
            override fun success() {
                callback.success()
                syncListener?.call()
            }

            override fun failure() {
                callback.failure()
            }
        }
        downSyncUserPurchases(context, done)
        // upSyncUserPurchases checks the one-time down-sync flag at the moment it is called, so it
        // goes ahead only if an earlier run set that flag; the Firestore query started on the line
        // above finishes later.
        upSyncUserPurchases(done)
    }

    /**
     * One-time merge of server purchase counts into local rows, matched by orderId. The flag is
     * set only for an empty local list or a successful query, so a failure leaves it unset and a
     * later call tries again.
     */
    fun downSyncUserPurchases(context: Context, callback: SyncCallback?) {
        if (PrefDao.getBoolean(
                context,
                "PREF_ONE_TIME_USER_PURCHASE_DOWNSYNC_DONE"
            )
        ) {
            return
        }

        val firebaseFirestore = FirebaseFirestore.getInstance()
        val collectionReference = firebaseFirestore.collection("user_purchase/")
        val orderIds = ArrayList<String>()

        val purchaseMap = HashMap<String, UserPurchase>()
        val userPurchases = UserPurchaseDao.allPurchases
        for (userPurchase in userPurchases) {
            orderIds.add(userPurchase.orderId)
            purchaseMap[userPurchase.orderId] = userPurchase
        }
        // With no local purchases there is nothing to ask the server about, so the merge is marked
        // done at once.
        if (orderIds.isEmpty()) {
            PrefDao.putBoolean(context, "PREF_ONE_TIME_USER_PURCHASE_DOWNSYNC_DONE", true)
            callback?.success()
            return
        }
        // whereIn matches documents whose orderId field is in the local list, so only orders this
        // device already holds are fetched.
        collectionReference.whereIn("orderId", orderIds)
            .get()
            .addOnSuccessListener {
                if (!it.documents.isEmpty()) {
                    for (document in it.documents) {
                        val downloadedPurchase = if (document != null && document.exists()) {
                            document.toObject(UserPurchase::class.java)
                        } else {
                            null
                        }
                        if (downloadedPurchase != null) {
                            // The query only matches local orderIds, so each returned orderId has
                            // an entry in the map. The lower count wins: local 5 and server 3
                            // gives 3; local 2 and server 4 keeps 2 and marks it pending so
                            // upSyncUserPurchases sends 2 up.
                            val localPurchase = purchaseMap[downloadedPurchase.orderId]!!
                            if (localPurchase.productUnit >= downloadedPurchase.productUnit) {
                                localPurchase.productUnit = downloadedPurchase.productUnit
                            } else {
                                localPurchase.upSyncPending = true
                            }
                            UserPurchaseDao.insertPurchase(null, localPurchase)
                        }
                    }
                }

                // Set even when no documents came back, so the merge does not run again while this
                // preference stays set.
                PrefDao.putBoolean(
                    context,
                    "PREF_ONE_TIME_USER_PURCHASE_DOWNSYNC_DONE",
                    true
                )

                callback?.success()
            }
            .addOnCanceledListener {
                callback?.failure()
            }
            .addOnFailureListener {
                callback?.failure()
            }
    }

    fun getUndoPoints(context: Context?): Int {
        return PrefDao.getInt(context!!, "PREF_UNDO_POINTS", 0)
    }

    /**
     * Purchased units from UserPurchaseDao count toward the hint total, since useHintPoint falls
     * back to spending them.
     */
    fun getTotalHintPoints(context: Context?): Int {
        return PrefDao.getInt(context!!, "PREF_HINT_POINTS", 0) + UserPurchaseDao.sumProductUnits()
    }

    /**
     * Returns the same stored value as getUndoPoints; unlike getTotalHintPoints, no purchased
     * units are added.
     */
    fun getUndoPointCount(context: Context?): Int {
        return PrefDao.getInt(context!!, "PREF_UNDO_POINTS", 0)
    }

    /**
     * Loads each bundled set whose flag is unset, in order one to eight, so a retry resumes at the
     * first unfinished set. Each asset holds one JSON string that is read whole with Gson, passed
     * to JsonUtils.decrypt, then parsed into a CachedPuzzleHolder whose puzzles are inserted.
     */
    fun loadDefaultPuzzles(context: Context, attempt : Int = 0) {
        try {
            if (!PrefDao.getBoolean(context, "PREF_IS_DEFAULT_PUZZLES_SET_ONE_DONE")) {
                val inputStream: InputStream = context.assets.open("default_puzzles_set_1.txt")
                val charset = Charset.forName("UTF-8")
                val reader = InputStreamReader(inputStream, charset)
                val bf = BufferedReader(reader)
                // bf.use closes the reader chain and the asset stream once the string is read,
                // even if Gson throws.
                val json = JsonUtils.decrypt(bf.use { Gson().fromJson(it, String::class.java) })
                val cachedPuzzleHolder = Gson().fromJson(json, CachedPuzzleHolder::class.java)
                val puzzleList = cachedPuzzleHolder.buildPuzzles()
                PuzzleRepository.insertPuzzles(puzzleList)
                // Written after the insert, so a failure before this point leaves the set to be
                // loaded again on the next run.
                PrefDao.putBoolean(context, "PREF_IS_DEFAULT_PUZZLES_SET_ONE_DONE", true)
            }

            if (!PrefDao.getBoolean(
                    context,
                    "PREF_IS_DEFAULT_PUZZLES_SET_TWO_DONE"
                )
            ) {
                val inputStream: InputStream = context.assets.open("default_puzzles_set_2.txt")
                val charset = Charset.forName("UTF-8")
                val reader = InputStreamReader(inputStream, charset)
                val bf = BufferedReader(reader)
                val json = JsonUtils.decrypt(bf.use { Gson().fromJson(it, String::class.java) })
                val cachedPuzzleHolder = Gson().fromJson(json, CachedPuzzleHolder::class.java)
                val puzzleList = cachedPuzzleHolder.buildPuzzles()
                PuzzleRepository.insertPuzzles(puzzleList)
                PrefDao.putBoolean(context, "PREF_IS_DEFAULT_PUZZLES_SET_TWO_DONE", true)
            }

            if (!PrefDao.getBoolean(context, "PREF_IS_DEFAULT_PUZZLES_SET_THREE_DONE")) {
                val inputStream: InputStream = context.assets.open("default_puzzles_set_3.txt")
                val charset = Charset.forName("UTF-8")
                val reader = InputStreamReader(inputStream, charset)
                val bf = BufferedReader(reader)
                val json = JsonUtils.decrypt(bf.use { Gson().fromJson(it, String::class.java) })
                val cachedPuzzleHolder = Gson().fromJson(json, CachedPuzzleHolder::class.java)
                val puzzleList = cachedPuzzleHolder.buildPuzzles()
                PuzzleRepository.insertPuzzles(puzzleList)
                PrefDao.putBoolean(context, "PREF_IS_DEFAULT_PUZZLES_SET_THREE_DONE", true)
            }

            if (!PrefDao.getBoolean(
                    context,
                    "PREF_IS_DEFAULT_PUZZLES_SET_FOUR_DONE"
                )
            ) {
                val inputStream: InputStream = context.assets.open("default_puzzles_set_4.txt")
                val charset = Charset.forName("UTF-8")
                val reader = InputStreamReader(inputStream, charset)
                val bf = BufferedReader(reader)
                val json = JsonUtils.decrypt(bf.use { Gson().fromJson(it, String::class.java) })
                val cachedPuzzleHolder = Gson().fromJson(json, CachedPuzzleHolder::class.java)
                val puzzleList = cachedPuzzleHolder.buildPuzzles()
                PuzzleRepository.insertPuzzles(puzzleList)
                PrefDao.putBoolean(context, "PREF_IS_DEFAULT_PUZZLES_SET_FOUR_DONE", true)
            }

            if (!PrefDao.getBoolean(
                    context,
                    "PREF_IS_DEFAULT_PUZZLES_SET_FIVE_DONE"
                )
            ) {
                val inputStream: InputStream = context.assets.open("default_puzzles_set_5.txt")
                val charset = Charset.forName("UTF-8")
                val reader = InputStreamReader(inputStream, charset)
                val bf = BufferedReader(reader)
                val json = JsonUtils.decrypt(bf.use { Gson().fromJson(it, String::class.java) })
                val cachedPuzzleHolder = Gson().fromJson(json, CachedPuzzleHolder::class.java)
                val puzzleList = cachedPuzzleHolder.buildPuzzles()
                PuzzleRepository.insertPuzzles(puzzleList)
                PrefDao.putBoolean(context, "PREF_IS_DEFAULT_PUZZLES_SET_FIVE_DONE", true)
            }

            if (!PrefDao.getBoolean(context, "PREF_IS_DEFAULT_PUZZLES_SET_SIX_DONE")) {
                val inputStream: InputStream = context.assets.open("default_puzzles_set_6.txt")
                val charset = Charset.forName("UTF-8")
                val reader = InputStreamReader(inputStream, charset)
                val bf = BufferedReader(reader)
                val json = JsonUtils.decrypt(bf.use { Gson().fromJson(it, String::class.java) })
                val cachedPuzzleHolder = Gson().fromJson(json, CachedPuzzleHolder::class.java)
                val puzzleList = cachedPuzzleHolder.buildPuzzles()
                PuzzleRepository.insertPuzzles(puzzleList)
                PrefDao.putBoolean(context, "PREF_IS_DEFAULT_PUZZLES_SET_SIX_DONE", true)
            }

            if (!PrefDao.getBoolean(context, "PREF_IS_DEFAULT_PUZZLES_SET_SEVEN_DONE")) {
                val inputStream: InputStream = context.assets.open("default_puzzles_set_7.txt")
                val charset = Charset.forName("UTF-8")
                val reader = InputStreamReader(inputStream, charset)
                val bf = BufferedReader(reader)
                val json = JsonUtils.decrypt(bf.use { Gson().fromJson(it, String::class.java) })
                val cachedPuzzleHolder = Gson().fromJson(json, CachedPuzzleHolder::class.java)
                val puzzleList = cachedPuzzleHolder.buildPuzzles()
                PuzzleRepository.insertPuzzles(puzzleList)
                PrefDao.putBoolean(context, "PREF_IS_DEFAULT_PUZZLES_SET_SEVEN_DONE", true)
            }

            if (!PrefDao.getBoolean(context, "PREF_IS_DEFAULT_PUZZLES_SET_EIGHT_DONE")) {
                val inputStream: InputStream = context.assets.open("default_puzzles_set_8.txt")
                val charset = Charset.forName("UTF-8")
                val reader = InputStreamReader(inputStream, charset)
                val bf = BufferedReader(reader)
                val json = JsonUtils.decrypt(bf.use { Gson().fromJson(it, String::class.java) })
                val cachedPuzzleHolder = Gson().fromJson(json, CachedPuzzleHolder::class.java)
                val puzzleList = cachedPuzzleHolder.buildPuzzles()
                PuzzleRepository.insertPuzzles(puzzleList)
                PrefDao.putBoolean(context, "PREF_IS_DEFAULT_PUZZLES_SET_EIGHT_DONE", true)
            }
        } catch (e: IllegalBlockSizeException) {
            // Decoding and format errors are handled by marking every set done, so puzzles come
            // from the server instead. Because IllegalArgumentException is caught before the
            // general Exception clause, it takes this path as well.
            AppLogger.logError(UserHelper::class.java.simpleName, e)
            markDefaultPuzzlesDone(context)
        } catch (e: IllegalArgumentException) {
            AppLogger.logError(UserHelper::class.java.simpleName, e)
            markDefaultPuzzlesDone(context)
        } catch (e: BadPaddingException) {
            AppLogger.logError(UserHelper::class.java.simpleName, e)
            markDefaultPuzzlesDone(context)
        } catch (e: InvalidKeyException) {
            AppLogger.logError(UserHelper::class.java.simpleName, e)
            markDefaultPuzzlesDone(context)
        } catch (e: NoSuchAlgorithmException) {
            AppLogger.logError(UserHelper::class.java.simpleName, e)
            markDefaultPuzzlesDone(context)
        } catch (e: NoSuchPaddingException) {
            AppLogger.logError(UserHelper::class.java.simpleName, e)
            markDefaultPuzzlesDone(context)
        } catch (e: Exception) {
            AppLogger.logError(UserHelper::class.java.simpleName, e)
            // Other failures retry from the top, skipping sets already flagged. Trace: attempt 0
            // fails and calls with 1, then 2, then 3; at 3 the check is false, so there are four
            // runs at most.
            if (attempt <= 2) {
                loadDefaultPuzzles(context, attempt + 1)
            }
        } catch (e: OutOfMemoryError) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own clause; it is
            // wrapped in an Exception for the logger and retried under the same limit.
            AppLogger.logError(UserHelper::class.java.simpleName, Exception(e.message))
            if (attempt <= 2) {
                loadDefaultPuzzles(context, attempt + 1)
            }
        }
    }

    /**
     * Stored under the setting type's enum name with the status enum name as value, so renaming
     * either constant leaves saved values unmatched.
     */
    fun saveSetting(context: Context, settingType: SettingType, settingStatus: SettingStatus) {
        PrefDao.putString(context, settingType.name, settingStatus.name)
    }

    fun getSetting(context: Context, settingType: SettingType): SettingStatus {
        val value = PrefDao.getString(context, settingType.name)
        // Missing or empty means ON; a stored name that no SettingStatus constant matches makes
        // valueOf throw IllegalArgumentException.
        return if (!value.isNullOrEmpty()) {
            SettingStatus.valueOf(value)
        } else {
            SettingStatus.ON
        }
    }

    /**
     * Pushes pending purchases only after the one-time down-sync, so local rows have already taken
     * any lower server counts before they overwrite the server documents.
     */
    fun upSyncUserPurchases(callback: SyncCallback?) {
        val context = SelriVioApplication.instance
        if (!PrefDao.getBoolean(
                context,
                "PREF_ONE_TIME_USER_PURCHASE_DOWNSYNC_DONE"
            )
        ) {
            return
        }

        // Throttle as in downSyncPuzzles: returns while the last up-sync lies within the remote
        // interval.
        if (PrefDao.getLong(
                context,
                "PREF_LAST_USER_PURCHASE_UP_SYNC_TIME"
            ) > Calendar.getInstance().timeInMillis - RemoteConfigHelper.getLong("user_purchase_upsync_time")
        ) {
            return
        }

        val firebaseFirestore = FirebaseFirestore.getInstance()
        val collectionReference = firebaseFirestore.collection("user_purchase/")
        val pendingPurchaseList = UserPurchaseDao.pendingSyncPurchases
        if (pendingPurchaseList.isNotEmpty()) {
            for (purchase in pendingPurchaseList) {
                purchase.upSyncPending = false
                // The document id is the orderId, so set replaces that order's whole document with
                // the local row.
                collectionReference.document(purchase.orderId).set(purchase)
                // Saving the row with the flag cleared keeps it out of the next
                // pendingSyncPurchases.
                UserPurchaseDao.insertPurchase(null, purchase)
            }
            callback?.success()
        }
        // The up-sync time is written whether or not anything was pending, so the throttle
        // restarts after every pass that gets this far.
        PrefDao.putLong(
            context,
            "PREF_LAST_USER_PURCHASE_UP_SYNC_TIME",
            Calendar.getInstance().timeInMillis
        )

    }
}
