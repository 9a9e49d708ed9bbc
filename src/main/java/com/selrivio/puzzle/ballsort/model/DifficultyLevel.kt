/*
 * Defines four difficulty levels. Each has a stored id and an English description, plus per-level
 * overrides for its localized name, next level, default move limit, colours and puzzle prefix. The
 * companion maps stored ids back to levels and reads and writes the chosen level through PrefDao.
 * It also decides whether a level is unlocked from a remote config flag and a per-level
 * preference. Ids run from 2 to 5, so persisted values are these ids and not ordinals.
 */
package com.selrivio.puzzle.ballsort.model

import androidx.annotation.ColorRes
import com.selrivio.puzzle.ballsort.SelriVioApplication
import com.selrivio.puzzle.ballsort.R
import com.selrivio.puzzle.ballsort.database.PrefDao
import com.selrivio.puzzle.ballsort.remoteconfig.RemoteConfigHelper

/**
 * id is what gets persisted and looked up; description is part of the unlock preference key, so
 * changing it makes stored unlock flags unreadable.
 */
enum class DifficultyLevel constructor(private val id: Int, private val description: String) {
    EASY(2, "Easy") {
        override fun levelName(): String =
            SelriVioApplication.instance.resources.getString(R.string.easy_mode)

        // Returns the same string resource as levelName for this level.
        override fun levelDescription(): String =
            SelriVioApplication.instance.resources.getString(R.string.easy_mode)

        // Levels chain EASY, MEDIUM, HARD, EXPERT; EXPERT returns null to end the chain.
        override fun nextLevel(): DifficultyLevel? = MEDIUM
        // For each level, defaultMaxMoves equals its id, from 2 for EASY to 5 for EXPERT.
        override fun defaultMaxMoves() = 2
        override fun progressBackgroundColor() = R.color.transparent
        override fun progressColor() = R.color.green_v2
        override fun puzzlePrefix() = "Puzzle "
        override fun textColor(): Int = R.color.white
    },
    MEDIUM(3, "Medium") {
        override fun levelName(): String =
            SelriVioApplication.instance.resources.getString(R.string.medium_mode)

        override fun levelDescription(): String =
            SelriVioApplication.instance.resources.getString(R.string.medium_mode)

        override fun nextLevel(): DifficultyLevel? = HARD
        override fun defaultMaxMoves() = 3
        override fun progressBackgroundColor() = R.color.transparent
        override fun progressColor() = R.color.green_v2
        override fun puzzlePrefix() = "Puzzle "
        override fun textColor(): Int = R.color.white
    },
    HARD(4, "Hard") {
        override fun levelName(): String =
            SelriVioApplication.instance.resources.getString(R.string.hard_mode)

        override fun levelDescription(): String =
            SelriVioApplication.instance.resources.getString(R.string.hard_mode)

        override fun nextLevel(): DifficultyLevel? = EXPERT
        override fun defaultMaxMoves() = 4
        override fun progressBackgroundColor() = R.color.transparent
        override fun progressColor() = R.color.green_v2
        override fun puzzlePrefix() = "Puzzle "
        override fun textColor(): Int = R.color.white
    },
    EXPERT(5, "Expert") {
        override fun levelName(): String =
            SelriVioApplication.instance.resources.getString(R.string.expert_mode)

        override fun levelDescription(): String =
            SelriVioApplication.instance.resources.getString(R.string.expert_mode)

        override fun defaultMaxMoves() = 5
        override fun nextLevel(): DifficultyLevel? = null
        override fun progressBackgroundColor() = R.color.transparent
        override fun progressColor() = R.color.green_v2
        override fun puzzlePrefix() = "Puzzle "
        override fun textColor(): Int = R.color.white
    };

    fun description(): String {
        return description
    }

    fun id(): Int {
        return id
    }

    abstract fun levelName(): String
    abstract fun levelDescription(): String
    abstract fun nextLevel(): DifficultyLevel?
    abstract fun defaultMaxMoves(): Int

    @ColorRes
    abstract fun progressBackgroundColor(): Int

    @ColorRes
    abstract fun progressColor(): Int
    abstract fun puzzlePrefix(): String

    @ColorRes
    abstract fun textColor(): Int

    companion object {
        /**
         * Must be declared before the init block below: companion members initialise in textual
         * order, so the map exists before the loop fills it.
         */
        private val levels = HashMap<Int, DifficultyLevel>()
        /**
         * A fixed order built here, not taken from values().
         */
        fun displayLevels(): List<DifficultyLevel> {
            return listOf(EASY, MEDIUM, HARD, EXPERT)
        }

        /**
         * EASY is always unlocked. When the remote flag key_lock_levels is false, every level is
         * unlocked. Otherwise the result is the stored boolean under "PREF_IS_LEVEL_UNLOCKED" plus
         * the description, e.g. "PREF_IS_LEVEL_UNLOCKEDHard", which defaults to false.
         */
        fun isLevelUnlocked(difficultyLevel: DifficultyLevel): Boolean {
            return if (difficultyLevel === EASY || !RemoteConfigHelper.getBoolean("key_lock_levels")) {
                true
            } else PrefDao.getBooleanOrDefault(
                SelriVioApplication.instance, "PREF_IS_LEVEL_UNLOCKED"
                        + difficultyLevel.description(), false
            )
        }

        /**
         * With nothing stored, this falls back to EASY's id 2 and returns EASY; a stored id
         * outside 2 to 5 makes valueOf throw.
         */
        fun selectedLevel(): DifficultyLevel {
            return valueOf(
                PrefDao.getInt(
                    SelriVioApplication.instance,
                    "PREF_DIFFICULTY_LEVEL",
                    EASY.id()
                )
            )
        }

        /**
         * Stores the level's id, which selectedLevel reads back.
         */
        fun setDisplayLevel(level: DifficultyLevel) {
            PrefDao.putInt(
                SelriVioApplication.instance,
                "PREF_DIFFICULTY_LEVEL",
                level.id()
            )
        }

        /**
         * Throws NullPointerException for ids with no level, e.g. 0 or 1.
         */
        fun valueOf(id: Int) = levels[id]!!

        init {
            for (item in values()) {
                levels[item.id()] = item
            }
        }
    }
}
