package com.selrivio.puzzle.ballsort.remoteconfig

import com.selrivio.puzzle.ballsort.model.DifficultyLevel
import com.selrivio.puzzle.ballsort.model.MoreGameHolder
import com.selrivio.puzzle.ballsort.util.AppExecutors
import com.selrivio.puzzle.ballsort.util.AppLogger
import com.selrivio.puzzle.ballsort.util.ImageDownloader
import com.selrivio.puzzle.ballsort.util.ImageFileCache
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object RemoteConfigHelper {

    private class MoreGamesTypeToken : TypeToken<Map<Int, MoreGameHolder>>()
    private class MoreGamesOrderTypeToken : TypeToken<List<Int>>()

    private var firebaseRemoteConfig : FirebaseRemoteConfig? = null

    private fun scheduleImageCaching() {
        // Downloads run on the cached executor, not the caller's thread. The first exception is
        // logged and ends that pass, leaving later images uncached.
        AppExecutors.cachedExecutor.execute {
            try {
                cacheMoreGameImages()
            } catch (e: Exception) {
                AppLogger.logError(RemoteConfigHelper::class.java.simpleName, e)
            }
        }
    }

    private fun cacheMoreGameImages() {
        val moreGames = getMoreGames()
        if (!moreGames.isNullOrEmpty()) {
            // Entries without a url are skipped. The url serves as both the cache key and the
            // download source.
            moreGames.values.mapNotNull { it.url }
                .forEach {
                    if (!ImageFileCache.hasCachedFile(it, "images")) {
                        ImageDownloader.downloadImage(it, it, "images")
                    }
                }
        }
    }

    private fun onFetchComplete(task: Task<Boolean>) {
        // Caching runs after any successful fetch, even when no new values were activated. Images
        // already cached are skipped in cacheMoreGameImages.
        if (task.isSuccessful) {
            scheduleImageCaching()
        }
    }

    private fun getFirebaseRemoteConfig() : FirebaseRemoteConfig? {
        // The instance is created on first use and then reused by every getter.
        if (firebaseRemoteConfig == null){
            firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        }
        return firebaseRemoteConfig
    }

    /**
     * Fetch the remote config from Firebase.
     */
    fun fetchRemoteConfig() {

        // Remote values are fetched at most once every 60 * 60 * 8 = 28800 seconds. Calls inside
        // that window use the cached values.
        val custom = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds((60 * 60 * 8).toLong()) // 8 hours in seconds
            .build()

        getFirebaseRemoteConfig()?.setConfigSettingsAsync(custom)
        getFirebaseRemoteConfig()?.fetchAndActivate()?.addOnCompleteListener { onFetchComplete(it) }

    }

    /**
     * Get a boolean value from the remote config.
     *
     * @param key The key of the value to get.
     * @return The boolean value, or default value if not found.
     */
    fun getBoolean(key: String): Boolean {
        if (getFirebaseRemoteConfig() == null) {
            return RemoteConfigDefaults.getBoolean(key)
        }
        // asBoolean() returns a non-null value, so false from remote config is returned as it is.
        // Unlike getInt and getLong, the default is used only when no instance exists.
        val value = getFirebaseRemoteConfig()?.getValue(key)?.asBoolean()
        return value ?: RemoteConfigDefaults.getBoolean(key)

    }

    /**
     * Get the daily_undo_reward_points remote config.
     *
     * @return The long value, or default value if not found.
     */
    fun getDailyUndoRewardPoints(): Long {
        return getLong("daily_undo_reward_points")
    }

    /**
     * Get the game_play_video_hint_reward_points remote config.
     *
     * @return The long value, or default value if not found.
     */
    fun getGamePlayVideoHintRewardPoints(): Long {
        return getLong("game_play_video_hint_reward_points")
    }

    /**
     * Get the game_play_video_undo_reward_points remote config.
     *
     * @return The long value, or default value if not found.
     */
    fun getGamePlayVideoUndoRewardPoints(): Long {
        return getLong("game_play_video_undo_reward_points")
    }

    /**
     * Get the home_video_hint_reward_points remote config.
     *
     * @return The long value, or default value if not found.
     */
    fun getHomeVideoHintRewardPoints(): Long {
        return getLong("home_video_hint_reward_points")
    }

    /**
     * Get the home_video_undo_reward_points remote config.
     *
     * @return The long value, or default value if not found.
     */
    fun getHomeVideoUndoRewardPoints(): Long {
        return getLong("home_video_undo_reward_points")
    }

    /**
     * Get an integer value from the remote config.
     *
     * @param key The key of the value to get.
     * @return The integer value, or default value if not found.
     */
    fun getInt(key: String): Int {
        if (getFirebaseRemoteConfig() == null) {
            return RemoteConfigDefaults.getInt(key)
        }
        val value = getFirebaseRemoteConfig()?.getValue(key)?.asLong()?.toInt()
        // This follows the same rule as getLong. toInt() keeps only the low 32 bits, so a remote
        // value beyond Int range may turn negative and then fall back to the default.
        if ((value ?: 0) <= 0)
            return RemoteConfigDefaults.getInt(key)
        return value ?: RemoteConfigDefaults.getInt(key)

    }

    /**
     * Get a long value from the remote config.
     *
     * @param key The key of the value to get.
     * @return The long value, or default value if not found.
     */
    fun getLong(key: String): Long {
        if (getFirebaseRemoteConfig() == null) {
            return RemoteConfigDefaults.getLong(key)
        }
        val value = getFirebaseRemoteConfig()?.getValue(key)?.asLong()
        // Zero and negative remote values fall back to RemoteConfigDefaults, so remote config
        // cannot set a value of 0 or less. This includes a key with no value anywhere, which reads
        // as 0.
        if ((value ?: 0) <= 0)
            return RemoteConfigDefaults.getLong(key)
        return value ?: RemoteConfigDefaults.getLong(key)

    }

    /**
     * Get the max_undo_reward_points remote config.
     *
     * @return The long value, or default value if not found.
     */
    fun getMaxUndoRewardPoints(): Long {
        return getLong("max_undo_reward_points")
    }

    /**
     * Get the more_games remote config, parsed from JSON string.
     *
     * @return Map of integer keys to MoreGameHolder, or null if not found.
     */
    fun getMoreGames(): Map<Int, MoreGameHolder>? {
        try {
            // The !! throws when no instance exists. The catch below turns that, and malformed
            // JSON, into a logged error and a null result.
            val value = getFirebaseRemoteConfig()!!.getValue("more_games").asString()
            // An empty string, the in-app default for this key, means there are no games.
            if (value.isNotEmpty()) {
                val gson = Gson()
                return gson.fromJson(value, MoreGamesTypeToken().type)
            }
        } catch (e: Exception) {
            AppLogger.logError(RemoteConfigHelper::class.java.simpleName, e)
        }
        return null
    }

    /**
     * Get the more_games_order remote config, parsed from JSON string.
     *
     * @return List of integers, or null if not found.
     */
    fun getMoreGamesOrder(): List<Int>? {
        var result: List<Int>? = null
        try {
            val value = getFirebaseRemoteConfig()!!.getValue("more_games_order").asString()
            if (value.isNotEmpty()) {
                val gson = Gson()
                result = gson.fromJson(value, MoreGamesOrderTypeToken().type)
            }
        } catch (e: Exception) {
            AppLogger.logError(RemoteConfigHelper::class.java.simpleName, e)
        }
        return result
    }

    fun getRemoveAdsPurchaseBonusHints(): Long {
        return getLong("remove_ads_purchase_bonus_hints")
    }

    fun getEasyWinUndoRewardPoints(): Long {
        return getLong("easy_win_undo_reward_points")
    }

    fun getInAppUpdateRetryCount(): Int {
        return getInt("in_app_update_retry_count")
    }

    fun getInAppUpdateTargetedAppVersion(): Int {
        return getInt("in_app_update_targeted_app_version")
    }

    private class MinVersionMapTypeToken : TypeToken<Map<Int, Int>>()

    /**
     * Get the min_supported_app_version_map remote config, parsed from JSON string.
     *
     * @return Map of integers to integers, or null if not found.
     */
    fun getMinSupportedAppVersionMap(): Map<Int, Int>? {
        try {
            val value = getFirebaseRemoteConfig()!!.getValue("min_supported_app_version_map").asString()
            if (value.isNotEmpty()) {
                val gson = Gson()
                return gson.fromJson(value, MinVersionMapTypeToken().type)
            }
        } catch (e: Exception) {
            AppLogger.logError(RemoteConfigHelper::class.java.simpleName, e)
        }
        return null
    }

    private class PuzzleCountListTypeToken : TypeToken<List<Int>>()

    /**
     * Returns the number of puzzles required to show an ad for a given difficulty level.
     *
     * @param difficultyLevel The difficulty level for which to get the puzzle count.
     * @return The number of puzzles required to show an ad, or the default value if not set in remote config.
     */
    fun getPuzzleCountForAd(difficultyLevel: DifficultyLevel): Int {
        /**
         * This list is used when the remote string is empty, is not valid JSON, parses to null, or
         * has fewer than five entries. Index 0 is 1 and the rest are 0.
         */
        val defaultList = listOf(1, 0, 0, 0, 0)
        var result: List<Int> = defaultList
        try {
            val value = getFirebaseRemoteConfig()!!.getValue("puzzle_count_for_ad_list").asString()
            if (!value.isNullOrEmpty()) {
                result = Gson().fromJson(value, PuzzleCountListTypeToken().type) ?: defaultList
            }
            // At least five entries keep every index used below in range. A longer list is kept as
            // it is.
            if (result.size<5) {
                result = defaultList
            }
        } catch (e: Exception) {
            AppLogger.logError(RemoteConfigHelper::class.java.simpleName, e)
        }
        /**
         * difficultyLevel.id() is treated as 1-based and must lie between 1 and result.size. This
         * lookup sits outside the try, so an out-of-range index throws to the caller.
         */
        return result[difficultyLevel.id() - 1]
    }

    fun getRefreshUserPurchaseCutoffDays(): Int {
        return getInt("refresh_user_purchase_cutoff_days")
    }
}
