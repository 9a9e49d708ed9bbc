/*
 * Reads and writes typed values in one private SharedPreferences file, "pref_table". It also
 * stores a paused game as a Gson JSON string under "PREF_PAUSED_GAME". Each getter opens the file
 * on every call, and on any exception it logs and returns its fallback value. Each setter logs and
 * drops the write on failure. hasPausedGame goes through getPausedGame, which reads through
 * getString, so all three share the same key and fallback rules.
 */
package com.selrivio.puzzle.ballsort.database

import android.content.Context
import android.content.SharedPreferences
import com.selrivio.puzzle.ballsort.model.PausedGame
import com.selrivio.puzzle.ballsort.util.AppLogger
import com.google.gson.Gson

object PrefDao {

    /**
     * Gives true only when the stored JSON parses into a non-null PausedGame. A key that is
     * missing, cleared or malformed gives false.
     */
    fun hasPausedGame(context: Context): Boolean {
        return getPausedGame(context) != null
    }

    fun getBooleanOrDefault(context: Context, key: String, default: Boolean): Boolean {
        try {
            val prefs = context.getSharedPreferences("pref_table", Context.MODE_PRIVATE)
            return prefs.getBoolean(key, default)
        } catch (exception: Exception) {
            AppLogger.logError(PrefDao::class.java.simpleName, exception)
        }
        return default
    }

    /**
     * Works like getBooleanOrDefault with a fixed default of false, both for a missing key and for
     * a failed read.
     */
    fun getBoolean(context: Context, key: String): Boolean {
        try {
            val prefs = context.getSharedPreferences("pref_table", Context.MODE_PRIVATE)
            return prefs.getBoolean(key, false)
        } catch (exception: Exception) {
            AppLogger.logError(PrefDao::class.java.simpleName, exception)
        }
        return false
    }

    fun getInt(context: Context, key: String, default: Int): Int {
        try {
            val prefs = context.getSharedPreferences("pref_table", Context.MODE_PRIVATE)
            return prefs.getInt(key, default)
        } catch (exception: Exception) {
            AppLogger.logError(PrefDao::class.java.simpleName, exception)
        }
        return default
    }

    /**
     * A missing key and a failed read both give 0, so a stored 0 cannot be told apart from no
     * value.
     */
    fun getLong(context: Context, key: String): Long {
        try {
            val prefs = context.getSharedPreferences("pref_table", Context.MODE_PRIVATE)
            return prefs.getLong(key, 0)
        } catch (exception: Exception) {
            AppLogger.logError(PrefDao::class.java.simpleName, exception)
        }
        return 0L
    }

    /**
     * A missing key gives "" rather than null, both here and in the catch path.
     */
    fun getString(context: Context, key: String): String? {
        try {
            val prefs = context.getSharedPreferences("pref_table", Context.MODE_PRIVATE)
            return prefs.getString(key, "")
        } catch (exception: Exception) {
            AppLogger.logError(PrefDao::class.java.simpleName, exception)
        }
        return ""
    }

    fun getPausedGame(context: Context): PausedGame? {
        try {
            val gameJson = getString(context, "PREF_PAUSED_GAME")
            val gson = Gson()
            // A malformed stored string makes Gson throw. The catch below turns that into null, so
            // callers see it the same as having no paused game.
            return gson.fromJson(gameJson, PausedGame::class.java)
        } catch (exception: Exception) {
            AppLogger.logError(PrefDao::class.java.simpleName, exception)
        }
        return null
    }

    fun putBoolean(context: Context, key: String, value: Boolean) {
        try {
            val prefs = context.getSharedPreferences("pref_table", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putBoolean(key, value)
            // apply updates the in-memory values at once and queues the disk write, so this
            // returns before the value is saved to disk.
            editor.apply()
        } catch (exception: Exception) {
            AppLogger.logError(PrefDao::class.java.simpleName, exception)
        }
    }

    fun putInt(context: Context, key: String, value: Int) {
        try {
            val prefs = context.getSharedPreferences("pref_table", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putInt(key, value)
            editor.apply()
        } catch (exception: Exception) {
            AppLogger.logError(PrefDao::class.java.simpleName, exception)
        }
    }

    fun putLong(context: Context, key: String, value: Long) {
        try {
            val prefs = context.getSharedPreferences("pref_table", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putLong(key, value)
            editor.apply()
        } catch (exception: Exception) {
            AppLogger.logError(PrefDao::class.java.simpleName, exception)
        }
    }

    /**
     * A null game writes null, which clears the paused-game slot.
     */
    fun savePausedGame(context: Context, game: PausedGame?) {
        var gameJson: String? = null

        if (game != null) {
            gameJson = Gson().toJson(game)
        }
        putString(context, "PREF_PAUSED_GAME", gameJson)
    }

    /**
     * In SharedPreferences, putString with a null value removes the key, so later getString calls
     * return "".
     */
    fun putString(context: Context, key: String, value: String?) {
        try {
            val prefs = context.getSharedPreferences("pref_table", Context.MODE_PRIVATE)
            val editor: SharedPreferences.Editor = prefs.edit()
            editor.putString(key, value)
            editor.apply()
        } catch (exception: Exception) {
            AppLogger.logError(PrefDao::class.java.simpleName, exception)
        }
    }
}
