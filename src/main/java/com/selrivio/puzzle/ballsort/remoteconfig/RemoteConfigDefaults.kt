/*
 * Keeps built-in fallback values for remote configuration keys in a map filled once on first
 * access, and reads them back through typed casts. RemoteConfigHelper uses these getters when no
 * Firebase instance exists or a fetched number is zero or below.
 */
package com.selrivio.puzzle.ballsort.remoteconfig

object RemoteConfigDefaults {
    /**
     * Values are stored as Any, so each getter must match the type put here. The string entries
     * have no getter in this object.
     */
    private val defaults = HashMap<String, Any>()

    init {
        defaults["more_games"] = ""
        defaults["more_games_order"] = ""

        defaults["rate_popup_puzzle_wins"] = 3

        defaults["daily_undo_reward_points"] = 2
        defaults["daily_hint_reward_points"] = 1

        defaults["game_play_video_undo_reward_points"] = 5
        defaults["game_play_video_hint_reward_points"] = 1

        defaults["home_video_undo_reward_points"] = 2
        defaults["home_video_hint_reward_points"] = 1

        defaults["max_undo_reward_points_for_home_load"] = 2
        defaults["max_hint_reward_points_for_home_load"] = 1

        defaults["max_undo_reward_points"] = 9
        defaults["max_hint_reward_points"] = 3

        defaults["remove_ads_purchase_bonus_hints"] = 10

        defaults["in_app_review_cut_off_days"] = 15
        defaults["in_app_review_enabled_v2"] = false

        defaults["in_app_update_targeted_app_version"] = 0
        defaults["in_app_update_retry_count"] = 4

        defaults["easy_win_undo_reward_points"] = 1

        defaults["min_supported_app_version_map"] = ""

        // Stored as JSON array text, not as a list.
        defaults["puzzle_count_for_ad_list"] = "[3,2,2,1,1]"
        
        defaults["is_rematch_supported"] = true
        defaults["show_qureka"] = true

        defaults["refresh_user_purchase_cutoff_days"] = 2

        defaults["user_purchase_upsync_time"] = 3600000
        defaults["key_puzzles_down_sync_cutoff_time"] = 3600000
    }

    /**
     * Returns null for any key not put in the initializer.
     */
    private fun getValue(key: String) = defaults[key]
    /**
     * The cast throws when the key is missing or holds another type; for example,
     * getBoolean("more_games") fails on its String.
     */
    fun getBoolean(key: String) = getValue(key) as Boolean
    fun getInt(key: String) = getValue(key) as Int
    /**
     * Entries are stored as Int, so the value is cast to Int and then widened. A Long entry would
     * fail this cast.
     */
    fun getLong(key: String) = (getValue(key) as Int).toLong()
}
