/*
 * Gives each app section a fixed integer id and looks a section up by id through a map that the
 * companion init fills once.
 */
package com.selrivio.puzzle.ballsort.model

enum class AppUpdateSection(private val id: Int) {
    APP(1),
    SINGLE_PLAYER(2),
    PLAY_WITH_FRIENDS(35),
    PROFILE(4),
    MATCH_HISTORY(5);

    fun id(): Int {
        return id
    }

    companion object {
        private val sections = HashMap<Int, AppUpdateSection>()

        init {
            for (item in values()) {
                sections[item.id()] = item
            }
        }

        /**
         * Throws NullPointerException for any id not in the table, e.g. valueOf(3) throws because
         * no section has id 3.
         */
        fun valueOf(id: Int) = sections[id]!!
    }
}
