package com.selrivio.puzzle.ballsort.model.setting

import java.util.HashMap

/**
 * Ids must stay unique: the companion map keys on them, so a duplicate would replace the earlier
 * constant.
 */
enum class SettingType(private val id: Int,
                       private val description: String) {
    SOUND(1, "Sound"),
    VIBRATION(2, "Vibration");

    /**
     * Gets unique id for a `setting`
     *
     * @return id
     */
    fun id(): Int {
        return id
    }

    /**
     * Gets string description of a `setting`
     *
     * @return string description
     */
    fun description(): String {
        return description
    }

    companion object {
        private val settings: HashMap<Int, SettingType> = HashMap()

        init {
            for (setting in values()) {
                settings[setting.id] = setting
            }
        }

        /**
         * Parses the id to fetch the `setting` associated with that `id`
         * If can not parse the `id` to any `setting` then `null` will be returned
         *
         * @param id The id of the `setting`
         * @return Returns `setting` associated with that `id`
         */
        fun valueOf(id: Int): SettingType? {
            // Any id without a constant, such as 0 or 3, returns null.
            return settings[id]
        }
    }
}
