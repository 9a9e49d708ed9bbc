package com.selrivio.puzzle.ballsort.model.setting

import java.util.HashMap

/**
 * Ids must stay unique: the companion map keys on them, so a repeated id would silently replace
 * the earlier constant in the lookup.
 */
enum class SettingStatus(private val id: Int,
                         private val description: String) {
    ON(1, "ON") {
        override fun isOn(): Boolean = true
    },
    OFF(2, "OFF") {
        override fun isOn(): Boolean = false
    };



    /**
     * Checks the `status` is ON or OFF.
     *
     * @return `true` if the `status` is ON, otherwise `false`
     */
    abstract fun isOn(): Boolean

    /**
     * Gets string description of a setting `status`
     *
     * @return Status description
     */
    fun description(): String {
        return description
    }

    /**
     * Gets unique id for a setting `status`
     *
     * @return Status id
     */
    fun id(): Int {
        return id
    }

    companion object {
        private val statuses: HashMap<Int, SettingStatus> = HashMap()

        /**
         * Runs after every constant exists and fills the map once. Ids with no constant, such as 0
         * or 3, make valueOf return null.
         */
        init {
            for (status in values()) {
                statuses[status.id] = status
            }
        }

        /**
         * Parses the id to fetch the settings `status` associated with that `id`
         * If can not parse the `id` to any settings `status` then `null` will be returned
         *
         * @param id The id of the settings
         * @return Returns settings `status` associated with that `id`
         */
        fun valueOf(id: Int): SettingStatus? {
            return statuses[id]
        }
    }
}
